/*
 * Shows a list of audio tracks with a control bar (play, pause, previous, next, shuffle, repeat,
 * seek bar) and drives playback through a bound AudioService, mostly by sending it intents built
 * from the service's action strings. The playlist is either built at once from four resource
 * arrays or, when it is expandable, loaded or expanded by Audio163072_PlaylistManager, whose
 * replies arrive as broadcasts handled by PlaylistManagerReceiver. onStart binds the service and
 * registers the receivers, and onStop saves the list, unbinds and unregisters them. Shuffle and
 * repeat modes are stored in shared preferences, and every reader goes through loadShuffleMode and
 * loadRepeatMode. Context menu actions lead either through permission steps to SetRingtoneService,
 * or through progress dialog 3 and info dialog 2 to show track details.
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
import android.graphics.PorterDuff.Mode;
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

import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.AdvanceReason;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.PlaylistSource;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.RepeatMode;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio163072 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {
	private static boolean sFirstLaunch = true;
	/**
	 * Static, so one helper is shared by every instance of this screen; isParentReachable is its
	 * only use here.
	 */
	private static AndromoActivity.ParentChecker sMenuHelper = new AndromoActivity.ParentChecker();
	protected LinearLayoutManager layoutManager;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private int toolbarColor;
	/**
	 * -1 means unset: onCreate replaces it with ThemeHelper.getThemeId, and the share actions pass
	 * it to ThemeHelper.getThemeName for their fallback text.
	 */
	int accentColor = -1;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Both pending fields use -1 for none. The code (1 ringtone, 2 notification, 3 alarm) and the
	 * track index must outlive the confirm dialog, the system settings screen and recreation, so
	 * they are also written to the saved state bundle.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;
	private boolean refreshPending;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * themeColor tints the transport buttons and time texts and marks an active shuffle or repeat
	 * indicator; activeTint is the dimmer off-state tint that applyTheme derives from it.
	 */
	private int themeColor = -536870913;
	private int activeTint = -536870913;
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceStartRequested is set as
	 * soon as bindService is called; onStop unbinds when either is set, so a bind still waiting
	 * for its connection is released too.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean serviceStartRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean blinkVisible = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Audio163072.CacheSyncTask cacheSyncTask;
	private BlinkTimer blinkController;
	/**
	 * Built in the constructor, so its posts run on the main thread; metadata callbacks use it to
	 * get dialog and view work back onto that thread.
	 */
	private final Handler handler;
	private boolean retainingInstance;
	private int displayRotation;
	private ServiceConnection playbackServiceConnection;
	private ServiceConnection cacheServiceConnection;
	private Runnable progressUpdater;

	public Audio163072() {
		this.retainingInstance = false;
		// On connect the service's playlist and the local one are reconciled. If the service
		// already holds a non-empty list that matches, the activity adopts the service's object so
		// both share one current index and playback state; if the service holds nothing, it is
		// given the local list. A non-empty list that does not match is left alone, so its
		// playback is not disturbed.
		this.playbackServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				// The binder must be a ServiceBinder; its serviceReference yields the AudioService
				// instance.
				audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
				serviceBound = true;
				updateSeekBar();
				// A connection made while playback is paused must not leave the current-time text
				// blinking.
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkController != null) {
					blinkController.stop();
				}

				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.matches(servicePlaylist)) {
							playlist = servicePlaylist;
							// startIndex 0 and autoplay off are set each time a list is handed to
							// the service; the same pair recurs wherever this activity touches the
							// service's playlist.
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}

					// A pending refresh starts the first track once the service is there to play
					// it, then the flag is cleared so it fires only once.
					if (refreshPending) {
						playTrack(0);
						refreshPending = false;
					}
				}

				// The indicators are redrawn from preferences here because updateShuffleIndicator
				// and updateRepeatIndicator are only useful once the views and theme colours are
				// set.
				updateShuffleIndicator(loadShuffleMode());
				updateRepeatIndicator(loadRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				serviceBound = false;
			}
		};
		this.cacheServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				// Once bound, the cache service is asked to load its state from the file
				// Audio163072_cache.dat.
				audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
				cacheBound = true;
				audioCacheService.requestLoad("Audio163072_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				cacheBound = false;
				// Losing the cache service also drops cacheRequest, so no handle outlives the
				// connection it came from.
				cacheRequest = null;
			}
		};
		// Each tick flips the current-time text between visible and invisible, making it blink. It
		// is started by the Preparing, Stopped and Playing broadcasts and stopped on Paused, on a
		// paused connection and in onDestroy.
		this.blinkController = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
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
		this.handler = new Handler();
		this.displayRotation = -1;
		// Reschedules itself every 1000 ms only while the service reports isPlaying, so the chain
		// ends by itself on pause or stop. A position of -1 means the service has none to report,
		// and the text then shows 0:00.
		this.progressUpdater = new Runnable() {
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
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
				}

			}
		};
	}

	protected RecyclerView recyclerView;
	private CacheHandle cacheRequest;

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return sMenuHelper.isReachable(this, "material");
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
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the control bar, wires every control to onClick, restores state saved by
	 * onSaveInstanceState, and then either asks the playlist manager for the list or builds it at
	 * once from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Audio163072_activity_title);
		// The ViewStub is swapped for the music_controls layout; with setInflatedId(View.NO_ID)
		// the inflated root keeps whatever id the layout gives it.
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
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

		ImageButton b_prev = (ImageButton) this.findViewById(R.id.prev);
		if (b_prev != null) {
			b_prev.setOnClickListener(this);
		}

		ImageButton b_next = (ImageButton) this.findViewById(R.id.next);
		if (b_next != null) {
			b_next.setOnClickListener(this);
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
		if (this.accentColor == -1) {
			this.accentColor = ThemeHelper.getThemeId(this);
		}

		boolean infoPending = false;
		// Each key here must match the one written in onSaveInstanceState, including the
		// LastBad7Html spelling; a renamed key on one side silently restores null or the default.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingTrackItem means a track-info fetch was under way when the activity
			// went away.
			if (this.pendingTrackItem != null) {
				infoPending = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Reapplying the saved status text puts the last title back on the bar before the
			// service reconnects.
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			this.pendingPermissionCode = savedInstanceState.getInt("PendingRequestCode", -1);
			this.pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
		}

		this.refreshPending = false;
		boolean keepCached;
		// When the manager is not already loading, an expandable list is requested asynchronously
		// and arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The max age is
		// 86400000 ms (24 hours) normally and 0 when track info is showing or being fetched.
		if (!Audio163072_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio163072_track_types,
					R.array.Audio163072_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				keepCached = this.showingTrackInfo || infoPending;
				this.loadPlaylist(keepCached ? 0L : 86400000L);
			} else {
				// A list that is not expandable is built right here from the file, title,
				// description and type arrays, carrying the stored shuffle and repeat modes, and
				// refreshList then attaches it to the RecyclerView.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio163072/playlist_593566_417767_163072";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio163072_track_files,
						R.array.Audio163072_track_titles, R.array.Audio163072_track_descriptions,
						R.array.Audio163072_track_types);
				resourceBuilder.source = PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = this.loadShuffleMode();
				resourceBuilder.repeatMode = this.loadRepeatMode();
				resourceBuilder.className = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				this.refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio163072_track_types,
						R.array.Audio163072_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Audio163072_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}

		// With AudioManager.STREAM_MUSIC, the hardware volume keys change media volume on this
		// screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// -1 tells applyTheme to take its colour from the toolbar theme instead of a given value.
		this.applyTheme(-1);
	}

	/**
	 * lastBadHtml holds the url of the last live stream whose metadata came back empty, so false
	 * here skips fetching it again. A null url also gives false.
	 */
	private boolean isNewStreamUrl(String url) {
		return url != null && !url.equals(this.lastBadHtml);
	}

	/**
	 * Builds the share text. With title "T", artist "A", no album and year "Y", the text is "T (A,
	 * Y)", and a remote item gets a space and its url added. With no title the url alone is used,
	 * with no details. Any non-empty text is wrapped in listening_to; otherwise the result is "".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasYear = false;
				boolean hasAlbum = false;
				boolean hasArtist = false;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}

				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}

				if (year != null && year.length() > 0) {
					hasYear = true;
				}

				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}

						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}

					text = details + ")";
				}

				if (item.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}

					text = text + item.url;
				}
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					text = item.url;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}

		// A non-empty result is wrapped in the listening_to string; an empty one stays empty.
		return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
	}

	/**
	 * which is a RingtoneManager type (1 ringtone, 2 notification, 4 alarm), the same values
	 * getSoundTypeName accepts. It needs mounted external storage, a playlist, a valid index and a
	 * non-live item, and each failed check ends in a toast. The work itself is handed to
	 * SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setAsSound(int index, int which) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(which)), Toast.LENGTH_LONG)
								.show();
					} else if (!this.isNotPhone() && which == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM",
								item);
						i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER",
								this.playlist.folder);
						i.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE",
								which);
						this.startService(i);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(which)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Any value other than 1, 2 or 4 throws IllegalArgumentException, so callers must pass a
	 * RingtoneManager type, not one of the 1 to 3 request codes.
	 */
	private String getSoundTypeName(int which) {
		String name;
		switch (which) {
		case 1:
			name = this.getString(R.string.ringtone);
			break;
		case 2:
			name = this.getString(R.string.notification_sound);
			break;
		case 4:
			name = this.getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + which);
		}

		return name;
	}

	/**
	 * The pending pair is stored before anything else so that the rationale dialog, the permission
	 * request and onRequestPermissionsResult can all recover it. If storage writing is already
	 * granted, the action runs at once and the pair is cleared. Otherwise requestCode goes to
	 * requestPermissions, and the same 1, 2 or 3 comes back in onRequestPermissionsResult.
	 */
	private void handleTrackPermission(int requestCode, int trackIndex) {
		this.pendingPermissionCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		// Unless it is granted, storage writing must be requested first.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int button) {
								// One listener serves both buttons and tells them apart by the
								// button value; the positive branch reads pendingPermissionCode at
								// click time rather than a captured copy.
								switch (button) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionCode = -1;
									pendingTrackIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio163072.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionCode);
									break;
								default:
									pendingPermissionCode = -1;
									pendingTrackIndex = -1;
								}

							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Request codes 1 to 3 become RingtoneManager types here; code 3 maps to TYPE_ALARM,
			// whose value is 4.
			switch (requestCode) {
			case 1:
				this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
			}

			this.pendingPermissionCode = -1;
			this.pendingTrackIndex = -1;
		}

	}

	/**
	 * Below Android M (API 23) there is no per-app write-settings grant to check, so the result is
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean hasPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		}

		return hasPermission;
	}

	private boolean isNotPhone() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != 0;
	}

	/**
	 * The positive button opens the system write-settings screen for this package with request
	 * code 50. onActivityResult matches that code and goes on to the storage permission step,
	 * giving a chain of context menu, settings screen, storage permission and then setAsSound.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		this.pendingPermissionCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int button) {
						switch (button) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							i.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
							Audio163072.this.startActivityForResult(i, 50);
							break;
						default:
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * The same click listener is attached to OK and Cancel, and cancelListener covers back or an
	 * outside tap, so every way out of the dialog reaches one of the two.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Play needs a bound service and does nothing before the connection arrives. Previous and next
	 * go to the service only while it holds this list; otherwise they just move the local current
	 * index and redraw, without starting playback. Shuffle toggles between two modes and repeat
	 * cycles through three.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					// The track index sent is the playlist's current index, or 0 when there is no
					// playlist.
					Intent play = new Intent(this.audioService.getPlayAction(), null,
							this, this.audioService.getClass());
					play.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
							this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					play.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE",
							0);
					this.startService(play);
					getEventKey();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(
							new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(
							new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the service holds another list, previous only moves the highlighted row,
				// so it cannot disturb that list's playback.
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(
							new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(
							new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (this.loadShuffleMode() == ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(ShuffleMode.SHUFFLE,
							this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(ShuffleMode.SEQUENTIAL,
							this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode mode = this.loadRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (mode) {
				case OFF:
					this.setRepeatMode(RepeatMode.ONE_TRACK,
							this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(RepeatMode.ALL_TRACKS,
							this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
				}
			}
		}

	}

	/**
	 * The mode goes to the local list and separately to the service's list. The service list is
	 * shuffled only when hasSameOrder reports that its order differs from the local one, or when
	 * there is no local list. The mode is stored under PLAYLIST_MODE with commit, which writes
	 * synchronously, so an immediate loadShuffleMode sees it. A null or empty message changes the
	 * mode without a toast.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		Playlist saveList = null;
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		if (this.audioService != null) {
			saveList = this.audioService.getPlaylist();
		}

		if (saveList != null) {
			saveList.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE && (this.playlist != null ? !saveList.hasSameOrder(this.playlist) : true)) {
				saveList.shuffle();
			}
		}

		this.updateShuffleIndicator(mode);
		SharedPreferences prefs = this.getSharedPreferences(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor state = prefs.edit();
			if (state != null) {
				state.putString("PLAYLIST_MODE", mode.name());
				state.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * The service gets the mode first, then the local list, then the indicator and preferences
	 * under REPEAT_MODE; loadRepeatMode reads that same key.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatIndicator(mode);
		SharedPreferences prefs = this.getSharedPreferences(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor state = prefs.edit();
			if (state != null) {
				state.putString("REPEAT_MODE", mode.name());
				state.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * One Toast is kept and reused, so quick repeated taps replace its text instead of queuing a
	 * series of toasts.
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
	 * which is -1 to take the primary colour of the toolbar theme, or an explicit colour from
	 * onToolbarSwatchReady. activeTint starts equal to themeColor and becomes the theme's inactive
	 * variant when a toolbar theme attribute exists. The buttons and time texts get themeColor,
	 * while both indicators get activeTint, their off look.
	 */
	private void applyTheme(int which) {
		if (which == -1) {
			int tbThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (tbThemeAttr != 0) {
				this.themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, tbThemeAttr));
			}
		} else {
			this.themeColor = which;
		}

		this.activeTint = this.themeColor;
		int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			this.activeTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeAttr),
					this.themeColor);
		}

		ImageView imageView = (ImageView) this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, Mode.SRC_IN);
		}

		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}

		textView = (TextView) this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}

		imageView = (ImageView) this.findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.activeTint, Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.activeTint, Mode.SRC_IN);
		}

		textView = (TextView) this.findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	/**
	 * Dialog 2 shows track info and keeps its inflated view in trackInfoView so onPrepareDialog
	 * and onSaveInstanceState can reach it; both of its exits clear showingTrackInfo. Dialog 3 is
	 * an indeterminate progress dialog, and cancelling it cancels the running fetch and removes
	 * the dialog so the next showDialog(3) builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Object dialog = null;
		switch (id) {
		case 2:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = (new AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(this.getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}

				}
			});
			dialog = progress;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return (Dialog) dialog;
	}

	/**
	 * Runs on every showDialog. For dialog 2 it fills in the title, using track_has_no_title when
	 * empty, and shows the artist, album, year, trackInfoShoutcast and description sections, each
	 * with its heading and line, only when its text is non-empty. For dialog 3 it starts the fetch
	 * that ends in onTrackInfoReady.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleText.setText(this.trackInfoTitle);
					} else {
						titleText.setText(this.getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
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

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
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

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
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

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
						// The saved scroll offset is applied in a posted runnable because before
						// layout the scroll view has no content height to scroll through.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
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
			final AudioItem dialogItem = this.pendingTrackItem;
			if (dialogItem != null) {
				if (dialogItem.type.isLiveStream()) {
					if (this.isNewStreamUrl(dialogItem.url)) {
						this.pendingTrackItem = dialogItem;
						MetadataFetchTask.DownloadListener streamCallback = new MetadataFetchTask.DownloadListener() {
							@Override
							public final void onMetadataLoaded(TrackMetadata metadata) {
								onTrackInfoReady(dialogItem, metadata);
							}
						};
						MetadataFetchTask streamTask = new MetadataFetchTask(streamCallback);
						this.metadataTask = streamTask;
						streamTask.execute(new String[]{dialogItem.url});
					} else {
						this.onTrackInfoReady(dialogItem, TrackMetadata.empty());
					}
				} else {
					this.pendingTrackItem = dialogItem;
					TrackInfoListener trackCallback = new TrackInfoListener() {
						@Override
						public final void onTrackInfo(TrackInfo info) {
							// The file's tags are not shown: the dialog gets no stream metadata.
							onTrackInfoReady(dialogItem, TrackMetadata.empty());
						}
					};
					if (dialogItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(trackCallback);
						this.metadataTask = assetTask;

						try {
							String fileName = dialogItem.url;
							String folder = this.playlist != null ? this.playlist.folder : null;
							// With folder "audio" and url "t1.mp3" the asset path is
							// "audio/t1.mp3"; a null or empty folder leaves "t1.mp3".
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							this.metadataTask = null;
							this.pendingTrackItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										String msg = getString(
												R.string.error_could_not_get_track_info_from,
												dialogItem.url);
										Toast.makeText(Audio163072.this, msg, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(trackCallback);
						this.metadataTask = remoteTask;
						remoteTask.execute(new String[]{dialogItem.url});
					}
				}
			} else if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
						String msg = getString(R.string.error_could_not_get_selected_item);
						Toast.makeText(Audio163072.this, msg, Toast.LENGTH_LONG).show();
					}
				});
			}
		}

	}

	/**
	 * May be called from a task callback, so the UI work is posted to the main-thread handler
	 * while the task and pending item are cleared right away. Metadata counts as missing when null
	 * or identical to TrackMetadata.empty(); otherwise the title gains two line separators and the
	 * song title, and the trackInfoShoutcast text lists online status, current and unique
	 * listeners, peak, maximum and bitrate, one per line.
	 */
	void onTrackInfoReady(final AudioItem item, final TrackMetadata metadata) {
		this.metadataTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String newline = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast = metadata.online != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);
						trackInfoShoutcast = trackInfoShoutcast + newline
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners,
								metadata.uniqueListeners);
						trackInfoShoutcast = trackInfoShoutcast + newline
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						trackInfoShoutcast = trackInfoShoutcast + newline
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners);
						trackInfoShoutcast = trackInfoShoutcast + newline + getString(R.string.metadata_bitrate,
								metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for any track shown through this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// Recording a live stream that gave no metadata makes isNewStreamUrl skip the
					// fetch the next time info for the same url is asked for.
					if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())) {
						lastBadHtml = item.url;
					}
				}
			});
		}

	}

	/**
	 * Mirrors the restore in onCreate. The dialog's scroll offset is read from the live view only
	 * while it is showing; otherwise the last stored trackInfoScrollY is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
		outState.putInt("PendingRequestCode", this.pendingPermissionCode);
		outState.putInt("PendingTrackIndex", this.pendingTrackIndex);
	}

	/**
	 * Share is pinned to the toolbar when shareActionEnabled and removed otherwise. Refresh stays
	 * only when needRefreshAction, and its item is kept so showRefreshAction and hideRefreshAction
	 * can expand or collapse it. A show requested before the menu existed is replayed through
	 * startProgressWhenReady.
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

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancelling the fetch and dropping the service reference stop later callbacks from touching
	 * it; the blink timer is stopped so it no longer touches the view.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}

		this.pendingTrackItem = null;
		this.audioService = null;
		this.blinkController.stop();
	}

	/**
	 * The repeat items need a playlist and otherwise fall through to the superclass. Share prefers
	 * the service's now-playing text, unless it is empty or no_track, and adds the url of a remote
	 * current item. Without a current track in the service it uses the local current item, and the
	 * last fallback is listening_to with the theme name. Refresh saves the scroll and track state,
	 * then asks the manager to expand.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		String shareText;
		switch (item.getItemId()) {
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.shuffle_mode_off:
			this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			this.setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (this.audioService != null) {
				this.startService(
						new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			break;
		case R.id.refresh:
			this.savePlaybackState();
			this.expandPlaylist();
			getEventKey();
			this.getActivityTitleForAnalytics();
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.share:
			shareText = "";
			if (this.audioService != null && this.audioService.hasTrack()) {
				String currentTitle = this.audioService.getNowPlayingText();
				if (currentTitle != null && currentTitle.length() > 0
						&& !currentTitle.equals(this.getString(R.string.no_track))) {
					shareText = this.getString(R.string.listening_to, currentTitle);
				}

				AudioItem shareableItem = this.audioService.getCurrentItem();
				if (shareableItem != null && shareableItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}

					shareText = shareText + shareableItem.url;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
			}

			if (shareText.length() == 0) {
				shareText = this.getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.accentColor));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			this.startActivity(sendIntent);
			break;
		default:
			handled = false;
		}

		// The superclass is consulted only for items this switch left unhandled.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Runs before each display of the menu, so the checked radio items always follow the stored
	 * modes, even after a toolbar indicator tap changed them; an unrecognised repeat mode falls
	 * through to off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleSub = shuffleMode.getSubMenu();
			if (shuffleSub != null) {
				int shuffleItem = this.loadShuffleMode() == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleOption = shuffleSub.findItem(shuffleItem);
				if (shuffleOption != null) {
					shuffleOption.setChecked(true);
				}
			}
		}

		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatSub = repeatMode.getSubMenu();
			if (repeatSub != null) {
				RepeatMode mode = this.loadRepeatMode();
				int repeatItem;
				switch (mode) {
				default:
				case OFF:
					repeatItem = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatItem = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatItem = R.id.repeat_mode_all;
				}

				MenuItem repeatOption = repeatSub.findItem(repeatItem);
				if (repeatOption != null) {
					repeatOption.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Context items carry the track index as the item id, as set in onCreateContextMenu, and the
	 * action as the group id. Groups 1 to 3 enter the permission chain, 4 shares, 6 opens track
	 * info, 11 to 13 download or cancel, 14 and 15 play, 16 to 18 pause, stop or restart, and 19
	 * deletes the cached file.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int selectedIndex = item.getItemId();
		// An id of -1 carries no track, so the item goes to the superclass unchanged.
		if (selectedIndex != -1) {
			AudioItem selectedItem;
			String text;
			switch (item.getGroupId()) {
			case 1:
				// Write-settings access is needed first; without it the system screen is opened
				// and the flow resumes in onActivityResult.
				if (this.ringtoneEnabled) {
					if (this.canWriteSettings()) {
						this.handleTrackPermission(1, selectedIndex);
					} else {
						this.requestWriteSettingsPermission(1, selectedIndex);
					}
				}
				break;
			case 2:
				if (this.notificationEnabled) {
					if (this.canWriteSettings()) {
						this.handleTrackPermission(2, selectedIndex);
					} else {
						this.requestWriteSettingsPermission(2, selectedIndex);
					}
				}
				break;
			case 3:
				if (this.alarmEnabled) {
					if (this.canWriteSettings()) {
						this.handleTrackPermission(3, selectedIndex);
					} else {
						this.requestWriteSettingsPermission(3, selectedIndex);
					}
				}
				break;
			case 4:
				if (this.shareEnabled) {
					Intent share = null;
					if (this.playlist != null) {
						selectedItem = this.playlist.getItem(selectedIndex);
						if (selectedItem != null) {
							text = this.buildNowPlayingText(selectedItem);
							if (text.length() == 0) {
								text = this.getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.accentColor));
							}

							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (share != null) {
						this.startActivity(share);
					}
				}
				break;
			case 6:
				if (this.playlist != null) {
					selectedItem = this.playlist.getItem(selectedIndex);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						// onPrepareDialog(3) reads the item from pendingTrackItem, so it must be
						// set before showDialog.
						this.pendingTrackItem = selectedItem;
						this.showDialog(3);
					}
				}
				break;
			case 11:
				if (this.playlist != null) {
					selectedItem = this.playlist.getItem(selectedIndex);
					// Only cacheable, non-live items are downloaded. Without a bound cache service
					// an intent is sent instead, and its AUTOPLAY extra true matches the third
					// download argument here; group 12 does the same with false.
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(selectedItem.url, false, true);
						} else {
							Intent download0 = new Intent(
									"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							download0.putExtra(
									"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", selectedItem.url);
							download0.putExtra(
									"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
							this.startService(download0);
						}

						getEventKey();
						this.getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (this.playlist != null) {
					selectedItem = this.playlist.getItem(selectedIndex);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(selectedItem.url, false, false);
						} else {
							Intent download1 = new Intent(
									"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							download1.putExtra(
									"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", selectedItem.url);
							download1.putExtra(
									"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
							this.startService(download1);
						}
					}
				}
				break;
			case 13:
				if (this.playlist != null && this.audioCacheService != null) {
					selectedItem = this.playlist.getItem(selectedIndex);
					if (selectedItem != null) {
						this.audioCacheService.cancelDownload(selectedItem.url);
					}
				}
				break;
			case 14:
				this.playTrack(selectedIndex);
				getEventKey();
				this.getActivityTitleForAnalytics();
				break;
			case 15:
				this.playTrack(selectedIndex);
				getEventKey();
				this.getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop apply only when this playlist is the one in the service and the
				// index is its current track. Another list's playback is not touched.
				if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(selectedIndex)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					this.startService(
							new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(selectedIndex)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					this.startService(
							new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			// For the current track of this list in the service, playback seeks to 0 and any
			// cached progress is reset. For other tracks only cached progress can be reset, which
			// needs the cache service. The list is redrawn only when something was reset.
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean wasRetracked = false;
					if (this.playlist.matches(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(selectedIndex)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(selectedIndex), 0);
						}

						wasRetracked = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUri(selectedIndex), 0);
						wasRetracked = true;
					}

					if (wasRetracked) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (this.playlist != null) {
					selectedItem = this.playlist.getItem(selectedIndex);
					if (selectedItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteItem(selectedItem.url);
						} else {
							Intent delete = new Intent(
									"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
							delete.putExtra(
									"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", selectedItem.url);
							this.startService(delete);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Called through PlaylistAdapter.ContextMenuListener. The track index becomes each item's id
	 * so onContextItemSelected can recover it. The ringtone entry appears only when isNotPhone is
	 * true, and track info only for a non-null item.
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

			if (this.ringtoneEnabled && this.isNotPhone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}

	}

	/**
	 * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. The user can
	 * come back without granting, so canWriteSettings is checked again: on a grant the stored code
	 * and index continue to the storage step, otherwise they are cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingPermissionCode != -1 && this.pendingTrackIndex != -1) {
					this.handleTrackPermission(this.pendingPermissionCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingPermissionCode = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 are those passed by handleTrackPermission. An empty grantResults, as for an
	 * interrupted request, counts as not granted. The pending pair is cleared after every result,
	 * including codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingPermissionCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving at each pause keeps the scroll position and current track fresh for refreshList
		// and a later return.
		this.savePlaybackState();
		this.retainingInstance = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Coming back to an expandable list, the manager status picks the path: EXPANDED expands again
	 * and SAVED reloads with the 86400000 ms limit; other states leave the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio163072_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Binds AudioService with the START action; the two flags keep a second bind from starting
	 * while one is pending. Each receiver field is null when not registered, and onStop nulls
	 * them, so every start registers each receiver once. updateSeekBar then resyncs the bar with
	 * whatever the service is doing.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayMode(this);
		if (!this.serviceBound && !this.serviceStartRequested) {
			this.serviceStartRequested = true;
			Intent serviceIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
			this.bindService(serviceIntent, this.playbackServiceConnection, BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.registerAppReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.registerAppReceiver(this.setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163072.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163072.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163072.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.registerAppReceiver(this.playlistManagerReceiver, playlistFilter);
			}
		}

		this.updateSeekBar();
	}

	/**
	 * The teardown mirrors onStart. An expandable list is saved unless a save is already running,
	 * the cache sync task is cancelled, and the service is unbound. The receivers are removed, and
	 * the title and seek bar references are dropped so they are looked up again later.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio163072_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.serviceBound || this.serviceStartRequested) {
			this.unbindService(this.playbackServiceConnection);
			this.serviceBound = false;
			this.serviceStartRequested = false;
		}

		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshAction();
	}

	/**
	 * A background of -1 leaves the control bar colour alone; the foreground colour goes to
	 * applyTheme, which treats -1 as a request to use the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyTheme(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Contents of dialog 2. They are saved and restored with the instance state so the dialog
	 * reopens with the same text after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private String statusText;
	private View trackInfoView;
	/**
	 * Non-null while the progress dialog's fetch is under way; onSaveInstanceState stores it so a
	 * recreated activity knows a fetch was interrupted.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask metadataTask;
	/**
	 * Url of the last live stream whose metadata came back empty; isNewStreamUrl compares against
	 * it.
	 */
	volatile String lastBadHtml;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The playlist is handed over through the manager's static slot, set before startService, and
	 * the SAVE action only names the file.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163072.PlaylistManager.action.SAVE", null, this, Audio163072_PlaylistManager.class);
		saveIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163072_playlist.json");
		Audio163072_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(saveIntent);
	}

	/**
	 * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
	 * receiver answers the second by expanding.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163072.PlaylistManager.action.LOAD", null, this, Audio163072_PlaylistManager.class);
		loadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163072_playlist.json");
		loadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(loadIntent);
	}

	/**
	 * Seeds the manager's static slot with a list that has this screen's id, source, modes and
	 * class name but no tracks, and passes the resource array ids for the manager to fill it.
	 * SAVE_AFTER_EXPANDING is set, and the refresh progress stays up until the PLAYLIST_EXPANDED
	 * or ERROR_EXPANDING broadcast, or onStop, hides it.
	 */
	private void expandPlaylist() {
		Intent refreshIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163072.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio163072_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio163072/playlist_593566_417767_163072";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.loadShuffleMode();
		builder.repeatMode = this.loadRepeatMode();
		builder.className = this.getClass().getName();
		Audio163072_PlaylistManager.setCurrentPlaylist(builder.build());
		refreshIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163072_track_files);
		refreshIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163072_track_titles);
		refreshIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163072_track_descriptions);
		refreshIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163072_track_types);
		refreshIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163072_playlist.json");
		refreshIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(refreshIntent);
		this.showRefreshAction();
	}

	/**
	 * The first call creates the adapter, with this activity as all three listeners; later calls
	 * swap in the current playlist. listIndex comes from getPreferences, a different store from
	 * the AudioActivity file that holds the modes. With a refresh pending, track 0 starts when the
	 * service is stopped, or paused on another list.
	 */
	private void refreshList() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio163072));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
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
				boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
				// Playback restarts from track 0 while the service is stopped, or when it is
				// paused on a different list.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
					this.playTrack(0);
				}

				this.refreshPending = false;
			}
		}

	}

	/**
	 * The local current index moves even when nothing can play. Playback needs both an adapter
	 * item at index and a bound service. Clearing trackTitleView makes the next updateSeekBar
	 * rewrite the title, and the play intent also serves as the bind intent when no connection
	 * exists yet.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null) {
			track = adapter.getItem(index);
		}

		if (track != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent play = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			play.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);
			this.startService(play);
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceStartRequested = true;
				this.bindService(play, this.playbackServiceConnection, BIND_AUTO_CREATE);
			} else {
				this.updateSeekBar();
			}
		}

	}

	/**
	 * The seek bar is looked up again on each call because onStop drops it. It is enabled only
	 * while the service holds this list: the maximum is the duration, a position of -1 shows as 0,
	 * and the progress chain starts if playing. User drags seek only in that same state.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					if (this.trackTitleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTime(TimeFormatter.format(position));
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

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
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
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}

	}

	/**
	 * True whenever the service's playlist matches this one, whether or not anything is playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	// true when the cached file for this uri is present on disk
	private boolean isCachedFilePresent(String uri) {
		return this.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(this.audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * getString has a non-null default, and valueOf either returns a constant or throws
	 * IllegalArgumentException for an unknown stored name, so the fallback chain below runs only
	 * if prefs is null.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode savedMode = null;
		SharedPreferences prefs = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			savedMode = RepeatMode.valueOf(modeName);
		}

		if (savedMode == null) {
			if (this.playlist != null) {
				savedMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				savedMode = this.audioService.getRepeatMode();
			} else {
				savedMode = RepeatMode.OFF;
			}
		}

		return savedMode;
	}

	/**
	 * Same pattern as loadRepeatMode, read from PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private ShuffleMode loadShuffleMode() {
		ShuffleMode savedMode = null;
		SharedPreferences prefs = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			savedMode = ShuffleMode.valueOf(modeName);
		}

		if (savedMode == null) {
			if (this.playlist != null) {
				savedMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				savedMode = this.audioService.getShuffleMode();
			} else {
				savedMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return savedMode;
	}

	/**
	 * SEQUENTIAL restores the plain icon with the off tint; SHUFFLE keeps the icon and uses
	 * themeColor. default shares the SEQUENTIAL branch, so anything unexpected looks off.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			default:
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(this.activeTint, Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(this.themeColor, Mode.SRC_IN);
			}
		}

	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS restores the plain icon, so going from
	 * one to all also swaps the icon back. Both on-states end in themeColor.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			default:
			case OFF:
				repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(this.activeTint, Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(this.themeColor, Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(this.themeColor, Mode.SRC_IN);
			}
		}

	}

	/**
	 * The first fully visible row is -1 when none is, and is then stored as 0; refreshList scrolls
	 * back to it. commit writes synchronously, so the values are stored by the time onPause
	 * returns.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int offset = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (offset == -1) {
				offset = 0;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", offset);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}

	}

	/**
	 * These setters find their view once and reuse it; a missing view makes the call do nothing.
	 */
	private void setCurrentTime(String formattedTime) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(formattedTime);
		}

	}

	/**
	 * statusText mirrors the shown title so it survives recreation and the Stopped handling can
	 * tell whether the bar already shows no_track.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}

	}

	private void setTotalTime(String formattedTime) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(formattedTime);
		}

	}

	/**
	 * The pause button appears, and play hides, only while playing a track from this list; in
	 * every other state play is shown instead.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = false;
		if (playing && this.isPlayingCurrentPlaylist()) {
			showPause = true;
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Before the menu exists there is no item to expand, so the request is kept in
	 * startProgressWhenReady, saved in the bundle, and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}

	}

	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.startProgressWhenReady = false;
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio163072_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Negative positions, such as a RecyclerView row with no position, are ignored.
	 */
	@Override
	public final void onItemClick(int i) {
		if (i >= 0) {
			this.playTrack(i);
			getEventKey();
			this.getActivityTitleForAnalytics();
		}

	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionName = intent.getAction();
			if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(actionName)) {
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(actionName);
			}

		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's list with the stored modes, sync it with the service
	 * and redraw. matchesService is worked out before playlist is replaced, so it compares the
	 * service against the old list, and it is false without a service or when the service holds
	 * another list. NOT_LOADED starts an expansion, SAVED is ignored, and an ERROR with
	 * ERROR_EXPANDING hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean matchesService = true;
			String actionName = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163072.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					matchesService = false;
				}

				RepeatMode mode = loadRepeatMode();
				ShuffleMode shuffle = loadShuffleMode();
				Playlist loadedPlaylist = Audio163072_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// A loaded list is saved again at once; the expanded branch below skips this
					// because expandPlaylist already requested SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (matchesService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkController != null) {
						blinkController.stop();
					}
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)) {
				expandPlaylist();
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163072.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					matchesService = false;
				}

				RepeatMode mode = loadRepeatMode();
				ShuffleMode shuffle = loadShuffleMode();
				Playlist loadedPlaylist = Audio163072_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (matchesService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshAction();
			} else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163072.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)) {
				if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163072.PlaylistManager.broadcast.ERROR".equals(actionName)) {
					String stateName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
					if (stateName != null) {
						// The STATUS extra must name a PlaylistStatus constant; any other name
						// makes valueOf throw.
						PlaylistStatus status = PlaylistStatus.valueOf(stateName);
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
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service's playlist matches this one, so another
	 * screen's playback never changes this bar. STATE_CHANGED requires a STATE extra naming a
	 * PlaybackState constant; otherwise valueOf throws.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionName = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(actionName)) {
					String stateName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
					intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						if (blinkController != null && currentTimeView != null) {
							blinkController.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					// Stopping resets the bar to 0:00 and clears the title unless it already shows
					// no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinkController != null && currentTimeView != null) {
							blinkController.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkController != null && currentTimeView != null) {
							blinkController.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.stop();
						}
						break;
					default:
						break;
					}

					// Rows show per-track state, so the list is redrawn after each state change.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(actionName)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
					// An empty text shows no_track; a non-empty one arriving while stopped is
					// blanked unless no_track is already showing, so a stale title does not come
					// back after stop.
					String nowPlayingText = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					} else {
						nowPlayingText = getString(R.string.no_track);
					}

					setTrackTitle(nowPlayingText);
				} else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(actionName)
						&& "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(actionName)) {
					String errorMessage = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Called after playlist already points at the new list, so the equals check compares the
	 * service's list with that same list. A different service list that does not match ends it
	 * here with nothing handed over. When it matches, the playing item is found in the new list:
	 * the service's index is kept if its item is the one playing, otherwise the item is searched
	 * for and then its url. For example, if the playing item sits at index 5 in the new list, that
	 * becomes its current index.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		if (this.audioService != null && playlist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.equals(this.playlist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}

					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = playlist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}

					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}

				// Copying the service's playback state lets the rows show whether the matched
				// track is playing or paused.
				playlist.playbackState = this.audioService.getPlaybackState();
			}

			this.audioService.setPlaylist(playlist);
			this.audioService.startIndex = 0;
		}

	}

	/**
	 * Walks the activity's playlist in the background and brings the cache service's entries in
	 * line with the files and the player. It reads everything through activity, which must point
	 * at the activity before execute. The loop checks isCancelled per track, so onStop's
	 * cancel(true) stops it between items, and onPostExecute redraws only when something changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio163072 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed;
			if (this.activity.playlist != null && this.activity.audioCacheService != null) {
				boolean checkFiles = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					boolean isCurrentList = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					// When the service holds another list, current is a placeholder; the status
					// updates below also require isCurrentList, so none of this list's items are
					// marked as playing.
					AudioItem current = isCurrentList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = this.activity.playlist.size();
					changed = false;
					for (int index = 0; index < trackCount && !this.isCancelled(); index++) {
						AudioItem item = this.activity.playlist.getItem(index);
						if (item != null) {
							String key = item.url;
							boolean isCurrent = item.matches(current);
							if (this.activity.audioCacheService.contains(key)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(key);
								// An entry marked downloaded loses that mark unless file checking
								// is enabled and the cached file exists, so with checking disabled
								// every downloaded mark is cleared.
								if (cacheItem.downloaded && !(checkFiles && this.activity.isCachedFilePresent(key))) {
									this.activity.audioCacheService.setDownloaded(key, false);
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										this.activity.audioCacheService.download(item.url, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentList || !isCurrent)) {
									this.activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track gets STREAMING or PLAYING from the service's mode,
							// or PAUSED; a stopped service leaves its status as set above.
							if (isCurrentList && isCurrent) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										this.activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded marks can be checked; nothing can be
					// playing.
					int trackCount = this.activity.playlist.size();
					changed = false;
					for (int index = 0; index < trackCount && !this.isCancelled(); index++) {
						AudioItem item = this.activity.playlist.getItem(index);
						if (item != null) {
							String key = item.url;
							if (this.activity.audioCacheService.contains(key) && this.activity.audioCacheService.getItem(key).downloaded
									&& !(checkFiles && this.activity.isCachedFilePresent(key))) {
								this.activity.audioCacheService.setDownloaded(key, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (this.activity.playlist != null) {
					AudioCacheService service = this.activity.audioCacheService;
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
			// The result is only used if the task survived; a cancelled walk may have changed the
			// cache, but the list is not redrawn here.
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}
}
