/*
 * Runs the screen for one audio playlist. It shows the tracks in a RecyclerView, binds to
 * AudioService for playback, and mirrors the service's state in a control bar with play, pause,
 * previous, next, a seek bar, time labels and shuffle and repeat indicators. The playlist is built
 * from resource arrays, or, when it is expandable, loaded, expanded and saved by
 * Audio162598_PlaylistManager, which answers through broadcasts to PlaylistManagerReceiver. Each
 * new list is reconciled with the service's list by syncServicePlaylist and then shown by
 * refreshPlaylistView. Binding and receiver registration happen in onStart and are undone in
 * onStop. Shuffle and repeat modes are persisted in shared preferences, and context-menu actions
 * cover ringtone setting after permission checks, sharing, a track-info dialog and cache
 * operations.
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
 * Serves as the click listener for the control-bar buttons and as both adapter callbacks;
 * refreshPlaylistView passes this activity three times to the PlaylistAdapter constructor, so row
 * clicks arrive in onItemClick and row context menus in onCreateContextMenu.
 */
public class Audio162598 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabledByDefault = true;
	// Blinks the current time while playback is paused.
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Audio162598.this.currentTimeView != null) {
				// Visibility is set from the flag before the flag flips, so successive ticks
				// alternate between shown and hidden.
				if (Audio162598.this.blinkVisible) {
					Audio162598.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio162598.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio162598.this.blinkVisible = !Audio162598.this.blinkVisible;
			}
		}
	});
	/**
	 * Polls the service once per second while it plays. It writes the position into the seek bar
	 * and the current-time label, then reposts itself only if the service still reports playing,
	 * so the loop ends on its own after pause or stop. updateSeekBar starts it again when playback
	 * is under way.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio162598.this.audioService != null) {
				if (Audio162598.this.seekBar != null) {
					int seekPosition = Audio162598.this.audioService.getPosition();
					// A position of -1 means the service has none to report; the label then reads
					// "0:00" instead of a formatted time.
					if (seekPosition != -1) {
						Audio162598.this.seekBar.setProgress(seekPosition);
						Audio162598.this.setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						Audio162598.this.seekBar.setProgress(seekPosition);
						Audio162598.this.setCurrentTime("0:00");
					}
					if (Audio162598.this.audioService.isPlaying()) {
						// Posting through the seek bar runs the next tick on the UI thread, where
						// the views may be touched.
						Audio162598.this.seekBar.postDelayed(Audio162598.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Reconciles this screen with the service once the bind completes. The service instance comes
	 * from the binder's reference, the seek bar and blink are brought up to date, and the
	 * playlists are matched: a non-empty matching service list replaces the local one, and an
	 * empty or absent service list is replaced by the local one. Indicators are then redrawn from
	 * stored preferences.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder; its serviceReference yields the running
			// AudioService.
			Audio162598.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Audio162598.this.serviceBound = true;
			Audio162598.this.updateSeekBar();
			if (isPlayingCurrentPlaylist() && Audio162598.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (Audio162598.this.progressBlinker != null) {
					Audio162598.this.progressBlinker.start();
				}
			}
			if (Audio162598.this.playlist != null && Audio162598.this.audioService != null) {
				Playlist servicePlaylist = Audio162598.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service's list matches, its own instance is adopted so its current
					// index and playback state survive; the adapter gets the same instance so the
					// rows reflect them. A non-matching, non-empty service list is left alone and
					// the local list is not pushed.
					if (Audio162598.this.playlist.matches(servicePlaylist)) {
						Audio162598.this.playlist = servicePlaylist;
						Audio162598.this.audioService.startIndex = 0;
						// Auto-play is switched off here so that connecting to the service does
						// not start playback by itself.
						Audio162598.this.audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Audio162598.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio162598.this.audioService.setPlaylist(Audio162598.this.playlist);
					Audio162598.this.audioService.startIndex = 0;
					Audio162598.this.audioService.setAutoPlay(false);
				}
				// A pending refresh starts the first track now that a service is available, and
				// the flag is cleared so this happens once.
				if (Audio162598.this.refreshPending) {
					Audio162598.this.playTrackAt(0);
					Audio162598.this.refreshPending = false;
				}
			}
			// The indicators follow the saved preferences rather than the service's own modes.
			Audio162598.this.updateShuffleIndicator(Audio162598.this.loadShuffleMode());
			Audio162598.this.updateRepeatIndicator(Audio162598.this.loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the service reference stays until onDestroy.
			Audio162598.this.serviceBound = false;
		}
	};
	/**
	 * On connection the cache service is stored and asked to load its state from
	 * "Audio162598_cache.dat"; on disconnection both the bound flag and cacheInfo are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Audio162598.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Audio162598.this.cacheBound = true;
			Audio162598.this.cacheService.requestLoad("Audio162598_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio162598.this.cacheBound = false;
			Audio162598.this.cacheInfo = null;
		}
	};
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	/**
	 * serviceBinding is set when a bind has been requested and serviceBound when it has connected;
	 * onStart binds only if neither is set, and onStop unbinds if either is set and then clears
	 * both.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private TextView titleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private Playlist playlist;
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation once the item is created. The flag is kept across
	 * recreation in the saved state.
	 */
	private boolean progressWhenReady;
	private boolean refreshPending;
	/**
	 * Decides whether the refresh menu item is kept; it is set for expandable playlists.
	 */
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	private boolean retainingInstance;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Holds the pending ringtone type (1 ringtone, 2 notification, 3 alarm) while a permission
	 * prompt is open, doubling as the permission request code; -1 means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	/**
	 * List position of the track waiting to become a ringtone, paired with permissionRequestCode
	 * and reset to -1 together with it.
	 */
	private int pendingTrackPosition = -1;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private Toast toast = null;
	private int toolbarTextColor = -536870913;
	private int accentColor = -536870913;
	private int toolbarColor;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private String statusText;
	private boolean blinkVisible = false;
	/**
	 * Created during construction, so it posts to the main thread; fetch callbacks use it to touch
	 * dialogs and views safely.
	 */
	private final Handler uiHandler = new Handler();
	private CacheHandle cacheInfo;
	int themeIndex = -1;
	private int displayRotation = -1;
	private Audio162598.CacheSyncTask cacheTask;
	private View infoView;
	/**
	 * True while the track-info dialog (id 2) is shown; saved in the instance state and cleared by
	 * its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied when
	 * onPrepareDialog fills the description.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the dialog's contents, written by fillTrackInfo and restored in
	 * onCreate; an empty or null string hides its section in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose information is being fetched; it is non-null while the progress dialog (id 3)
	 * is active and is saved as a parcelable, so after recreation onCreate knows a fetch was in
	 * progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * URL of the last item whose information came back without stream metadata; isNewHtml uses it
	 * to skip a second fetch for the same URL.
	 */
	volatile String lastBadHtml;
	/**
	 * The running fetch task; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Sets the track at position as ringtone, notification or alarm sound (type 1, 2 or 3) once
	 * external-storage write permission is held. Without the permission it either explains first
	 * through a confirm dialog or asks directly; the request code is the type, so
	 * onRequestPermissionsResult can finish the job. With the permission it calls setRingtone at
	 * once and clears the pending pair.
	 */
	private void handleRingtoneRequest(int type, int position) {
		this.permissionRequestCode = type;
		this.pendingTrackPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Declining, pressing any other button, or cancelling clears the
								// pending pair, so a later permission result does not act on a
								// stale position.
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE: {
										Audio162598.this.permissionRequestCode = -1;
										Audio162598.this.pendingTrackPosition = -1;
										break;
									}
									case DialogInterface.BUTTON_POSITIVE: {
										// The stored type is reused as the request code, matching
										// cases 1 to 3 in onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Audio162598.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio162598.this.permissionRequestCode);
										break;
									}
									default: {
										Audio162598.this.permissionRequestCode = -1;
										Audio162598.this.pendingTrackPosition = -1;
									}
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio162598.this.permissionRequestCode = -1;
								Audio162598.this.pendingTrackPosition = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Maps the menu type to the RingtoneManager constant: 1 to TYPE_RINGTONE, 2 to
			// TYPE_NOTIFICATION, 3 to TYPE_ALARM; other values set nothing.
			switch (type) {
				case 1: {
					this.setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					this.setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					this.setRingtone(position, RingtoneManager.TYPE_ALARM);
				}
			}
			this.permissionRequestCode = -1;
			this.pendingTrackPosition = -1;
		}
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml. For example, once a stream at URL X
	 * returned no metadata, a second info request for X returns false and the dialog opens with
	 * empty metadata instead of fetching again.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * Asks the playlist manager service to load "Audio162598_playlist.json", accepting a saved
	 * copy no older than maxAgeMillis; the outcome comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162598.PlaylistManager.action.LOAD", null, this, Audio162598_PlaylistManager.class);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162598_playlist.json");
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Fills the dialog fields for item. With real metadata, meaning non-null and not the
	 * TrackMetadata.empty() instance, the title gains the song title after two line separators;
	 * for example, "Radio" with song "Song A" becomes "Radio", a blank line, then "Song A". The
	 * stream text lists online or offline status, current and unique listeners, peak, maximum and
	 * bitrate, one per line. Otherwise the title is the item's own and the stream text is empty,
	 * which hides that section.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				this.trackInfoTitle = item.title;
			}
			this.trackInfoShoutcast = new StringBuilder()
					.append(metadata.online != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
					.append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
					.append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
					.append(this.getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
		} else {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		// This method blanks artist, album and year on every call, so those dialog sections are
		// hidden for information it builds.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Finishes a fetch by clearing the task and item and then, on the UI thread, replacing the
	 * progress dialog with the filled info dialog. When no metadata came back, the item's URL is
	 * recorded in lastBadHtml so a repeat request for it skips the fetch; this includes the
	 * non-stream path, whose callback passes TrackMetadata.empty().
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if (this.uiHandler != null) {
			this.uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog discards the managed progress dialog, so onCreateDialog builds
					// a fresh one and onPrepareDialog starts a new fetch the next time id 3 is
					// shown.
					Audio162598.this.removeDialog(3);
					Audio162598.this.fillTrackInfo(item, metadata);
					// The scroll offset is reset so a newly filled dialog opens at its top.
					Audio162598.this.trackInfoScrollY = 0;
					Audio162598.this.showingTrackInfo = true;
					Audio162598.this.showDialog(2);
					if (metadata == null || metadata == TrackMetadata.empty()) {
					    Audio162598.this.lastBadHtml = item.url;
					}
				}
			});
		}
	}

	/**
	 * Asks the user to allow modifying system settings before a ringtone change. OK opens the
	 * system write-settings screen for this package with request code 50; onActivityResult then
	 * re-checks canWriteSettings and resumes through handleRingtoneRequest, which still has to
	 * pass the storage-permission check.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		this.permissionRequestCode = type;
		this.pendingTrackPosition = position;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								Audio162598.this.permissionRequestCode = -1;
								Audio162598.this.pendingTrackPosition = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
								Audio162598.this.startActivityForResult(intent, 50);
								break;
							}
							default: {
								Audio162598.this.permissionRequestCode = -1;
								Audio162598.this.pendingTrackPosition = -1;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio162598.this.permissionRequestCode = -1;
						Audio162598.this.pendingTrackPosition = -1;
					}
				});
	}

	// Hands the given playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Reconciles newPlaylist with the service before handing it over. If the service holds a
		// different list that does not match newPlaylist, nothing is handed over. If it matches,
		// the service's current index is kept when it points at the service's current item;
		// otherwise the current item is looked up in newPlaylist by item and then by URL. For
		// example, a track at index 4 of the service list that sits at index 6 of the new list
		// makes 6 the new current index.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.equals(this.playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// An index of -1, or one that no longer points at what the service is playing,
					// means the old position cannot be trusted, so a search by content follows.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					// isValidIndex rejects -1 and out-of-range results, leaving newPlaylist's own
					// current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service held a list, so the rows and
				// buttons show the same state the service reports.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * Applies a shuffle mode to the local list, to the service's list and to the indicator, and
	 * persists it under PLAYLIST_MODE. In this method only SHUFFLE reorders tracks; SEQUENTIAL
	 * just sets the mode field. The optional message is shown as a toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's list is shuffled only when it plays its tracks in another order than
			// the local list, or when there is no local list.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? servicePlaylist.hasSameOrder(this.playlist) ^ true : true)) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIndicator(mode);
		// The same preferences file is read by loadShuffleMode and loadRepeatMode; commit writes
		// before returning, so the next read sees the new mode.
		SharedPreferences prefs = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers dismissal by back press or an outside touch.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Reuses a single Toast, updating its text, rather than building a new one for each message;
	 * null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * SEQUENTIAL, and any unlisted mode, draws the shuffle icon in the accent color computed by
	 * applyThemeColors; SHUFFLE keeps the current drawable and tints it with the toolbar text
	 * color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleIndicator.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * OFF shows the repeat icon in the accent color; ONE_TRACK switches to the repeat-one icon;
	 * ALL_TRACKS keeps the plain repeat icon. Both repeating modes end up tinted with the toolbar
	 * text color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF: {
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * Applies a repeat mode to the service and the local list, redraws the indicator, persists the
	 * mode under REPEAT_MODE and shows the optional message as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		this.updateRepeatIndicator(mode);
		SharedPreferences prefs = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Colors the control bar. A color of -1 means the text color is derived from the theme's
	 * toolbar_theme attribute, and any other value is used as given. The accent is the theme's
	 * inactive variant of that text color, or the text color itself when no toolbar theme is set.
	 * Icons and time labels take the text color, and the shuffle and repeat icons take the accent
	 * until the indicator methods re-tint them for the active mode.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			this.toolbarTextColor = color;
		}
		this.accentColor = this.toolbarTextColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.toolbarTextColor);
		}
		ImageView playIcon = (ImageView) this.findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.toolbarTextColor);
		}
		TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.toolbarTextColor);
		}
		ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.toolbarTextColor);
		}
	}

	/**
	 * Stores the first fully visible row as listIndex in this activity's own preferences, using 0
	 * when no row is fully visible, together with the playlist's playback state and current index.
	 * refreshPlaylistView scrolls back to listIndex.
	 */
	private void savePlaybackPosition() {
		if (this.layoutManager != null) {
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs == null) {
				return;
			}
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
				if (this.playlist != null) {
					editor.putString("playerState", this.playlist.playbackState.name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Shows the pause button only when playing is true and the service holds this screen's list;
	 * otherwise the play button shows, so exactly one of the two is visible whenever both are
	 * found.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlayer = playing && this.isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (isPlayer) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (isPlayer) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks for the file at the path the cache service assigns to the URI; it is false when no
	 * cache service is bound or the URI is null or empty.
	 */
	private boolean cachedFileExists(String uri) {
		return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
	}

	/**
	 * True when the service's list matches the local list, whatever the playback state; most
	 * service-driven updates on this screen are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * Settings.System.canWrite exists from Build.VERSION_CODES.M; on earlier versions the check is
	 * skipped and writing counts as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, so a device without a phone radio returns
	 * false; a missing TelephonyManager counts as having telephony. The result hides the ringtone
	 * menu entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it sets
	 * progressWhenReady so onCreateOptionsMenu can start it later.
	 */
	private void startRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.progressWhenReady = false;
		} else {
			this.progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressWhenReady = false;
	}

	/**
	 * The label is looked up on first use and cached; onStop does not clear this one.
	 */
	private void setTotalTime(String timeString) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTime(String timeString) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(timeString);
		}
	}

	/**
	 * statusText keeps the last title for the saved state and for comparisons with the "no track"
	 * string in AudioServiceReceiver.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}

	/**
	 * Re-finds the seek bar on each call, since onStop drops it. The bar is enabled only while the
	 * service holds this screen's list; with a track loaded, its maximum becomes the duration and
	 * its progress the position, the labels are formatted, and the one-second updater starts if
	 * the service is playing. The title is pulled from the service only when titleView is null,
	 * which happens after onStop or playTrackAt.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					if (this.titleView == null) {
						String trackTitle = this.audioService.getNowPlayingText();
						this.setTrackTitle(trackTitle);
					}
					int seekPosition = this.audioService.getPosition();
					if (seekPosition != -1) {
						this.seekBar.setProgress(seekPosition);
						this.setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
					int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTotalTime(TimeFormatter.format(duration));
					} else {
						this.setTotalTime("0:00");
					}
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// User drags seek the service only while it holds this list; the time label
				// follows the thumb either way, while changes made by code are ignored.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

					@Override
					public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
						if (fromUser && Audio162598.this.audioService != null) {
							if (Audio162598.this.isPlayingCurrentPlaylist()) {
								Audio162598.this.audioService.seekTo(position);
							}
							Audio162598.this.setCurrentTime(TimeFormatter.format(position));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Delegates to the shared static checker with the key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio162598_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * A background of -1 leaves the control bar's background unchanged; the text color is applied
	 * in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if (bgColor != -1) {
			this.toolbarColor = bgColor;
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(textColor);
	}

	/**
	 * Builds the screen: it inflates the control bar, wires its buttons to onClick, sets up the
	 * list and restores saved state. It then picks the playlist source. If the manager is idle and
	 * the list is expandable, a load is requested and its result arrives by broadcast; otherwise
	 * the list is built synchronously from resource arrays and shown. If the manager is busy, only
	 * the flags are set, and its pending broadcast will deliver the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Audio162598_activity_title);
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id given in its own layout instead of
			// overriding it.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton stopButton = (ImageButton) this.findViewById(R.id.prev);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.themeIndex == -1) {
			this.themeIndex = ThemeHelper.getThemeId(this);
		}
		// Set when a track-info fetch was in flight when the state was saved; the playlist load
		// then uses a max age of 0 instead of one day.
		boolean needTrackInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null) {
				needTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			this.permissionRequestCode = savedInstanceState.getInt("PendingPermissionRequestCode", -1);
			this.pendingTrackPosition = savedInstanceState.getInt("PendingTrackPosition", -1);
		}
		this.refreshPending = false;
		// The XOR with true negates the call, so this branch runs when the manager is neither
		// loading nor expanding.
		if (Audio162598_PlaylistManager.isLoadingOrExpanding(this) ^ true) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio162598_track_types, R.array.Audio162598_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				// 86400000 ms is one day, the accepted age of a saved playlist on a normal start.
				long ageMillis = 86400000L;
				if (this.showingTrackInfo || needTrackInfo) {
					ageMillis = 0L;
				}
				this.loadPlaylist(ageMillis);
			} else {
				// The fixed id together with the resource arrays for files, titles, descriptions
				// and types builds a non-expandable list; modes come from preferences so it opens
				// as the user last left it.
				Playlist.PlaylistExpander initialPlaylist = new Playlist.PlaylistExpander(this);
				initialPlaylist.id = "Audio162598/playlist_593566_417767_162598";
				Playlist.PlaylistExpander resourcePlaylist = initialPlaylist.fromResources(this, R.array.Audio162598_track_files, R.array.Audio162598_track_titles, R.array.Audio162598_track_descriptions, R.array.Audio162598_track_types);
				resourcePlaylist.source = Playlist.PlaylistSource.AUTOMATIC;
				resourcePlaylist.shuffleMode = this.loadShuffleMode();
				resourcePlaylist.repeatMode = this.loadRepeatMode();
				resourcePlaylist.className = this.getClass().getName();
				this.playlist = resourcePlaylist.build();
				this.refreshPlaylistView();
			}
		} else {
			// A restored instance keeps its saved flags; a fresh start recomputes them, because no
			// load is started here while the manager is busy.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio162598_track_types, R.array.Audio162598_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}
			if (Audio162598_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		// With AudioManager.STREAM_MUSIC, the volume keys adjust media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// Applies theme-derived colors now; onToolbarSwatchReady can override them once a toolbar
		// swatch is available.
		this.applyThemeColors(-1);
	}

	/**
	 * The share item is forced to an always-visible action with a share icon when enabled, or
	 * removed otherwise. The refresh item is kept and remembered only when refreshNeeded is set,
	 * and an animation requested earlier through progressWhenReady starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareActionEnabled) {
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
		if (this.refreshNeeded) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu items that match the stored modes: SEQUENTIAL checks shuffle-off and
	 * anything else shuffle-on; repeat maps OFF, ONE_TRACK and ALL_TRACKS to their items,
	 * defaulting to off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleSubmenu = shuffleMode.getSubMenu();
			if (shuffleSubmenu != null) {
				Playlist.ShuffleMode currentShufflemode = this.loadShuffleMode();
				MenuItem subItem = shuffleSubmenu.findItem(currentShufflemode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatSubmenu = repeatMode.getSubMenu();
			if (repeatSubmenu != null) {
				Playlist.RepeatMode currentRepeatMode = this.loadRepeatMode();
				int itemId;
				switch (currentRepeatMode) {
					case OFF: {
						itemId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
					default: {
						itemId = R.id.repeat_mode_off;
					}
				}
				MenuItem subItem = repeatSubmenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles toolbar items; retVal stays false for shuffle items and for repeat items when no
	 * playlist exists, so those fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false;
		switch (item.getItemId()) {
			// Share text comes from the service when it has a track: "listening to" plus the
			// now-playing text unless that is the "no track" string, followed by the URL for
			// remote items. Without a service track, describeItem formats the local current item.
			// If both give nothing, the theme name is used; for example, a remote track "Track 1"
			// at URL u gives the listening_to text for "Track 1", a space, then u.
			case R.id.share: {
				Intent sendIntent;
				String shareText = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && (title.equals(this.getString(R.string.no_track)) ^ true)) {
						shareText = this.getString(R.string.listening_to, title);
					}
					AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + audioItem.url;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = this.playlist.getCurrentItem();
					shareText = this.describeItem(audioItem);
				}
				if (shareText.length() == 0) {
					String themeName = ThemeHelper.getThemeName(this, this.themeIndex);
					shareText = this.getString(R.string.listening_to, themeName);
				}
				(sendIntent = new Intent(Intent.ACTION_SEND)).setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				this.startActivity(sendIntent);
				retVal = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retVal = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					retVal = true;
					break;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					retVal = true;
					break;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					retVal = true;
					break;
				}
				break;
			}
			// The list position is saved before expanding, so refreshPlaylistView can scroll back
			// to it when the expanded list arrives.
			case R.id.refresh: {
				this.savePlaybackPosition();
				this.expandPlaylist();
				Audio162598.getEventName();
				this.getActivityTitleForAnalytics();
				retVal = true;
				break;
			}
			// Stop is sent to the service as a start command carrying its stop action, which works
			// whether or not the bind is still open.
			case R.id.stop: {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				retVal = true;
			}
		}
		return retVal || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Persists the fetch item, dialog contents, refresh flags, status text and the pending
	 * permission pair. The scroll offset is read from the dialog's scroll view only while the info
	 * dialog is showing; otherwise no offset is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.infoView != null) {
			View scrollView = this.infoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
		outState.putInt("PendingPermissionRequestCode", this.permissionRequestCode);
		outState.putInt("PendingTrackPosition", this.pendingTrackPosition);
	}

	/**
	 * Dialog 2 is the track-info dialog, whose inflated view is kept in infoView for
	 * onPrepareDialog and onSaveInstanceState; closing it by OK or cancel clears showingTrackInfo.
	 * Dialog 3 is an indeterminate progress dialog shown while a fetch runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				LayoutInflater factory = LayoutInflater.from(this);
				this.infoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						Audio162598.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio162598.this.showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling aborts the running fetch, forgets the item so a recreation
						// does not resume it, and discards the dialog so the next show starts
						// cleanly.
						if (Audio162598.this.trackInfoTask != null) {
							Audio162598.this.trackInfoTask.cancel(true);
							Audio162598.this.trackInfoTask = null;
							Audio162598.this.trackInfoItem = null;
							Audio162598.this.removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	/**
	 * For dialog 2 each section is shown only when its text is non-empty, and the saved scroll
	 * offset is restored after the description is set. For dialog 3 the fetch for trackInfoItem
	 * starts here, so showDialog(3) is what triggers it. Every fetch path ends in showTrackInfo,
	 * or in a posted fallback, which swaps the progress dialog for the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.infoView != null) {
				TextView titleText = (TextView) this.infoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleText.setText(this.trackInfoTitle);
					} else {
						titleText.setText(this.getString(R.string.track_has_no_title));
					}
				}
				View trackArtistHeading = this.infoView.findViewById(R.id.artist_heading);
				View trackArtistLine = this.infoView.findViewById(R.id.artist_line);
				TextView trackArtistText = (TextView) this.infoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (trackArtistHeading != null) {
						trackArtistHeading.setVisibility(View.VISIBLE);
					}
					if (trackArtistLine != null) {
						trackArtistLine.setVisibility(View.VISIBLE);
					}
					if (trackArtistText != null) {
						trackArtistText.setText(this.trackInfoArtist);
						trackArtistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackArtistHeading != null) {
						trackArtistHeading.setVisibility(View.GONE);
					}
					if (trackArtistLine != null) {
						trackArtistLine.setVisibility(View.GONE);
					}
					if (trackArtistText != null) {
						trackArtistText.setVisibility(View.GONE);
					}
				}
				View trackAlbumHeading = this.infoView.findViewById(R.id.album_heading);
				View trackAlbumLine = this.infoView.findViewById(R.id.album_line);
				TextView trackAlbumText = (TextView) this.infoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (trackAlbumHeading != null) {
						trackAlbumHeading.setVisibility(View.VISIBLE);
					}
					if (trackAlbumLine != null) {
						trackAlbumLine.setVisibility(View.VISIBLE);
					}
					if (trackAlbumText != null) {
						trackAlbumText.setText(this.trackInfoAlbum);
						trackAlbumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackAlbumHeading != null) {
						trackAlbumHeading.setVisibility(View.GONE);
					}
					if (trackAlbumLine != null) {
						trackAlbumLine.setVisibility(View.GONE);
					}
					if (trackAlbumText != null) {
						trackAlbumText.setVisibility(View.GONE);
					}
				}
				View trackYearHeading = this.infoView.findViewById(R.id.year_heading);
				View trackYearLine = this.infoView.findViewById(R.id.year_line);
				TextView trackYearText = (TextView) this.infoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (trackYearHeading != null) {
						trackYearHeading.setVisibility(View.VISIBLE);
					}
					if (trackYearLine != null) {
						trackYearLine.setVisibility(View.VISIBLE);
					}
					if (trackYearText != null) {
						trackYearText.setText(this.trackInfoYear);
						trackYearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackYearHeading != null) {
						trackYearHeading.setVisibility(View.GONE);
					}
					if (trackYearLine != null) {
						trackYearLine.setVisibility(View.GONE);
					}
					if (trackYearText != null) {
						trackYearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = this.infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.infoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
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
				View descriptionHeading = this.infoView.findViewById(R.id.description_heading);
				View descriptionLine = this.infoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.infoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting defers the scroll until after the dialog's layout pass, when
							// the content has a height to scroll through.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio162598.this.trackInfoScrollY);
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = this.trackInfoItem;
			if (item != null) {
				// Live streams go to MetadataFetchTask with the stream URL unless that URL already
				// failed, in which case the dialog opens directly with empty metadata.
				if (item.type.isLiveStream()) {
					if (this.isNewHtml(item.url)) {
						this.trackInfoItem = item;
						MetadataFetchTask.DownloadListener callback = new MetadataFetchTask.DownloadListener() {
							@Override
							public void onMetadataLoaded(TrackMetadata metadata) {
								Audio162598.this.showTrackInfo(item, metadata);
							}
						};
						MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
						this.trackInfoTask = fetchTask;
						fetchTask.execute(new String[]{item.url});
					} else {
						this.showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					this.trackInfoItem = item;
					// Files are read for information, but the callback passes
					// TrackMetadata.empty(), so the dialog shows the item's own title and
					// description.
					TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// The file's tags are not shown: the dialog gets no stream metadata.
							Audio162598.this.showTrackInfo(item, TrackMetadata.empty());
						}
					};
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						this.trackInfoTask = assetTask;
						try {
							String assetFile = item.url;
							String assetFolder = this.playlist != null ? this.playlist.folder : null;
							// A non-empty playlist folder is prefixed to the asset name; folder
							// "a" and file "b.mp3" open "a/b.mp3", while a null or empty folder
							// opens the URL as it stands.
							if (assetFolder != null && "".equals(assetFolder) ^ true) {
								assetFile = assetFolder + "/" + assetFile;
							}
							assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetFile)});
						} catch (IOException err) {
							// When the asset cannot be opened, the task and item are cleared and
							// the info dialog is built from the item alone, posted so it runs
							// after this preparation finishes; lastBadHtml is not updated on this
							// path.
							err.printStackTrace();
							this.trackInfoTask = null;
							this.trackInfoItem = null;
							if (this.uiHandler != null) {
								this.uiHandler.post(new Runnable() {
									@Override
									public final void run() {
										Audio162598.this.removeDialog(3);
										Audio162598.this.fillTrackInfo(item, null);
										Audio162598.this.showingTrackInfo = true;
										Audio162598.this.showDialog(2);
									}
								});
							}
						}
					} else {
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
						this.trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.url});
					}
				}
			} else if (this.uiHandler != null) {
				// With no item to fetch, the progress dialog is discarded on the next main-thread
				// turn instead of being left open.
				this.uiHandler.post(new Runnable() {
					@Override
					public final void run() {
						Audio162598.this.removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Codes 1 to 3 are the ringtone types used as request codes in handleRingtoneRequest; a grant
	 * in the first result applies the change to the pending position. setRingtone reads
	 * pendingTrackPosition before the pair is cleared, which happens for every code, granted or
	 * not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
				this.setRingtone(this.pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
				this.setRingtone(this.pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
				this.setRingtone(this.pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		this.permissionRequestCode = -1;
		this.pendingTrackPosition = -1;
	}

	/**
	 * Code 50 is the return from the write-settings screen; if writing is now allowed and a
	 * request is still pending, it re-enters handleRingtoneRequest for the storage check,
	 * otherwise the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.permissionRequestCode != -1 && this.pendingTrackPosition != -1) {
					this.handleRingtoneRequest(this.permissionRequestCode, this.pendingTrackPosition);
				}
			} else {
				this.permissionRequestCode = -1;
				this.pendingTrackPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the local list to the service and starts its current index (0 without a list).
	 * Previous and next go to the service while it holds this list; otherwise they move the local
	 * current index and redraw the rows. The shuffle indicator toggles the stored mode, and the
	 * repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int itemId = view.getId();
		if (itemId == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
				this.startService(intent);
				Audio162598.getEventName();
				this.getActivityTitleForAnalytics();
			}
		} else if (itemId == R.id.pause) {
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
		} else if (itemId == R.id.stop) {
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
		} else if (itemId == R.id.prev) {
			if (this.isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			} else {
				if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			}
		} else if (itemId == R.id.next) {
			if (this.isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			} else {
				if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			}
		} else if (itemId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			} else {
				this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		} else if (itemId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = this.loadRepeatMode();
			switch (repeatMode) {
				case OFF: {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position >= 0) {
			this.playTrackAt(position);
			Audio162598.getEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id encodes the action (1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6
	 * track info) and the item id carries the row position; onContextItemSelected decodes both.
	 * The ringtone entry appears only on devices with telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneMenuEnabled && this.hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Decodes the position from the item id and dispatches on the group. Groups 1 to 3 first need
	 * write-settings access and then storage access. Group 4 shares the row's description, and
	 * group 6 stores the item and shows dialog 3, whose preparation starts the fetch. Groups 11 to
	 * 19 drive caching and playback for the row, and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean retVal = true;
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1: {
					if (this.ringtoneMenuEnabled) {
						if (this.canWriteSettings()) {
							this.handleRingtoneRequest(1, position);
						} else {
							this.requestWriteSettingsPermission(1, position);
						}
					}
					retVal = true;
					break;
				}
				case 2: {
					if (this.notificationMenuEnabled) {
						if (this.canWriteSettings()) {
							this.handleRingtoneRequest(2, position);
						} else {
							this.requestWriteSettingsPermission(2, position);
						}
					}
					retVal = true;
					break;
				}
				case 3: {
					if (this.alarmMenuEnabled) {
						if (this.canWriteSettings()) {
							this.handleRingtoneRequest(3, position);
						} else {
							this.requestWriteSettingsPermission(3, position);
						}
					}
					retVal = true;
					break;
				}
				case 4: {
					if (this.shareMenuEnabled) {
						Intent sendIntent = null;
						if (this.playlist != null) {
							AudioItem entry = this.playlist.getItem(position);
							if (entry != null) {
								String shareText = this.describeItem(entry);
								if (shareText.length() == 0) {
									String themeName = ThemeHelper.getThemeName(this, this.themeIndex);
									shareText = this.getString(R.string.listening_to, themeName);
								}
								(sendIntent = new Intent(Intent.ACTION_SEND)).setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							this.startActivity(sendIntent);
						}
					}
					retVal = true;
					break;
				}
				case 6: {
					if (this.playlist != null) {
						AudioItem entry = this.playlist.getItem(position);
						if (entry != null) {
							entry.type.isLiveStream();
							this.trackInfoItem = entry;
							this.showDialog(3);
						}
					}
					retVal = true;
					break;
				}
				case 11: {
					if (this.playlist != null) {
						AudioItem entry = this.playlist.getItem(position);
						// Downloads apply only to cacheable items that are not live streams;
						// without a bound cache service the request goes to AudioCacheService as a
						// start command.
						if (entry != null && entry.isCacheable() && (entry.type.isLiveStream() ^ true)) {
							if (this.cacheService != null) {
								this.cacheService.download(entry.url, false, true);
							} else {
								Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", entry.url);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
								this.startService(intent);
							}
							Audio162598.getEventName();
							this.getActivityTitleForAnalytics();
						}
					}
					retVal = true;
					break;
				}
				case 12: {
					if (this.playlist != null) {
						AudioItem entry = this.playlist.getItem(position);
						if (entry != null && entry.isCacheable() && (entry.type.isLiveStream() ^ true)) {
							if (this.cacheService != null) {
								this.cacheService.download(entry.url, false, false);
							} else {
								Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", entry.url);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
								this.startService(intent);
							}
						}
					}
					retVal = true;
					break;
				}
				case 13: {
					if (this.playlist != null && this.cacheService != null) {
						AudioItem entry = this.playlist.getItem(position);
						if (entry != null) {
							this.cacheService.cancelDownload(entry.url);
						}
					}
					retVal = true;
					break;
				}
				case 14: {
					this.playTrackAt(position);
					Audio162598.getEventName();
					this.getActivityTitleForAnalytics();
					retVal = true;
					break;
				}
				case 15: {
					this.playTrackAt(position);
					Audio162598.getEventName();
					this.getActivityTitleForAnalytics();
					retVal = true;
					break;
				}
				case 17: {
					// Stop and pause (groups 17 and 16) act only when the row is the current track
					// of the list the service holds.
					if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
					retVal = true;
					break;
				}
				case 16: {
					if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
					retVal = true;
					break;
				}
				// Resetting progress seeks the service to 0 when the row is the playing track and
				// sets the cached progress for the row's URI to 0 when a cache service is bound;
				// the rows are redrawn if either happened.
				case 18: {
					boolean changed = false;
					if (this.audioService != null && this.playlist != null) {
						if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							changed = true;
							if (this.cacheService != null) {
								String fromUri = this.playlist.getUri(position);
								this.cacheService.setProgress(fromUri, 0);
								changed = true;
							}
						} else if (this.cacheService != null) {
							String fromUri = this.playlist.getUri(position);
							this.cacheService.setProgress(fromUri, 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						retVal = true;
					}
					retVal = true;
					break;
				}
				case 19: {
					if (this.playlist != null) {
						AudioItem entry = this.playlist.getItem(position);
						if (entry != null) {
							if (this.cacheService != null) {
								this.cacheService.deleteItem(entry.url);
							} else {
								Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", entry.url);
								this.startService(intent);
							}
						}
					}
					retVal = true;
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
		} else {
			retVal = super.onContextItemSelected(item);
		}
		return retVal;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Each time the screen leaves the foreground the list position, playback state and current
	 * index are stored.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackPosition();
		this.retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Binds to AudioService with its START action unless a bind is open or pending;
	 * BIND_AUTO_CREATE creates the service if it is not running. The three receivers are
	 * registered only when absent, so repeated starts do not register twice. updateSeekBar then
	 * shows what is known before the connection arrives, leaving the bar disabled while no service
	 * is held.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayMode(this);
		if ((this.serviceBound || this.serviceBinding) ^ true) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.registerAppReceiver(this.audioReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.registerAppReceiver(this.ringtoneReceiver, filter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162598.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162598.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162598.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.registerAppReceiver(this.playlistReceiver, filter);
			}
		}
		this.updateSeekBar();
	}

	/**
	 * Saves an expandable list, cancels the cache task, unbinds and unregisters all three
	 * receivers, stops the blink with the time label left visible, drops cached views so they are
	 * looked up again, and stops the refresh animation.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved unless the manager is saving or expanding.
		if (this.playlistExpandable && Audio162598_PlaylistManager.isSavingOrExpanding(this) ^ true) {
			this.savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioReceiver != null) {
			this.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		if (this.progressBlinker != null) {
			this.progressBlinker.stop();
			if (this.currentTimeView != null) this.currentTimeView.setVisibility(View.VISIBLE);
		}
		this.titleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	/**
	 * Cancels a fetch in progress so its callback does not post dialogs for a destroyed activity,
	 * and drops the service reference kept since binding.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
	}

	/**
	 * For expandable lists, returning to the screen re-expands if the manager last expanded, or
	 * reloads with a one-day max age if it last saved.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio162598_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Seeds the manager with an empty list carrying the id, source, stored modes and class name,
	 * then asks it to expand from the resource arrays and save the result to
	 * "Audio162598_playlist.json". The result comes back as PLAYLIST_EXPANDED, which also stops
	 * the animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162598.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio162598_PlaylistManager.class);
		Playlist.PlaylistExpander initialPlaylist = new Playlist.PlaylistExpander(this);
		initialPlaylist.id = "Audio162598/playlist_593566_417767_162598";
		initialPlaylist.source = Playlist.PlaylistSource.AUTOMATIC;
		initialPlaylist.shuffleMode = this.loadShuffleMode();
		initialPlaylist.repeatMode = this.loadRepeatMode();
		initialPlaylist.className = this.getClass().getName();
		Audio162598_PlaylistManager.setCurrentPlaylist(initialPlaylist.build());
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio162598_track_files);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio162598_track_titles);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio162598_track_descriptions);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio162598_track_types);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162598_playlist.json");
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162598.PlaylistManager.action.SAVE", null, this, Audio162598_PlaylistManager.class);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162598_playlist.json");
		// The list is handed to the manager before the service is started, so the SAVE action
		// finds it.
		Audio162598_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Creates the adapter on first use and afterwards swaps in the current list, then scrolls to
	 * the stored listIndex. If a refresh is pending and the service is stopped, or paused on a
	 * different list, the first track is started; the flag is cleared either way.
	 */
	private void refreshPlaylistView() {
		PlaylistAdapter adapter;
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio162598));
			} else {
				adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}
			if (this.refreshPending && this.playlist != null && this.audioService != null) {
				boolean sameTracks = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && (sameTracks ^ true))) {
					this.playTrackAt(0);
				}
				this.refreshPending = false;
			}
		}
	}

	/**
	 * Marks index as current in the local list, then plays it through the service if the adapter
	 * has an item at that index and a service is held. titleView is cleared so the next
	 * updateSeekBar pulls the now-playing title. Without a completed bind, the play intent is also
	 * used to bind, and onServiceConnected refreshes the views.
	 */
	private void playTrackAt(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		AudioItem entry = null;
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		entry = adapter != null ? adapter.getItem(index) : null;
		if (entry != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);
			this.startService(intent);
			this.titleView = null;
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updateSeekBar();
			}
		}
	}

	/**
	 * Formats an item as "listening to" text: the title, then artist, album and year in
	 * parentheses separated by commas, with missing parts left out, then the URL for remote items.
	 * With title T and album B only, the result wraps "T (B)". Without a title the URL alone is
	 * used, and an empty result stays empty so callers can fall back.
	 */
	private String describeItem(AudioItem item) {
		String prompt;
		if (item != null) {
			prompt = item.title;
			if (prompt != null && prompt.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					prompt = prompt + " (";
					if (hasArtist) {
						prompt = prompt + artist;
						if (hasAlbum) {
							prompt = prompt + ", " + album;
						}
						if (hasYear) {
							prompt = prompt + ", " + year;
						}
					} else if (hasAlbum) {
						prompt = prompt + album;
						if (hasYear) {
							prompt = prompt + ", " + year;
						}
					} else {
						if (hasYear) {
							prompt = prompt + year;
						}
					}
					prompt = prompt + ")";
				}
				if (item.isRemote()) {
					if (prompt.length() > 0) {
						prompt = prompt + " ";
					}
					prompt = prompt + item.url;
				}
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					prompt = item.url;
				} else {
					prompt = "";
				}
			}
		} else {
			prompt = "";
		}
		return prompt.length() > 0 ? this.getString(R.string.listening_to, prompt) : "";
	}

	/**
	 * Enum.valueOf throws for an unknown stored name, so REPEAT_MODE must hold a RepeatMode
	 * constant; the fallback to the playlist, the service, then OFF is reached only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			mode = this.playlist != null ? this.playlist.repeatMode : (this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
		}
		return mode;
	}

	/**
	 * Same rule as loadRepeatMode for PLAYLIST_MODE: a stored value must name a ShuffleMode
	 * constant, and the default is SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			mode = this.playlist != null ? this.playlist.shuffleMode : (this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
		}
		return mode;
	}

	/**
	 * Requires mounted external storage and a valid row. Live streams are refused, and so are
	 * ringtones on devices without telephony; otherwise the item, playlist folder and type go to
	 * SetRingtoneService, which reports back through broadcasts. Each failure is explained with a
	 * toast.
	 */
	private void setRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(position)) {
					item = this.playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String toastString = this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type));
						Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();
					} else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String toastString = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type));
			Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three types are valid. Anything else throws, including from the toasts in setRingtone.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				name = this.getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				name = this.getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				name = this.getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return name;
	}

	/**
	 * Applies the manager's results. LOADED and EXPANDED adopt the manager's list with the stored
	 * modes, reconcile it with the service, redraw the list and indicators, and push it to the
	 * service when allowed. LOADED also saves it and refreshes the seek bar and blink. NOT_LOADED
	 * falls back to expanding, and an ERROR with status ERROR_EXPANDING stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean onServicePlaylist = true;
			String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the local list is replaced: pushing is allowed when a service
				// exists and holds no list or one matching the old local list. For example, no
				// service gives false, and a service with a null list gives true.
				if (Audio162598.this.audioService == null || Audio162598.this.audioService.getPlaylist() != null && !Audio162598.this.audioService.getPlaylist().matches(Audio162598.this.playlist)) {
					onServicePlaylist = false;
				}
				Playlist.RepeatMode repeat = Audio162598.this.loadRepeatMode();
				Playlist.ShuffleMode shuffle = Audio162598.this.loadShuffleMode();
				Playlist newPlaylist = Audio162598_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio162598.this.playlist = newPlaylist;
					Audio162598.this.playlist.repeatMode = repeat;
					Audio162598.this.playlist.shuffleMode = shuffle;
					Audio162598.this.syncServicePlaylist(Audio162598.this.playlist);
					Audio162598.this.refreshPlaylistView();
					Audio162598.this.updateShuffleIndicator(Audio162598.this.loadShuffleMode());
					Audio162598.this.updateRepeatIndicator(Audio162598.this.loadRepeatMode());
					Audio162598.this.savePlaylist();
					if (onServicePlaylist) {
						// A true onServicePlaylist implies a service was present when the
						// broadcast arrived.
						Audio162598.this.audioService.setPlaylist(Audio162598.this.playlist);
						Audio162598.this.audioService.startIndex = 0;
					}
					Audio162598.this.updateSeekBar();
					if (Audio162598.this.audioService != null && Audio162598.this.isPlayingCurrentPlaylist() && Audio162598.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (Audio162598.this.progressBlinker != null) {
							Audio162598.this.progressBlinker.start();
						}
					}
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio162598.this.expandPlaylist();
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio162598.this.audioService == null || Audio162598.this.audioService.getPlaylist() != null && !Audio162598.this.audioService.getPlaylist().matches(Audio162598.this.playlist)) {
					onServicePlaylist = false;
				}
				Playlist.RepeatMode repeat = Audio162598.this.loadRepeatMode();
				Playlist.ShuffleMode shuffle = Audio162598.this.loadShuffleMode();
				Playlist newPlaylist = Audio162598_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio162598.this.playlist = newPlaylist;
					Audio162598.this.playlist.repeatMode = repeat;
					Audio162598.this.playlist.shuffleMode = shuffle;
					Audio162598.this.syncServicePlaylist(Audio162598.this.playlist);
					Audio162598.this.refreshPlaylistView();
					Audio162598.this.updateShuffleIndicator(Audio162598.this.loadShuffleMode());
					Audio162598.this.updateRepeatIndicator(Audio162598.this.loadRepeatMode());
					if (onServicePlaylist) {
						Audio162598.this.audioService.setPlaylist(Audio162598.this.playlist);
						Audio162598.this.audioService.startIndex = 0;
					}
				}
				// The animation stops even when the manager supplied no list.
				Audio162598.this.stopRefreshAnimation();
			} else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162598.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistStatus constant, since valueOf throws
					// otherwise.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							Audio162598.this.stopRefreshAnimation();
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

	public class SetRingtoneReceiver
	extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Updates the control bar from service broadcasts, ignoring every one while the service holds
	 * another list. State changes set the buttons, blink, progress and title, and then redraw the
	 * rows so they show the new state. Position changes move the seek bar, now-playing changes set
	 * the title, and errors put the message in the title.
	 */
	public class AudioServiceReceiver
	extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio162598.this.isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
				intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
				// for a missing or unknown name.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing: {
						if (Audio162598.this.audioService != null) {
							String trackTitle = Audio162598.this.audioService.getNowPlayingText();
							Audio162598.this.setTrackTitle(trackTitle);
						}
						Audio162598.this.updatePlayPauseButtons(true);
						if (Audio162598.this.progressBlinker != null && Audio162598.this.currentTimeView != null) {
							Audio162598.this.progressBlinker.stop();
							Audio162598.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (Audio162598.this.seekBar != null) {
							Audio162598.this.seekBar.setProgress(0);
						}
						Audio162598.this.setCurrentTime("0:00");
						break;
					}
					case Stopped: {
						if (Audio162598.this.seekBar == null) {
							Audio162598.this.seekBar = (SeekBar) Audio162598.this.findViewById(R.id.seekbar);
						}
						if (Audio162598.this.seekBar != null) {
							Audio162598.this.seekBar.setProgress(0);
						}
						Audio162598.this.setCurrentTime("0:00");
						Audio162598.this.updatePlayPauseButtons(false);
						if (Audio162598.this.progressBlinker != null && Audio162598.this.currentTimeView != null) {
							Audio162598.this.progressBlinker.stop();
							Audio162598.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						// After a stop the title is blanked unless it already shows the "no track"
						// string.
						if (Audio162598.this.statusText != null && (Audio162598.this.statusText.equals(Audio162598.this.getString(R.string.no_track)) ^ true)) {
							Audio162598.this.setTrackTitle("");
						}
						break;
					}
					case Playing: {
						// updateSeekBar also restarts the one-second progress loop, which ended
						// when playback last paused or stopped.
						Audio162598.this.updateSeekBar();
						Audio162598.this.updatePlayPauseButtons(true);
						if (Audio162598.this.progressBlinker != null && Audio162598.this.currentTimeView != null) {
							Audio162598.this.progressBlinker.stop();
							Audio162598.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Paused: {
						Audio162598.this.updatePlayPauseButtons(false);
						if (Audio162598.this.progressBlinker != null) {
							Audio162598.this.progressBlinker.start();
						}
						break;
					}
					default: {
						break;
					}
				}
				RecyclerView.Adapter adapter = Audio162598.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio162598.this.seekBar != null) {
					int seekPosition = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
					Audio162598.this.seekBar.setProgress(seekPosition);
					Audio162598.this.setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the "no track" string. Text that arrives while the service is
				// stopped is blanked unless the title already shows "no track"; for example, with
				// statusText "" a stopped service's text is replaced by "".
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (Audio162598.this.audioService != null && Audio162598.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio162598.this.statusText != null && (Audio162598.this.statusText.equals(Audio162598.this.getString(R.string.no_track)) ^ true)) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = Audio162598.this.getString(R.string.no_track);
				}
				Audio162598.this.setTrackTitle(nowPlayingText);
			} else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action) && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
				if (msg != null) {
					Audio162598.this.setTrackTitle(msg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
	extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Brings the cache entries' downloaded and playback states in line with the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity whose playlist and services are read; it must be set before the task runs.
		 */
		Audio162598 audio;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;

			if (audio.playlist != null && audio.cacheService != null) {
				boolean shouldDelete = CacheSettings.isCacheEnabled();
				boolean shouldResume = CacheSettings.isAutoDownloadEnabled();
				if (audio.audioService != null) {
					boolean isSameAs = audio.playlist.matches(audio.audioService.getPlaylist());
					// When the lists differ the placeholder's match result is never acted on,
					// because each use of isCurrent also tests isSameAs.
					AudioItem currentItem = isSameAs ? audio.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = audio.playlist.size();
					changed = false;

					for (int index = 0; index < itemCount; ++index) {
						if (isCancelled()) {
							break;
						}

						AudioItem entry = audio.playlist.getItem(index);
						if (entry != null) {
							String itemUri = entry.url;
							boolean isCurrent = entry.matches(currentItem);
							if (audio.cacheService.contains(itemUri)) {
								CacheItem cacheItem = audio.cacheService.getItem(itemUri);
								// With caching enabled and the file present the flag stays; with
								// caching disabled the entry is unmarked even if the file still
								// exists.
								if (cacheItem.downloaded && !(shouldDelete && audio.cachedFileExists(itemUri))) {
									audio.cacheService.setDownloaded(itemUri, false);
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								if (shouldResume && cacheState == CacheItem.CacheState.QUEUED) {
									if (entry.isCacheable() && !entry.type.isLiveStream()) {
										audio.cacheService.download(entry.url, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!isSameAs || !isCurrent) {
										audio.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							if (isSameAs && isCurrent) {
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										audio.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										audio.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audio.audioService.isPaused()) {
									audio.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int itemCount = audio.playlist.size();
					changed = false;

					for (int index = 0; index < itemCount; ++index) {
						if (isCancelled()) {
							break;
						}

						AudioItem entry = audio.playlist.getItem(index);
						if (entry != null) {
							String itemUri = entry.url;
							if (audio.cacheService.contains(itemUri) && audio.cacheService.getItem(itemUri).downloaded && !(shouldDelete && audio.cachedFileExists(itemUri))) {
								audio.cacheService.setDownloaded(itemUri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (audio.playlist != null) {
					AudioCacheService audioCacheService = audio.cacheService;
				}
				changed = false;
			}

			// The result reports whether any cache entry changed, so onPostExecute can skip a
			// needless redraw.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated.booleanValue() && audio.recyclerView != null) {
				RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
