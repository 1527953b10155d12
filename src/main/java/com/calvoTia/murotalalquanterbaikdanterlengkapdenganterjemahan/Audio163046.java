/*
 * Shows a playlist in a RecyclerView and drives playback through a bound AudioService, with
 * transport, seek, shuffle and repeat controls. Expandable playlists are loaded, expanded and
 * saved by Audio163046_PlaylistManager through intents, and PlaylistManagerReceiver applies the
 * broadcast results; fixed ones are built from resource arrays in onCreate. onStart binds the
 * service and registers the receivers and onStop undoes both, while AudioServiceReceiver keeps
 * title, buttons and seek bar in step. Track info is fetched behind progress dialog 3 and shown in
 * dialog 2, and context menu entries share items or set them as ringtone, notification or alarm
 * sound after permission checks.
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

public class Audio163046 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so all instances share one checker; isParentReachable passes this activity and
	 * "material" to it.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	/**
	 * -1 until onCreate resolves it through ThemeHelper; both share paths fall back to the name of
	 * this theme when no track label can be built.
	 */
	int themeIndex = -1;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Cache-state sync task; onStop cancels it and clears the field, and its onPostExecute skips
	 * the refresh once cancelled.
	 */
	private Audio163046.CacheSyncTask metadataTask;
	/**
	 * True when the track type and file arrays make the playlist expandable; the lifecycle paths
	 * load, save and re-expand through the playlist manager only when it is set.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshList starts track 0 and clears it; onCreate
	 * resets it to false.
	 */
	private boolean needsRefresh;
	/**
	 * Keeps the refresh item in the options menu; it follows playlistExpandable and survives
	 * recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when the refresh spinner was requested before refreshMenuItem existed;
	 * onCreateOptionsMenu then expands it.
	 */
	private boolean refreshPending;
	private MenuItem refreshMenuItem;
	private boolean retainingInstance;
	/**
	 * Content of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info text, saved and restored across recreation and reset to 0 whenever
	 * new info is filled in.
	 */
	int trackInfoScrollY;
	/**
	 * True while dialog 2 is meant to be on screen: set before showDialog(2), cleared by its OK
	 * button or cancel. onPrepareDialog fills the views only while it holds.
	 */
	boolean showingTrackInfo;
	/**
	 * Texts for dialog 2, one per section; a null or empty value hides that section's heading,
	 * divider line and text, except the title, which falls back to the track_has_no_title string.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched behind dialog 3; set before showDialog(3), cleared when a
	 * result arrives or the request is cancelled, and saved in the instance state so
	 * onPrepareDialog(3) still has its item after recreation.
	 */
	AudioItem pendingTrackInfo;
	/**
	 * The running info task, kept so cancelling dialog 3 and onDestroy can stop it.
	 */
	TrackInfoTask metadataLoader;
	/**
	 * Compared with a live stream's uri by hasNewBadHtml and kept under the "LastBad7Html" key;
	 * volatile, so a write from another thread is seen here.
	 */
	volatile String metadataErrorMessage;
	private TextView totalTimeView;
	private TextView currentTimeView;
	/**
	 * Null until cacheConnection connects; download and delete actions send intents to
	 * AudioCacheService instead while it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheHandle cacheState;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; while it is null the play, pause and
	 * stop buttons do nothing.
	 */
	private AudioService audioService;
	private boolean blinkOn = false;
	private TextView titleView;
	/**
	 * 1, 2 or 3 (ringtone, notification, alarm) while a permission step is open, else -1; the same
	 * number doubles as the permission request code. pendingRingtoneType holds the list position
	 * of the item, not a ringtone type.
	 */
	private int pendingRequestType = -1;
	private int pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	private Toast toast = null;
	private int toolbarArtColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * serviceStarted is set as soon as a bind is requested, serviceBound only when it connects;
	 * onStart checks both so a pending bind is not requested twice, and onStop unbinds if either
	 * is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * Each flag gates both the context menu entry and the action taken in onContextItemSelected;
	 * the ringtone entry also needs phone service.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Created with the activity, so it posts to the thread that built it; used to run dialog
	 * changes after the current callback returns.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	// Service connection manager
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// serviceBound turns true here, once the binder arrives, not when bindService was
			// called.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A paused playback of this playlist gets the blinking time back, which onStop
			// switched off.
			if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Only connect to the service playlist if it matches
			if (playlist != null && audioService != null) {
				// A non-empty service list that matches ours replaces our object, so both sides
				// share one current index and state; a service without a list, or with an empty
				// one, is given ours. A non-empty list that does not match is left as it is.
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist != null && newPlaylist.size() != 0) {
					if (playlist.matches(newPlaylist)) {
						playlist = newPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// needsRefresh is a one-shot request to start track 0 once a service is available.
				if (needsRefresh) {
					playTrack(0);
					needsRefresh = false;
				}
			}

			// Redraws the shuffle and repeat icons from the stored modes.
			setModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is reset; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Loads the cache state from Audio163046_cache.dat as soon as the service is
			// reachable.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.loadCache("Audio163046_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// cacheState is dropped together with the binding.
			cacheBound = false;
			cacheState = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the current time between visible and hidden; without the view a tick
			// changes nothing.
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
	 * Updates the seek bar and current time once a second while playing
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reposts itself every 1000 ms only while the service reports playing, so it ends by
			// itself on pause or stop; updateSeekBar starts it again.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position; the label then reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Background task that brings the cache states of the playlist items up to date
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Must be set before execute: doInBackground reads the playlist and both services through
		 * it.
		 */
		Audio163046 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean playlistChanged;

			// Without a playlist or cache service nothing is checked and the result is false, so
			// onPostExecute leaves the list as it is.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both settings are read once per run, so a change made during the loop takes
				// effect on the next run.
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean resumeDownloads = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// current only counts together with isPlayingPlaylist, since both checks below
					// require that flag, so another list's current track never marks a row here.
					boolean isPlayingPlaylist =
							activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem current = isPlayingPlaylist ? activity.audioService.getCurrentItem() :
							AudioItem.empty();

					// Update cache state based on what is currently playing or paused
					int count = activity.playlist.size();
					playlistChanged = false;
					// Each pass stops as soon as the task is cancelled; items already updated keep
					// their new state.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.url;
							boolean isCurrentTrack = audioItem.matches(current);

							if (activity.audioCacheService.contains(uri)) {
								CacheItem item = activity.audioCacheService.getItem(uri);

								// A downloaded flag is cleared when caching is off or the cached
								// file no longer exists, so the cache entry matches what is on
								// disk.
								if (item.downloaded && !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
									activity.audioCacheService.setDownloaded(uri, false);
									playlistChanged = true;
								}

								CacheItem.CacheState state = item.state;
								// With auto download on, a queued entry is restarted for cacheable
								// items; live streams stay queued.
								if (resumeDownloads && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.url, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!isPlayingPlaylist || !isCurrentTrack)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}

							// The current track is marked again on every pass, so playlistChanged
							// is true whenever this playlist is playing or paused.
							if (isPlayingPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										playlistChanged = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										playlistChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the downloaded flags are checked; play states
					// are left as they are.
					int count = activity.playlist.size();
					playlistChanged = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.url;

							if (activity.audioCacheService.contains(uri) &&
									activity.audioCacheService.getItem(uri).downloaded &&
									!(cachingEnabled && activity.isCachedFileAvailable(uri))) {
								activity.audioCacheService.setDownloaded(uri, false);
								playlistChanged = true;
							}
						}
					}
				}
			} else {
				playlistChanged = false;
			}

			return new Boolean(playlistChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean playlistChanged = (Boolean)result;

			// A cancelled run or a run without changes leaves the adapter alone; otherwise every
			// row is redrawn.
			if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setCurrentTime(final String time) {
		// The view is looked up on first use and cached; a layout without it makes this a no-op.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(final String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setTrackTitle(final String title) {
		// statusText keeps the title even without a view, so it survives in the instance state and
		// can be compared with the no_track text.
		statusText = title;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private static String getBroadcastPrefix() {
		// Gives "audio_event": the lower-cased prefix with a suffix.
		String prefix = "Audio";
		return prefix.toLowerCase() + "_event";
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playing and the service plays this activity's playlist;
		// playback of any other list shows play here.
		boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// False whenever the service is unbound or no playlist is loaded yet.
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	private void expandPlaylist() {
		// Sent with the application context; PlaylistManagerReceiver hides the refresh spinner
		// shown at the end again on PLAYLIST_EXPANDED or on an error with status ERROR_EXPANDING.
		Intent playlistIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163046.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio163046_PlaylistManager.class);

		// Expand a playlist from assets and other sources, using the current preferences
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio163046/playlist_593566_417767_163046";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// The intent carries only resource ids and the file name, so the id, modes and class name
		// reach the manager through setCurrentPlaylist before the service starts.
		Audio163046_PlaylistManager.setCurrentPlaylist(expander.build());

		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio163046_track_files);
		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio163046_track_titles);
		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio163046_track_descriptions);
		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio163046_track_types);
		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
				"Audio163046_playlist.json");
		// Asks the manager to write the expanded list to Audio163046_playlist.json, which is why
		// the EXPANDED handler sends no save of its own.
		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(playlistIntent);

		showRefreshAction();
	}

	private void loadPlaylist(long maxAgeMillis) {
		// maxAgeMillis is passed on to the manager as the age limit for the saved file;
		// PlaylistManagerReceiver takes PLAYLIST_LOADED or falls back to expanding on
		// PLAYLIST_NOT_LOADED.
		Intent playlistIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163046.PlaylistManager.action.LOAD",
				null, this, Audio163046_PlaylistManager.class);

		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
				"Audio163046_playlist.json");
		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(playlistIntent);
	}

	private void savePlaylist() {
		Intent playlistIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163046.PlaylistManager.action.SAVE",
				null, this, Audio163046_PlaylistManager.class);

		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
				"Audio163046_playlist.json");
		// The intent names only the file, so the list to write is published through
		// setCurrentPlaylist first; a null playlist is handed over as it is.
		Audio163046_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	private String buildTrackLabel(AudioItem item) {
		// Title first, then any of album, artist and year in parentheses, then the url for remote
		// items, all wrapped in the listening_to string. Example: title T, no album, artist B,
		// year Y, remote url U gives "T (B, Y) U". With no title only the url is used, without
		// extras; an empty label returns an empty string.
		String trackLabel = "";

		if (item != null) {
			trackLabel = item.title;

			if (trackLabel == null || trackLabel.length() <= 0) {
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					trackLabel = item.url;
				} else {
					trackLabel = "";
				}
			} else {
				// Collect any other non-empty track details
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Format details within parentheses
				if (hasAlbum || hasArtist || hasYear) {
					String detailsText = trackLabel + " (";

					if (hasAlbum) {
						detailsText += album;
						if (hasArtist) {
							detailsText += ", " + artist;
						}

						if (hasYear) {
							detailsText += ", " + year;
						}
					} else if (hasArtist) {
						detailsText += artist;
						if (hasYear) {
							detailsText += ", " + year;
						}
					} else if (hasYear) {
						detailsText += year;
					}

					detailsText += ")";

					trackLabel = detailsText;
				}

				if (item.isRemote()) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}
					trackLabel += item.url;
				}
			}
		}

		return trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";
	}

	private void setAsRingtone(int index, int type) {
		// Checks run in order: external storage mounted, playlist present, valid index and
		// readable item, not a live stream, and phone service for the ringtone type. The first
		// failure shows its own toast; otherwise SetRingtoneService gets the item, the playlist
		// folder and the type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast toast = Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG);
						toast.show();
					} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						// Without phone service a ringtone cannot be set
						Toast toast = Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG);
						toast.show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM",
								item);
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
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private String getRingtoneTypeName(int type) {
		String typeName;

		// Every caller in this activity passes one of the three RingtoneManager types, so the
		// exception is reached only by other values.
		switch (type) {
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

	private boolean hasPhoneService() {
		// Defaults to true, so a missing TelephonyManager does not block ringtones; only
		// PHONE_TYPE_NONE counts as no phone service.
		boolean hasPhoneService = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (manager != null) {
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhoneService = false;
			}
		}

		return hasPhoneService;
	}

	private void checkStoragePermission(int type, int position) {
		// Second step of the set-sound flow, after write settings are allowed. type 1, 2 or 3
		// picks ringtone, notification or alarm and is also the request code that
		// onRequestPermissionsResult routes back. Both pending fields are stored first so the
		// rationale dialog and the permission result know which item and type to finish.
		pendingRequestType = type;
		pendingRingtoneType = position;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The stored pendingRequestType becomes the request code,
										// so the result handler sees the same 1, 2 or 3.
										ActivityCompat.requestPermissions(Audio163046.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// The cancel button or any other button clears the pending
										// request, so nothing resumes it later.
										pendingRequestType = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface d) {
								pendingRequestType = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Permission has already been granted
			switch (type) {
				// Permission already held: the sound is set at once and the pending state cleared,
				// since no callback will follow.
				case 1:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestType = -1;
			pendingRingtoneType = -1;
		}
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Before Build.VERSION_CODES.M no write settings permission is needed, so this is always
		// true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	private void checkWriteSettingsPermission(int type, int position) {
		// First step of the set-sound flow when write settings are not yet allowed: the prompt
		// leads to the system settings screen with request code 50, and onActivityResult continues
		// with checkStoragePermission if the permission was granted.
		pendingRequestType = type;
		pendingRingtoneType = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package uri makes the settings screen open for this app.
								intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						pendingRequestType = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrack(position);
			getBroadcastPrefix();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// The item id carries the list position and the group id the action (1 ringtone, 2
		// notification, 3 alarm, 4 share, 6 track info), which onContextItemSelected decodes.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				// An item that cannot be read gets a generic header title
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only where hasPhoneService allows one, the same check
			// setAsRingtone makes.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio163046_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Returns the parent class names from the activity_000_classes resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		String[] parentClassNames =
				getResources().getStringArray(R.array.activity_000_classes);
		return parentClassNames;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request 50 is the return from the write settings screen. If writing is now allowed and a
		// request is still pending, the flow goes on to the storage permission; if not, the
		// pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRingtoneType != -1) {
					checkStoragePermission(pendingRequestType, pendingRingtoneType);
				}
			} else {
				pendingRequestType = -1;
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
				// Play hands this playlist to the service and starts it at its current index, or 0
				// with no playlist; PLAYER_TYPE 0 matches the value sent when binding in onStart.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);
					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
					startService(intent);

					getBroadcastPrefix();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays another list, prev and next only move this playlist's
				// current index and redraw the rows, without starting playback.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio163046.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio163046.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(
							R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(
							R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
								R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
								R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(
								R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		// The item id is the list position from onCreateContextMenu; -1 marks an entry without a
		// position, which goes to the superclass.
		int position = item.getItemId();

		if (position != -1) {
			switch (item.getGroupId()) {
				// Sound entries first make sure settings may be written, then go through the
				// storage permission; both steps keep the type and position in the pending fields.
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							checkStoragePermission(1, position);
						} else {
							checkWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							checkStoragePermission(2, position);
						} else {
							checkWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							checkStoragePermission(3, position);
						} else {
							checkWriteSettingsPermission(3, position);
						}
					}
					break;
				case 4:
					if (shareAllowed) {
						// intent stays null when the playlist or item is missing, so the toast is
						// the only result.
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String intentBody = buildTrackLabel(audioItem);

								// An empty label, as for an item without title or url, becomes
								// listening_to with the theme name.
								if (intentBody.length() == 0) {
									intentBody = getString(R.string.listening_to,
											ThemeHelper.getThemeName(this, themeIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, intentBody);
							} else {
								Toast toast = Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG);
								toast.show();
							}
						} else {
							Toast toast = Toast.makeText(this,
									R.string.error_no_playlist, Toast.LENGTH_LONG);
							toast.show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// Stores the item and shows dialog 3; the fetch itself starts in
							// onPrepareDialog.
							pendingTrackInfo = audioItem;
							showDialog(3);
						}
					}
					break;
				// 11 and 12 queue a download of a cacheable, non-live item, through the bound
				// cache service or else a DOWNLOAD intent; 11 passes true as the last download
				// argument and in the AUTOPLAY extra, 12 passes false.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Live streams cannot be downloaded
						if (audioItem != null && audioItem.isCacheable() &&
								!audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, true);
							} else {
								Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
										audioItem.url);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
										true);
								startService(intent);
							}

							getBroadcastPrefix();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() &&
								!audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, false);
							} else {
								Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
										audioItem.url);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service; no intent is sent without it.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				// 14 and 15 both play the item at this position.
				case 14:
					playTrack(position);
					getBroadcastPrefix();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack(position);
					getBroadcastPrefix();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// 16 pauses and 17 stops, but only when this position is the current track of
					// the playlist the service is playing; otherwise nothing happens.
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack =
								playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

						if (isCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass()));
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack =
								playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

						if (isCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(),
									null, this, audioService.getClass()));
						}
					}
					break;
				case 18:
					// 18 rewinds: the current track is sought to 0, and the stored cache progress
					// of the item is set to 0 whenever the cache service is bound. The rows are
					// redrawn only if one of these happened.
					if (audioService != null && playlist != null) {
						boolean handledAction;

						boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(position);

						if (isCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}

							handledAction = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							handledAction = true;
						} else {
							handledAction = false;
						}

						if (handledAction) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// 19 deletes the cached item, through the bound service or a DELETE intent.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.url);
							} else {
								Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
										audioItem.url);
								startService(intent);
							}
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio163046_activity_title);

		// Set up the play/pause/stop buttons at the bottom of the screen
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id given in its own layout.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// The buttons are cached here and reused by updatePlayPauseButtons; missing ones are
		// skipped.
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

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Set up the recycler view, which shows all available audio items
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// recyclerView is used without a null check here and in playTrack, so the layout must
		// provide it.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = ThemeHelper.getThemeId(this);
		}

		boolean trackInfoActive;

		if (savedInstanceState != null) {
			// Everything the track info dialogs need is restored before the playlist step below,
			// which uses it to choose the age limit.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			metadataErrorMessage = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfo =
					savedInstanceState.getParcelable("GettingTrackInfo");
			// trackInfoActive is true if info was being fetched or shown before the restore.
			trackInfoActive = pendingTrackInfo != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
			pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
		} else {
			trackInfoActive = false;
		}

		needsRefresh = false;

		// While the manager is neither loading nor expanding there are two routes. Expandable sources are loaded from
		// the saved JSON, which may be replaced by an expansion later. Fixed ones are built
		// synchronously from the resource arrays.
		if (!Audio163046_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio163046_track_types,
					R.array.Audio163046_track_files);

			if (playlistExpandable) {
				// Expandable playlists keep the refresh item in the menu.
				needRefreshAction = true;

				// A saved playlist may be up to a day old unless track info is being shown
				loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
			} else {
				// Fixed playlists are built at once from the four resource arrays, with the stored
				// shuffle and repeat modes, and shown straight away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio163046/playlist_593566_417767_163046";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio163046_track_files,
						R.array.Audio163046_track_titles,
						R.array.Audio163046_track_descriptions,
						R.array.Audio163046_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();

				refreshList();
			}
		} else {
			// Only initialize these status values if we were not restoring the activity state
			if (savedInstanceState == null) {
				// While the manager is busy the playlist arrives later through
				// PlaylistManagerReceiver; on a restore the saved flags are kept instead of being
				// recomputed.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio163046_track_types,
						R.array.Audio163046_track_files);
			}

			// An expansion already under way gets the refresh spinner at once.
			if (Audio163046_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Make the volume keys on the device adjust the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.attach(this, adLayout);

		// Remember the current rotation of the screen
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null) {
			// The rotation is read once here; a null display leaves it at -1.
			displayRotation = d.getRotation();
		}

		// -1 means no toolbar text color yet, so applyToolbarColors takes it from the toolbar
		// theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				// Dialog 2 is built around trackInfoView; its contents are written in
				// onPrepareDialog each time it is shown, and OK and cancel both clear
				// showingTrackInfo.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
			case 3: {
				// Dialog 3 is an indeterminate progress dialog shown while the info task runs.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling stops the running task and forgets the item; removeDialog
						// makes the next showDialog(3) build a fresh dialog. With no task running
						// the cancel only closes the dialog.
						if (metadataLoader != null) {
							metadataLoader.cancel(true);
							metadataLoader = null;
							pendingTrackInfo = null;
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
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem action = menu.findItem(R.id.share);
			if (action != null) {
				action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (action != null) {
					action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					action.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			// refreshMenuItem is remembered so showRefreshAction and hideRefreshAction can expand
			// and collapse it; a spinner asked for before the menu existed is shown now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A fetch still running when the activity goes away is cancelled and forgotten, and the
		// service reference is dropped.
		if (metadataLoader != null) {
			metadataLoader.cancel(true);
			metadataLoader = null;
		}

		pendingTrackInfo = null;
		audioService = null;
	}

	/**
	 * Responds to the selected options menu item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.share:
				// The text is the service's now-playing title in listening_to, unless it is empty
				// or the no_track text, plus the url of a remote current item; without a service
				// track it is the playlist's current item label, and failing both the theme name.
				String playingTrack = "";

				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						playingTrack = getString(R.string.listening_to, title);
					}

					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote()) {
						if (playingTrack.length() > 0) {
							playingTrack += " ";
						}
						playingTrack += current.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					playingTrack = buildTrackLabel(playlist.getCurrentItem());
				}

				if (playingTrack.length() == 0) {
					playingTrack = getString(R.string.listening_to,
							ThemeHelper.getThemeName(this, themeIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, playingTrack);
				startActivity(intent);
				result = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first so refreshList can restore it when the
				// expanded list arrives.
				saveListPosition();
				expandPlaylist();
				getBroadcastPrefix();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.shuffle_mode_off:
				// The shuffle cases leave result false, so the superclass handler is called for
				// them too; the repeat cases do that only when no playlist is loaded.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				result = true;
				break;
			default:
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The visible list position is saved on every pause so refreshList can scroll back to it.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Dialog 2 is filled from the track info fields only while showingTrackInfo is set and
			// the view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					} else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, trackInfoShoutcast and description follow one pattern:
				// heading, divider and text are all shown for a non-empty value and all hidden
				// otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// The scroll is posted, so it runs on a later turn of the message loop,
						// after the text change above.
						final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							scrollview.post(new Runnable() {
								@Override
								public final void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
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
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 is prepared each time it is shown, so the metadata task starts here rather
			// than in onCreateDialog. Live streams are queried only when hasNewBadHtml allows it,
			// that is when their uri differs from metadataErrorMessage. Otherwise the dialog shows the
			// item with empty metadata.
			final AudioItem item = pendingTrackInfo;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (hasNewBadHtml(item.url)) {
						pendingTrackInfo = item;

						MetadataFetchTask task = new MetadataFetchTask(new Audio163046MetadataDownloadListener(this, item));
						metadataLoader = task;
						task.execute(new String[]{item.url});
					} else {
						showTrackInfoDialog(item, TrackMetadata.empty());
					}
				} else {
					pendingTrackInfo = item;

					// Files and remote items share one listener; only the task that reads the
					// metadata differs.
					TrackInfoListener listener = new Audio163046TrackInfoListener(this, item);

					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						metadataLoader = task;
						try {
							String filePath = item.url;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are prefixed with the playlist folder when it is set;
							// for folder "audio" and url "a.mp3" the asset opened is
							// "audio/a.mp3".
							String path = folder != null && !"".equals(folder) ?
									folder + "/" + filePath : filePath;

							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							// An asset that cannot be opened still ends the request: the task is
							// dropped, the item forgotten and a runnable built from this activity
							// and item is posted instead.
							e.printStackTrace();
							metadataLoader = null;
							pendingTrackInfo = null;

							if (handler != null) {
								handler.post(new Audio163046ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						RemoteMetadataTask task = new RemoteMetadataTask(listener);
						metadataLoader = task;
						task.execute(new String[]{item.url});
					}
				}
			} else if (handler != null) {
				// The item is missing here, for example after a restore without a saved item. The
				// dialog is removed, with a toast that no track info could be had, on a later turn
				// of the message loop, not while it is being prepared.
				handler.post(new Audio163046TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The submenus tick the stored modes; a repeat mode without its own entry ticks off.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleModeSub = item.getSubMenu();

			if (shuffleModeSub != null) {
				MenuItem modeItem = shuffleModeSub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatModeSub = repeatItem.getSubMenu();

			if (repeatModeSub != null) {
				final Playlist.RepeatMode mode = getRepeatMode();
				int repeatModeId;

				switch (mode) {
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

				MenuItem repeatModeItem = repeatModeSub.findItem(repeatModeId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Request codes 1, 2 and 3 are the pending request types from checkStoragePermission and
		// map to ringtone, notification and alarm; a denial sets nothing.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}

		// The pending request ends here whatever the outcome, including codes handled by the
		// superclass.
		pendingRequestType = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Check to see if we should update the playlist after some time passes in
		// the background
		if (playlistExpandable) {
			AdManager.refresh();
			// After a stop, an expanded playlist is expanded again and a saved one reloaded with a
			// one-day age limit; other statuses change nothing.
			PlaylistStatus status = Audio163046_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item only goes in when set; onCreate then reads null back.
		if (pendingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
		}

		outState.putString("LastBad7Html", metadataErrorMessage);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while dialog 2 is showing; otherwise
		// it is not saved and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
		outState.putInt("PendingRequestType", pendingRequestType);
		outState.putInt("PendingRingtoneType", pendingRingtoneType);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The play mode is read again on every start.
		playerType = PodcastPreferences.getPlayMode(this);

		// Bind to the audio service
		if (!serviceBound && !serviceStarted) {
			// serviceStarted is set before binding so a second onStart before the connection
			// arrives does not bind again.
			serviceStarted = true;
			Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up the broadcast receivers that will listen for commands to change the state of the UI
		if (audioServiceReceiver == null) {
			// Each receiver is registered only when its field is null, and onStop unregisters and
			// clears each one, so a start registers one of each.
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
			// Handle notifications from the ringtone service
			IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				registerAppReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163046.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163046.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163046.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				registerAppReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the seek bar from the service as soon as the screen starts; before the
		// connection arrives it is only disabled.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Expandable playlists are saved on each stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio163046_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		// Unbind from the media playback service
		if (serviceBound || serviceStarted) {
			// A bind still pending is released too, since serviceStarted alone is enough.
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		// Unregister the broadcast receivers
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

		// titleView and seekBar are dropped so they are looked up again; titleView being null also
		// lets updateSeekBar refresh the title.
		titleView = null;
		seekBar = null;
		hideRefreshAction();

		// The blink timer is started again by the service connection after the next onStart
		if (blinkTask != null) {
			blinkTask.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor2, int toolbarTextColor) {
		// -1 means no swatch color, leaving the controls' background as it is; the text color is
		// applied either way.
		if (toolbarColor2 != -1) {
			toolbarColor = toolbarColor2;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(toolbarTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void applyToolbarColors(int toolbarTextColorParam) {
		// -1 asks for the toolbar theme's primary color; with no toolbar theme the earlier
		// toolbarArtColor stays.
		if (toolbarTextColorParam == -1) {
			// Get the text color from the toolbar theme
			int toolbarThemeId =
					ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (toolbarThemeId != 0) {
				toolbarArtColor =
						ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			toolbarArtColor = toolbarTextColorParam;
		}

		// The shuffle and repeat icons use the inactive tint derived from the theme, the other
		// controls the full art color; updateShuffleIndicator and updateRepeatIndicator switch
		// between the two.
		tintColor = toolbarArtColor;
		int toolbarThemeId =
				ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (toolbarThemeId != 0) {
			tintColor =
					ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId),
							toolbarArtColor);
		}

		ImageView buttonWidget = (ImageView)findViewById(R.id.play);
		if (buttonWidget != null) {
			buttonWidget.setColorFilter(toolbarArtColor, PorterDuff.Mode.SRC_IN);
		}

		buttonWidget = (ImageView)findViewById(R.id.pause);
		if (buttonWidget != null) {
			buttonWidget.setColorFilter(toolbarArtColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textWidget = (TextView)findViewById(R.id.track_title);
		if (textWidget != null) {
			textWidget.setTextColor(toolbarArtColor);
		}

		textWidget = (TextView)findViewById(R.id.time_current);
		if (textWidget != null) {
			textWidget.setTextColor(toolbarArtColor);
		}

		buttonWidget = (ImageView)findViewById(R.id.prev);
		if (buttonWidget != null) {
			buttonWidget.setColorFilter(toolbarArtColor, PorterDuff.Mode.SRC_IN);
		}

		buttonWidget = (ImageView)findViewById(R.id.next);
		if (buttonWidget != null) {
			buttonWidget.setColorFilter(toolbarArtColor, PorterDuff.Mode.SRC_IN);
		}

		buttonWidget = (ImageView)findViewById(R.id.indicator_shuffle);
		if (buttonWidget != null) {
			buttonWidget.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		buttonWidget = (ImageView)findViewById(R.id.indicator_repeat);
		if (buttonWidget != null) {
			buttonWidget.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		textWidget = (TextView)findViewById(R.id.time_total);
		if (textWidget != null) {
			textWidget.setTextColor(toolbarArtColor);
		}
	}

	private void refreshList() {
		if (recyclerView != null) {
			// The adapter is created once and later only handed the new playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this,
						this, playlist, R.layout.audio_list_row_audio163046));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the saved list position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				// The position written by saveListPosition is restored, defaulting to 0.
				int listIndex = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Handle any playlist updates after loading
			if (needsRefresh && playlist != null && audioService != null) {
				// A pending refresh starts track 0 when the service is stopped, or paused on a
				// different list; playback of this list is left running.
				boolean playlistMatch = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
					playTrack(0);
				}

				needsRefresh = false;
			}
		}
	}

	private void updateSeekBar() {
		// The seek bar is looked up afresh on every call, since onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			// The bar is enabled only while the service plays this playlist; any other state
			// disables it.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is refreshed only when titleView was cleared, by playTrack or
					// onStop.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int progress = audioService.getPosition();

					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int maxDuration = audioService.getDuration();
					if (maxDuration != -1) {
						setTotalTime(TimeFormatter.format(maxDuration));
					} else {
						setTotalTime("0:00");
					}

					// Start the seek bar updates
					if (audioService.isPlaying()) {
						// Starts the once-a-second progressUpdater when playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
														boolean fromUser) {
						// Only user drags seek, and only while this playlist is the one playing;
						// the time label follows the drag in any case.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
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

	private void playTrack(int index) {
		// The index is stored in the playlist even when no service is bound; playback starts only
		// with both a readable item from the adapter and a service.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);
			startService(intent);
			// titleView is cleared so the next updateSeekBar reads the new title.
			titleView = null;

			// If the service was not bound yet, the play intent is also used to bind;
			// onServiceConnected then updates the seek bar.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String resultText) {
		// Sets the mode on this playlist and on the service's list, stores it under PLAYLIST_MODE
		// and shows resultText when given.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service list is reshuffled only when its order differs from ours, or when no
			// local playlist exists.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Modes live in a named preference file shared by getShuffleMode and getRepeatMode; commit
		// writes it before the method returns.
		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (resultText != null && resultText.length() > 0) {
			showToast(resultText);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String resultText) {
		// Sets the mode on the service and this playlist, stores it under REPEAT_MODE and shows
		// resultText when given.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (resultText != null && resultText.length() > 0) {
			showToast(resultText);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		// Reads the stored mode, OFF by default; the playlist and then the service are consulted
		// only if no mode could be read.
		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeString = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());

			repeatMode = Playlist.RepeatMode.valueOf(modeString);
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

	private void setModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		// Same lookup for the shuffle mode, SEQUENTIAL by default, stored under PLAYLIST_MODE.
		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeString = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());

			shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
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

	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator =
				(ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			// SHUFFLE keeps the current icon and takes the full art color; every other mode uses
			// the plain shuffle icon in the inactive tint.
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(toolbarArtColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		ImageView repeatIndicator =
				(ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			// OFF gets the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon and
			// ALL_TRACKS the repeat icon, both of these in the full art color.
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(toolbarArtColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(toolbarArtColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String toastText) {
		// One Toast is created lazily and reused, its text replaced on each call; null or empty
		// text shows nothing.
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private void saveListPosition() {
		// Stores the first fully visible row, 0 when none is fully visible, plus the playlist's
		// playback state and current index.
		if (layoutManager != null) {
			// Find the first fully visible item
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					// Save the list index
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

	/** The metadata request is over: its task is dropped. */
	void clearTrackInfoFields() {
		metadataLoader = null;
	}

	/** No track waits for the info dialog any more. */
	void updateTrackInfoState() {
		pendingTrackInfo = null;
	}

	/** A newly filled info dialog shows from its top. */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
		// The fields are cleared at once, while the dialog swap is posted to the handler, so it
		// runs on the handler's thread after the current callback.
		metadataLoader = null;
		pendingTrackInfo = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewBadHtml(item.url);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		// Real metadata gives a title of the item title, two line separators and the song title,
		// and a trackInfoShoutcast block of online status, listeners, peak, maximum and bitrate,
		// one per line. Null metadata, or the object from TrackMetadata.empty() compared by
		// reference, gives the plain title and an empty block. Example: item "Radio" and song "S"
		// give "Radio", a blank line, then "S".
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			String status = metadata.online != 0 ?
					getString(R.string.metadata_status_online) :
					getString(R.string.metadata_status_offline);
			trackInfoShoutcast = status + separator +
					getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners) + separator +
					getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
					separator + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
					separator + getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are always empty on this path; the description comes from the
		// item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isCachedFileAvailable(String uri) {
		// True only with a bound cache service, a non-empty uri and an existing file at the
		// service's path for it.
		return audioCacheService != null && uri != null && uri.length() > 0 &&
				new File(audioCacheService.getFilePath(uri)).exists();
	}

	// Hands the playlist to the service, keeping the current track if it is in both lists
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service list, ours is handed over as it is. If the service holds a list that is
		// not equal to ours and does not match the new one, nothing changes. Otherwise the current
		// index is carried over: the service's index if it still points at the playing item, else
		// that item's position in the new list from indexOf, then indexOfUri. Example: service
		// playing item X, found at index 5 of the new list, gives the new list index 5.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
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

				// The new list takes the service's playback state before it is handed over.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	private void stopBlinking() {
		// Does nothing without currentTimeView; otherwise leaves the time visible so stopping does
		// not leave it blinked out.
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		// The bar is looked up again if onStop cleared it.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * True for any non-null uri other than metadataErrorMessage.
	 */
	private boolean hasNewBadHtml(String uri) {
		return uri != null && !uri.equals(metadataErrorMessage);
	}

	private void showConfirmDialog(String promptText,
								   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by its which argument.
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		builder = builder.setMessage(promptText);
		builder = builder.setPositiveButton(android.R.string.ok, listener);
		builder = builder.setNegativeButton(android.R.string.cancel, listener);
		builder = builder.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showRefreshAction() {
		// Without a menu item yet, the request is parked in refreshPending until
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The parked request is cleared too, so a later menu build does not show the spinner.
		refreshPending = false;
	}

	/**
	 * Broadcast receiver that handles notifications from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored while the service plays another list or is unbound.
			if (isPlayingPlaylist()) {
				if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED"
						.equals(action)) {
					String stateString = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
					intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

					switch (AudioService.PlaybackState.valueOf(stateString)) {
						// Preparing shows the pause button at 0:00 with the service's now-playing
						// title.
						case Preparing:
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
						// Stopped blanks the title unless it already shows the no_track text.
						case Stopped:
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();

							if (statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// Playing restarts the progress updates through updateSeekBar.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						// Paused blinks the current time.
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}

					// Rows are redrawn after any state change so each shows the current play
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String status = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track; text that arrives while the service is stopped
					// and the title is not no_track is blanked instead.
					if (status != null && status.length() != 0) {
						if (audioService != null &&
								audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
								statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							status = "";
						}
					} else {
						status = getString(R.string.no_track);
					}

					setTrackTitle(status);
				} else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED"
						.equals(action) &&
						"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR"
								.equals(action)) {
					// An error shows its message as the track title; without a message the title
					// stays.
					String status = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
					if (status != null) {
						setTrackTitle(status);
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
	 * Broadcast receiver for notifications from the SetRingtoneService class.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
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

	/**
	 * Broadcast receiver for notifications from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// matchesActivePlaylist is judged against the old playlist, before it is replaced. It
			// stays true only when the service exists and its list is null or matches, so
			// audioService is never null where the flag is used.
			boolean matchesActivePlaylist = true;
			String action = intent.getAction();

			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163046.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// We successfully loaded a saved state, so update the display to show the items
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					matchesActivePlaylist = false;
				}

				// The stored modes override whatever the loaded list carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio163046_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service keeps its current track through syncServicePlaylist before the
					// rows are rebuilt.
					syncServicePlaylist(playlist);
					refreshList();
					setModeIndicators();
					// The loaded list is written back through savePlaylist.
					savePlaylist();

					if (matchesActivePlaylist) {
						// Replace the service playlist with the loaded one
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// The seek bar and blinking catch up with the new list.
					updateSeekBar();

					if (audioService != null && isPlayingPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Expand the playlist after the load failed
				expandPlaylist();
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163046.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// We successfully expanded the playlist, so update the display to show the items
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					matchesActivePlaylist = false;
				}

				// Same steps as after a load, but without a save, since expandPlaylist asked the
				// manager to save after expanding; the spinner is hidden even if no list came
				// back.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio163046_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					setModeIndicators();

					if (matchesActivePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshAction();
			} else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163046.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action) &&
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163046.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				// Unable to expand or save the playlist
				String errorStatusString = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
				// A missing status changes nothing; only ERROR_EXPANDING hides the refresh
				// spinner.
				if (errorStatusString != null) {
					PlaylistStatus playlistStatus =
							PlaylistStatus.valueOf(errorStatusString);

					switch (playlistStatus) {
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
}
