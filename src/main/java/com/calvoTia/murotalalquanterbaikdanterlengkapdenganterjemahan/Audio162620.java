/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and leaves the actual playback to a bound AudioService. The playlist is either
 * built directly from resource arrays or obtained through Audio162620_PlaylistManager, which is
 * started as a service and answers with broadcasts that PlaylistManagerReceiver turns into UI and
 * player updates. onStart binds the player and registers three receivers, and onStop undoes all of
 * it, so player broadcasts reach the UI only while the activity is started. Shuffle and repeat
 * modes are stored in shared preferences and read back through loadShuffleMode and loadRepeatMode
 * whenever they are needed. Context-menu actions cover setting ringtones behind permission steps,
 * sharing, cache downloads and a track-info dialog that background metadata tasks fill.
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
 * The activity is its own click, item and context-menu listener, which is why setupAdapter passes
 * `this` three times when it builds the PlaylistAdapter.
 */
public class Audio162620 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable is
	 * its only user here.
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
	private static boolean sEnabled = true;
	private int toolbarColor;
	/**
	 * -1 means the theme's app-name resource has not been looked up yet; onCreate fills it only in
	 * that case, and the share actions use it for the fallback "listening to" text.
	 */
	int appNameRes = -1;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; the Stopped and
	 * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to decide whether to
	 * blank the title, and it survives recreation through onSaveInstanceState.
	 */
	private String statusText;
	/**
	 * These two fields hold a ringtone request while the write-settings screen or the permission
	 * dialog is open; -1 in both means nothing is pending. The second one actually carries the
	 * playlist position chosen in the context menu, which setRingtone later uses as a track index.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so a quick series of messages replaces the text on screen instead of
	 * queueing separate toasts.
	 */
	private Toast toast = null;
	/**
	 * Starting colors only; applyThemeColors in onCreate, and again when the toolbar swatch
	 * arrives, overwrites both before any indicator is tinted.
	 */
	private int iconColor = -536870913;
	private int inactiveColor = -536870913;
	// Service binding variables
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called and cleared only in onStop, so onStart does not bind a
	 * second time while a connection is still pending.
	 */
	private boolean serviceStarting = false;
	private AudioService audioService;
	/**
	 * Receives the player service once bindService succeeds and brings the activity's playlist and
	 * the service's playlist into agreement.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast only works when the binder is the in-process ServiceBinder returned by the
			// service.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			// The flag is set before updateSeekBar, which relies on audioService being non-null to
			// enable the seek bar.
			serviceBound = true;
			updateSeekBar();

			// A paused player leaves the elapsed-time view as the blink timer last set it; here
			// the timer is only stopped.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.stop();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A non-empty service list that matches this activity's list is adopted so that
				// the UI and the player share one instance. A null or empty service list is
				// replaced with the activity's list. A non-empty list that does not match is left
				// alone, and the service keeps playing its own list.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						// Use the playlist instance held by the player service.
						playlist = servicePlaylist;
						// Every hand-off in this class resets startIndex to 0 and turns auto-play
						// off, so the service never starts playing merely because it received a
						// list.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A deferred start of track 0 runs here only when setupAdapter could not run it
				// earlier because the service was not yet connected; the flag is cleared so it
				// runs once.
				if (pendingPlaylistSync) {
					playTrack(0);
					pendingPlaylistSync = false;
				}
			}

			// Indicators are redrawn from the persisted modes, not from the list the service
			// reports.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes here; the audioService field keeps its value until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};
	/**
	 * Null means not registered; onStart creates and registers it, and onStop unregisters it and
	 * sets it back to null.
	 */
	private AudioServiceReceiver audioReceiver;
	// Cache binding variables
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * On connection the cache index is loaded from the private file Audio162620_cache.dat; a
	 * disconnect clears the bound flag and the watcher.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			cacheService.loadCache("Audio162620_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheWatcher = null;
		}
	};
	private StatusListener cacheWatcher;
	/**
	 * Cancelled and dropped in onStop so that a running reconciliation does not outlive the
	 * visible activity.
	 */
	private CacheSyncTask cacheSyncTask;
	// Set Ringtone receiver variables
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Feature switches checked both when the context menu is built and again when one of its items
	 * is handled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	// Share variables
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
	 */
	private boolean shareOptionShown = true;
	// Track info variables
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Text for the track-info dialog sections, written by showTrackInfo and saved and restored
	 * across recreation, so a rotated activity can redraw the dialog without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose information is being fetched; it is set before dialog 3 is shown and saved as a
	 * parcelable, so a recreated activity repeats the query.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL of a live stream whose metadata fetch returned nothing; hasChangedHtml compares against
	 * it so the same stream is not fetched again.
	 */
	volatile String lastBadHtml;
	/**
	 * True from the moment dialog 2 is shown until it is dismissed with OK or cancelled; onCreate
	 * uses it to pick a zero max age for the playlist load.
	 */
	boolean showingTrackInfo;
	// Blink time variables
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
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
	private boolean blinkOn = false;
	// Handler variables
	private final Handler handler = new Handler();
	/**
	 * Refreshes the seek bar and elapsed time once and then reposts itself after 1000 ms, but only
	 * while the service reports playing, so the loop ends on its own at the first tick after a
	 * pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();

					// -1 from getPosition means the service has no position; the text then falls
					// back to "0:00".
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Display rotation captured in onCreate; -1 means it was not read.
	 */
	private int lastRotation = -1;
	// Data variables
	private Playlist playlist;
	/**
	 * True when the track resources have to be expanded by the playlist manager; it decides
	 * whether onStop saves the list and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private boolean pendingPlaylistSync;
	/**
	 * Set when a configuration-change instance is being retained and cleared again in onPause.
	 */
	private boolean retainingInstance;
	// UI variables
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu runs; startProgressWhenReady remembers a refresh animation
	 * requested before the menu item existed.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; it is saved and restored with
	 * the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * These views are looked up lazily and cached; onStop sets the seek bar and title view back to
	 * null so they are looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlaylistManagerReceiver playlistReceiver;
	// Receiver classes
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to player broadcasts only while the activity's list matches the service's list, so
	 * state changes from another playlist never touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
					final String state = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
					intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

					// Enum valueOf throws for a null or unrecognised state name, so the service
					// must always send the STATE extra with a constant name.
					switch (AudioService.PlaybackState.valueOf(state)) {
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
						case Stopped:
							// A Stopped broadcast can arrive after onStop has set seekBar to null,
							// so the view is looked up again before it is reset.
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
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
							// The title is blanked on stop unless it is null or already shows the
							// no_track text; that text is kept so the user still sees why nothing
							// plays.
							if (statusText == null || statusText.equals(getString(R.string.no_track))) {
							} else {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.stop();
							}
							break;
						default:
							break;
					}

					// The list is redrawn after every state change so each row can show its own
					// play, pause or stop state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						final int seekPosition = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);

						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
					// The text is resolved in steps: empty or missing text becomes the no_track
					// string; non-empty text becomes empty when the player is stopped and the
					// current title is neither null nor no_track. For example, if the title reads
					// "Track 1" and the player is stopped, an incoming "Track 1" results in an
					// empty title.
					if (text != null && text.length() != 0) {
						if (audioService != null) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
								if (statusText == null || statusText.equals(getString(R.string.no_track))) {
								} else {
									text = "";
								}
							}
						}
					} else {
						text = getString(R.string.no_track);
					}

					setTrackTitle(text);
				} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
					final String message = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");

					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's results: a loaded or expanded list replaces the activity's
	 * list, a missing saved list triggers an expansion, and an expansion error stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// wasPlaying is taken before the playlist field is replaced, because matches must
			// compare the service's list with the old one. A service with no list counts as
			// playing, so the first load is handed to it.
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162620.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Verify that current player service is playing this playlist.
				final boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// Get persisted playlist modes.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// Get loaded playlist.
				Playlist loadedPlaylist = Audio162620_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update the current player service playlist.
					syncServicePlaylist(playlist);
					setupAdapter();
					updateModeIndicators();
					savePlaylist();

					// When the service had no list or was on the old one, it gets the new instance
					// again, so it ends up holding exactly the list the adapter shows.
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// Re-checked after the swap, because isPlayingCurrentPlaylist now compares the
					// service with the new list.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.stop();
						}
					}
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist
				expandPlaylist();
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162620.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Verify that current player service is playing this playlist.
				final boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// Get persisted playlist modes.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// Get loaded playlist.
				Playlist loadedPlaylist = Audio162620_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update the current player service playlist.
					syncServicePlaylist(playlist);
					setupAdapter();
					updateModeIndicators();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs even when the manager had no list to return, so the refresh animation never
				// keeps spinning after an expansion broadcast.
				stopRefreshAnimation();
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162620.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162620.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");

				if (status != null) {
					// Enum valueOf throws on an unknown status name; only ERROR_EXPANDING changes
					// anything here.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Service classes
	final class CacheSyncTask extends AsyncTask {
		Audio162620 activity;

		@Override
		protected final Object doInBackground(Object[] arrayOfObject) {
			boolean didWork = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// Both settings are read once per run, so a change made during the run takes
				// effect on the next one.
				boolean isKeepEnabled = CacheSettings.isCacheEnabled();
				boolean isQueueEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// When the service plays another list, current is AudioItem.empty(), and
					// matching against it decides which rows count as current.
					boolean isCurrentList = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem current = null;

					if (isCurrentList) {
						current = activity.audioService.getCurrentItem();
					} else {
						current = AudioItem.empty();
					}

					final int trackCount = activity.playlist.size();

					// The loop checks for cancellation before each item, so cancelling in onStop
					// ends the run within one item.
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						AudioItem item = activity.playlist.getItem(trackIndex);

						if (item != null) {
							String path = item.url;
							boolean isCurrent = item.matches(current);

							if (activity.cacheService.contains(path)) {
								CacheItem cacheItem = activity.cacheService.getItem(path);

								// A downloaded entry is marked not downloaded unless keep is enabled
								// and the cached file still exists on disk.
								if (cacheItem.downloaded) {
									// Example: with keep disabled, every downloaded entry is
									// marked not downloaded; with keep enabled, an entry stays
									// downloaded only if the file at getFilePath(path) exists.
									boolean expired = true;

									if (isKeepEnabled) {
										if (activity.cacheService != null) {
											if (path != null && path.length() > 0) {
												File file = new File(activity.cacheService.getFilePath(path));

												if (file.exists()) {
													expired = false;
												}
											}
										}
									}

									if (expired) {
										activity.cacheService.setDownloaded(path, false);
										didWork = true;
									}
								}

								CacheItem.CacheState currentState = cacheItem.state;

								// Queued entries are downloaded only when auto-download is on, and
								// never for items that are not cacheable or are live streams.
								if (isQueueEnabled && currentState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.url, false, false);
									}
								} else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
									// Verify that our state are correct.
									if (!isCurrentList || !isCurrent) {
										activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
										didWork = true;
									}
								}
							}

							// This status write sits outside the contains() check, so the current
							// item gets a status even when it had no cache entry before.
							if (isCurrentList) {
								if (isCurrent) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
											didWork = true;
										} else {
											activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
											didWork = true;
										}
									} else if (activity.audioService.isPaused()) {
										activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
										didWork = true;
									}
								}
							}
						}
					}
				} else {
					// Without a player only the expiry check runs; the playback statuses are left
					// unchanged.
					final int trackCount = activity.playlist.size();

					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						AudioItem item = activity.playlist.getItem(trackIndex);

						if (item != null) {
							String path = item.url;

							if (activity.cacheService.contains(path)) {
								CacheItem cacheItem = activity.cacheService.getItem(path);

								if (cacheItem.downloaded) {
									boolean expired = true;

									if (isKeepEnabled) {
										if (activity.cacheService != null) {
											if (path != null && path.length() > 0) {
												File file = new File(activity.cacheService.getFilePath(path));

												if (file.exists()) {
													expired = false;
												}
											}
										}
									}

									if (expired) {
										activity.cacheService.setDownloaded(path, false);
										didWork = true;
									}
								}
							}
						}
					}
				}
			} else {
				// With no cache service bound, nothing is checked and the result stays false.
				if (activity.playlist != null) {
					if (activity.cacheService == null) {
					}
				}
			}

			return new Boolean(didWork);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * A cancelled task does not touch the UI; a finished one redraws the list only when at
		 * least one entry changed.
		 */
		@Override
		protected final void onPostExecute(Object object) {
			Boolean didWork = (Boolean)object;

			if (!isCancelled()) {
				if (didWork) {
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

	// Receiver classes
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Name of the event reported for this activity type.
	private static String getEventName() {
		// Returns "audio_event", the lower-cased type name with the suffix appended.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for one item: the title followed by whichever of artist, album and
	 * year are non-empty in parentheses, then the URL for remote items, all wrapped in the
	 * listening_to string. For example, title "T", an empty artist, album "B" and year "Y" give "T
	 * (B, Y)". An item without a title yields just its URL, and a null item, or an item with no
	 * title and no URL, yields "".
	 */
	private String describeItem(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;
			boolean hasTitle = (title != null && title.length() > 0);

			if (hasTitle) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					text = title + " (";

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
				} else {
					text = title;
				}

				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}

					text += item.url;
				}
			} else {
				// Without a title the URL is used on its own, and it is not appended a second
				// time.
				String path = item.url;

				if (path != null && path.length() > 0) {
					text = item.url;
				}
			}
		}

		// Callers treat "" as "nothing to describe" and substitute the app-name message.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	private boolean hasChangedHtml(String html) {
		// A null lastBadHtml makes every non-null URL count as changed, so the first request for a
		// stream always fetches.
		return html != null && !html.equals(lastBadHtml);
	}

	private boolean hasPhoneService() {
		// Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
		// lacking a phone service.
		boolean hasService = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			hasService = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}

		return hasService;
	}

	/**
	 * Asks the playlist manager to load the saved JSON list if it is no older than the given age;
	 * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long durationInMillisecs) {
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162620.PlaylistManager.action.LOAD", null, this, Audio162620_PlaylistManager.class);

		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162620_playlist.json");
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", durationInMillisecs);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162620.PlaylistManager.action.SAVE", null, this, Audio162620_PlaylistManager.class);

		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162620_playlist.json");
		// The intent carries only the file name, so the list is published through the manager's
		// static current playlist before the service is started.
		Audio162620_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void showTrackInfo(AudioItem item, TrackMetadata metadata) {
		// Metadata is compared by identity with TrackMetadata.empty(), so only real fetch results
		// fill the stream section. The title then becomes the item title, two line breaks and the
		// song title when one exists.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String delimeter = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + delimeter + delimeter + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			trackInfoShoutcast = (metadata.online != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)) + delimeter + getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners) + delimeter + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + delimeter + getString(R.string.metadata_max_listeners,
					metadata.maxListeners) + delimeter + getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are always cleared here, which makes onPrepareDialog hide those
		// three sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Shows the track info dialog on the main thread.
	void displayTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Can be reached from a background callback; the task and pending item are cleared at
		// once, while every UI change is posted to the main thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog 3 is removed before the info dialog 2 is shown, and the
					// scroll offset is reset so a new track's text starts at the top.
					removeDialog(3);
					showTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// A live stream that produced no metadata is remembered, so the next info
					// request for it goes straight to the empty display.
					if (item.type.isLiveStream() && metadata == TrackMetadata.empty()) {
						lastBadHtml = item.url;
					}
				}
			});
		}
	}

	// Hands the given playlist to the player service, keeping the player's current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands a new list to the player while keeping its current track. If the service holds a
		// different list that matches the new one, the current index is carried over: the service
		// list's own index is used when its item is the one playing, otherwise the playing item is
		// searched for in the new list, first by item and then by URL. A service list that does
		// not match causes an early return, and the new list is not handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();

			if (currentPlaylist != null) {

				// When the service already holds a list equal to the activity's field, the index
				// transfer is skipped and only the playback state is copied.
				if (!currentPlaylist.equals(playlist)) {
					if (!currentPlaylist.matches(newPlaylist)) {
						return;
					}

					int index = currentPlaylist.getCurrentIndex();

					// Example: the service list says index 3, but the item actually playing sits
					// at position 5 of the new list, so index becomes 5. If the item cannot be
					// found, index stays -1, isValidIndex rejects it, and the new list's own index
					// is kept.
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index),
							audioService.getCurrentItem())) {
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

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes over the service's playback state so rows and buttons show
				// the same state as before the swap.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Both indicators are drawn from the persisted modes.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	private void showToast(String message) {
		// Null or empty messages are ignored; the single Toast is created on first use.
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

	private void startRefreshAnimation() {
		// Before the options menu exists, the request is only remembered, and onCreateOptionsMenu
		// starts the animation once the refresh item is found.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	private boolean canWriteSettings() {
		// Before Android M there is no runtime write-settings permission, so the result is always
		// true there.
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Stores the pending request and asks the user to open the system write-settings screen; that
	 * screen reports back to onActivityResult with request code 50, which continues with the
	 * storage step. Cancelling or dismissing the dialog clears both pending values.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackType) {
		pendingRequestCode = requestCode;
		pendingTrackType = trackType;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					// default falls through to the negative case, so any button other than OK
					// clears the request.
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackType = -1;
						// Cancel button clicked.
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

						intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
						startActivityForResult(intent, 50);
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackType = -1;
			}
		});
	}

	/**
	 * When storage access is already granted, the sound is set immediately, mapping request codes
	 * 1, 2 and 3 to ringtone, notification and alarm. Otherwise the permission is requested, after
	 * an explanation dialog when the platform asks for one, and the pending values stay set until
	 * onRequestPermissionsResult consumes them.
	 */
	private void requestStoragePermission(final int requestCode, final int trackType) {
		pendingRequestCode = requestCode;
		pendingTrackType = trackType;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackType = -1;
								// Cancel button clicked.
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The pending code is used here; it equals the requestCode stored
								// on entry unless another request replaced it while the dialog was
								// open.
								ActivityCompat.requestPermissions(Audio162620.this, new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE
								}, pendingRequestCode);
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackType = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setRingtone(trackType, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackType, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackType = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the `which` argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private String getSoundTypeName(int soundType) {
		String name = "";

		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (soundType) {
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
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return name;
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
	 * and the item is not a live stream, showing a toast for each failure; it then starts
	 * SetRingtoneService with the item, the playlist folder and the sound type. The service
	 * reports back to SetRingtoneReceiver.
	 */
	private void setRingtone(int trackIndex, int soundType) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private void updateSeekBar() {
		// The view is looked up on every call, which also refreshes the field that onStop set to
		// null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			// The bar stays disabled whenever the service is missing or playing another list, so
			// seeking cannot move a track the list is not showing.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// A null title view means the title has not been set since playTrack or onStop
					// cleared the field, so the now-playing text is written again.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// -1 from getDuration means the length is unknown, and the total then reads
					// "0:00".
					int duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromThumb) {
						// fromThumb is true only for user drags; the service seeks only when it
						// plays this list, while the time text follows the thumb either way.
						if (fromThumb && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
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

				// The buttons are synced here as well, because a bind or restart can happen
				// without any state broadcast.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// Compares by matches(), not identity, so an equivalent list loaded separately still
		// counts as the one playing.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private void setTrackTitle(String title) {
		// statusText is recorded first, so it is saved even when the title view is not in the
		// layout.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Marks the index as current, looks the item up through the adapter, hands the list to the
	 * service and sends a play intent carrying TRACK_INDEX. It binds when not yet bound, or
	 * otherwise refreshes the seek bar. With no adapter item or no service nothing is sent, though
	 * the playlist's current index has already changed.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// Indicate the current index in the playlist.
			playlist.setCurrentIndex(trackIndex);
		}

		// Start playing the specified item.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null
				? adapter.getItem(trackIndex)
				: null);

		if (item != null) {
			if (audioService != null) {
				// Update the current player service playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				// Set the index of the item that was selected to play.
				intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", trackIndex);

				// Start the player service.
				startService(intent);
				// Clearing the cached title view makes the next updateSeekBar write the new
				// now-playing text.
				trackTitleView = null;

				// Bind to the player service, if not already bound.
				if (!serviceBound) {
					serviceStarting = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean showPause) {
		// The pause button is shown only when playback is requested and the service plays this
		// list; every other case shows play. The two buttons are always toggled opposite to each
		// other.
		if (showPause && isPlayingCurrentPlaylist()) {
			showPause = true;
		} else {
			showPause = false;
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * Sets the mode on the activity's list and on the service's list, shuffling each when
	 * switching to SHUFFLE, then redraws the indicator, stores PLAYLIST_MODE and shows the message
	 * if there is one.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist playerPlaylist = null;

		if (audioService != null) {
			playerPlaylist = audioService.getPlaylist();
		}

		if (playerPlaylist != null) {
			playerPlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needsShuffle = true;

				if (playlist != null) {
					// When both lists play in the same order, the service's list is not shuffled a
					// second time.
					needsShuffle = !playerPlaylist.hasSameOrder(playlist);
				}

				if (needsShuffle) {
					playerPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// Save preferences.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Pushes the mode to the service and to the activity's list, redraws the indicator and stores
	 * REPEAT_MODE, so the next loadRepeatMode returns it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// Save preferences.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE keeps whatever drawable is set and only tints it with the active color.
				case SHUFFLE:
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF and any unknown mode show the plain repeat icon in the inactive color, ONE_TRACK shows
	 * the repeat-one icon and ALL_TRACKS shows the plain icon, both in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					final int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);

					// The SRC_IN filter set on the next line replaces this one, so the indicator
					// ends up tinted with iconColor.
					indicator.setColorFilter(color);
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Creates the adapter on first use and otherwise only swaps its playlist, then scrolls to the
	 * row saved by saveListState. These activity-private preferences are separate from the file
	 * that stores the modes.
	 */
	private void setupAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio162620));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				final int index = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (pendingPlaylistSync && playlist != null && audioService != null) {
				final boolean match = playlist.matches(audioService.getPlaylist());

				// A deferred start plays track 0 only when the player is stopped, or paused on a
				// different list. It never interrupts active playback. The flag is cleared either
				// way.
				if (audioService.isStopped() || (audioService.isPaused() && !match)) {
					playTrack(0);
				}

				pendingPlaylistSync = false;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default; valueOf throws if the stored name is not a
	 * constant. The fallback chain below is reached only when no preferences object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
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
	 * Same pattern as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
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
	 * Stores the first fully visible row, with 0 when none is fully visible, plus the list's
	 * playback state and current index; setupAdapter reads listIndex back to restore the scroll
	 * position.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisibleIndex == RecyclerView.NO_POSITION) {
				firstVisibleIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", firstVisibleIndex);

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
	 * Publishes an empty list built by the expander as the manager's current playlist, then asks
	 * the manager to fill it from the four resource arrays and save it to the JSON file. The
	 * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162620.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio162620_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.id = "Audio162620/playlist_593566_417767_162620";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();

		// Set the current playlist.
		Audio162620_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio162620_track_files);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio162620_track_titles);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio162620_track_descriptions);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio162620_track_types);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162620_playlist.json");
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Start the refresh progress animation.
		startRefreshAnimation();
	}

	@Override
	public void onItemClick(int index) {
		// Negative positions are ignored.
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry encodes its action in the group id and the row position in the item id;
	 * onContextItemSelected reads both back. Entries are added only for a valid position, and the
	 * ringtone entry only on devices with a phone service.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				if (hasPhoneService()) {
					menu.add(1, position, 0,
							R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio162620_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// "material" is the key passed to the shared checker.
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 is the return from the write-settings screen; when permission is now granted and
	 * a request is pending, it continues with the storage step, otherwise the pending request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackType != -1) {
						requestStoragePermission(pendingRequestCode, pendingTrackType);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackType = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	/**
	 * Dispatches the music-control buttons by view id; playback buttons send intents to the bound
	 * service's own action strings.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int viewId = view.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					// Update the current player service playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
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
				// Previous and next go through the service only when it plays this list; otherwise
				// only the list's selection moves and the rows are redrawn.
				final boolean hasService = isPlayingCurrentPlaylist();

				if (hasService) {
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
				final boolean hasService = isPlayingCurrentPlaylist();

				if (hasService) {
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
				// The new mode is derived from the persisted value, not from the indicator's
				// appearance.
				final Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (viewId == R.id.indicator_repeat) {
				final Playlist.RepeatMode repeatMode = loadRepeatMode();

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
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
			}
		}
	}

	/**
	 * Item id -1 carries no row position and goes straight to the superclass. Otherwise the group
	 * id selects the action and the item id is the playlist position. Groups handled here report
	 * true, and unknown groups are passed to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		final int id = item.getItemId();

		if (id == -1) {
			handled = super.onContextItemSelected(item);
		} else {
			switch (item.getGroupId()) {
				case 1: // Ringtone
					if (ringtoneEnabled) {
						// The write-settings permission is checked first; both branches eventually
						// reach the storage permission step and then setRingtone.
						if (canWriteSettings()) {
							requestStoragePermission(1, id);
						} else {
							requestWriteSettingsPermission(1, id);
						}
					}
					break;

				case 2: // Notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, id);
						} else {
							requestWriteSettingsPermission(2, id);
						}
					}
					break;

				case 3: // Alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, id);
						} else {
							requestWriteSettingsPermission(3, id);
						}
					}
					break;

				case 4: // Share
					if (shareEnabled) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);

							if (audioItem != null) {
								String info = describeItem(audioItem);
								// When describeItem has nothing to say, the message names the app
								// through its theme instead.
								String message = info.length() == 0 ? getString(R.string.listening_to,
										ThemeHelper.getThemeName(this, appNameRes)) : info;

								// Create share intent.
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				case 6: // Track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// Remember which item we are trying to get info for.
							pendingTrackInfoItem = audioItem;
							// Show the progress dialog.
							showDialog(3);
						}
					}
					break;

				case 11: // Download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);

						// Only cacheable items that are not live streams are downloaded; without a
						// bound cache service the request goes to AudioCacheService as an intent
						// with AUTOPLAY set.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								// The download service is available.
								cacheService.download(audioItem.url, false, true);
							} else {
								// Try to download the track using the audio cache service.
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

				case 12: // Download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								// The download service is available.
								cacheService.download(audioItem.url, false, false);
							} else {
								// Try to download the track using the audio cache service.
								Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case 13: // Cancel download
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
						}
					}
					break;

				case 14: // Play
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 15: // Play
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 16: // Pause
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the service plays this list and the row is
						// its current track.
						boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

						if (isCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

							startService(intent);
						}
					}
					break;

				case 17: // Stop
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

						if (isCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

							startService(intent);
						}
					}
					break;

				case 18: // Restart
					// Restarting the current track seeks to 0 and clears its cached progress; for
					// any other row only the cached progress is cleared, and only when the cache
					// service is bound.
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
						boolean updateAdapter = false;

						if (isCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(id), 0);
							}

							updateAdapter = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(id), 0);
							updateAdapter = true;
						}

						if (updateAdapter) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19: // Delete
					// Deletion goes to the bound cache service, or is sent as an intent when none
					// is bound.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null) {
							if (cacheService != null) {
								// Try to delete the specified file.
								cacheService.deleteItem(audioItem.url);
							} else {
								// Try to delete the specified file.
								Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			handled = true;
		}

		return handled;
	}

	/**
	 * Inflates the controls stub, wires the buttons and the recycler view, restores saved state
	 * and then either starts a playlist load or builds the list directly from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set toolbar title.
		setToolbarTitle(R.string.Audio162620_activity_title);

		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);

		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(ViewStub.NO_ID);

			// If inflation returns nothing, the stub is hidden so no empty controls area remains.
			if (controls.inflate() == null) {
				controls.setVisibility(View.GONE);
			}
		}

		// Get playback button references and set their onclick events.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prev = (ImageButton)findViewById(R.id.prev);

		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton)findViewById(R.id.next);

		if (next != null) {
			next.setOnClickListener(this);
		}

		// Set up mode indicators and attach event handlers.
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Set up the list view.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The recycler view is required; if the layout lacks it, this line throws.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Get app name resource.
		if (appNameRes == -1) {
			appNameRes = ThemeHelper.getThemeId(this);
		}
		// Check if the activity is being restored with track info showing or being queried.
		boolean restoringTrackInfo = false;

		if (savedInstanceState != null) {
			// Restore track info state.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingTrackType = savedInstanceState.getInt("PendingTrackType", -1);
			// Restore the track being queried, if present.
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// Info counts as being restored if a query was in progress or the dialog was showing.
			restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
			// Restore track info.
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restore progress indicator state, playlist expandable state and
			// status text.
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingPlaylistSync = false;

		// If the manager is not already loading, an expandable list is loaded from the saved file
		// with a maximum age of 86400000 ms, which is 24 hours, or 0 when track info is being
		// restored; a non-expandable list is built synchronously and shown at once.
		if (!Audio162620_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio162620_track_types, R.array.Audio162620_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				long updatePeriod = 86400000L;

				if (showingTrackInfo || restoringTrackInfo) {
					updatePeriod = 0L;
				}

				loadPlaylist(updatePeriod);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.id = "Audio162620/playlist_593566_417767_162620";
				expander = expander.fromResources(this, R.array.Audio162620_track_files, R.array.Audio162620_track_titles,
						R.array.Audio162620_track_descriptions, R.array.Audio162620_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				setupAdapter();
			}
		} else {
			// A load is already running, so its result will arrive through
			// PlaylistManagerReceiver; only the flags are set and the animation is resumed.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio162620_track_types, R.array.Audio162620_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio162620_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Set the volume control stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Load banner ad.
		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Remember the display rotation.
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Apply theme colors.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel; dialog 3 is an
	 * indeterminate progress dialog whose cancel aborts the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2: // Track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3: // Getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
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
	 * The share item is forced onto the toolbar or removed; the refresh item is kept only when
	 * needRefreshAction is set, and a pending refresh animation starts once it exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionShown) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any running info fetch and drops the service reference after the superclass
	 * teardown.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;

	}

	/**
	 * Refresh saves the scroll position and re-expands the list. Share builds its text from the
	 * service's now-playing text plus the URL for remote items, otherwise from the list's current
	 * item, falling back to the app-name message. The shuffle items are not marked handled, so the
	 * superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String playText = "";

				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();

					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						playText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.isRemote()) {
						if (playText.length() > 0) {
							playText += " ";
						}

						playText += audioItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					playText = describeItem(playlist.getCurrentItem());
				}

				String message = playText.length() == 0 ? getString(R.string.listening_to,
						ThemeHelper.getThemeName(this, appNameRes)) : playText;

				// Create share intent.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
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
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The list position and playback state are saved each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Save state
		saveListState();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, fills each section from the stored fields and hides its heading, divider and
	 * text when the value is empty. For dialog 3, starts the fetch that suits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// text; before that the scroll view has no height to scroll within.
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

		else if (id == 3) {
			final AudioItem audioItem = pendingTrackInfoItem;

			if (audioItem != null) {
				// Live streams fetch stream metadata unless this URL already returned nothing; a
				// null result is treated as empty metadata.
				if (audioItem.type.isLiveStream()) {
					if (hasChangedHtml(audioItem.url)) {
						// Remember which item we are trying to get info for.
						pendingTrackInfoItem = audioItem;
						MetadataFetchTask.DownloadListener callback = new MetadataFetchTask.DownloadListener() {
							@Override
							public void onMetadataLoaded(TrackMetadata result) {
								TrackMetadata metadata;

								if (result != null) {
									metadata = result;
								} else {
									metadata = TrackMetadata.empty();
								}

								// Display track info.
								displayTrackInfo(audioItem, metadata);
							}
						};
						MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[] {audioItem.url});
					} else {
						displayTrackInfo(audioItem, TrackMetadata.empty());
					}
				} else {
					// Remember which item we are trying to get info for.
					pendingTrackInfoItem = audioItem;
					TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// The file's tags are not shown: the dialog gets no stream metadata.
							displayTrackInfo(audioItem, TrackMetadata.empty());
						}
					};

					// Asset items are opened through the asset manager, prefixed with the playlist
					// folder when one is set; if the file cannot be opened, an error toast appears
					// and the dialog still opens with the item's own fields.
					if (audioItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						trackInfoTask = assetTask;

						try {
							String filename = audioItem.url;

							String folder = playlist != null ? playlist.folder : null;

							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}

							AssetFileDescriptor descriptor = getAssets().openFd(filename);

							assetTask.execute(new AssetFileDescriptor[] {descriptor});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(Audio162620.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
										displayTrackInfo(audioItem, TrackMetadata.empty());
									}
								});
							}
						}
					} else {
						// Any other item is fetched from its URL by a RemoteMetadataTask.
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] {audioItem.url});
					}
				}
			} else {
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// removed and an error toast is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Remove the progress dialog.
							removeDialog(3);
							Toast.makeText(Audio162620.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the persisted shuffle and repeat modes, with OFF used
	 * for any unknown repeat mode.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem playerModeItem = menu.findItem(R.id.shuffle_mode);

		if (playerModeItem != null) {
			SubMenu submenuMode = playerModeItem.getSubMenu();

			if (submenuMode != null) {
				MenuItem playerModeOptionItem = submenuMode.findItem((loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on));

				if (playerModeOptionItem != null) {
					playerModeOptionItem.setChecked(true);
				}
			}
		}

		playerModeItem = menu.findItem(R.id.repeat_mode);

		if (playerModeItem != null) {
			SubMenu submenuMode = playerModeItem.getSubMenu();

			if (submenuMode != null) {
				Playlist.RepeatMode mode = loadRepeatMode();
				int itemId = 0;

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

				final MenuItem playerModeOptionItem = submenuMode.findItem(itemId);

				if (playerModeOptionItem != null) {
					playerModeOptionItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1, 2 and 3 match those passed by requestStoragePermission; the pending value is the
	 * row position for setRingtone. Both pending fields are cleared whatever the outcome,
	 * including for codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted.
					setRingtone(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted.
					setRingtone(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted.
					setRingtone(pendingTrackType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed here: an EXPANDED status re-expands the resources,
		// and a SAVED status reloads the file with a 24-hour maximum age.
		if (playlistExpandable) {
			AdManager.refresh();
			// Try to restore the playlist state.
			PlaylistStatus status = Audio162620_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long updatePeriod = 86400000L;
				loadPlaylist(updatePeriod);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks a configuration-change retention; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys mirror those read in onCreate, including "LastBad7Html"; a key changed on one side
	 * only would silently restore defaults.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(outState);
		// Save track info state.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putInt("PendingRequestCode", pendingRequestCode);
		outState.putInt("PendingTrackType", pendingTrackType);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);

				if (view != null) {
					// The current scroll position is captured only while the info dialog is
					// showing; otherwise the last stored value is saved.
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
		// Save progress indicator state, playlist expandable state and status
		// text.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player with the START action unless a bind is already bound or pending, registers
	 * each receiver only if it is not already registered, and finally syncs the seek bar with any
	 * service that is already connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;

			Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");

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
			IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerAppReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162620.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162620.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162620.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerAppReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Expandable lists are saved when the activity stops, unless the manager is already
		// saving.
		if (playlistExpandable) {
			if (!Audio162620_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbindService is called while bound or while a bind is pending.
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

		// Cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int primaryDarkColor) {
		// -1 means no swatch color was found; the control bar keeps its background and only the
		// theme colors are reapplied.
		if (color != -1) {
			toolbarColor = color;

			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);

			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(primaryDarkColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * With -1, the icon color comes from the toolbar theme's primary color, otherwise from the
	 * passed color; the inactive color is derived from it when a toolbar theme exists, and is the
	 * icon color itself otherwise. Playback icons and time texts get the icon color, while the
	 * shuffle and repeat indicators start in the inactive color.
	 */
	private void applyThemeColors(int primaryDarkColor) {
		if (primaryDarkColor == -1) {
			int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (toolbarThemeRes != 0) {
				iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
			}
		} else {
			iconColor = primaryDarkColor;
		}

		inactiveColor = iconColor;
		int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (toolbarThemeRes != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), iconColor);
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);

		if (playIcon != null) {
			playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);

		if (pauseIcon != null) {
			pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView)findViewById(R.id.track_title);

		if (titleText != null) {
			titleText.setTextColor(iconColor);
		}

		TextView timeText = (TextView)findViewById(R.id.time_current);

		if (timeText != null) {
			timeText.setTextColor(iconColor);
		}

		ImageView prevIcon = (ImageView)findViewById(R.id.prev);

		if (prevIcon != null) {
			prevIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView)findViewById(R.id.next);

		if (nextIcon != null) {
			nextIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);

		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalText = (TextView)findViewById(R.id.time_total);

		if (totalText != null) {
			totalText.setTextColor(iconColor);
		}
	}

}
