/*
 * Shows one audio playlist as a list with a player bar, and drives playback through a bound audio
 * service by sending it start-service intents. The playlist is either built at once from resource
 * arrays or, when those arrays need expanding, loaded or expanded by a separate playlist manager
 * service that answers with broadcasts handled by PlaylistManagerReceiver. Playback state comes
 * back the same way, through AudioServiceReceiver, which only reacts while the service holds a
 * playlist that matches this one. The playlist and audioService fields are the shared state that
 * nearly every handler reads. Repeat and shuffle modes persist in a named preferences file, and
 * the list position persists in the activity's own preferences. onStart binds the service and
 * registers the receivers, and onStop saves, unbinds and unregisters them, so the two must stay
 * paired.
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

/**
 * Acts as the click listener for every player bar button and as the item-click and context-menu
 * listener handed to PlaylistAdapter in refreshTrackList, so all three kinds of input come back to
 * this one object.
 */
public class Audio163070 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Dialog ids passed to showDialog, onCreateDialog and onPrepareDialog: 2 is the finished track
	 * info dialog and 3 the progress dialog shown while the info is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu groups
	private static final int MENU_RINGTONE = 1;
	/**
	 * Each context menu entry uses one of these as its group id and the list position as its item
	 * id, so onContextItemSelected switches on the group and reads the track position back from
	 * getItemId.
	 */
	private static final int MENU_NOTIFICATION_SOUND = 2;
	private static final int MENU_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_CACHE_DOWNLOAD = 11;
	private static final int MENU_CACHE_DOWNLOAD_NO_PLAY = 12;
	private static final int MENU_CACHE_CANCEL = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PLAY_NEXT = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_MARK_UNPLAYED = 18;
	private static final int MENU_CACHE_DELETE = 19;

	// Permission request codes
	private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE = 1;
	/**
	 * The first three codes serve as the storage permission request code and also as
	 * pendingRequestType, and onRequestPermissionsResult and requestRingtonePermission map each
	 * one to a RingtoneManager type; 50 is the activity-result code for the system write-settings
	 * screen, kept apart so onActivityResult can tell it from the others.
	 */
	private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Names the shared preferences file that holds REPEAT_MODE and PLAYLIST_MODE; the list scroll
	 * index and current track go to getPreferences instead, which is a different file private to
	 * this activity.
	 */
	private static final String PREFS_NAME =
		"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity";
	/**
	 * File name sent to the playlist manager on every load, expand and save request, so all three
	 * work on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio163070_playlist.json";
	/**
	 * Set as the id of every playlist this activity builds or seeds for expansion.
	 */
	private static final String PLAYLIST_KEY = "Audio163070/playlist_593566_417767_163070";
	/**
	 * 86400000 ms is 24 hours; passed as the max age of a stored playlist on load, while onCreate
	 * passes 0 instead when a track info dialog is being restored.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

	private static boolean firstRun = true;

	/**
	 * Shared by every instance and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	/**
	 * -1 means the theme id has not been read yet; onCreate fills it from ThemeHelper, and the
	 * share actions use it to name the theme in their fallback text.
	 */
	int appThemeId = -1;

	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so it can still point to the
	 * service after unbinding; every use null-checks it first.
	 */
	private AudioService audioService;

	/**
	 * The list currently shown; it is replaced by the service's matching playlist on connect, by
	 * the manager's playlist on PLAYLIST_LOADED or PLAYLIST_EXPANDED, or built directly in
	 * onCreate.
	 */
	private Playlist playlist;

	private CacheHandle trackInfoHelper;

	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop; together with
	 * serviceStartRequested it decides whether onStart binds and whether onStop unbinds.
	 */
	private boolean serviceBound = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;

	private AudioCacheService cacheService;

	/**
	 * Whether the resource arrays need the playlist manager; saved across recreation because
	 * onCreate does not recompute it while the manager is still loading.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or list refresh starts track 0 and clears the flag;
	 * onCreate sets it false.
	 */
	private boolean resumePlaybackPending;
	/**
	 * Records a refresh progress request made before the options menu existed, so
	 * onCreateOptionsMenu can apply it.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the refresh menu item is kept; it is true only for an expandable playlist.
	 */
	private boolean needRefreshAction;

	private boolean retainingInstance;

	/**
	 * These hold one ringtone, notification or alarm request while permission dialogs or the
	 * system settings screen are open; -1 in both means nothing is pending, and both are saved in
	 * instance state so the request survives recreation.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;

	private int toolbarColor;

	/**
	 * Both start at this constant until applyToolbarColors runs; themeColor tints active controls
	 * and text, and iconColor tints the shuffle and repeat indicators while they are off.
	 */
	private int themeColor = -536870913;
	private int iconColor = -536870913;

	/**
	 * Set as soon as bindService is called, before any connection arrives, so onStart does not
	 * bind twice and onStop still unbinds a bind that has not connected yet.
	 */
	private boolean serviceStartRequested = false;
	private boolean cacheBound;
	/**
	 * Cancelled and cleared in onStop so a background comparison cannot outlive the visible
	 * activity.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * These flags gate both which context menu entries are added and whether onContextItemSelected
	 * acts on them.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * Chooses in onCreateOptionsMenu between pinning the share action to the toolbar and removing
	 * it.
	 */
	private boolean shareActionVisible = true;

	/**
	 * The last text passed to setTrackTitleText, kept even when the view is missing; it is saved
	 * and restored, and the receivers compare it with the no_track string.
	 */
	private String statusText;

	/**
	 * Flips on every blink tick, so the current time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so runnables posted to it run on the UI thread even when a
	 * metadata callback arrives from another thread.
	 */
	private final Handler handler = new Handler();

	// Track info
	boolean showingTrackInfo;
	/**
	 * The layout inflated in onCreateDialog for the track info dialog; onPrepareDialog fills its
	 * views and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description inside the info dialog; it is restored after recreation and
	 * reset to 0 for each new track.
	 */
	int trackInfoScrollY;
	/**
	 * These texts fill the info dialog sections; an empty or null value hides that section, and
	 * all of them are saved in instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched; a non-null value makes onPrepareDialog start a fetch,
	 * and onTrackInfoReady, a cancel or onDestroy clears it.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata fetch, kept so cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the URL of the last live stream whose fetch returned no metadata; isNewTrackInfoHtml
	 * compares against it so the same URL is not fetched again. It is volatile because fetch
	 * callbacks may read it off the UI thread.
	 */
	volatile String lastTrackInfoHtml;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The display rotation read once in onCreate.
	 */
	private int displayRotation = -1;

	// Interface widgets
	private SeekBar seekBar;
	/**
	 * Widget references are found lazily by the setters; onStop nulls trackTitleText and seekBar
	 * so they are looked up again after the next start.
	 */
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView trackTitleText;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * One Toast is reused so a new shuffle or repeat message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Lower-cases the prefix and returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Handles service changes.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// On connect, the service's playlist wins when it matches ours, so the list reflects the
		// service's current track and state. An empty service is given our playlist with
		// auto-play off, so binding never starts audio by itself. A service busy with a different
		// playlist is left alone.
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			// We've bound to the audio service, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			// The binder exposes the service through serviceReference; once it is set, the calls
			// below can query the service's state.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// Runs now that audioService is set, so the seek bar is enabled and filled if the
			// service already holds this playlist.
			updateSeekBar();
			// Start blinking the Paused message, if necessary
			if (isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					// Audio service has no playlist; make sure it has the current one
					audioService.setPlaylist(playlist);
					// Make sure the start index is set to the first item of the new playlist
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(servicePlaylist)) {
					// Audio service has a matching playlist; use the service's playlist
					playlist = servicePlaylist;
					// Make sure the start index is set to the first item of the shared playlist
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					// The adapter is pointed at the service's own playlist object so row
					// indicators follow the service's current track.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A resume request made before the service connected is carried out here, starting
				// from track 0.
				if (resumePlaybackPending) {
					playTrackAt(0);
					resumePlaybackPending = false;
				}
			}
			// The indicators are redrawn from the stored modes, since getShuffleMode and
			// getRepeatMode read preferences first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Handles service changes.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			// We've bound to the cache service, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// Asks the cache service to load its state from this activity's own cache file.
			cacheService.requestLoad("Audio163070_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			// Dropped here because it depends on the cache service that just went away.
			trackInfoHelper = null;
		}
	};

	/**
	 * Each tick toggles the elapsed-time text between visible and invisible, which makes it blink
	 * while playback is paused. The Paused state starts the timer, and Preparing, Playing and
	 * Stopped stop it and force the text back to visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reads the service position each time it runs and reschedules itself one second later only
	 * while the service reports playing, so the updates end by themselves after a pause or stop. A
	 * position of -1 means none is known and shows as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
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
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Every broadcast is ignored unless the service holds a playlist matching this one, so another
	 * playlist's playback never changes this screen. STATE_CHANGED, POSITION_CHANGED,
	 * NOW_PLAYING_TEXT_CHANGED and ERROR each have a branch; TRACK_CHANGED is registered but has
	 * none.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@SuppressWarnings("synthetic-access")
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (isServicePlayingPlaylist()) {
				if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED"
					.equals(action)) {
					String stateName = intent.getStringExtra(
						"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
					intent.getIntExtra(
						"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
					// Enum valueOf throws IllegalArgumentException for an unknown name and
					// NullPointerException when the extra is missing.
					AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
					switch (newState) {
					// A new track is starting: the title comes from the service, the pause button
					// shows, blinking stops and progress resets to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ((blinkTimer != null) && (currentTimeText != null)) {
							blinkTimer.stop();
							currentTimeText.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// The seek bar is looked up again because onStop nulls it and this
						// broadcast can arrive before updateSeekBar runs.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((blinkTimer != null) && (currentTimeText != null)) {
							blinkTimer.stop();
							currentTimeText.setVisibility(View.VISIBLE);
						}
						// The title is cleared on stop unless it already shows the no_track text,
						// so that message stays visible.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitleText("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if ((blinkTimer != null) && (currentTimeText != null)) {
							blinkTimer.stop();
							currentTimeText.setVisibility(View.VISIBLE);
						}
						break;
					// The pause button is swapped for play and blinking starts.
					case Paused:
						updatePlayPauseButtons(false);
						// Start blinking the Paused message
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
					}
					// The rows are redrawn after every state change so each row's play, pause or
					// stop indicator follows the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED"
					.equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra(
							"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
					String text = intent.getStringExtra(
						"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track message; a non-empty text received while
					// stopped is blanked unless the no_track message is showing, so a stopped
					// player shows no title.
					if ((text == null) || (text.length() == 0)) {
						text = getString(R.string.no_track);
					} else if ((audioService != null) &&
						(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}
					setTrackTitleText(text);
				} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR"
					.equals(action)) {
					String error = intent.getStringExtra(
						"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
					// A broadcast without a message leaves the title unchanged.
					if (error != null) {
						setTrackTitleText(error);
					}
				}
			}
		}
	}

	/**
	 * Compares each playlist item with its cache entry on a background thread and corrects stale
	 * download flags and play states. The activity field must be set before execute, because
	 * doInBackground dereferences it without a check.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio163070 activity;

		@SuppressWarnings("synthetic-access")
		@Override
		protected final Boolean doInBackground(final Void[] arg) {
			// Compare the playlist with the cache and update as needed
			boolean changed = false;
			if (activity.playlist != null) {
				if (activity.cacheService != null) {
					// When cache auto-delete is enabled, a downloaded entry keeps its flag only if
					// its file is still on disk.
					boolean autoDelete = CacheSettings.isCacheEnabled();
					boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
					if (activity.audioService != null) {
						// The audio service is available, so we can see the playback status
						boolean isPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
						// When the service holds another playlist, an empty item stands in, so no
						// row counts as current.
						AudioItem currentItem = (isPlaylist) ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
						int count = activity.playlist.size();
						// The loop checks isCancelled on every item so cancelling in onStop ends
						// the scan early.
						for (int i = 0; (i < count) && (!isCancelled()); i++) {
							AudioItem item = activity.playlist.getItem(i);
							if (item != null) {
								String path = item.url;
								boolean isCurrentItem = item.matches(currentItem);
								if (activity.cacheService.contains(path)) {
									CacheItem cacheItem = activity.cacheService.getItem(path);
									if (cacheItem.downloaded) {
										boolean fileExists = false;
										// With autoDelete off, fileExists stays false, so every
										// downloaded entry is marked not downloaded; with it on,
										// only entries whose file is missing are marked.
										if ((autoDelete) && (activity.cacheService != null) &&
											(path != null) && (path.length() > 0)) {
											String filePath = activity.cacheService.getFilePath(path);
											File file = new File(filePath);
											if (file.exists()) {
												fileExists = true;
											}
										}
										if (!fileExists) {
											// The file is missing, or this item is not marked for
											// auto-delete, so mark the cache entry as not downloaded
											activity.cacheService.setDownloaded(path, false);
											changed = true;
										}
									}
									// Check for inconsistent statuses
									CacheItem.CacheState state = cacheItem.state;
									// A QUEUED entry is downloaded right away when auto-download
									// is on and the item is cacheable and not a live stream.
									if ((autoDownload) && (state == CacheItem.CacheState.QUEUED)) {
										if (item.isCacheable() && !item.type.isLiveStream()) {
											// Start downloading right away
											activity.cacheService.download(item.url, false, false);
										}
									} else if (((state == CacheItem.CacheState.PLAYING) ||
										(state == CacheItem.CacheState.STREAMING)) &&
											((!isPlaylist) || (!isCurrentItem))) {
										activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
								// The current track's status is set from the service: STREAMING or
								// PLAYING while playing, PAUSED while paused, and left as is
								// otherwise.
								if (isPlaylist && isCurrentItem) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
											changed = true;
										} else {
											activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
											changed = true;
										}
									} else if (activity.audioService.isPaused()) {
										activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					} else {
						// The audio service is not available, ignore play state
						int count = activity.playlist.size();
						for (int i = 0; (i < count) && (!isCancelled()); i++) {
							AudioItem item = activity.playlist.getItem(i);
							if (item != null) {
								String path = item.url;
								if (activity.cacheService.contains(path)) {
									CacheItem cacheItem = activity.cacheService.getItem(path);
									if (cacheItem.downloaded) {
										boolean fileExists = false;
										if ((autoDelete) && (activity.cacheService != null) &&
											(path != null) && (path.length() > 0)) {
											String filePath = activity.cacheService.getFilePath(path);
											File file = new File(filePath);
											if (file.exists()) {
												fileExists = true;
											}
										}
										if (!fileExists) {
											// The file is missing, or this item is not marked for
											// auto-delete, so mark the cache entry as not downloaded
											activity.cacheService.setDownloaded(path, false);
											changed = true;
										}
									}
								}
							}
						}
					}
				}
			}
			// True when any cache entry was changed, which tells onPostExecute whether the rows
			// need redrawing.
			return changed;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		protected final void onCancelled() {
			// Do nothing
		}

		@SuppressWarnings("synthetic-access")
		@Override
		protected final void onPostExecute(Boolean changed) {
			// Runs on the UI thread and redraws the list only when the scan was not cancelled and
			// changed something.
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Builds share text from an item's tags. Example: title "Intro", artist "X", album "Y" and no
	 * year give "Intro (X, Y)"; for a remote item, a space and the URL follow. With no title, the
	 * URL alone is used, or "" when the URL is empty too. A null item gives "".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackTitle = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasYear) {
							title += year;
						}
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
			} else {
				String path = item.url;
				if ((path != null) && (path.length() > 0)) {
					title = item.url;
				} else {
					title = "";
				}
			}
			trackTitle = title;
		}
		// A non-empty result is wrapped in the listening_to format.
		return (trackTitle.length() > 0) ? getString(R.string.listening_to, trackTitle) : "";
	}

	/**
	 * After the system write-settings screen returns, a granted permission continues the saved
	 * request into the storage permission step, and a refusal drops it; super still receives every
	 * result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if ((pendingRequestType != -1) && (pendingItemIndex != -1)) {
					requestRingtonePermission(pendingRequestType, pendingItemIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles clicks on the <code>View</code> elements.
	 */
	@SuppressWarnings("synthetic-access")
	@Override
	public void onClick(final View view) {
		// A null view is ignored.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always hands this activity's playlist to the service, replacing any
					// other one, and starts at the playlist's current index, or at 0 when there is
					// no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio163070.this,
						audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
						trackIndex);
					playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE",
						0);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio163070.this,
						audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio163070.this,
						audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service only when it holds this playlist; otherwise
				// they just move the local current index and redraw the rows without starting
				// audio.
				if (isServicePlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio163070.this,
						audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio163070.this,
						audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes, and the repeat button cycles
				// OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id carries the list position set in onCreateContextMenu, and -1 means no
		// position, so nothing is handled.
		boolean retVal = false;
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			case MENU_RINGTONE:
				// The entry is consumed even when the flag is off, so it never reaches super.
				if (ringtoneAllowed) {
					// Write-settings permission is needed first; without it, the request detours
					// through the system screen and onActivityResult resumes it.
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, position);
					}
				}
				retVal = true;
				break;
			case MENU_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, position);
					}
				}
				retVal = true;
				break;
			case MENU_ALARM_SOUND:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM, position);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM, position);
					}
				}
				retVal = true;
				break;
			case MENU_SHARE:
				if (shareAllowed) {
					// Share this audio item
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// The item's tag text is shared; when it is empty, the listening_to
							// text with the theme name is used instead.
							String trackTitle = buildNowPlayingText(audioItem);
							if (trackTitle.length() == 0) {
								trackTitle =
									getString(R.string.listening_to, ThemeHelper.getThemeName(this, appThemeId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				retVal = true;
				break;
			case MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// The item is stored before showDialog because onPrepareDialog reads
						// pendingTrackItem to start the fetch.
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				retVal = true;
				break;
			case MENU_CACHE_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
						if (cacheService != null) {
							// The third argument is true here and false for the download-only
							// entry below, matching the AUTOPLAY extra that the fallback intents
							// send when the service is not bound.
							cacheService.download(audioItem.url, false, true);
						} else {
							// The cache service is not available, start it so it can download the item
							Intent downloadIntent = new Intent(
								"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(
								"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
								audioItem.url);
							downloadIntent.putExtra(
								"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				retVal = true;
				break;
			case MENU_CACHE_DOWNLOAD_NO_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
						if (cacheService != null) {
							cacheService.download(audioItem.url, false, false);
						} else {
							// The cache service is not available, start it so it can download the item
							Intent downloadIntent = new Intent(
								"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(
								"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
								audioItem.url);
							downloadIntent.putExtra(
								"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				retVal = true;
				break;
			case MENU_CACHE_CANCEL:
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Cancelling needs the bound cache service; without it, the entry does
						// nothing.
						cacheService.cancelDownload(audioItem.url);
					}
				}
				retVal = true;
				break;
			case MENU_PLAY:
				// Play and play-next both start the chosen track at once through playTrackAt.
				playTrackAt(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				retVal = true;
				break;
			case MENU_PLAY_NEXT:
				playTrackAt(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				retVal = true;
				break;
			case MENU_PAUSE:
				if (audioService != null) {
					// Pause and stop are sent only when the service holds this playlist and
					// this position is its current track. Auto-play is cleared first so the request
					// cannot trigger playback.
					if ((playlist != null) && (playlist.matches(audioService.getPlaylist())) &&
						(playlist.isCurrentIndex(position))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
						startService(pauseIntent);
					}
				}
				retVal = true;
				break;
			case MENU_STOP:
				if (audioService != null) {
					if ((playlist != null) && (playlist.matches(audioService.getPlaylist())) &&
						(playlist.isCurrentIndex(position))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
						startService(stopIntent);
					}
				}
				retVal = true;
				break;
			case MENU_MARK_UNPLAYED:
				// Mark-unplayed does nothing while the audio service is unbound, even though the
				// cache-only branch would not need it. The stored play position for that item is
				// reset to 0 in both branches.
				if (audioService != null) {
					if (playlist != null) {
						boolean changed = false;
						// For the service's current track, playback also seeks to 0; for any other
						// track, only the cache's stored progress is reset.
						if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								String path = playlist.getUri(position);
								cacheService.setProgress(path, 0);
							}
							changed = true;
						} else if (cacheService != null) {
							String path = playlist.getUri(position);
							cacheService.setProgress(path, 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				retVal = true;
				break;
			case MENU_CACHE_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							// When the cache service is bound, the entry is deleted directly;
							// otherwise an intent starts the service to delete it.
							cacheService.deleteItem(audioItem.url);
						} else {
							// The cache service is not available, start it so it can delete the item
							Intent deleteIntent = new Intent(
								"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra(
								"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
								audioItem.url);
							startService(deleteIntent);
						}
					}
				}
				retVal = true;
				break;
			default:
				break;
			}
		}
		// Only groups not matched above fall through to the superclass.
		if (!retVal) {
			retVal = super.onContextItemSelected(item);
		}
		return retVal;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio163070_activity_title);

		// The player bar is inflated from its stub; NO_ID lets the inflated root keep its own
		// music_controls id, which onToolbarSwatchReady looks up later.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);
			View inflated = controls.inflate();
			if (inflated == null) {
				controls.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons switches
		// their visibility; the other buttons only need the listener.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Changes in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		// A fixed-size list with a linear manager; layoutManager is kept because scroll position
		// is saved and restored through it.
		recyclerView.setLayoutManager(layoutManager);

		if (appThemeId == -1) {
			appThemeId = ThemeHelper.getThemeId(this);
		}

		// True when the restored state had a fetch in progress or the info dialog open; either one
		// makes the playlist load below use a max age of 0.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match the ones written in onSaveInstanceState.
			lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = (pendingTrackItem != null) ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored status text is pushed straight to the title view so it shows before the
			// service connects.
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRequestType = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingItemIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
		} else {
			trackInfoPending = false;
		}

		resumePlaybackPending = false;

		// When the manager is idle, an expandable playlist is requested from it and shown when
		// PLAYLIST_LOADED arrives, while a plain one is built from the resource arrays and shown
		// at once. When the manager is busy, for example after a rotation, no new request is sent
		// and its broadcast will deliver the playlist.
		if (!Audio163070_PlaylistManager.isLoading(this)) {
			playlistExpandable =
				Playlist.isExpandable(this, R.array.Audio163070_track_types, R.array.Audio163070_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = PLAYLIST_MAX_AGE_MILLIS;
				// Restoring a track info dialog asks for max age 0 rather than the 24-hour limit.
				if (showingTrackInfo || trackInfoPending) {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = PLAYLIST_KEY;
				Playlist.PlaylistExpander expander = builder.fromResources(
					this, R.array.Audio163070_track_files, R.array.Audio163070_track_titles,
					R.array.Audio163070_track_descriptions, R.array.Audio163070_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				// The directly built playlist uses the stored shuffle and repeat modes and is
				// shown at once, with no manager round trip.
				playlist = expander.build();
				refreshTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				// The flags are recomputed only on a fresh start; after recreation they come from
				// the saved state.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio163070_track_types, R.array.Audio163070_track_files);
			}
			if (Audio163070_PlaylistManager.isExpanding(this)) {
				// The refresh progress is shown again if an expansion is still running.
				showRefreshAction();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks for colors from the toolbar theme; onToolbarSwatchReady may apply different ones
		// later.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
		// can reach it; both OK and cancel clear showingTrackInfo, so a recreated activity does
		// not reopen the dialog.
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			break;
		// Cancelling the progress dialog cancels the fetch, drops the pending item and removes the
		// cached dialog; if no task is stored, the cancel does nothing further.
		case DIALOG_GETTING_TRACK_INFO:
			// Show a progress dialog
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				}
			);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is either pinned to the toolbar with its icon or removed from the menu.
		if (shareActionVisible) {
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
		// The refresh item is kept only for expandable playlists, and any progress request made
		// before the menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@SuppressWarnings("synthetic-access")
	@Override
	protected void onDestroy() {
		// The fetch is cancelled and the blink timer stopped so neither touches views after the
		// activity is gone.
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		blinkTimer.stop();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean retVal = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio163070.this,
					audioService.getClass());
				startService(stopIntent);
			}
			retVal = true;
			break;
		// The shuffle choices leave retVal false, so they also reach super after the mode is set.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				// The repeat choices act only when a playlist exists.
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				retVal = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				retVal = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				retVal = true;
			}
			break;
		case R.id.goto_current_track:
			// This choice always shows the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			retVal = true;
			break;
		case R.id.share:
			// Create the share intent
			String trackTitle = "";
			// The service's now-playing text is preferred, and the no_track text counts as empty;
			// a remote current item adds its URL. Without a service track, the local current
			// item's tags are used, and the theme name is the last fallback.
			if ((audioService != null) && (audioService.hasTrack())) {
				trackTitle = audioService.getNowPlayingText();
				if ((trackTitle == null) || (trackTitle.length() <= 0) ||
					(trackTitle.equals(getString(R.string.no_track)))) {
					trackTitle = "";
				} else {
					trackTitle = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if ((audioItem != null) && (audioItem.isRemote())) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += audioItem.url;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				trackTitle = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (trackTitle.length() == 0) {
				trackTitle = getString(R.string.listening_to, ThemeHelper.getThemeName(this, appThemeId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
			startActivity(shareIntent);
			retVal = true;
			break;
		case R.id.refresh:
			// Refresh this item's data
			savePlaylistPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			retVal = true;
			break;
		default:
			break;
		}
		if (!retVal) {
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and play state are written on every pause, so they survive if the
		// process is killed.
		savePlaylistPosition();
		retainingInstance = false;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		// The dialog only shows content while showingTrackInfo is true. Each section with empty
		// text hides its heading, divider and text, and a missing title shows the
		// track_has_no_title text.
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the new text is laid out; only
							// the description section restores the saved offset.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
								R.id.scrollview);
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
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// For a live stream, metadata is fetched only when its URL differs from the last one
			// that gave none; otherwise the dialog opens at once with empty metadata. Other tracks
			// are read as assets or remote files, and their callback also passes empty metadata.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					String trackInfoUrl = trackItem.url;
					if (isNewTrackInfoHtml(trackInfoUrl)) {
						MetadataFetchTask.DownloadListener callback = new MetadataFetchTask.DownloadListener() {
							@Override
							public void onMetadataLoaded(final TrackMetadata metadata) {
								onTrackInfoReady(trackItem, metadata);
							}
						};
						MetadataFetchTask streamTask = new MetadataFetchTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{trackInfoUrl});
					} else {
						onTrackInfoReady(trackItem, TrackMetadata.empty());
					}
				} else {
					TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							// The file's tags are not shown: the dialog gets no stream metadata.
							onTrackInfoReady(trackItem, TrackMetadata.empty());
						}
					};
					if (trackItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						trackInfoTask = assetTask;
						try {
							String audioPath = trackItem.url;
							String base = (playlist != null) ? playlist.folder : null;
							if ((base != null) && (!"".equals(base))) {
								// Asset paths are relative to the playlist folder; for example,
								// folder "audio" and URL "a.mp3" open "audio/a.mp3".
								audioPath = base + "/" + audioPath;
							}
							AssetFileDescriptor audioFileDesc = getAssets().openFd(audioPath);
							assetTask.execute(new AssetFileDescriptor[]{audioFileDesc});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							// Remove the progress dialog, since an error has occurred
							if (handler != null) {
								handler.post(
									new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									}
								);
							}
						}
					} else {
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{trackItem.url});
					}
				}
			} else {
				// Since there is no pending track, remove the progress
				// dialog right away
				if (handler != null) {
					handler.post(
						new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu opens; an unknown repeat mode checks "off".
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId;
				switch (mode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// On a grant, the stored item index is applied as the matching sound type; a denial does
		// nothing. The pending request is cleared afterwards for every code, including ones passed
		// to super.
		switch (requestCode) {
		case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are checked on restart: an EXPANDED status triggers a new
		// expansion, SAVED reloads with the 24-hour limit, and any other status changes nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio163070_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining the instance; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is a Parcelable so an in-progress fetch can be resumed after
		// recreation; onCreate reads it back under the same key.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastTrackInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the last stored value is not rewritten.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PendingRequestCode", pendingRequestType);
		outState.putInt("PendingTrackIndex", pendingItemIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The play mode is re-read on every start so a change made elsewhere takes effect.
		playerType = PodcastPreferences.getPlayMode(this);
		if (!serviceBound) {
			// Start and bind to play service
			if (!serviceStartRequested) {
				serviceStartRequested = true;
				Intent audioIntent = new Intent(
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this,
					AudioService.class);
				audioIntent.putExtra(
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
				bindService(audioIntent, serviceConnection, BIND_AUTO_CREATE);
			}
		}
		// Register audio service broadcast listener
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
			intentFilter.addAction(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
			intentFilter.addAction(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
			intentFilter.addAction(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerAppReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163070.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163070.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163070.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163070.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerAppReceiver(playlistReceiver, intentFilter);
			}
		}
		// If possible, update the seek bar, text views, and the rest of the UI
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving it.
		if (playlistExpandable && !Audio163070_PlaylistManager.isSaving(this))
			savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The service is unbound only if a bind was requested. Unbinding an unbound connection throws
		// IllegalArgumentException.
		if (serviceBound || serviceStartRequested) {
			// The flags are cleared so the next onStart binds again.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStartRequested = false;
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
		// Clear the references to interface widgets
		trackTitleText = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no swatch color, so only the text color is applied.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (toolbarLayout != null) {
				toolbarLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED replace the shown playlist, keep
	 * the stored shuffle and repeat modes, hand it to the service and redraw; NOT_LOADED falls
	 * back to expansion; ERROR_EXPANDING collapses the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isPlaylist;
			String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163070.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
				// Computed before the playlist is replaced: true when the service exists and holds
				// no playlist or one matching the old one, so the new playlist is handed over only
				// then.
				if ((audioService == null) || ((audioService.getPlaylist() != null) &&
					(!audioService.getPlaylist().matches(playlist)))) {
					isPlaylist = false;
				} else {
					isPlaylist = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio163070_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is saved again with the modes applied above.
					savePlaylist();
					if (isPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// If the service is paused on this playlist, the elapsed time starts blinking.
					if ((audioService != null) && (isServicePlayingPlaylist())) {
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
				// Expand the playlist instead
				expandPlaylist();
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163070.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
				if ((audioService == null) || ((audioService.getPlaylist() != null) &&
					(!audioService.getPlaylist().matches(playlist)))) {
					isPlaylist = false;
				} else {
					isPlaylist = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio163070_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Expansion is finished, so the refresh progress stops; no save is sent here
				// because expandPlaylist asks the manager to save after expanding.
				hideRefreshAction();
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163070.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
				String statusCode = intent.getStringExtra(
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					// Enum valueOf throws on a status name it does not know.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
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
	 * Receives the results of the ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@SuppressWarnings("synthetic-access")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET"
				.equals(action)) {
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR"
					.equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// The analytics title is the activity title string.
		return getString(R.string.Audio163070_activity_title);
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
		// Lists the class names this screen may treat as parents.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper whether a parent is reachable for the "material" style.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored, so a click that has no row starts nothing.
		if (position >= 0) {
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Entries are added only for a valid index, with the action as group id and the position
		// as item id. Track info needs a non-null item, the ringtone entry appears only on devices
		// with phone hardware, and the other entries follow their allow flags.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if ((ringtoneAllowed) && (isPhoneDevice())) {
					menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(MENU_NOTIFICATION_SOUND, position, 0,
						R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		// All views looked up later come from this layout and the stub inflated in onCreate.
		setContentView(R.layout.audio_main);
	}

	@SuppressWarnings("synthetic-access")
	private void applyToolbarColors(int textColor) {
		// -1 takes the primary color of the toolbar theme, and any other value is used as given.
		// iconColor is the theme's inactive variant of that color, used for the shuffle and repeat
		// indicators; the other controls and texts take themeColor.
		if (textColor == -1) {
			int mainTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (mainTheme != 0) {
				themeColor = ThemeUtils.getPrimaryColor(
					ThemeUtils.getThemedContext(this, mainTheme));
			}
		} else {
			themeColor = textColor;
		}

		iconColor = themeColor;
		int resourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resourceId != 0) {
			iconColor = ThemeUtils.getInactiveColor(
				ThemeUtils.getThemedContext(this, resourceId),
				themeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 (API 23) apps need no separate write-settings grant, so true is
		// returned; from 6.0 on, the system is asked.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
			Settings.System.canWrite(this) : true;
	}

	/**
	 * Seeds the manager with an empty playlist carrying this activity's id, modes and class name,
	 * then sends the resource array ids to expand. The manager saves the result when done, and the
	 * refresh progress runs until EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		// Use the playlist manager to expand the playlist
		Intent expandIntent = new Intent(
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163070.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio163070_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_KEY;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio163070_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra(
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio163070_track_files);
		expandIntent.putExtra(
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio163070_track_titles);
		expandIntent.putExtra(
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio163070_track_descriptions);
		expandIntent.putExtra(
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio163070_track_types);
		expandIntent.putExtra(
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		expandIntent.putExtra(
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Gives the display name used in failure toasts, and throws for any type other than ringtone,
	 * notification or alarm.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * The stored name defaults to OFF. Enum valueOf never returns null, so the in-memory fallback
	 * is used only when no preferences object is returned; an unknown stored name throws instead.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			// Use the in-memory value
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			// Use the in-memory value
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * The pending flag is cleared too, so a menu created later does not show a finished refresh as
	 * running.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressPending = false;
	}

	/**
	 * A null URL counts as not new, so no fetch is started for it.
	 */
	private boolean isNewTrackInfoHtml(String url) {
		return (url != null) &&
			(!url.equals(lastTrackInfoHtml));
	}

	/**
	 * A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE rules one out.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the service holds a playlist matching this one, whether or not audio is currently
	 * playing.
	 */
	private boolean isServicePlayingPlaylist() {
		return (audioService != null) &&
			(playlist != null) &&
			(playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	@SuppressWarnings("synthetic-access")
	private void loadPlaylist(long maxAgeMillis) {
		// Use the playlist manager to load the playlist
		Intent loadIntent = new Intent(
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163070.PlaylistManager.action.LOAD",
			null, this, Audio163070_PlaylistManager.class);
		loadIntent.putExtra(
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		loadIntent.putExtra(
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * May be called from a fetch callback, so all dialog and field updates for display are posted
	 * to handler.
	 */
	void onTrackInfoReady(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		// Reset the pending item
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Remove the progress dialog and show the track info
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String lineSep = System.getProperty("line.separator");
					// Metadata is compared by identity with the shared empty instance, so only a
					// real result fills the stream section.
					if ((metadata != null) && (metadata != TrackMetadata.empty())) {
						// Example: item title "T" and song title "S" give "T", two line
						// separators, then "S".
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						String shoutcastInfo = (metadata.online != 0) ?
							getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline);
						shoutcastInfo += lineSep + getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners);
						shoutcastInfo += lineSep + getString(R.string.metadata_peak_listeners,
							metadata.peakListeners);
						shoutcastInfo += lineSep + getString(R.string.metadata_max_listeners,
							metadata.maxListeners);
						shoutcastInfo += lineSep + getString(R.string.metadata_bitrate,
							metadata.bitrate);
						trackInfoShoutcast = shoutcastInfo;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked, which hides those sections; only
					// the title, stream status and description can show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// A live stream that gave no metadata is remembered so asking again for the
					// same URL skips the fetch.
					if (item.type.isLiveStream() && ((metadata == null) || (metadata == TrackMetadata.empty()))) {
						lastTrackInfoHtml = item.url;
					}
				}
			});
		}
	}

	/**
	 * Makes the index current, hands the playlist to the service and asks it to play that track.
	 * The item comes from the adapter, so nothing is sent before the list is shown or while the
	 * service is unbound.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null,
				Audio163070.this, audioService.getClass());
			playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
				index);
			startService(playIntent);
			// Nulling the cached title view makes updateSeekBar set the title from the service
			// again.
			trackTitleText = null;
			if (!serviceBound) {
				serviceStartRequested = true;
				// If the service was unbound, the play intent is also used to bind, and the
				// connection will refresh the player bar.
				bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Creates the adapter the first time with this activity as both listeners, and later only
	 * swaps its playlist; the list then scrolls to the row saved by savePlaylistPosition.
	 */
	private void refreshTrackList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio163070));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int lastTrackIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(lastTrackIndex);
				}
			}
			if (resumePlaybackPending) {
				if ((playlist != null) && (audioService != null)) {
					boolean canResume = playlist.matches(audioService.getPlaylist());
					// Example: a stopped service always restarts at track 0, and a paused one does
					// so only when it holds another playlist, so pausing this same playlist is not
					// interrupted.
					if (audioService.isStopped() || (audioService.isPaused() && !canResume)) {
						playTrackAt(0);
					}
					// The flag is cleared only when the service and playlist were both present, so
					// a later call can still retry.
					resumePlaybackPending = false;
				}
			}
		}
	}

	/**
	 * Stores the request first because the permission answer arrives later in
	 * onRequestPermissionsResult; when storage access is already granted, the sound is set at once
	 * and the request is cleared.
	 */
	private void requestRingtonePermission(int requestType, int itemIndex) {
		pendingRequestType = requestType;
		pendingItemIndex = itemIndex;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) !=
			PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				// Show an explanation to the user
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@SuppressWarnings("synthetic-access")
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						// Only the positive button asks for the permission, using the stored
						// request type as the code; any other button drops the request.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio163070.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
							break;
						default:
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener() {
						@SuppressWarnings("synthetic-access")
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestType = -1;
							pendingItemIndex = -1;
						}
					};
				showPermissionRationale(getString(R.string.file_save_permission_request), listener,
					cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestType);
			}
		} else {
			// Permission has already been granted
			switch (requestType) {
			case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE:
				setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION:
				setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM:
				setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Stores the request and explains it; OK opens the system write-settings screen for this
	 * package, and onActivityResult continues with code 50.
	 */
	private void requestWriteSettingsPermission(int requestType, int itemIndex) {
		pendingRequestType = requestType;
		pendingItemIndex = itemIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@SuppressWarnings("synthetic-access")
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
					break;
				default:
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestType = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener() {
				@SuppressWarnings("synthetic-access")
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestType = -1;
					pendingItemIndex = -1;
				}
			};
		showPermissionRationale(getString(R.string.write_settings_permission_request), listener,
			cancelListener);
	}

	/**
	 * The manager reads the playlist from its static slot, so it is set before the save intent
	 * starts.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163070.PlaylistManager.action.SAVE",
			null, this, Audio163070_PlaylistManager.class);
		saveIntent.putExtra(
			"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		Audio163070_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's play
	 * state and current index; commit writes synchronously.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (trackIndex == RecyclerView.NO_POSITION) {
				trackIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", trackIndex);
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
	 * Hands the given playlist to the audio service, keeping the service's current track
	 * selected when the service already plays a matching playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds a different object and it does not match the new playlist, it is
		// left alone. If it matches, the new playlist takes the service's current index, unless
		// that index does not point at the service's current item; then the item is looked up by
		// identity and then by URL. Example: service index 3 while its current item is row 5 of
		// the new list gives 5.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) ||
						(!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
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
				// The playback state is copied whenever the service has a playlist, so rows show
				// the live state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Needs mounted external storage; live streams and ringtones on devices without phone hardware
	 * are refused with a toast. The rest goes to SetRingtoneService with the item, folder and
	 * type.
	 */
	private void setAsSound(int itemIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = (playlist.isValidIndex(itemIndex)) ?
					playlist.getItem(itemIndex) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if ((!isPhoneDevice()) &&
						(ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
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
							ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up lazily, so the text is dropped if the layout lacks it.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	/**
	 * Applies the mode to the service and playlist, redraws the indicator and stores it
	 * synchronously; menu callers pass a null message, so no toast is shown for them.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * The local playlist is shuffled first, so when the service holds the same order, for example
	 * the same object, hasSameOrder is true and it is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is reshuffled only when there is no local playlist or it
				// does not share the local one's order.
				if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Same lazy lookup as setCurrentTimeText, for the total time.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	/**
	 * statusText is kept even when the view is missing, so the text can still be saved and
	 * restored.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(text);
		}
	}

	private void showPermissionRationale(String message, DialogInterface.OnClickListener okListener,
		DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the button id it receives.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Before the menu exists, the request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	/**
	 * Empty text is ignored; otherwise the one reused Toast shows it.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	@SuppressWarnings("synthetic-access")
	private void updatePlayPauseButtons(boolean playing) {
		boolean showingPlay = playing && isServicePlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showingPlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showingPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@SuppressWarnings("synthetic-access")
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(
					ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	@SuppressWarnings("synthetic-access")
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isServicePlayingPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleText == null) {
						setTrackTitleText(audioService.getNowPlayingText());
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
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public final void onProgressChanged(
							final SeekBar seekBar, final int progress, final boolean fromUser) {
							// Only user drags seek, and only while the service holds this
							// playlist; the time text follows either way.
							if ((fromUser) && (audioService != null)) {
								if (isServicePlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}

						@Override
						public final void onStartTrackingTouch(final SeekBar seekBar) {
						}

						@Override
						public final void onStopTrackingTouch(final SeekBar seekBar) {
						}
					}
				);
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	@SuppressWarnings("synthetic-access")
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (mode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageButton.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
}
