package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.Manifest;
import android.app.AlarmManager;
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
import android.graphics.Color;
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

public class Audio162544 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Receives the two result actions of SetRingtoneService, registered in onStart; neither branch
	 * changes any state of the activity.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else
				if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action)) {
				}
		}
	}

	/**
	 * Reacts to replies from Audio162544_PlaylistManager. The playlist itself is not in the
	 * intent: it is read from the manager's static current playlist, which the manager must have
	 * set before broadcasting.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Computed before the playlist field is replaced below, because it compares against
			// the old list. It is true when the service is bound and either holds no list or holds
			// one that matches ours, so the service is only switched to the new list when it was
			// not busy with some other list.
			boolean hadPlayer = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
			// The modes are read from preferences before the swap so the incoming list takes the
			// user's current shuffle and repeat choices rather than whatever it carried.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162544.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist loadedPlaylist = Audio162544_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylists hands the new list to the service while keeping its current
					// track selected, then refreshList rebinds the adapter and restores the saved
					// scroll position.
					syncPlaylists(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded list is written back through the manager; the expanded
					// branch below skips this step because expandPlaylist asks the manager to save
					// after expanding.
					savePlaylist();
					if (hadPlayer) {
						audioService.setPlaylist(playlist);
						// Every setPlaylist call in this class is followed by resetting startIndex
						// to 0.
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// If the service is paused on this same list, the current-time label starts
					// blinking to mark the pause.
					if ((audioService != null) && isPlayingCurrentPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else
				if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					// When no list could be loaded, an expansion from the resource arrays is
					// started instead; its EXPANDED or ERROR reply comes back to this same
					// receiver.
					expandPlaylist();
				} else
					if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162544.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
						Playlist expandedPlaylist = Audio162544_PlaylistManager.getCurrentPlaylist();
						if (expandedPlaylist != null) {
							playlist = expandedPlaylist;
							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = shuffleMode;
							syncPlaylists(playlist);
							refreshList();
							updateShuffleIndicator(getShuffleMode());
							updateRepeatIndicator(getRepeatMode());
							if (hadPlayer) {
								audioService.setPlaylist(playlist);
								audioService.startIndex = 0;
							}
						}
						// The refresh spinner is collapsed whether or not the manager returned a
						// list, so it does not keep spinning after a failed expansion.
						collapseRefreshAction();
					} else
						if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162544.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
						} else
							if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162544.PlaylistManager.broadcast.ERROR".equals(action)) {
								// The status extra must be a PlaylistStatus name, since valueOf
								// throws on anything else; of all statuses only ERROR_EXPANDING
								// has an effect, which is stopping the refresh spinner.
								String statusString = intent
								        .getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
								if (statusString != null) {
									PlaylistStatus status = PlaylistStatus
									        .valueOf(statusString);
									switch (status) {
										case ERROR_EXPANDING: {
											collapseRefreshAction();
											break;
										}
										default: {
											break;
										}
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

	/**
	 * Player events are ignored unless the service holds this activity's playlist, so playback of
	 * another list does not overwrite this screen's title, seek bar or buttons.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
					intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold a PlaybackState name; valueOf throws for any other
					// string.
					switch (AudioService.PlaybackState.valueOf(stateString)) {
						// Preparing means a new track is starting: the title is taken from the
						// service, the pause button is shown and the progress is reset to zero
						// before the first position update arrives.
						case Preparing: {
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
						}
						case Stopped: {
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();
							// On stop the title is cleared, except when it already shows the
							// no_track placeholder, which is left in place.
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}
						case Playing: {
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						}
						case Paused: {
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						}
						default: {
							break;
						}
					}
					// After any state change every row is redrawn so the list reflects which track
					// is playing or paused; recyclerView is used here without a null check.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else
					if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
						// Position events are only applied while the seek bar reference exists;
						// onStop sets it to null, so events after that are dropped.
						if (seekBar != null) {
							int position = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.format(position));
						}
					} else
						if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
							String text = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
							// A non-empty text is blanked when the service is stopped and the
							// title is not the placeholder; a null or empty text is replaced by
							// the no_track placeholder. Example: text "Track 3" while stopped
							// gives ""; text "" gives the placeholder.
							if ((text != null) && (text.length() != 0)) {
								if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
										&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
									text = "";
								}
							} else {
								text = getString(R.string.no_track);
							}
							setTrackTitle(text);
						} else
							if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)
									&& "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
								String errorMessage = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
								if (errorMessage != null) {
									setTrackTitle(errorMessage);
								}
							}
			}
		}
	}

	/**
	 * Group ids say which action a context-menu item means; the item id of each entry is the
	 * playlist position. The ringtone, notification and alarm ids are also used as permission
	 * request codes and matched again in onRequestPermissionsResult.
	 */
	private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CACHE_FLUSH = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_STREAM = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESET_TRACK = 18;
	private static final int CONTEXT_MENU_GROUP_CACHE_DELETE = 19;
	/**
	 * Ids for showDialog, onCreateDialog and onPrepareDialog; they are a separate numbering from
	 * the menu groups above.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult only acts on this value.
	 */
	private static final int REQ_WRITE_SETTINGS_PERMISSION = 50;
	
	private static boolean sFirstRun = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" parent can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	/**
	 * The list this screen shows; null until built or loaded. onServiceConnected may replace it
	 * with the service's own instance so both sides then share one object.
	 */
	private Playlist playlist;
	private boolean cacheBound;
	/**
	 * Null until cacheConnection delivers the service; cache menu actions fall back to starting
	 * AudioCacheService with an intent while it is null.
	 */
	private AudioCacheService cacheService;
	private CacheHandle cacheHelper;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Looked up lazily; updatePlayPauseButtons keeps exactly one of these two visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Set to null in playTrack and onStop so the next updateSeekBar fetches the title from the
	 * service again, since it only sets the title while this field is null.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Looked up again on each updateSeekBar call and set to null in onStop, which makes later
	 * position broadcasts no-ops.
	 */
	private SeekBar seekBar;
	
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * One Toast is reused so rapid mode changes replace the text instead of stacking messages.
	 */
	private Toast toast = null;
	private View trackInfoView;
	private int toolbarColor;
	/**
	 * Starting tints; applyToolbarTheme replaces both. defaultColor tints active controls and
	 * text, iconColor tints inactive shuffle and repeat indicators.
	 */
	private int defaultColor = 0xDFFFFFFF;
	private int iconColor = 0xDFFFFFFF;
	/**
	 * serviceStarting is set when bindService is called and serviceBound when the connection
	 * arrives; onStop unbinds if either is set, so a bind still in flight is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	
	/**
	 * Each flag gates both the context-menu entry and its handler in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When true the share item is pinned as an action button; when false it is removed from the
	 * menu.
	 */
	private boolean shareActionShown = true;

	private boolean blinkVisible = false;
	
	/**
	 * Created when the activity is constructed, so it posts to the main thread; used to run dialog
	 * work from metadata-task callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Holds the url of the last live stream whose info dialog was shown without metadata;
	 * isNewLastHtml compares against it so that url is not fetched again. It is saved and restored
	 * with the instance state.
	 */
	volatile String lastBad7Html;
	/**
	 * Receives the player service. On connect it refreshes the seek bar and, when this screen's
	 * list is known, decides which list the service should hold.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
		        IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder)
			        .serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();

					// Three cases: the service holds a non-empty list matching ours, so its
					// instance is adopted; it holds a non-empty list that does not match, so it is
					// left alone; it holds nothing, so it is handed ours. In the first and third
					// case auto-play is turned off.
					if ((audioPlaylist != null) && (audioPlaylist.size() != 0)) {
						if (playlist.matches(audioPlaylist)) {
							// The media player service already holds the matching playlist
							playlist = audioPlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							        .getAdapter();

							if (adapter != null) {
								adapter.setPlaylist(audioPlaylist);
							}
						}
					} else {
						// The service has no usable list - hand it ours
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					// A pending refresh starts the first track as soon as the service is
					// available, then the flag is cleared so it happens once.
					if (pendingRefresh) {
						playTrack(0);
						pendingRefresh = false;
					}
				}
			}
			// The indicators are redrawn last because getShuffleMode and getRepeatMode can fall
			// back to the service once it is set.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * BlinkTimer runs this repeatedly while the player is paused; each run flips the current-time
	 * label between visible and invisible. stopBlinking ends it and leaves the label visible.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView
					        .setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Receives the cache service and asks it to load its state file; on disconnect the references
	 * are dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
		        IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder)
			        .serviceReference.get();
			cacheBound = true;
			cacheService.requestLoad("Audio162544_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHelper = null;
		}
	};
	/**
	 * Copies the player position to the seek bar and label, then reposts itself after 1000 ms only
	 * while the service reports playing, so the loop ends on its own after pause or stop. A
	 * position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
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
	 * -1 until onCreate asks ThemeHelper; used as the fallback name in share texts.
	 */
	int themeIndex = -1;
	/**
	 * The track-info dialog content. showTrackInfo fills these fields, onPrepareDialog shows them,
	 * and they are saved and restored with the instance state so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null while the progress dialog is up, and
	 * parcelled on save so onCreate can tell that a fetch was in progress.
	 */
	AudioItem pendingTrackItem;

	/**
	 * The running metadata task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * The last text given to setTrackTitle; compared to the no_track string and restored after
	 * recreation.
	 */
	private String statusText;
	/**
	 * True when the list comes through the playlist manager; it decides whether onStop saves the
	 * list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;

	private boolean pendingRefresh;
	private boolean retainedForConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Null until the options menu is built, and stays null when no refresh action is needed.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Records that an expansion started before the menu existed; onCreateOptionsMenu then expands
	 * the refresh action.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu.
	 */
	private boolean needRefreshAction;

	/**
	 * Carry the menu group (used as the request code) and the playlist position across the
	 * confirmation dialog, the settings screen and the permission request; -1 means no request is
	 * pending. Both are saved in the instance state.
	 */
	private int pendingRequestCode = -1;
	private int pendingResultCode = -1;
	
	/**
	 * Replaced in onStart with the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Passing WHITE means "use the toolbar theme's primary color" when the theme defines
	 * toolbar_theme, otherwise defaultColor keeps its previous value. iconColor becomes the
	 * theme's inactive variant of that color. Play, pause, previous, next and the time and title
	 * texts get defaultColor; the shuffle and repeat indicators get iconColor until their update
	 * methods tint them by mode.
	 */
	private void applyToolbarTheme(int color) {
		if (color == Color.WHITE) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(
						this, toolbarTheme));
			}
		} else {
			defaultColor = color;
		}
		iconColor = defaultColor;

		int colorControlNormalTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (colorControlNormalTheme != 0) {
			iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this,
					colorControlNormalTheme), defaultColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(defaultColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(defaultColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(defaultColor);
		}
	}

	/**
	 * Settings.System.canWrite exists from API 23; below that the permission is granted at install
	 * time, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	/**
	 * False when the cache service is not bound or the uri is null or empty; otherwise checks the
	 * file at the path the cache service maps the uri to.
	 */
	private boolean cachedFileExists(String sourceUri) {
		return (cacheService != null) && (sourceUri != null) && (sourceUri.length() > 0)
				&& new File(cacheService.getFilePath(sourceUri)).exists();
	}

	/**
	 * The codes are stored first because each path below completes later. If storage access is
	 * missing and a rationale should be shown, a confirm dialog comes first; if it is missing
	 * otherwise, the system request starts at once; if it is granted, the sound is set immediately
	 * and the codes are cleared. The system's answer arrives in onRequestPermissionsResult keyed
	 * by requestCode.
	 */
	private void checkStoragePermission(int requestCode, int resultCode) {
		pendingRequestCode = requestCode;
		pendingResultCode = resultCode;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									DialogInterface dialog, int which) {
								switch (which) {
									// The request uses the stored pendingRequestCode, which
									// matches the requestCode argument unless another request
									// replaced it while the dialog was open.
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat
												.requestPermissions(
														Audio162544.this,
														new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
														pendingRequestCode);

										break;
									}
									// The negative button has no body and falls through to
									// default, which clears the pending codes just as a cancel
									// does.
									case DialogInterface.BUTTON_NEGATIVE: {
									}
									default: {
										pendingRequestCode = -1;
										pendingResultCode = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingResultCode = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								requestCode);
			}
		} else {
			// requestCode selects the sound type and resultCode is the playlist position. Example:
			// long-press row 4 and choose alarm, so checkStoragePermission(3, 4) ends here in
			// setAsRingtone(4, TYPE_ALARM).
			switch (requestCode) {
				case CONTEXT_MENU_GROUP_SET_RINGTONE: {
					setAsRingtone(resultCode, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case CONTEXT_MENU_GROUP_SET_NOTIFICATION: {
					setAsRingtone(resultCode, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case CONTEXT_MENU_GROUP_SET_ALARM: {
					setAsRingtone(resultCode, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingResultCode = -1;
		}
	}

	/**
	 * Asks through a confirm dialog before sending the user to the system screen that grants
	 * write-settings access for this package. The answer comes back in onActivityResult under
	 * REQ_WRITE_SETTINGS_PERMISSION, which continues with the storage check using the stored
	 * codes.
	 */
	private void checkWriteSettingsPermission(final int requestCode, final int resultCode) {
		pendingRequestCode = requestCode;
		pendingResultCode = resultCode;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog,
											   int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
								startActivityForResult(intent,
										REQ_WRITE_SETTINGS_PERMISSION);

								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
							}
							default: {
								pendingRequestCode = -1;
								pendingResultCode = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingResultCode = -1;
					}
				});
	}

	/**
	 * Negative positions are ignored; any other position selects and plays that track.
	 */
	@Override
	public final void onItemClick(int playlistPosition) {
		if (playlistPosition >= 0) {
			playTrack(playlistPosition);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Every entry uses the row position as its item id, so onContextItemSelected reads the
	 * position back with getItemId; the group id names the action. The ringtone entry only appears
	 * when isGsmPhone is true, and track info only when the row has an item.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position,
						Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled) {
				if (isGsmPhone()) {
					menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position,
							Menu.NONE,
							R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION, position,
						Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SET_ALARM, position, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// The activity title resource is used as the analytics title.
		return getString(R.string.Audio162544_activity_title);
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
		// Parent class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Only the three RingtoneManager types used in this class are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				name = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				name = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				name = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return name;
	}
	/**
	 * Reads the stored name from the shared preferences file also written by setRepeatMode,
	 * defaulting to OFF. valueOf throws if the stored text is not a RepeatMode name. Only when no
	 * preferences object is returned does it fall back to the playlist, then the service, then
	 * OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(
		        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs
			        .getString(
			        "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, under the key "PLAYLIST_MODE" with SEQUENTIAL as default;
	 * setPlaylistMode writes that key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(
		        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs
			        .getString("PLAYLIST_MODE",
			                Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	/**
	 * True unless the telephony manager reports PHONE_TYPE_NONE, so any phone radio type counts;
	 * also true when no TelephonyManager is returned. A device without a phone radio gets false,
	 * which hides the ringtone entry and blocks ringtone requests.
	 */
	private boolean isGsmPhone() {
		boolean isGsmPhone = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			isGsmPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return isGsmPhone;
	}

	/**
	 * True for a non-null url that differs from lastBad7Html; a null url gives false.
	 */
	private boolean isNewLastHtml(String html) {
		return ((html != null) && !html.equals(lastBad7Html));
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * True when the service is bound, a list exists and the service's list matches it; the service
	 * may be stopped or paused.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null)
		        && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * On return from the write-settings screen the grant is checked again: if granted and a
	 * request is pending, the flow moves on to the storage step; if not granted, the pending
	 * request is dropped. super is called in every case.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQ_WRITE_SETTINGS_PERMISSION: {
				if (canWriteSettings()) {
					if ((pendingRequestCode != -1)
							&& (pendingResultCode != -1)) {
						checkStoragePermission(pendingRequestCode, pendingResultCode);
					}
				} else {
					pendingRequestCode = -1;
					pendingResultCode = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport and mode buttons. Previous and next go through the service only when it holds this
	 * list; otherwise they just move the local selection and redraw rows without playing. The
	 * repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
	 */
	@Override
	public void onClick(View v) {
		int id;
		if (v != null) {
			id = v.getId();

			if (id == R.id.play) {
				// Play does nothing until the service is bound; then the service gets this list
				// and a play intent for the current index, or 0 when there is no list.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
					        Audio162544.this, audioService.getClass());
					intent.putExtra(
							"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", (playlist != null) ? playlist
							        .getCurrentIndex() : 0);
					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE",
							0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else
				if (id == R.id.pause) {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null,
						        Audio162544.this, audioService.getClass());
						startService(intent);
					}
				} else
					if (id == R.id.stop) {
						if (audioService != null) {
							Intent intent = new Intent(audioService.getStopAction(), null,
							        Audio162544.this, audioService.getClass());
							startService(intent);
						}
					} else
						if (id == R.id.prev) {
							if (isPlayingCurrentPlaylist()) {
								Intent intent = new Intent(audioService.getPreviousAction(), null,
								        Audio162544.this, audioService.getClass());
								startService(intent);
							} else {
								if (playlist != null) {
									playlist.previous();
									RecyclerView.Adapter adapter = recyclerView.getAdapter();

									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								} else {
									Toast.makeText(Audio162544.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						} else
							if (id == R.id.next) {
								if (isPlayingCurrentPlaylist()) {
									Intent intent = new Intent(audioService.getNextAction(), null, Audio162544.this, audioService.getClass());
									startService(intent);
								} else {
									if (playlist != null) {
										playlist.advance(Playlist.AdvanceReason.MANUAL);
										RecyclerView.Adapter adapter = recyclerView.getAdapter();

										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									} else {
										Toast.makeText(Audio162544.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
									}
								}
							} else
								if (id == R.id.indicator_shuffle) {
									// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast
									// naming the new state.
									if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
										setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
									} else {
										setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
									}
								} else
									if (id == R.id.indicator_repeat) {
										Playlist.RepeatMode mode = getRepeatMode();

										// Example: the stored mode ONE_TRACK makes this click
										// store ALL_TRACKS and show the "repeating all songs"
										// toast.
										switch (mode) {
											case OFF: {
												setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
												break;
											}
											case ALL_TRACKS: {
												setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
												break;
											}
											case ONE_TRACK: {
												setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
												break;
											}
											default: {
												break;
											}
										}
									}
		}
	}

	/**
	 * The item id carries the playlist position, so -1 means the item is not one of this screen's
	 * rows and goes to the base class. Each known group returns true even when its feature flag is
	 * off.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		int position = item.getItemId();
		
		if (position != -1) {
			int groupId = item.getGroupId();
			
			switch (groupId) {
				case CONTEXT_MENU_GROUP_SET_RINGTONE: {
					if (ringtoneMenuEnabled) {
						// Setting a sound needs write-settings access first: with it the flow goes
						// to the storage check, without it to the settings confirmation, which
						// later continues to the storage check.
						if (canWriteSettings()) {
							checkStoragePermission(
									CONTEXT_MENU_GROUP_SET_RINGTONE, position);
						} else {
							checkWriteSettingsPermission(
									CONTEXT_MENU_GROUP_SET_RINGTONE, position);
						}
					}
					handled = true;
					break;
				}
				case CONTEXT_MENU_GROUP_SET_NOTIFICATION: {
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(
									CONTEXT_MENU_GROUP_SET_NOTIFICATION,
									position);
						} else {
							checkWriteSettingsPermission(
									CONTEXT_MENU_GROUP_SET_NOTIFICATION, position);
						}
					}
					handled = true;
					break;
				}
				case CONTEXT_MENU_GROUP_SET_ALARM: {
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(CONTEXT_MENU_GROUP_SET_ALARM,
									position);
						} else {
							checkWriteSettingsPermission(
									CONTEXT_MENU_GROUP_SET_ALARM, position);
						}
					}
					handled = true;
					break;
				}
				case CONTEXT_MENU_GROUP_SHARE: {
					String text;
					if (shareMenuEnabled) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								// Share text comes from getNowPlayingText; when that is empty, the
								// "listening to" string with the theme name is used.
								text = getNowPlayingText(audioItem);
								if (!(text.length() > 0)) {
									text = getString(
											R.string.listening_to,
											ThemeHelper.getThemeName(this, themeIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(
										Audio162544.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio162544.this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;
				}
				case CONTEXT_MENU_GROUP_TRACK_INFO: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// The item must be stored before showDialog because onPrepareDialog
							// reads it to start the metadata fetch.
							pendingTrackItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					handled = true;
					break;
				}
				case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Only cacheable, non-live items are downloaded. This group and
						// CACHE_DOWNLOAD differ only in the last download argument and the
						// AUTOPLAY extra, true here and false there.
						if ((audioItem != null)
								&& (audioItem.isCacheable() &&
								(!audioItem.type.isLiveStream()))) {
							if (cacheService != null) {
								cacheService.download(audioItem.url, false, true);
							} else {
								// Without a bound cache service the request goes to
								// AudioCacheService as a started-service intent instead.
								Intent intent = new Intent(
										"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
										audioItem.url);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
										true);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				}
				case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null)
								&& (audioItem.isCacheable() &&
								(!audioItem.type.isLiveStream()))) {
							if (cacheService != null) {
								cacheService.download(audioItem.url, false, false);
							} else {
								Intent intent = new Intent(
										"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
										audioItem.url);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				}
				case CONTEXT_MENU_GROUP_CACHE_FLUSH: {
					// Cancelling a download needs the bound cache service; there is no intent
					// fallback here.
					if ((playlist != null) && (cacheService != null)) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
						}
					}
					handled = true;
					break;
				}
				case CONTEXT_MENU_GROUP_PLAY:
				case CONTEXT_MENU_GROUP_PLAY_STREAM: {
					playTrack(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				}
				case CONTEXT_MENU_GROUP_PAUSE: {
					// Pause and stop act only when the service holds this list and the chosen row
					// is its current track; on other rows they do nothing.
					if ((audioService != null) &&
							(playlist != null)) {
						if (isPlayingCurrentPlaylist()) {
							if (playlist.isCurrentIndex(position)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getPauseAction(),
										null,
										Audio162544.this, audioService.getClass());
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				}
				case CONTEXT_MENU_GROUP_STOP: {
					if ((audioService != null) &&
							(playlist != null)) {
						if (isPlayingCurrentPlaylist()) {
							if (playlist.isCurrentIndex(position)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getStopAction(),
										null,
										Audio162544.this, audioService.getClass());
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				}
				case CONTEXT_MENU_GROUP_RESET_TRACK: {
					if ((audioService != null) &&
							(playlist != null)) {
						boolean flush = false;
						// For the track now playing, playback seeks to 0 and the cached progress
						// is reset; for any other row only the cached progress is reset, and only
						// when the cache service is bound. Rows are redrawn only when something
						// was reset.
						if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							flush = true;
						} else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
								flush = true;
							}
						}
						if (flush) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				}
				case CONTEXT_MENU_GROUP_CACHE_DELETE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Deletion goes to the bound cache service, or as a DELETE intent to
							// AudioCacheService when it is not bound.
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.url);
							} else {
								Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				}
				default: {
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio162544_activity_title);
		// The stub is replaced by the music_controls layout; NO_ID leaves the inflated root with
		// the id from its own layout.
		ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
		if (controlsView != null) {
			controlsView.setLayoutResource(R.layout.music_controls);
			controlsView.setInflatedId(View.NO_ID);
			if (controlsView.inflate() == null) {
				controlsView.setVisibility(View.GONE);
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

		// The recycler view is required: later code calls getAdapter on it without null checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeIndex == -1) {
			themeIndex = ThemeHelper.getThemeId(this);
		}

		boolean expandedInstance = false;
		// A recreated activity restores dialog text, status and pending permission state.
		// expandedInstance is true when a track-info fetch or dialog was in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			expandedInstance = (pendingTrackItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
			        .getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
			        .getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingResultCode = savedInstanceState.getInt("PendingResultCode", -1);
		}
		// Cleared on each creation, so no auto-play is pending after recreation.
		pendingRefresh = false;
		// When Audio162544_PlaylistManager.isLoading returns false, this activity chooses and
		// starts the list source itself; otherwise it waits for the manager's broadcast.
		boolean playlistIsLoaded = Audio162544_PlaylistManager.isLoading(this);
		if (!playlistIsLoaded) {
			playlistExpandable = Playlist.isExpandable(this,
			        R.array.Audio162544_track_types,
			        R.array.Audio162544_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// INTERVAL_DAY in milliseconds in the usual case, 0 when a track-info fetch or
				// dialog was active; the value is passed as the MAX_AGE_MILLISECS extra of
				// loadPlaylist.
				long maxAge = (!showingTrackInfo && !expandedInstance) ? AlarmManager.INTERVAL_DAY
				                                                       : 0L;
				loadPlaylist(maxAge);
			} else {
				// A list that is not expandable is built directly from the four resource arrays
				// with the stored modes, and bound to the adapter at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				        this);
				expander.id = "Audio162544/playlist_593566_417767_162544";
				Playlist.PlaylistExpander tracks = expander
				        .fromResources(this, R.array.Audio162544_track_files,
						R.array.Audio162544_track_titles,
				                R.array.Audio162544_track_descriptions,
				                R.array.Audio162544_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.className = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		} else {
			// While the manager is busy, a fresh start recomputes the expandable flags; a
			// recreated instance keeps the restored ones. If an expansion is running, the refresh
			// spinner is shown.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
				        R.array.Audio162544_track_types,
				        R.array.Audio162544_track_files);
			}
			if (Audio162544_PlaylistManager.isExpanding(this)) {
				expandRefreshAction();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Controls start with the theme's default tint until onToolbarSwatchReady supplies colors.
		applyToolbarTheme(Color.WHITE);
	}

	/**
	 * Managed dialogs are created once and reused; onPrepareDialog fills them on each show.
	 * Cancelling the progress dialog cancels the running task and removes the dialog so the next
	 * showDialog builds a fresh one; that cleanup only happens when a task exists.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When share is shown it is pinned to the toolbar with the share icon; otherwise the item
		// is removed.
		if (shareActionShown) {
			MenuItem item = menu.findItem(R.id.share);
			if (item
					!= null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needed, and it is expanded now if an expansion
		// started before the menu existed.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				expandRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base class's three-argument overload finishes building the menu and supplies the
		// return value.
		return onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		// A running track-info task is cancelled, the service reference is dropped and blinking
		// stops.
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (blinkHandler != null) {
			blinkHandler.stop();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(Audio162544.this, R.string.no_current_track,
				        Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position and playback state are saved before the list is rebuilt by
				// expansion.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.share: {
				Intent intent = null;
				String extraText = "";
				// Share text prefers the service's now-playing title, followed by the url when the
				// item is remote. Example: title "Al-Fatihah" from a remote item at url u gives
				// the "listening to" text plus " u". Without a track in the service the local
				// current item is used, and the theme name is the last fallback.
				if ((audioService != null) && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(
							R.string.no_track))) {
						extraText = getString(
								R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (extraText.length() > 0) {
								extraText += " ";
							}
							extraText += audioItem.url;
						}
					}
				} else {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						extraText = getNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (extraText.length() == 0) {
					extraText = getString(R.string.listening_to,
							ThemeHelper.getThemeName(this, themeIndex));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, extraText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop: {
				// Stop is sent only when the service is bound, but the item counts as handled
				// either way.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
					        Audio162544.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}
		if (handled) {

		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position and current track each time the screen loses focus.
		savePlaybackState();
		retainedForConfig = false;
	}

	/**
	 * For the info dialog each section's heading, divider line and text are shown only when its
	 * field is non-empty and hidden otherwise. For the progress dialog the fetch is started here,
	 * so each showDialog call starts a new fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView) trackInfoView
					        .findViewById(R.id.title_text);
					if (textView != null) {
						if ((trackInfoTitle != null)
						        && (trackInfoTitle.length() > 0)) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					View headingView = trackInfoView
					        .findViewById(R.id.artist_heading);
					View lineView = trackInfoView
					        .findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView
					        .findViewById(R.id.artist_text);
					if ((trackInfoArtist != null)
					        && (trackInfoArtist.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView
					        .findViewById(R.id.album_heading);
					lineView = trackInfoView
					        .findViewById(R.id.album_line);
					textView = (TextView) trackInfoView
					        .findViewById(R.id.album_text);
					if ((trackInfoAlbum != null)
					        && (trackInfoAlbum.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView
					        .findViewById(R.id.year_heading);
					lineView = trackInfoView
					        .findViewById(R.id.year_line);
					textView = (TextView) trackInfoView
					        .findViewById(R.id.year_text);
					if ((trackInfoYear != null)
					        && (trackInfoYear.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView
					        .findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView
					        .findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView
					        .findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null)
					        && (trackInfoShoutcast.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView
					        .findViewById(R.id.description_heading);
					lineView = trackInfoView
					        .findViewById(R.id.description_line);
					textView = (TextView) trackInfoView
					        .findViewById(R.id.description_text);
					if ((trackInfoDescription != null)
					        && (trackInfoDescription.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView
							        .findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the description text is
								// laid out; scrolling earlier would not reach the saved offset.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else
			if (id == DIALOG_GETTING_TRACK_INFO) {
				// Captured as final so the listeners still refer to this item after showTrackInfo
				// clears pendingTrackItem.
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						// A live stream is fetched with MetadataFetchTask unless its url equals
						// lastBad7Html, in which case the dialog opens with empty metadata without
						// another fetch.
						if (isNewLastHtml(trackItem.url)) {
							pendingTrackItem = trackItem;
							MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
								@Override
								public final void onMetadataLoaded(TrackMetadata metadata) {
									showTrackInfo(trackItem, metadata);
								}
							};
							MetadataFetchTask task = new MetadataFetchTask(listener);
							trackInfoTask = task;
							task.execute(new String[] { trackItem.url });
						} else {
							showTrackInfo(trackItem, TrackMetadata.empty());
						}
					} else {
						pendingTrackItem = trackItem;
						// Files, whether assets or remote, use a TrackInfo listener whose result
						// always leads to the dialog with empty metadata.
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public final void onTrackInfo(TrackInfo info) {
								// The file's tags are not shown: the dialog gets no stream metadata.
								showTrackInfo(trackItem, TrackMetadata.empty());
							}
						};
						if (trackItem.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(
							        listener);
							trackInfoTask = task;
							try {
								String filename = trackItem.url;
								String assetPath = playlist != null ? playlist.folder : null;
								// Example: folder "audio" and file "a.mp3" give "audio/a.mp3"; a
								// null or empty folder gives "a.mp3".
								String path = (assetPath != null && !"".equals(assetPath))
								        ? assetPath + "/" + filename
								        : filename;
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											showTrackInfo(trackItem, TrackMetadata.empty());
										}
									});
								}
							}
						} else {
							RemoteMetadataTask task = new RemoteMetadataTask(
							        listener);
							trackInfoTask = task;
							task.execute(new String[] { trackItem.url });
						}
					}
				} else {
					// Without an item there is nothing to fetch, so the progress dialog is
					// removed; the removal is posted rather than done while the dialog is being
					// prepared.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
			}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes; an unknown repeat
	 * mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleModes = item.getSubMenu();
			if (shuffleModes != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = R.id.shuffle_mode_on;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				MenuItem subMenuItem = shuffleModes.findItem(id);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatModes = item.getSubMenu();
			if (repeatModes != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id;
				switch (mode) {
					case OFF: {
						id = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}
					default: {
						id = R.id.repeat_mode_off;
						break;
					}
				}
				MenuItem subMenuItem = repeatModes.findItem(id);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only the first grant result is looked at, and the position comes from pendingResultCode set
	 * before the request. A denial does nothing; the pending codes are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_MENU_GROUP_SET_RINGTONE: {
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingResultCode, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case CONTEXT_MENU_GROUP_SET_NOTIFICATION: {
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingResultCode, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case CONTEXT_MENU_GROUP_SET_ALARM: {
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingResultCode, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingResultCode = -1;
	}

	/**
	 * Only expandable lists are refreshed on return: EXPANDED triggers a new expansion and SAVED a
	 * load with a one-day max age; other statuses leave the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio162544_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(AlarmManager.INTERVAL_DAY);
			}
		}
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
		// Marks that the activity is being kept for a configuration change; onPause resets the
		// flag.
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while the info dialog is showing; otherwise the
		// previous value is not written.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PendingRequestCode", pendingRequestCode);
		outState.putInt("PendingResultCode", pendingResultCode);
	}

	/**
	 * Binds to the player once, guarded by both flags so a bind in flight is not repeated. Each
	 * receiver is registered only when its field is null, and onStop unregisters and nulls it, so
	 * the pair stays balanced across start and stop cycles.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayMode(this);

		if (!serviceBound) {
			if (!serviceStarting) {
				serviceStarting = true;
				Intent intent = new Intent(
				        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null,
						Audio162544.this, AudioService.class);
				intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE",
						0);
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
			        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");

			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerAppReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerAppReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162544.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162544.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162544.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerAppReceiver(playlistReceiver, filter);
			}
		}
		// Refreshes the seek bar in case the service was already bound and its position moved
		// while the screen was stopped.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved before the activity goes to the background, unless the
		// manager is already saving or expanding.
		if (playlistExpandable && !Audio162544_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// A running cache sync is cancelled; its loop checks isCancelled on each item.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The player connection is released even if it never connected, then both flags are reset
		// so onStart binds again.
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cleared so they are looked up again, and so broadcasts arriving before the next start do
		// not touch old views.
		titleView = null;
		seekBar = null;
		collapseRefreshAction();
	}

	/**
	 * A non-white primary color becomes the control bar background. The dark color always goes to
	 * applyToolbarTheme, where white means falling back to the theme's toolbar color.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryColorDark) {
		int primaryColorTheme;
		if (primaryColor != Color.WHITE) {
			primaryColorTheme = primaryColor;
			toolbarColor = primaryColorTheme;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		primaryColorTheme = primaryColorDark;
		applyToolbarTheme(primaryColorTheme);
	}
	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Expanding needs the menu item; before onCreateOptionsMenu runs, the wish is kept in
	 * startProgressWhenReady.
	 */
	private void expandRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// The menu isn't created yet - expand once it is
			startProgressWhenReady = true;
		}
	}

	private void collapseRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void startBlinking() {
		if (blinkHandler != null) {
			blinkHandler.start();
		}
	}

	/**
	 * Leaves the label visible so it cannot stay hidden mid-blink; nothing happens while the label
	 * has not been looked up yet.
	 */
	private void stopBlinking() {
		if ((blinkHandler != null) && (currentTimeView != null)) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		// Looks the seek bar up again when onStop has cleared it, so a stop event still resets the
		// bar.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Publishes a playlist carrying the id, source, modes and class name through the manager's
	 * static slot before starting the service, which gets the resource-array ids, the file name
	 * and the save-after-expanding flag in the intent. The reply arrives as PLAYLIST_EXPANDED or
	 * ERROR, and the refresh spinner starts now.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162544.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(), Audio162544_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio162544/playlist_593566_417767_162544";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio162544_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio162544_track_files);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio162544_track_titles);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio162544_track_descriptions);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio162544_track_types);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
				"Audio162544_playlist.json");
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		expandRefreshAction();
	}

	/**
	 * Asks the manager to read the saved playlist file, passing the max age given by the caller;
	 * the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162544.PlaylistManager.action.LOAD",
				null,
				this, Audio162544_PlaylistManager.class);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
				"Audio162544_playlist.json");
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The selection moves even when nothing can play. Playback starts only when the adapter has an
	 * item at that index and the service is bound; the service gets this list and a play intent
	 * for the index. When the service connection has dropped, the same intent is used to bind
	 * again; otherwise the seek bar is refreshed now.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
		        .getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex)
		                                        : null;

		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
			        Audio162544.this, audioService.getClass());
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection,
				        BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * The first call creates the adapter, later calls only swap its list. The scroll position
	 * comes from this activity's own preferences, which are separate from the modes file. A
	 * pending refresh plays track 0 when the service is stopped, or paused on another list.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
				        playlist,
						R.layout.audio_list_row_audio162544);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				        .getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int savedIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(savedIndex);
				}
			}
			if (pendingRefresh && (playlist != null) && (audioService != null)) {
				boolean hasPlaylist = playlist.matches(audioService
				        .getPlaylist());
				boolean canPlayTrack = audioService.isStopped()
				                       || (audioService.isPaused() && !hasPlaylist);
				if (canPlayTrack) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}
	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * state and current index. commit writes synchronously before onPause returns.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager
			        .findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState",
						        playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The static slot must be set before the SAVE intent is sent, since the manager takes the list
	 * from there rather than from the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162544.PlaylistManager.action.SAVE",
				null,
				this, Audio162544_PlaylistManager.class);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
				"Audio162544_playlist.json");
		Audio162544_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Requires mounted external storage. Live streams are refused, and a ringtone is refused when
	 * isGsmPhone is false; notification and alarm sounds are allowed on such devices. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the type, and reports back through
	 * the SET_RINGTONE broadcasts.
	 */
	private void setAsRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
		        .getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position)
				                                                      : null;

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								Audio162544.this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!isGsmPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(Audio162544.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra(
									"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							intent.putExtra(
									"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(Audio162544.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio162544.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio162544.this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Looks the label up lazily; nothing happens while the layout has no time_current view.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Builds "title (album, artist, year)", leaving out empty parts, then appends a shareable
	 * source. Example: title "T", no album, artist "A", year "Y" and shareable source "s" give "T
	 * (A, Y) s". Without a title, only the source is used. A non-empty result is wrapped in the
	 * listening_to string; "" is returned as is.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String title = "";
		if (audioItem != null) {
			title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.url;
				}
			} else {
				String path = audioItem.url;
				if ((path != null) && (path.length() > 0)) {
					title = audioItem.url;
				} else {
					title = "";
				}
			}
		}
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	/**
	 * Our list takes the mode and is reshuffled when it is SHUFFLE. The service's list takes the
	 * mode too, and on SHUFFLE it is reshuffled only when there is no local list or hasSameOrder
	 * reports a different order from ours. The mode is then stored under "PLAYLIST_MODE"; a null
	 * or empty feedback text, as the menu path passes, shows no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String feedbackText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist()
		                                                : null;

		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			if (mode != Playlist.ShuffleMode.SHUFFLE) {

			} else {
				boolean useNewList = (playlist != null) ?
						!audioPlaylist.hasSameOrder(playlist) : true;
				if (useNewList) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(
		        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (feedbackText != null) {
			if (feedbackText.length() > 0) {
				showToast(feedbackText);
			}
		}
	}

	/**
	 * Applies the mode to the service and the local list, redraws the indicator and stores it
	 * under "REPEAT_MODE"; a null or empty feedback text shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,
			String feedbackText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(
		        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (feedbackText != null) {
			if (feedbackText.length() > 0) {
				showToast(feedbackText);
			}
		}
	}

	/**
	 * Looks the total-time label up lazily and skips the update when it is missing.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setTrackTitle(String name) {
		// statusText is recorded even when the view is missing, so the text is still saved with
		// the instance state.
		statusText = name;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(name);
		}
	}

	/**
	 * The same click handler serves OK and Cancel; it tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler)
				.setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Clears the fetch state at once, then posts the UI work to the main thread. Metadata counts
	 * as present only when it is non-null and not the TrackMetadata.empty() instance, compared by
	 * identity. The song title is added after a blank line, and listener figures fill the
	 * Shoutcast section. A live stream shown without metadata has its url stored in lastBad7Html.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					if ((metadata != null) && (metadata != TrackMetadata.empty())) {
						String endOfLine = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title
							        + endOfLine + endOfLine
							        + metadata.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// A nonzero online value selects the online label; the block then lists
						// current and unique listeners, peak, maximum and bitrate, one per line.
						trackInfoShoutcast = ((metadata.online != 0)
						                     ? getString(R.string.metadata_status_online)
						                     : getString(R.string.metadata_status_offline))
						        + endOfLine
						        + getString(
						                R.string.metadata_current_listeners,
						                metadata.currentListeners,
						                metadata.uniqueListeners)
						        + endOfLine
						        + getString(R.string.metadata_peak_listeners,
						                metadata.peakListeners)
						        + endOfLine
						        + getString(R.string.metadata_max_listeners,
						                metadata.maxListeners)
						        + endOfLine
						        + getString(R.string.metadata_bitrate,
						                metadata.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked, so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					if (audioItem.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())) {
						lastBad7Html = audioItem.url;
					}
				}
			});
		}
	}
	/**
	 * A null or empty text shows nothing; otherwise the shared toast is retargeted and shown.
	 */
	private void showToast(String text) {
		if (text != null) {
			if (text.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(text);
					toast.show();
				}
			}
		}
	}
	private void syncPlaylists(Playlist newPlaylist) {
		// Hands the new playlist to the media player service, keeping the
		// currently playing track selected where the items still match
		if ((audioService != null) &&
				(newPlaylist != null)) {
			// If the service already holds our current list, only the playback state is copied. If
			// it holds a list that does not match the new one, the method returns and leaves the
			// service alone. Otherwise the old index is kept when its item is still the service's
			// current item, else looked up in the new list by item and then by url.
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				if (!currentPlaylist.equals(playlist)) {
					if (!currentPlaylist.matches(newPlaylist)) {
						return;
					}
					int oldIndex = currentPlaylist.getCurrentIndex();
					// Example: the service plays an item that was at index 5 and is now at index 2
					// in the new list; the check at index 5 fails, indexOf returns 2 and the new
					// list selects index 2. A result of -1 leaves the selection unchanged.
					if ((oldIndex == -1)
					        || !AudioItem.areSame(
					                currentPlaylist.getItem(oldIndex),
					                audioService.getCurrentItem())) {
						AudioItem audioItem = audioService
						        .getCurrentItem();
						if (audioItem != null) {
							oldIndex = newPlaylist
							        .indexOf(audioItem);
							if (oldIndex == -1) {
								oldIndex = newPlaylist
								        .indexOfUri(audioItem.url);
							}
						} else {
							oldIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(oldIndex)) {
						newPlaylist.setCurrentIndex(oldIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * OFF uses the plain repeat icon in the inactive iconColor; ALL_TRACKS ends with the same icon
	 * in defaultColor; ONE_TRACK uses the repeat-one icon in defaultColor. Any other value is
	 * drawn like OFF.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView mIndicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (mIndicatorRepeat != null) {
			switch (mode) {
				case OFF: {
					mIndicatorRepeat
					        .setImageDrawable(getResources()
					                .getDrawable(
					                        R.drawable.ic_repeat_black_24dp));
					mIndicatorRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					mIndicatorRepeat
					        .setImageDrawable(getResources()
					                .getDrawable(
					                        R.drawable.ic_repeat_black_24dp));
					mIndicatorRepeat
							.setColorFilter(
									ThemeUtils
											.getAttrColor(
													this,
													R.attr.colorPrimary));
					mIndicatorRepeat.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					mIndicatorRepeat
					        .setImageDrawable(getResources()
					                .getDrawable(
					                        R.drawable.ic_repeat_one_black_24dp));
					mIndicatorRepeat.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					mIndicatorRepeat
					        .setImageDrawable(getResources()
					                .getDrawable(
					                        R.drawable.ic_repeat_black_24dp));
					mIndicatorRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The bar is enabled only while the service holds this list. With a track loaded it takes the
	 * duration as maximum, shows position and total time (-1 shows "0:00") and starts the 1000 ms
	 * updater while playing. The title is read from the service only while titleView is null. The
	 * change listener is installed again on each call.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					int position = -1;

					seekBar.setMax(duration);
					if (titleView == null) {
						String text = audioService.getNowPlayingText();
						setTrackTitle(text);
					}
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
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
					public final void onProgressChanged(SeekBar seekBar, int progress,
					                              boolean fromUser) {
						// Only drags by the user seek; the updater's setProgress calls arrive with
						// fromUser false and so do not feed back into seekTo.
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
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
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * SEQUENTIAL and unknown modes draw the shuffle icon in iconColor; SHUFFLE keeps the current
	 * icon and switches its tint to defaultColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton mIndicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (mIndicatorShuffle != null) {
			switch (mode) {
				case SEQUENTIAL: {
					mIndicatorShuffle.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					mIndicatorShuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					mIndicatorShuffle.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					mIndicatorShuffle.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					mIndicatorShuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playback is running and the service holds this list;
		// otherwise the play button shows.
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
	 * Background pass that reconciles the cache service's entries with this playlist and the
	 * player. The activity field must be assigned before execute, since doInBackground reads it
	 * without a check; the result is a Boolean telling whether any cache entry changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio162544 activity;

		@Override
		protected final Object doInBackground(Object[] parameters) {
			boolean changed;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				// Two cache settings drive the pass: autoDelete decides whether a downloaded mark
				// needs a matching file, autoQueue whether queued entries start downloading.
				boolean autoDelete = CacheSettings.isCacheEnabled();
				boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlaylistPlaying = activity.playlist
					        .matches(activity.audioService.getPlaylist());
					// Without this list in the service, AudioItem.empty() stands for the current
					// track, so no row counts as current.
					AudioItem currentTrack = isPlaylistPlaying ? activity.audioService.getCurrentItem()
					                                           : AudioItem.empty();
					int itemCount = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < itemCount) &&
							!isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String sourceUri = item.url;
							boolean isCurrentTrack = item
							        .matches(currentTrack);
							if (activity.cacheService
									.contains(sourceUri)) {
								CacheItem cacheItem = activity.cacheService
										.getItem(sourceUri);
								// A downloaded mark is cleared unless autoDelete is on and the
								// cached file exists; with autoDelete off, every downloaded mark
								// is cleared.
								if (cacheItem.downloaded
										&& !(autoDelete && activity.cachedFileExists(sourceUri))) {
									activity.cacheService.setDownloaded(sourceUri, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With autoQueue on, a queued entry starts downloading if it is
								// cacheable and not a live stream. Otherwise any entry marked
								// PLAYING or STREAMING that is not the current track of this list
								// is reset to STOPPED.
								if (autoQueue && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && (!item.type.isLiveStream())) {
										activity.cacheService.download(item.url, false, false);
									}
								} else {
									if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) &&
											((!isPlaylistPlaying) || (!isCurrentTrack))) {
										activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's entry mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused. Example: row 1 current and
							// streaming gives STREAMING, while row 2 still marked PLAYING becomes
							// STOPPED, so changed is true.
							if (isPlaylistPlaying && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService
										.isPaused()) {
									activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the downloaded marks are checked, by the same
					// rule as above.
					int itemCount = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on every item, so onStop's cancel ends the pass
					// early.
					for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
						AudioItem item = activity.playlist
								.getItem(i);
						if (item != null) {
							String sourceUri = item.url;
							if (activity.cacheService.contains(sourceUri) &&
									activity.cacheService.getItem(sourceUri).downloaded &&
									!(autoDelete && activity.cachedFileExists(sourceUri))) {
								activity.cacheService.setDownloaded(sourceUri, false);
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
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object resultObject) {
			Boolean changed = (Boolean) resultObject;
			// Rows are redrawn only when the pass was not cancelled, something changed and the
			// list view still exists.
			if (!isCancelled() &&
					changed &&
					(activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView
				        .getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
