/*
 * Shows a playlist built from this screen's resource arrays in a RecyclerView and drives a bound
 * AudioService through start-service intents, mirroring its state on a seek bar, clocks,
 * play/pause buttons, mode indicators and a title line. A plain list is built directly in
 * onCreate. An expandable list is loaded from, or expanded into, a JSON file by
 * Audio163064_PlaylistManager, and that manager's broadcasts replace the local list and hand it to
 * the service. onStart binds the player and registers three receivers, and onStop saves, unbinds
 * and unregisters, so the two must stay paired. Shuffle and repeat modes persist in shared
 * preferences. Context-menu actions set sounds, share, download and show a track-info dialog fed
 * by background metadata tasks.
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

/**
 * Acts as its own click listener for the control bar, and as the adapter's item and context-menu
 * listener, so the adapter sends row taps to onItemClick and long-press menus to
 * onCreateContextMenu.
 */
public class Audio163064 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {

	private static boolean sFirstLaunch = true;

	/**
	 * Static, so one checker serves every instance; isParentReachable asks it with the key
	 * "material".
	 */
	private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();

	/**
	 * Each receiver is non-null exactly while registered: onStart creates and registers it only
	 * when null, and onStop unregisters it and sets it back to null, so repeated starts never
	 * register twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Last text given to setTrackTitle, kept even when the view is missing; saved under StatusText
	 * and compared with the no_track string when playback stops.
	 */
	private String statusText;

	/**
	 * -1 means nothing pending. Otherwise it holds the action number (1 ringtone, 2 notification,
	 * 3 alarm) and the list position, so they survive the write-settings screen, the rationale
	 * dialog and the permission callback, and also instance-state saving.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingRingtoneType = -1;

	/**
	 * One Toast is reused by showToast, so a new mode message replaces the text of the shown one.
	 */
	private Toast toast = null;

	/**
	 * Tint for enabled controls and, for inactiveColor, for mode indicators that are off;
	 * applyColorTheme recomputes both from the theme, so these starting values hold only until
	 * onCreate ends.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection callback, so onStart does not
	 * bind a second time while a bind is pending; onStop unbinds when either flag is set.
	 */
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Visibility applied to the elapsed-time text on the blink timer's next tick, then flipped.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted from metadata callbacks
	 * run there and may touch views and dialogs.
	 */
	private final Handler uiHandler = new Handler();

	private int displayRotation = -1;
	private int toolbarColor;

	/**
	 * -1 until onCreate asks ThemeHelper; used to name the theme in share text when a track yields
	 * no description.
	 */
	int themeId = -1;

	/**
	 * Taken from the binder's reference in onServiceConnected; null before that and after
	 * onDestroy. onStop does not clear it, so it can outlive the binding until the next start.
	 */
	private AudioService audioService;
	/**
	 * Set only by cacheConnection; every path that calls into the cache checks it for null.
	 */
	private AudioCacheService cacheService;

	private boolean cacheBound;

	/**
	 * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it on each show
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The track-info dialog's text fields. showTrackInfo sets them, onSaveInstanceState and
	 * onCreate carry them across recreation, and onPrepareDialog hides any section whose field is
	 * null or empty.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. Metadata callbacks compare its url with their own to drop
	 * stale results, and it is parcelled into the saved state while a fetch is in flight.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Url of the last live stream whose metadata came back null or empty; a later request for the
	 * same url skips the network. Being volatile, a write on one thread is seen by reads on
	 * another.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources need expansion by the playlist manager; the list then arrives
	 * by broadcast, onStop saves it, and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first chance to play (service connection or refreshList) starts track 0 and
	 * clears the flag; onCreate resets it to false.
	 */
	private boolean startProgressPending;
	private boolean retainingConfig;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheHandle playlistLoader;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh item, found only when needRefreshAction holds; null before the options menu is
	 * created and when the item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu performs the
	 * deferred expansion; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; true for expandable lists.
	 */
	private boolean needRefreshAction;

	/**
	 * True while dialog 2 should be shown; its OK and cancel handlers clear it. On recreation it
	 * makes onCreate load the playlist with max age 0.
	 */
	boolean showingTrackInfo;

	/**
	 * The list shown here. It can be a different object from the service's list even when the two
	 * are equivalent, so code compares them with matches().
	 */
	private Playlist playlist;

	/**
	 * Views looked up lazily and cached. onStop clears seekBar and trackTitleView, and
	 * updateSeekBar writes the now-playing title only while trackTitleView is null.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * On connection the service is adopted and the lists are reconciled: an empty service list
	 * receives this one, an equivalent list replaces the local one so both sides share one object,
	 * and an unrelated list is left playing.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			updateSeekBar();

			// A paused session of this list resumes blinking, which onStop had stopped.
			if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist playerPlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, gets this list with autoplay off and
				// start index 0.
				if (playerPlaylist == null || playerPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(playerPlaylist)) {
					playlist = playerPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playerPlaylist);
					}
				}

				// Runs only with a playlist present, so a pending start waits for refreshList when
				// the list has not arrived yet.
				if (startProgressPending) {
					playTrackAt(0);
					startProgressPending = false;
				}
			}

			// Indicators are drawn from the saved preferences, not from the service's modes.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Loads the cache index file on connection; disconnection clears the flag and the loader
	 * reference.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			cacheService.loadCache("Audio163064_cache.dat");
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Flashes the elapsed-time text while paused: each tick applies blinkVisible and flips it, so
	 * the view alternates. It is started on Paused and stopped on Playing, Preparing, Stopped and
	 * in onStop, each stop making the text visible again.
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
	 * Polls the service position for the seek bar and clock. It returns at once when the service
	 * or seek bar is null, which onDestroy and onStop cause.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || seekBar == null) {
				return;
			}

			int currentPosition = audioService.getPosition();
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				setCurrentTime(getTitleFormat(currentPosition));
			} else {
				seekBar.setProgress(currentPosition);
				setCurrentTime("0:00");
			}

			// Reposts itself one second later only while playing, so a pause or stop ends the loop
			// after its last update.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/**
	 * Example: title "A", artist "B" and year "2001" give "A (B, 2001)". When showUrl() holds, a
	 * space and the URL follow. With no title the URL alone is used, or "" if that is empty too.
	 * A non-empty result is wrapped in listening_to.
	 */
	private String getTrackDescription(AudioItem audioItem) {
		String description;

		if (audioItem != null) {
			description = audioItem.title;
			// With no title the url alone is used, without the artist/album/year suffix and
			// without a second copy of the url.
			if (description == null || description.length() <= 0) {
				String url = audioItem.url;
				description = url != null && url.length() > 0 ? audioItem.url : "";
			} else {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					String suffix = " (";

					// Parts are joined with ", ". Example: artist "B", album "C", year "2001" give
					// " (B, C, 2001)"; album "C" with year "2001" and no artist give " (C, 2001)".
					if (hasArtist) {
						suffix += artist;

						if (hasAlbum) {
							suffix += ", " + album;
						}

						if (hasYear) {
							suffix += ", " + year;
						}
					} else if (hasAlbum) {
						suffix += album;

						if (hasYear) {
							suffix += ", " + year;
						}
					} else if (hasYear) {
						suffix += year;
					}

					suffix += ")";

					description += suffix;
				}

				// Only remote items get their url appended. Example: title "A", no artist, album
				// or year, remote url U gives "A U" before wrapping.
				if (audioItem.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}

					description += audioItem.url;
				}
			}
		} else {
			description = "";
		}

		// An empty description returns "" rather than a wrapped string, so callers test for length
		// 0 and fall back to the theme name.
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	/**
	 * Storage step of setting a sound. It stores the request so the permission callback can finish
	 * it, then either asks for the permission, first showing a rationale dialog when the platform
	 * advises one, or, when already granted, calls setAsRingtone at once and clears the pending
	 * values.
	 */
	private void requestStoragePermission(final int requestType, final int ringtoneType) {
		pendingPermissionRequest = requestType;
		pendingRingtoneType = ringtoneType;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored action number is the request code, so the matching
								// case in onRequestPermissionsResult runs when the answer arrives.
								ActivityCompat.requestPermissions(Audio163064.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;

							// Cancel, or any other button, drops the pending request so no later
							// callback acts on it.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), onClick, onCancel);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else {
			// Request codes: 1 ringtone, 2 notification sound, 3 alarm sound
			switch (requestType) {
				// The ringtoneType argument holds the list position chosen in the context menu; it
				// becomes setAsRingtone's index, and the request code picks the RingtoneManager
				// type.
				case 1:
					setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Cleared after the direct call so onActivityResult finds nothing stale.
			pendingPermissionRequest = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON file, passing maxAge in
	 * milliseconds; callers pass 0 or 86400000, which is one day. The result arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163064.PlaylistManager.action.LOAD", null, this, Audio163064_PlaylistManager.class);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163064_playlist.json");
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Turns fetched metadata into dialog text. The task and pending item are cleared first, so a
	 * second callback for the same request finds gettingTrackInfo null and returns. All dialog
	 * work is posted to uiHandler, so it runs on the main thread whichever thread calls this.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// Discards the progress dialog 3 before dialog 2 is shown.
					removeDialog(3);

					// Compared by identity with the shared empty() instance; for null or empty
					// metadata the dialog shows just the item title with no stream section.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String separator = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0) {
							// Example: item title "T" and song title "S" give "T", two line
							// separators, then "S".
							trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Five lines joined by the line separator: online or offline, current and
						// unique listeners, peak, maximum and bitrate; any non-zero online value
						// counts as online.
						String status = metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);

						trackInfoShoutcast = status + separator + currentListeners + separator +
								peakListeners + separator + maxListeners + separator + bitrate;
					}

					// Artist, album and year are always emptied here, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Fresh content starts at the top; a saved offset is restored only through
					// onCreate after recreation.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);
					hasNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Applies a shuffle mode to both the local list and the service's list, redraws the indicator,
	 * saves the mode name under PLAYLIST_MODE and shows the message if one is given. SEQUENTIAL
	 * only sets the mode field; this method does not reorder either list itself.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = null;

		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}

		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The player's list is not shuffled again when hasSameOrder holds against the local
				// list, which was shuffled just above.
				boolean doShuffle = true;
				if (playlist != null) {
					doShuffle = !audioPlaylist.hasSameOrder(playlist);
				}
				if (doShuffle) {
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Same preferences file and key that loadShuffleMode and onPrepareOptionsMenu read back.
		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String modeName = shuffleMode.name();
				editor.putString("PLAYLIST_MODE", modeName);
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE only changes the tint; the other cases also reset the drawable to the shuffle icon
	 * and tint it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF shows the repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in activeColor,
	 * and ALL_TRACKS the repeat icon in activeColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int resourceId;
			int iconColor;

			switch (repeatMode) {
				case OFF:
					resourceId = R.drawable.ic_repeat_black_24dp;
					iconColor = inactiveColor;
					break;
				case ONE_TRACK:
					resourceId = R.drawable.ic_repeat_one_black_24dp;
					iconColor = activeColor;
					break;
				case ALL_TRACKS:
					resourceId = R.drawable.ic_repeat_black_24dp;
					iconColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					indicator.setColorFilter(iconColor);
					iconColor = activeColor;
					break;
				default:
					resourceId = R.drawable.ic_repeat_black_24dp;
					iconColor = inactiveColor;
					break;
			}

			indicator.setImageDrawable(getResources().getDrawable(resourceId));
			indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike shuffle, repeat is passed to the service through setRepeatMode as well as set on the
	 * local list; the mode name is saved under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
				String modeName = repeatMode.name();
				editor.putString("REPEAT_MODE", modeName);
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
	 * with back or an outside touch goes to onCancel instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
	}

	/**
	 * Shows exactly one of play and pause. A playing service counts only while it holds this
	 * screen's list, so another list playing still leaves play visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * True only with a bound cache service and a non-empty url whose mapped file exists on disk;
	 * the cache sync uses it to clear stale downloaded flags.
	 */
	private boolean isCachedFilePresent(String url) {
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * False for a null url or for the one stored in lastBadHtml; dialog 3 uses it to skip fetching
	 * a stream whose last metadata came back empty.
	 */
	private boolean hasNewHtml(String title) {
		return title != null && !title.equals(lastBadHtml);
	}

	private static String getTitleFormat(int msec) {
		return TimeFormatter.format(msec);
	}

	/**
	 * Settings step used when canWriteSettings is false. It stores the request, and on
	 * confirmation opens the system write-settings screen for this package with request code 50,
	 * where onActivityResult picks up the pending values.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int ringtoneType) {
		pendingPermissionRequest = requestType;
		pendingRingtoneType = ringtoneType;

		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, onClick, onCancel);
	}

	/**
	 * Gives a freshly loaded list to the service while keeping its place. When the service holds a
	 * different but equivalent list, its current track is found in the new list and made current;
	 * an unrelated list returns early and keeps playing. The service's playback state is copied
	 * onto the new list before handover.
	 */
	private void resumePlaylistPlayback(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist playerPlaylist = audioService.getPlaylist();
			if (playerPlaylist != null) {
				if (!playerPlaylist.equals(playlist)) {
					if (!playerPlaylist.matches(newPlaylist)) {
						return;
					}

					// Find the track the service is on within the new playlist
					int trackIndex = playerPlaylist.getCurrentIndex();
					// The service's own index is trusted only while it points at the service's
					// current item; otherwise that item is searched by equality, then by url.
					// Example: index -1 with the current item's url at position 4 of the new list
					// makes 4 current.
					if (trackIndex == -1 || !AudioItem.areSame(playerPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.url);
							}
						} else {
							trackIndex = -1;
						}
					}

					// A position of -1 leaves the new list's current index unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * White counts as no usable accent, so the active tint falls back to the primary colour of the
	 * toolbar theme when that attribute resolves. The inactive tint is derived from the active one
	 * through the same theme, or equals it when the attribute is missing.
	 */
	private void applyColorTheme(int color) {
		if (color == Color.WHITE) {
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			activeColor = color;
		}

		// Starts equal to activeColor so the indicators still have a tint when no toolbar theme
		// resolves.
		inactiveColor = activeColor;

		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
		}

		ImageView image;
		TextView text;

		image = (ImageView)findViewById(R.id.play);
		if (image != null) image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView)findViewById(R.id.pause);
		if (image != null) image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		text = (TextView)findViewById(R.id.track_title);
		if (text != null) text.setTextColor(activeColor);

		text = (TextView)findViewById(R.id.time_current);
		if (text != null) text.setTextColor(activeColor);

		image = (ImageView)findViewById(R.id.prev);
		if (image != null) image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView)findViewById(R.id.next);
		if (image != null) image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Both mode indicators are tinted inactive here whatever their mode; they regain
		// activeColor at the next updateShuffleIndicator or updateRepeatIndicator call.
		image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null) image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		text = (TextView)findViewById(R.id.time_total);
		if (text != null) text.setTextColor(activeColor);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for a ringtone, that the device has telephony; each failure
	 * shows a long toast. Otherwise SetRingtoneService receives the item, the playlist folder and
	 * the type.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
			} else {
				// A missing playlist gets its own message; an invalid index leaves audioItem null
				// and ends in the could-not-get-item toast.
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Plays a list position: marks it current locally, gives the service this list with autoplay
	 * off, then sends the play action carrying the index. Nothing is sent when the adapter has no
	 * item there or the service is missing. recyclerView must already be set, which onCreate does.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", trackIndex);

			startService(intent);

			// Clearing the cached title view makes the next updateSeekBar fetch and show the new
			// now-playing text.
			trackTitleView = null;

			// Without a live binding the play intent is also used to bind, and onServiceConnected
			// refreshes the bar later; with one, the bar refreshes now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Returns "audio_event" on every call.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Accepts only the three RingtoneManager types and throws IllegalArgumentException for
	 * anything else; its callers pass types from the fixed switches in this class.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;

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

	/**
	 * statusText is updated before the view lookup, so the text survives into the saved state even
	 * when the view is absent.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Rebuilds the playlist in the manager service. A base list with id, source, saved modes and
	 * this class name is given to the manager through its static setPlaylist, then the intent
	 * names the four resource arrays and asks for saving after expansion. PLAYLIST_EXPANDED later
	 * installs the result and hides the refresh progress shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163064.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio163064_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio163064/playlist_593566_417767_163064";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();

		Audio163064_PlaylistManager.setPlaylist(expander.build());

		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163064_track_files);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163064_track_titles);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163064_track_descriptions);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163064_track_types);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163064_playlist.json");
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshAction();
	}

	/**
	 * Binds the current list to the adapter, creating the adapter on first use, then scrolls to
	 * the saved row. A pending start plays track 0 when the service is stopped, or paused on a
	 * different list; a playing service is left alone.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio163064));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				// The first fully visible row written by savePlaylistState; 0 when nothing was
				// saved.
				int listIndex = preferences.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (startProgressPending && playlist != null && audioService != null) {
				boolean isPlaying = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrackAt(0);
				}

				startProgressPending = false;
			}
		}
	}

	/**
	 * Preferences win: the stored name, or OFF when none is stored, goes through valueOf, which
	 * throws for a name outside the enum. The playlist and service fallbacks run only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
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

	/**
	 * Same order as loadRepeatMode, with SEQUENTIAL as the stored default and the last fallback.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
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

	/**
	 * Saves the first fully visible row (0 when none is) for refreshList, plus the playlist's
	 * state name and current index under playerState and currentTrack. Does nothing before the
	 * layout manager exists.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						String state = playlist.playbackState.name();
						editor.putString("playerState", state);

						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The gate used throughout: the service is present and its list matches this screen's list.
	 * Receivers ignore service broadcasts while it is false.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Writing system settings needs no runtime grant before API 23, so older versions always
	 * report true.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}

		return canWriteSettings;
	}

	/**
	 * A missing TelephonyManager is treated as a phone; otherwise PHONE_TYPE_NONE means no
	 * telephony, which hides the ringtone menu item and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony;

		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			hasTelephony = true;
		}

		return hasTelephony;
	}

	/**
	 * Expands the refresh item's action view as a progress sign; before the menu exists it only
	 * sets the flag so onCreateOptionsMenu expands it later.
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
	 * Collapses the item and cancels any deferred expansion.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Syncs the controls with the service while it plays this list: max is the duration, progress
	 * and both clocks come from the service, and a position or duration of -1 shows as 0:00. When
	 * the service is missing or plays another list, the bar is only disabled.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				// Without a loaded track the bar just resets to 0; the clocks and title keep their
				// text.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						String trackName = audioService.getNowPlayingText();
						setTrackTitle(trackName);
					}

					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(getTitleFormat(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(getTitleFormat(totalTime));
					} else {
						setTotalTime("0:00");
					}

					// The progress poll starts only while playing and stops itself once playback
					// stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; setProgress from the poll loop and from broadcasts
						// also fires this callback, with fromUser false, and is ignored.
						if (fromUser && Audio163064.this.audioService != null) {
							if (Audio163064.this.isPlayingCurrentPlaylist()) {
								Audio163064.this.audioService.seekTo(progress);
							}

							Audio163064.this.setCurrentTime(getTitleFormat(progress));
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
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The list is handed to the manager through its static setPlaylist before the SAVE intent
	 * carrying the JSON file name is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163064.PlaylistManager.action.SAVE", null, this, Audio163064_PlaylistManager.class);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163064_playlist.json");
		Audio163064_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each menu item's id is the list position, which onContextItemSelected reads back with
	 * getItemId; an invalid position adds no items at all.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Group ids select the action in onContextItemSelected
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);

				// Track info is offered only when the item exists; the sound and share items
				// depend on their flags, and ringtone also needs telephony.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio163064_activity_title);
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

	/**
	 * Static helper shared by all instances; the key names the look it checks reachability for.
	 */
	@Override
	protected boolean isParentReachable() {
		return sActivityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The grant is read again rather than trusting resultCode. With it, the stored action
	 * continues to the storage step; without it, the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50: returning from the write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
					requestStoragePermission(pendingPermissionRequest, pendingRingtoneType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control bar by view id; a null view is ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			// Play gives the service this list and sends the play action for the local current
			// index, or 0 without a list; pause and stop only send their actions.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// Prev and next drive the service only while it plays this list; otherwise they move
			// the local current index and redraw the rows, so the next Play starts from there.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles from the saved value between SEQUENTIAL and SHUFFLE, toasting the
			// new state.
			Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new
			// mode.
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
			}
		}
	}

	/**
	 * The item id carries the list position and the group id selects the action; a NO_POSITION id
	 * and any unknown group go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;

		int menuPosition = item.getItemId();
		if (menuPosition == RecyclerView.NO_POSITION) {
			handled = super.onContextItemSelected(item);
		} else {
			handled = true;
			// Groups 1 to 6 are the ones onCreateContextMenu adds; the others are handled here as
			// well.
			int groupId = item.getGroupId();

			AudioItem audioItem = null;

			switch (groupId) {
				case 14: // play now
					playTrackAt(menuPosition);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 15:
					playTrackAt(menuPosition);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 16: // pause
					// Pause and stop act only when the service plays this list and the chosen row
					// is its current track.
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case 17: // stop
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				case 18: // rewind to the start
					// The cache's stored progress for the row is reset either way; the player is
					// also sought to 0 only when the row is the current track of the playing list.
					boolean needsUpdate = false;
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(menuPosition), 0);
							}
							needsUpdate = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(menuPosition), 0);
							needsUpdate = true;
						}
						if (needsUpdate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 6: { // track info
					if (playlist != null) {
						// Opening dialog 3 leads to onPrepareDialog, which starts the fetch for
						// gettingTrackInfo.
						audioItem = playlist.getItem(menuPosition);

						if (audioItem != null) {
							audioItem.type.isLiveStream();

							gettingTrackInfo = audioItem;
							showDialog(3);
						}
					}

					break;
				}

				case 4: // share
					if (shareEnabled) {
						if (playlist != null) {
							audioItem = playlist.getItem(menuPosition);

							if (audioItem != null) {
								String description = getTrackDescription(audioItem);

								String themeTitle;
								if (description.length() == 0) {
									String themeName = ThemeHelper.getThemeName(this, themeId);
									themeTitle = getString(R.string.listening_to, themeName);
								} else {
									themeTitle = description;
								}

								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, themeTitle);
								startActivity(intent);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;

				case 1: // ringtone
					if (ringtoneEnabled) {
						// Each sound type follows the same chain: the write-settings step first
						// when missing, then the storage step, both remembering action number and
						// list position.
						boolean hasWriteSettingsPermission = canWriteSettings();
						if (hasWriteSettingsPermission) {
							requestStoragePermission(1, menuPosition);
						} else {
							requestWriteSettingsPermission(1, menuPosition);
						}
					}
					break;

				case 2: // notification sound
					if (notificationEnabled) {
						boolean hasWriteSettingsPermission = canWriteSettings();
						if (hasWriteSettingsPermission) {
							requestStoragePermission(2, menuPosition);
						} else {
							requestWriteSettingsPermission(2, menuPosition);
						}
					}
					break;

				case 3: // alarm sound
					if (alarmEnabled) {
						boolean hasWriteSettingsPermission = canWriteSettings();
						if (hasWriteSettingsPermission) {
							requestStoragePermission(3, menuPosition);
						} else {
							requestWriteSettingsPermission(3, menuPosition);
						}
					}
					break;

				// Downloads apply only to remote, non-live items. Without a bound cache service
				// the request goes as an intent to AudioCacheService, whose AUTOPLAY extra carries
				// the same value as the third download argument.
				case 11: // download and play
					if (playlist != null) {
						audioItem = playlist.getItem(menuPosition);

						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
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
						audioItem = playlist.getItem(menuPosition);

						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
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

				// Cancelling needs the bound cache service; there is no intent route here.
				case 13: // cancel download
					if (playlist != null && cacheService != null) {
						audioItem = playlist.getItem(menuPosition);

						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
						}
					}

					break;

				// Deleting works with or without the binding, falling back to a DELETE intent with
				// the item's url.
				case 19: // delete cached file
					if (playlist != null) {
						audioItem = playlist.getItem(menuPosition);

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
					handled = super.onContextItemSelected(item);
					break;
			}
		}

		return handled;
	}

	/**
	 * Inflates the control bar, wires its buttons, sets up the list, restores dialog, permission
	 * and menu state, then obtains the playlist. While the manager is busy, the list waits for its
	 * broadcast; otherwise an expandable list is loaded and a plain one is built from resources at
	 * once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio163064_activity_title);

		// A null view after inflation hides the stub so no empty space remains.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id given in its own layout.
			musicControlsStub.setInflatedId(View.NO_ID);
			View view = musicControlsStub.inflate();

			if (view == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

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

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// A fixed size lets RecyclerView skip re-measuring itself when adapter contents change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}

		boolean showingInfoPopup;

		if (savedInstanceState != null) {
			// Keys must match those written in onSaveInstanceState, including "LastBad7Html"
			// exactly as spelled.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
			pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);

			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in flight or a visible info dialog counts as a popup and forces a fresh load
			// below.
			showingInfoPopup = gettingTrackInfo != null || showingTrackInfo;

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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingInfoPopup = false;
		}

		startProgressPending = false;

		// After recreation a running load or expansion is not started again; its result reaches
		// the receiver registered in onStart.
		if (!Audio163064_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio163064_track_types, R.array.Audio163064_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is one day; 0 is passed while an info popup is to be shown again.
				long maxAge = showingTrackInfo || showingInfoPopup ? 0 : 86400000;
				loadPlaylist(maxAge);
			} else {
				// Non-expandable lists are built synchronously from the four resource arrays with
				// the saved modes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio163064/playlist_593566_417767_163064";
				expander = expander.fromResources(this, R.array.Audio163064_track_files, R.array.Audio163064_track_titles, R.array.Audio163064_track_descriptions, R.array.Audio163064_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.className = getClass().getName();

				playlist = expander.build();

				refreshList();
			}
		} else {
			// After recreation these flags came from the bundle; only a fresh start recomputes
			// them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio163064_track_types, R.array.Audio163064_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio163064_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Initial tint until the toolbar swatch arrives; onToolbarSwatchReady applies it again
		// with the accent.
		applyColorTheme(Color.WHITE);
	}

	/**
	 * Builds the managed dialogs; their contents are filled later in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// 2: track info, 3: loading track info
		switch (id) {
			case 2: {
				// Kept in trackInfoView because onPrepareDialog fills this view on every show of
				// dialog 2.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
						});

				dialog = builder.create();
				break;
			}

			case 3: {
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch and clears the pending item so a late result
						// is dropped; removeDialog discards the cached dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;

							removeDialog(3);
						}
					}
				});

				dialog = progress;
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Pins share to the action bar or removes it, and keeps the refresh item only when
	 * needRefreshAction holds, performing any expansion showRefreshAction deferred.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The menu is recreated after recreation, so a refresh in progress is shown again from the
		// restored startProgressWhenReady flag.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels a metadata fetch and clears the service reference, so the progress poll returns at
	 * its next run.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfo = null;
		audioService = null;
	}

	/**
	 * The final OR hands every item not handled here to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			// Shuffle items apply the mode but report false, so the base class also sees them;
			// repeat items count as handled only when a playlist exists.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.goto_current_track: {
				handled = true;

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.stop: {
				handled = true;
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}

			case R.id.repeat_mode_all: {
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			// The scroll position is saved before expanding, so refreshList restores it when
			// PLAYLIST_EXPANDED arrives.
			case R.id.refresh:
				handled = true;

				savePlaylistState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Share text prefers the service's now-playing text, skipping the no_track
			// placeholder, plus the url of a remote current item; then the local current item's
			// description; then the theme name.
			case R.id.share: {
				String description = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackName = audioService.getNowPlayingText();

					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, trackName);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (description.length() > 0) {
							description += " ";
						}

						description += audioItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					description = getTrackDescription(playlist.getCurrentItem());
				}

				if (description.length() == 0) {
					String themeName = ThemeHelper.getThemeName(this, themeId);
					description = getString(R.string.listening_to, themeName);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);

				handled = true;
				break;
			}

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saving on every pause keeps the scroll row and current track for refreshList after a reload
	 * or recreation.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();

		retainingConfig = false;
	}

	/**
	 * Dialog 2 fills each section from the track-info fields, hiding heading, divider and text
	 * together when a field is empty; dialog 3 starts the metadata fetch for gettingTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView label = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (label != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							label.setText(trackInfoTitle);
						} else {
							// An empty title falls back to track_has_no_title, so the dialog never
							// shows a blank title.
							label.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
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

							// The scroll is posted so it runs after the new text is laid out;
							// before layout the content may be too short to reach the saved
							// offset.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case 3: {
				AudioItem audioItem = gettingTrackInfo;

				if (audioItem != null) {
					// Live items are read with MetadataFetchTask and other items with
					// AssetMetadataTask or RemoteMetadataTask. Both callbacks drop results whose url
					// no longer equals gettingTrackInfo, which covers a cancelled or replaced request.
					final boolean isLive = audioItem.type.isLiveStream();

					final AudioItem finalAudioItem = audioItem;
					if (isLive) {
						// A stream whose last fetch came back empty skips the network and shows
						// the item title alone.
						if (hasNewHtml(audioItem.url)) {
							gettingTrackInfo = audioItem;

							MetadataFetchTask.DownloadListener callback = new MetadataFetchTask.DownloadListener() {
								@Override
								public void onMetadataLoaded(TrackMetadata metadata) {
									String url = finalAudioItem.url;
									if (gettingTrackInfo != null && url != null && url.equals(gettingTrackInfo.url)) {
										if (metadata == null || metadata == TrackMetadata.empty()) {
											lastBadHtml = url;
										}

										showTrackInfo(finalAudioItem, metadata);
									}
								}
							};

							MetadataFetchTask metadataTask = new MetadataFetchTask(callback);

							trackInfoTask = metadataTask;
							metadataTask.execute(audioItem.url);
						} else {
							showTrackInfo(audioItem, TrackMetadata.empty());
						}
					} else {
						// Non-live items read their info from the asset or the remote url,
						// depending on isAsset.
						gettingTrackInfo = audioItem;

						TrackInfoListener callback = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo audioMetaData) {
								String url = finalAudioItem.url;
								if (gettingTrackInfo != null && url != null && url.equals(gettingTrackInfo.url)) {
									// The file's tags are not shown: the dialog gets no stream metadata.
									showTrackInfo(finalAudioItem, TrackMetadata.empty());
								}
							}
						};

						// Assets are opened relative to the playlist folder when it is non-empty.
						// An IOException clears the request and removes the progress dialog.
						if (audioItem.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(callback);
							trackInfoTask = assetTask;

							try {
								String assetUrl = audioItem.url;

								String assetFolder = playlist != null ? playlist.folder : null;
								if (assetFolder != null && !"".equals(assetFolder)) {
									assetUrl = assetFolder + "/" + assetUrl;
								}

								AssetFileDescriptor descriptor = getAssets().openFd(assetUrl);
								assetTask.execute(descriptor);
							} catch (IOException e) {
								e.printStackTrace();

								trackInfoTask = null;
								gettingTrackInfo = null;

								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						} else {
							RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
							trackInfoTask = remoteTask;

							remoteTask.execute(audioItem.url);
						}
					}
				} else {
					// No item to fetch: the progress dialog removal is posted rather than done
					// inline, as this runs while dialog 3 is being prepared.
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}

				break;
			}
		}
	}

	/**
	 * Each time the menu opens, checks the submenu items matching the saved shuffle and repeat
	 * modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		shuffleMenu = menu.findItem(R.id.repeat_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int menuItemId;
				switch (repeatMode) {
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						menuItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the action numbers from the context menu. A denial or empty result
	 * sets nothing, and the pending values are cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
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
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Only expandable lists act here: status EXPANDED expands again, status SAVED reloads with a
	 * one-day limit, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Audio163064_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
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
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here are the ones onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putInt("PendingPermissionRequest", pendingPermissionRequest);
		outState.putInt("PendingRingtoneType", pendingRingtoneType);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog's scroll offset is read only while it is shown; otherwise no offset is
		// written and onCreate restores 0.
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the play mode, binds the player once per start, registers the three receivers that
	 * onStop removes, then updates the seek bar; a first binding refreshes again in
	 * onServiceConnected.
	 */
	@Override
	protected void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Filters use CATEGORY_DEFAULT together with the listed actions.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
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
			IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerAppReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163064.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163064.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163064.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163064.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerAppReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Until the binding completes, audioService may be null or kept from an earlier start, and
		// the bar is updated from whichever it is.
		updateSeekBar();
	}

	/**
	 * audioService itself stays set after unbinding until onDestroy.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Audio163064_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds an established or a pending binding. Both flags are cleared so onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);

			serviceBound = false;
			bindRequested = false;
		}
		// onServiceConnected starts the blinking again when paused.
		if (blinkTimer != null) {
			blinkTimer.stop();
			if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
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

		// Dropped so the next onStart finds them again and updateSeekBar reloads the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A white primary leaves the control bar background as it is; the accent always goes to
	 * applyColorTheme, where white again means fall back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int accent) {
		if (primary != Color.WHITE) {
			toolbarColor = primary;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyColorTheme(accent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors service broadcasts onto the controls, but only while the service plays this list.
	 * State changes switch buttons, blink timer and clock, then redraw the rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
				intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);

				switch (playerState) {
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTimer != null) {
							blinkTimer.start();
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

					// Preparing shows the new title and the pause button early and resets the
					// clock to 0:00 before the track starts.
					case Preparing:
						if (audioService != null) {
							String trackName = audioService.getNowPlayingText();
							setTrackTitle(trackName);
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

						// Stopping clears a real title but keeps the no_track placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							statusText = "";
							setTrackTitle(statusText);
						}
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTime(getTitleFormat(seekPosition));
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A real text arriving while stopped is blanked,
				// unless the title already shows no_track, in which case the text is shown.
				if (trackName == null || trackName.length() == 0) {
					trackName = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							trackName = "";
						}
					}
				}

				setTrackTitle(trackName);
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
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
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reacts to manager results: LOADED and EXPANDED install the new list with the saved modes and
	 * hand it to the service, keeping its place; NOT_LOADED falls back to expansion; an expansion
	 * error stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163064.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the swap: the service counts as on this screen when it has no
				// list or one matching the old local list, and then receives the new list below.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio163064_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					resumePlaylistPlayback(playlist);

					refreshList();

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// A loaded list is saved back at once; the expanded branch does not save, as
					// the expansion was requested with SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163064.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio163064_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					resumePlaylistPlayback(playlist);

					refreshList();

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshAction();
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163064.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163064.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for an unknown status name; only ERROR_EXPANDING has an
					// effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass over the list that reconciles cache records with files and the player. It
	 * returns whether any record changed, so onPostExecute can redraw, and it reads the activity's
	 * fields through the activity reference, which must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio163064 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean hasChanges;
			AudioItem audioItem;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean isCacheEnabled = CacheSettings.isCacheEnabled();
				boolean isQueueEnabled = CacheSettings.isAutoDownloadEnabled();

				hasChanges = false;

				// With a service present, downloaded flags, the download queue and playing marks
				// are all synced; without one, only the flags are.
				if (activity.audioService != null) {
					boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());

					// When another list plays, current is AudioItem.empty(), and isPlaying keeps
					// the status writes below from running.
					AudioItem current = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {
							String itemUrl = audioItem.url;
							boolean isCurrent = audioItem.matches(current);

							if (activity.cacheService.contains(itemUrl)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUrl);

								// A downloaded item whose file is gone is no longer cached
								if (cacheItem.downloaded && !(isCacheEnabled && activity.isCachedFilePresent(itemUrl))) {
									activity.cacheService.setDownloaded(itemUrl, false);
									hasChanges = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued items start downloading only with auto-download on and
								// only when remote and not live.
								if (isQueueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										activity.cacheService.download(audioItem.url, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on anything but the playing
									// list's current item is reset to STOPPED.
									if (!isPlaying || !isCurrent) {
										activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
										hasChanges = true;
									}
								}
							}

							// The current item gets STREAMING or PLAYING while playing and PAUSED
							// while paused; each write counts as a change, so a pass that finds
							// the current item in a playing or paused list always reports changes.
							if (isPlaying && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
										hasChanges = true;
									} else {
										activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
										hasChanges = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
									hasChanges = true;
								}
							}
						}
					}
				} else {
					// Without the player only stale downloaded flags are cleared.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {
							String itemUrl = audioItem.url;

							if (activity.cacheService.contains(itemUrl)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUrl);

								if (cacheItem.downloaded && !(isCacheEnabled && activity.isCachedFilePresent(itemUrl))) {
									activity.cacheService.setDownloaded(itemUrl, false);
									hasChanges = true;
								}
							}
						}
					}
				}
			} else {
				hasChanges = false;
			}

			return hasChanges;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// The Boolean from doInBackground; cancellation or no change skips the redraw.
			boolean hasChanges = (Boolean)result;

			if (!isCancelled() && hasChanges) {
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
