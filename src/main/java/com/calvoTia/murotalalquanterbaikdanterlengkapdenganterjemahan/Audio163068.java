package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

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

public class Audio163068 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached, passing the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean sInitialized = true;
	
	// Data
	/*package*/ int themeColor = -1;

	// UI
	protected RecyclerView trackList;
	/**
	 * Owns the scroll position: savePlaybackState reads the first fully visible row from it, and
	 * refreshList scrolls it back to the stored row.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Looked up lazily from R.id.play; updatePlayPauseButtons shows it exactly when it hides the
	 * pause button, and the reverse.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private MenuItem refreshMenuItem;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no_track string to decide whether a stop or a new
	 * title should blank the display.
	 */
	private String statusText;
	private View trackInfoView;
	/**
	 * Set only from a non-white light swatch in onToolbarSwatchReady and used as the background of
	 * the music controls.
	 */
	private int toolbarColor;
	/**
	 * Colour for active controls: play, pause, prev, next, the title and both time labels, shuffle
	 * when on and repeat when not OFF. applyThemeColors replaces the initial value.
	 */
	private int tintColor = -536870913;
	/**
	 * Dimmer variant of tintColor for inactive shuffle and repeat indicators; applyThemeColors
	 * recomputes it whenever it sets tintColor.
	 */
	private int accentTint = -536870913;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the previous one
	 * instead of queueing another toast.
	 */
	private Toast toast = null;
	/**
	 * Ringtone request in flight: -1 for none, else 1 ringtone, 2 notification, 3 alarm, matching
	 * both the context-menu groups and the permission request codes. It survives the rationale
	 * dialog, the system settings screen and recreation (saved in onSaveInstanceState), and is
	 * reset to -1 when the request ends either way.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Playlist index of the track waiting for that permission, -1 when none; onActivityResult
	 * resumes the chain only when both this and the type are set.
	 */
	private int pendingPermissionIndex = -1;
	
	// Services and Music Player
	private Playlist playlist;
	/**
	 * Refreshed on every onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set from the binder in onServiceConnected and set to null only in onDestroy; a disconnect
	 * clears serviceBound but keeps this reference, so callers test the reference for null rather
	 * than the flag.
	 */
	private AudioService playerService;
	private AudioCacheService cacheService;
	/**
	 * True only between onServiceConnected and an unbind or disconnect.
	 */
	private boolean serviceBound = false;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Tracks the cache connection; callers check cacheService itself before calling the cache
	 * directly.
	 */
	private boolean cacheServiceBound;
	private CacheHandle pendingTask;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart does not
	 * bind twice and onStop still unbinds a bind that has not connected yet.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * These flags gate both the context-menu entries in onCreateContextMenu and their handlers in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private SetRingtoneReceiver ringtoneReceiver;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true the toolbar share action is always shown with its icon; when false the share item
	 * is removed from the menu.
	 */
	private boolean shareAsAction = true;
	private PlaylistManagerReceiver playlistReceiver;

	// Activity state
	/*package*/ String trackTitle;
	/*package*/ String trackAlbum;
	/*package*/ String trackArtist;
	/*package*/ String trackYear;
	/*package*/ String trackShoutcast;
	/*package*/ String trackDescription;
	/*package*/ AudioItem pendingTrackItem;
	/*package*/ TrackInfoTask trackInfoTask;
	/*package*/ volatile String lastBadHtml;
	/*package*/ boolean showingTrackInfo;
	/**
	 * Scroll offset of the track info dialog: saved from the live view in onSaveInstanceState,
	 * restored by a posted scrollTo in onPrepareDialog, and reset to 0 for each newly fetched
	 * track.
	 */
	int trackInfoScrollY;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Whether the refresh menu item is kept; set for expandable playlists and saved across
	 * recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * When true, the next onServiceConnected, or refreshList with a connected player, starts track
	 * 0 and clears the flag; onCreate resets it to false.
	 */
	private boolean refreshPending;
	private boolean playlistExpandable;
	/**
	 * Remembers a refresh-animation request made before the options menu existed;
	 * onCreateOptionsMenu replays it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Flipped on each blinker tick, so the current-time label alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Tied to the thread that constructs the activity, so runnables posted here run on the UI
	 * thread; the track-info callbacks post their dialog work through it.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;
	
	// Events
	private static String buildEventName() {
		// Gives "audio_event": "Audio" lowercased plus the "_event" suffix.
		return "Audio".toLowerCase() + "_event";
	}

	// Services
	private ServiceConnection playerConnection = new ServiceConnection() {
 		@Override
 		public final void onServiceConnected(ComponentName name, IBinder service) {
 			// Fully-connected
 			playerService = (AudioService) ((ServiceBinder) service).serviceReference.get();
 			serviceBound = true;
 	 		
 	 		// Get initial state
 	 		updateSeekBar();
 	 		// Starts the blinker from the service's current state, since the activity may connect
 	 		// to a player that is already paused on our list.
 	 		if (isPlayingCurrentPlaylist() && playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
 	 			if (blinker != null) blinker.start();
 	 		}
 	 		
 	 		// Get the playlist we should be playing
 	 		if (playlist != null && playerService != null) {
 	 			Playlist servicePlaylist = playerService.getPlaylist();
 	 			// An empty service gets our list with autoplay off and startIndex 0; a service
 	 			// holding a matching list has its instance adopted as ours, so both sides share
 	 			// one current index and state. A different, non-empty service list is left alone.
 	 			if (servicePlaylist == null || servicePlaylist.size() == 0) {
 	 				// Service seems to be empty: apply the list we have
 	 				playerService.setPlaylist(playlist);
 	 				playerService.startIndex = 0;
 	 				playerService.setAutoPlay(false);
	 			} else if (playlist.matches(servicePlaylist)) {
 	 				// Service has something: apply it to our adapter
 	 				playlist = servicePlaylist;
 	 				playerService.startIndex = 0;
 	 				playerService.setAutoPlay(false);
 	 				PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
 	 				if (adapter != null) {
 	 					adapter.setPlaylist(servicePlaylist);
 	 				}
 	 			}

 				// Kick off the playlist if needed
 				if (refreshPending) {
 					// Plays track 0 of this activity's playlist, which playTrackAt also installs
 					// in the service.
 					playTrackAt(0);
 					refreshPending = false;
 				}
 	 		}
 	 		
 	 		// Make sure we're displaying the correct -- and consistent -- shuffle and repeat mode indicators
 	 		updateShuffleIndicator(getShuffleMode());
 	 		updateRepeatIndicator(getRepeatMode());
 		}
 		
 		@Override
 		public final void onServiceDisconnected(ComponentName name) {
 			// Only the flag is cleared; playerService keeps its last reference until onDestroy.
 			serviceBound = false;
 		}
 	};
 	
	private ServiceConnection cacheConnection = new ServiceConnection() {
 		@Override
 		public final void onServiceConnected(ComponentName name, IBinder service) {
 			// Fully-connected
 			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			// Once connected, the cache index stored under "Audio163068_cache.dat" is requested;
			// CacheSyncTask and the context-menu cache actions call cacheService directly only
			// while it is set.
			cacheServiceBound = true;
			
			// Load up our cache index
			cacheService.requestLoad("Audio163068_cache.dat");
 		}
 		
 		@Override
 		public final void onServiceDisconnected(ComponentName name) {
 			// The pending cache task is dropped along with the connection; cacheService itself is
 			// not cleared here.
 			cacheServiceBound = false;
 			pendingTask = null;
 		}
 	};
 	
 	// Reflection
 	private void loadPlaylist(long maxAgeMillis) {
 		// Asks the playlist manager service to load the saved playlist file under the given
 		// maximum age. onCreate passes 0 while track info is shown or pending and 86400000 (24
 		// hours in milliseconds) otherwise, as does onRestart. The reply reaches
 		// PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers a
 		// full expandPlaylist.
 		Intent serviceIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163068.PlaylistManager.action.LOAD", null, this, Audio163068_PlaylistManager.class);
 		serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163068_playlist.json");
 		serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
 	}
 	
 	/**
 	 * Worked example: title "T", artist "A", year "Y", no album gives "T (A, Y)". Metadata follows
 	 * the order artist, album, year. With no title the URI is used. A null item, or one with no
 	 * title and no URI, gives an empty string; other text is wrapped in listening_to.
 	 */
 	private String buildNowPlayingText(AudioItem item) {
 		String nowPlayingText = "";

 		// Sanity checks
 		if (item == null) {
 			return "";
 		}

 		if (item.title != null && item.title.length() > 0) {
 			nowPlayingText = item.title;
 				
 			// Get metadata (if present)
 			String artist = item.artist;
 			String album = item.album;
 			String year = item.year;
 				
 			// Build the title string according to the metadata we have
 			boolean haveArtist = (artist != null && artist.length() > 0);
 			boolean haveAlbum = (album != null && album.length() > 0);
 			boolean haveYear = (year != null && year.length() > 0);

 			// Example with no artist: album "B" and year "Y" give "T (B, Y)"; with none of the
 			// three, no parentheses are added.
 			if (haveArtist || haveAlbum || haveYear) {
 				nowPlayingText += " (";
 				
 				// Take all the metadata we have, in order of preference
 				if (haveArtist) {
 					nowPlayingText += artist;
 					if (haveAlbum) nowPlayingText += ", " + album;
 					if (haveYear) nowPlayingText += ", " + year;
 				} else if (haveAlbum) {
 					nowPlayingText += album;
 					if (haveYear) nowPlayingText += ", " + year;
 				} else if (haveYear) {
 					nowPlayingText += year;
 				}

 				nowPlayingText += ")";
 			}

 			// If we have a URL, add it
 			if (item.isRemote()) {
 				// Remote items get their URL appended after a space, e.g. "T (A, Y)", a space,
 				// then the URL; the title check above means the text is never empty here.
 				if (nowPlayingText.length() > 0) nowPlayingText += " ";
 				nowPlayingText += item.url;
 			}
 		} else if (item.url != null && item.url.length() > 0) {
 			// Without a title the URL stands alone; metadata is not used in this branch.
 			nowPlayingText = item.url;
 		}
 			
 		// The listening_to format wraps only non-empty text; callers such as the share actions
 		// test for the empty result and supply a fallback.
 		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
 	}
 	
 	// Permissions
 	private void getReadWritePermission(int requestCode, int itemIndex) {
 		// Stored before any dialog so the asynchronous callbacks (the rationale dialog and
 		// onRequestPermissionsResult) know which track and ringtone type to use.
 		pendingPermissionType = requestCode;
 		pendingPermissionIndex = itemIndex;
 		
 		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
 			// When the system suggests an explanation, a confirm dialog comes first; OK repeats
 			// the request with the stored type as request code, and Cancel or dismissal clears the
 			// pending request.
 			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
 				showConfirmDialog(getString(R.string.file_save_permission_request),
 							new DialogInterface.OnClickListener() {
 								@Override
								public final void onClick(DialogInterface dialog, int which) {
 									// showConfirmDialog passes this one listener for both OK and
 									// Cancel, so the button is told apart by which.
 									if (which == DialogInterface.BUTTON_POSITIVE) {
 										ActivityCompat.requestPermissions(Audio163068.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
 									} else {
 										pendingPermissionType = -1;
 										pendingPermissionIndex = -1;
 									}
 								}
 							},
 							new DialogInterface.OnCancelListener() {
 								@Override
								public final void onCancel(DialogInterface dialog) {
 					 				pendingPermissionType = -1;
 					 				pendingPermissionIndex = -1;
 								}
 							});
 			} else {
 				// The result arrives in onRequestPermissionsResult under this request code, 1, 2
 				// or 3.
 				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
 			}
 		} else {
 			// We already have permission, so just do the ringtone
 			switch (requestCode) {
 				// Request codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm;
 				// any other code sets nothing but still clears the pending request below.
 				case 1:
 					setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
 					break;

 				case 2:
 					setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
 					break;

 				case 3:
 					setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
 					break;
 			}
 			
			// Now clean up
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
 	}
 	
	/**
	 * Used when WRITE_SETTINGS is not yet granted: OK opens the system screen for this package
	 * with request code 50, and onActivityResult then continues with the storage permission check
	 * for the stored type and index.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		pendingPermissionType = requestCode;
		pendingPermissionIndex = itemIndex;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int which) {
									switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
											goToSettings.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
											startActivityForResult(goToSettings, 50);
											break;
										
										default:
			 								pendingPermissionType = -1;
			 				 				pendingPermissionIndex = -1;
											break;
									}
								}
			 				},
			 				new DialogInterface.OnCancelListener() {
			 					@Override
								public final void onCancel(DialogInterface dialog) {
	 				 				pendingPermissionType = -1;
	 				 				pendingPermissionIndex = -1;
			 					}
			 				});
	}
 	
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		// Checks run in order: storage mounted, a playlist, a valid index, not a live stream, and
		// telephony for the ringtone type only; the first failure shows its own toast and stops
		// the work.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService does the actual work; it receives the item, the
						// playlist folder and the ringtone type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// getRingtoneTypeName throws for anything other than the three RingtoneManager types,
			// so only those may reach these toasts.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
 	
 	// State
 	private void savePlaybackState() {
 		// Skipped entirely before onCreate has created the layout manager.
 		if (layoutManager != null) {
 			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
 			// No fully visible row, as with an empty list, gives -1, stored as 0 so refreshList
 			// scrolls to the top.
 			if (listIndex == -1) {
 				listIndex = 0;
 			}
 			
 			// getPreferences is private to this activity; refreshList reads listIndex back from
 			// the same file, while shuffle and repeat modes live in a separately named preferences
 			// file.
 			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
 			if (prefs != null) {
 				SharedPreferences.Editor editor = prefs.edit();
 				if (editor != null) {
 					editor.putInt("listIndex", listIndex);
 	 				if (playlist != null) {
 	 					editor.putString("playerState", playlist.playbackState.name());
 	 					editor.putInt("currentTrack", playlist.getCurrentIndex());
 	 				}
 					// commit writes synchronously, so the values are on disk before the pause
 					// continues.
 					editor.commit();
 	 			}
 			}
 		}
 	}

 	// Ownership
 	private boolean isPlayingCurrentPlaylist() {
		// Main guard of the screen: player broadcasts are ignored, the controls show paused, and
		// next/prev move only the local list whenever the service is not on a playlist matching
		// ours.
		return (playerService != null && playlist != null && playlist.matches(playerService.getPlaylist()));
 	}
 	
 	// Properties
 	private boolean canWriteSettings() {
 		// Before Android 6.0 WRITE_SETTINGS needs no runtime grant, so true is returned.
 		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
 			return Settings.System.canWrite(this);
 		} else {
 			return true;
 		}
 	}
 	
 	private boolean hasTelephony() {
 		// Only PHONE_TYPE_NONE counts as no telephony; that hides the ringtone menu entry and
 		// refuses setting a ringtone.
 		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
 		// Unknown, so assume it has telephony
 		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
 	}

	private boolean cachedFileExists(String trackKey) {
		// False when the cache service is not connected or the key is empty; otherwise checks the
		// disk for the file at the path the service reports.
		return cacheService != null && trackKey != null && trackKey.length() > 0 && new File(cacheService.getFilePath(trackKey)).exists();
	}

 	// Rendering
	private void startRefreshAnimation() {
		// Without the menu item yet, the request is remembered in startProgressWhenReady for
		// onCreateOptionsMenu.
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
		
		// Cleared even without a menu item so a later menu creation does not replay a finished
		// refresh.
		startProgressWhenReady = false;
	}

	private void setTrackTitle(String title) {
		// statusText is stored first so the title survives in saved state even before the view
		// exists.
		statusText = title;
		// The view is cached; onStop and playTrackAt set the field to null so the next call looks
		// it up again.
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}
	
	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}
	
	private boolean hasNewHtml(String html) {
		// Returns false for a URL equal to lastBadHtml, the last live stream whose metadata came
		// back empty, so onPrepareDialog skips a repeat fetch for it.
		return (html != null && !html.equals(lastBadHtml));
	}
	
	private void applyThemeColors(int statusBarColor) {
		// Get the appropriate colors
		if (statusBarColor == -1) {
	        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
	        if (resId != 0) {
				tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
	        }
		} else {
			tintColor = statusBarColor;
		}
		
		// Calculate tint for the accent color
		accentTint = tintColor;
		// accentTint starts equal to tintColor and is replaced by the theme's inactive variant
		// when the toolbar theme attribute resolves.
		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
			accentTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), tintColor);
        }
		
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(tintColor);
			
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(tintColor);
			
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		// Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator switch them to tintColor when the mode is on.
		if (imageView != null) imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
			
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
			
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(tintColor);
	}

	//--------
	// Blinker
	//--------

	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick applies the current state and then flips it, so the label alternates;
			// every stop path also forces VISIBLE so stopping mid-blink cannot leave it hidden.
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

	//---------------
	// Broadcast Receivers
	//---------------

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Registered between onStart and onStop for the five player broadcasts.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every action, errors included, is dropped unless the service is on a playlist
			// matching ours, so a player serving another list does not drive these controls.
			if (!isPlayingCurrentPlaylist()) return;

			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
				intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
				
				// The state extra must be a PlaybackState name: Enum.valueOf throws on null or on
				// an unknown name.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
	            	case Playing:
	            		// Playing refreshes duration and position, and updateSeekBar schedules the
	            		// one-second progress updater while the player plays; the paused blink
	            		// stops.
	            		updateSeekBar();
	            		updatePlayPauseButtons(true);
	            		if (blinker != null && currentTimeView != null) {
	            			blinker.stop();
		            		currentTimeView.setVisibility(View.VISIBLE);
	            		}
	            		break;
	            		
	            	case Paused:
	            		updatePlayPauseButtons(false);
	            		// Paused keeps the last position and starts blinking the time label.
	            		if (blinker != null) blinker.start();
	            		break;

	            	case Preparing:
	            		if (playerService != null) {
	            			// Preparing shows the new title at once and resets position and time
	            			// to zero before the new track reports its duration.
	            			setTrackTitle(playerService.getNowPlayingText());
	            		}
	            		updatePlayPauseButtons(true);
                		if (blinker != null && currentTimeView != null) {
                			blinker.stop();
    	            		currentTimeView.setVisibility(View.VISIBLE);
                		}
                		if (seekBar != null) {
                			seekBar.setProgress(0);
                		}
            			setCurrentTime("0:00");
	            		break;
	            		
	            	case Stopped:
	            		// Reset the seekbar
	                	if (seekBar == null) {
		                	// seekBar is null after onStop, so it is looked up again here.
		                	seekBar = (SeekBar)findViewById(R.id.seekbar);
	                	}
	                	if (seekBar != null) {
	                		seekBar.setProgress(0);
	                	}

	                	// Reset the time display
	                	setCurrentTime("0:00");

	            		// Update the play/pause/stop button
		            	updatePlayPauseButtons(false);
		            	
		            	// Stop the blinker
                		if (blinker != null && currentTimeView != null) {
                			blinker.stop();
    	            		currentTimeView.setVisibility(View.VISIBLE);
                		}

	            		// Clear the title text, if we need to
	            		if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	            			// The title is blanked unless it already shows the no_track
	            			// placeholder.
	            			setTrackTitle("");
	            		}
						break;

					default:
						break;
				}

        		// Update the track list display
        		RecyclerView.Adapter adapter = trackList.getAdapter();
        		// Rows are redrawn so the list can show the new playback state.
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
			}
			
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar maximum, which
					// updateSeekBar sets from getDuration; TimeFormatter turns it into the label
					// text.
					int seekPos = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                	seekBar.setProgress(seekPos);

					String timeText = TimeFormatter.format(seekPos);
	            	setCurrentTime(timeText);
				}
			}
			
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
            	// A non-empty title is replaced by "" when the player is stopped and the screen
            	// shows something other than the placeholder; a missing or empty title becomes the
            	// no_track string.
            	if (nowPlayingText != null && nowPlayingText.length() != 0) {
            		// Player has a title for us
            		if (playerService != null && playerService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            			nowPlayingText = "";
            		}
            	} else {
            		// Player does not have a title
            		nowPlayingText = getString(R.string.no_track);
            	}

            	// Update the UI
            	setTrackTitle(nowPlayingText);
			}
			
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {
			}
			
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
				// Player error messages replace the title text; a missing message leaves it
				// unchanged.
				if (message != null) {
	        		setTrackTitle(message);
	        	}
			}
        }	
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
        }	
	}
	
	//--------------------
	// Activity Overrides
	//--------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio163068_activity_title);

		// Inflate the music controls and set them up for later
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		// The controls are inflated from a stub; if inflation returns nothing the stub is hidden.
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout file.
			musicControlsStub.setInflatedId(ViewStub.NO_ID);
			View controlsView = musicControlsStub.inflate();
			if (controlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		
		// Transport and indicator buttons all route to onClick, which dispatches on the view id.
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
		
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
        	imageButton.setOnClickListener(this);
        }
		
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
        	imageButton.setOnClickListener(this);
        }
		
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
        	imageButton.setOnClickListener(this);
        }
		
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
        	imageButton.setOnClickListener(this);
        }
        
        // Get UI handles
		trackList = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that content changes do not change its own size, so
		// it can skip relayout of the whole view.
		trackList.setHasFixedSize(true);

	    layoutManager = new LinearLayoutManager(this);
	    trackList.setLayoutManager(layoutManager);
        
        // Get the base theme color
		if (themeColor == -1) {
			// Resolved once; the theme id feeds the share fallback text through
			// ThemeHelper.getThemeName.
			themeColor = ThemeHelper.getThemeId(this);
		}
		
		// Restore our state, if available
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
			pendingPermissionIndex = savedInstanceState.getInt("PendingPermissionIndex", -1);
			
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info counts as being restored when a fetch was pending (the item parcel was
			// saved) or the info dialog was open.
			restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
			
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// Saved title text is shown again right away.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		
		// Get our playlist up and going
		refreshPending = false;
    	// While the manager is still loading, this activity waits for its broadcast instead of
    	// starting another load.
    	if (!Audio163068_PlaylistManager.isLoading(this)) {
    		// Figure out if the playlist has Reflection sources
    		playlistExpandable = Playlist.isExpandable(this, R.array.Audio163068_track_types, R.array.Audio163068_track_files);
    		// Expandable lists come from the manager service; static ones are built here
    		// synchronously from four resource arrays and shown at once.
    		if (playlistExpandable) {
    			// This is a dynamic playlist
    			refreshNeeded = true;

    			// Load from file, ignoring its age while track info is shown or pending
    			loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
    		} else {
    			// This is a static playlist
    			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    			// expandPlaylist gives its expander this same id.
    			expander.id = "Audio163068/playlist_593566_417767_163068";
    			Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Audio163068_track_files, R.array.Audio163068_track_titles, R.array.Audio163068_track_descriptions, R.array.Audio163068_track_types);
    			loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    			loadedExpander.shuffleMode = getShuffleMode();
    			// Modes come from the saved preferences, not from the resources.
    			loadedExpander.repeatMode = getRepeatMode();
    			loadedExpander.className = getClass().getName();
    			playlist = loadedExpander.build();
    	    	
        		// Do it
        		refreshList();
    		}
    	} else {
    		// Playlist load is in progress:
    		
    		// Don't recompute the flags when we're restoring from saved state
    		if (savedInstanceState == null) {
   				// With saved state these flags were restored above; on a fresh start they are
   				// computed here, and refreshNeeded follows playlistExpandable.
   				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio163068_track_types, R.array.Audio163068_track_files);
   			}

   			// Only an expansion in progress, not a plain load, shows the refresh animation.
   			if (Audio163068_PlaylistManager.isExpanding(this)) {
    			// Inform user
    			startRefreshAnimation();
    		}
   		}
        
		// Change hardware volume keys to only affect the music stream volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Show ads
		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Track which way we came in on
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();  
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// Apply the theme colors to the music controls
		applyThemeColors(-1);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Figure out what kind of player we're running
		playerType = PodcastPreferences.getPlayMode(this);
		
		// Bind services as needed
		if (!serviceBound && !serviceBindRequested) {
			// Music
			serviceBindRequested = true;
			// The intent carries the START action and player type 0; BIND_AUTO_CREATE creates the
			// service when needed, and playerConnection fills playerService.
			Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		
	    // Each receiver is registered once per start; onStop unregisters it and sets it to null so
	    // the next onStart registers a fresh one.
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
			IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163068.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163068.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163068.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			
			if (playlistReceiver != null) {
				registerAppReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the controls from whatever service reference is held; onServiceConnected
		// repeats it once the binding completes.
		updateSeekBar();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Scroll row and playback state are saved on every pause, not only on exit.
		super.onPause();
		
		// Save the list position & other state
		savePlaybackState();
		
		// Clear out our "recreation" state
		retainingInstance = false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Save the playlist out
		if (playlistExpandable && !Audio163068_PlaylistManager.isSaving(this)) {
			// Expandable lists are handed to the manager to save on every stop unless the manager
			// reports it is already saving.
			savePlaylist();
		}
		
		// Kill cache tasks
		if (cacheSyncTask != null)
		{
			// cancel(true) may interrupt the background loop, which also checks isCancelled before
			// each track.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbind from any services we're bound to
        if (serviceBound || serviceBindRequested) {
    	    // Unbinding also covers a bind that was requested but has not connected; both flags
    	    // are cleared so onStart binds again.
    	    unbindService(playerConnection);
    	    serviceBound = false;
    	    serviceBindRequested = false;
	    }
		// onServiceConnected starts the blinking again when paused.
		if (blinker != null) blinker.stop();
		// The blinker may have left the label invisible.
		if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
        
		// Unregister our broadcast receivers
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
        
        // Drop view references so they are looked up again
        trackTitleView = null;
        // Cleared view fields force fresh lookups after the next start.
        seekBar = null;
        
    	// Clear refresh
    	stopRefreshAnimation();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		
		// The parcel exists only while a track-info fetch is pending; onCreate uses its presence
		// to treat track info as being restored.
		if (pendingTrackItem != null) {
			savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putInt("PendingPermissionType", pendingPermissionType);
		savedState.putInt("PendingPermissionIndex", pendingPermissionIndex);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise no
		// TrackInfoScrollY entry is written.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackTitle);
		savedState.putString("TrackInfoAlbum", trackAlbum);
		savedState.putString("TrackInfoArtist", trackArtist);
		savedState.putString("TrackInfoYear", trackYear);
		savedState.putString("TrackInfoShoutcast", trackShoutcast);
		savedState.putString("TrackInfoDescription", trackDescription);
		savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState) {		
		super.onRestoreInstanceState(savedState);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Only sets the flag; whatever the superclass retains is returned unchanged.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is either pinned to the toolbar with the share icon or removed, depending on
		// shareAsAction.
		if (shareAsAction) {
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
		
		// Special case: Refresh
		if (refreshNeeded) {
			// Kept so start/stopRefreshAnimation can expand and collapse its action view; a start
			// request made earlier is replayed now that the item exists.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			// Without refresh support the field is cleared, so the animation methods only record
			// requests.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
       	// Show player-related items
       	MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		// Radio items are checked from the stored preferences each time the menu opens, so the
		// marks follow changes made with the indicator buttons.
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				// Get the current shuffle mode
				MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
		        
		        if (item != null) {
		        	// Set the current shuffle mode
		        	item.setChecked(true);
		        }
			}
		}

		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				// Get the current repeat mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Unknown repeat modes fall back to the Off entry.
				int repeatModeId = R.id.repeat_mode_off;
				switch (repeatMode) {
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
				}

				// Navigate to the submenu item we need to check
				MenuItem item = subMenu.findItem(repeatModeId);
		        if (item != null) {
		        	// Set the current repeat mode
		        	item.setChecked(true);
		        }
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean retVal = false;

		// onCreateContextMenu adds each entry with the track index as item id and the action as
		// group id, so both are decoded here; an item id of -1 goes straight to the superclass.
		final int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			retVal = true;
			
			switch (item.getGroupId()) {
				// Track info sets pendingTrackItem and opens progress dialog 3; onPrepareDialog
				// then starts the metadata fetch for it.
				case 6: {
					// Track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioItem.type.isLiveStream()) {
								pendingTrackItem = audioItem;
								showDialog(3);
							} else {
								pendingTrackItem = audioItem;
								showDialog(3);
							}
						}
					}
					break;
				}
					
				// Ringtone, notification and alarm share one chain: WRITE_SETTINGS first (through
				// the system screen if missing), then the storage permission, then setAsRingtone.
				case 1:
					// Ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							getReadWritePermission(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
					
				case 2:
					// Notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							getReadWritePermission(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
					
				case 3:
					// Alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							getReadWritePermission(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
					
				case 4: {
					// Share
					Intent shareIntent = null;
			    	if (shareEnabled) {
			    		if (playlist != null) {
			    			AudioItem audioItem = playlist.getItem(trackIndex);
			    			if (audioItem != null) {
			        			// Build the text
			    				String nowPlayingText = buildNowPlayingText(audioItem);
			    	    		// An item with no title and no URL yields empty text, so the theme
			    	    		// name is shared instead.
			    	    		if (nowPlayingText.length() == 0) {
			    	    			nowPlayingText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
			    	    		}
				    	
			    				// Now set up the intent
			    				shareIntent = new Intent(Intent.ACTION_SEND);
			    				shareIntent.setType("text/plain");
			    				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			    			} else {
			    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			    			}
			    		} else {
			    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			    		}
	
			    		if (shareIntent != null) {
			    	    	startActivity(shareIntent);
			    		}
			    	}
					break;
				}

				// With the cache service bound it is called directly; otherwise a DOWNLOAD intent
				// starts the service. Non-cacheable items and live streams are skipped.
				case 11: {
					// Cache and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								// The third argument plays the role of the AUTOPLAY extra in the
								// intent path: true here, false for group 12.
								cacheService.download(audioItem.url, false, true);
							} else {
								Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
								startService(intent);
							}

							buildEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}

				case 12: {
					// Cache without playing
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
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
				}
					
				// Cancelling works only through the bound cache service; there is no intent path.
				case 13: {
					// Cancel caching
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				}
					
				// Play and stream both go through playTrackAt.
				case 14:
					// Play
					playTrackAt(trackIndex);
					buildEventName();
					getActivityTitleForAnalytics();
					break;
					
				case 15:
					// Stream
					playTrackAt(trackIndex);
					buildEventName();
					getActivityTitleForAnalytics();
					break;
					
				case 16:
					// Pause the current track
					if (playerService != null && playlist != null) {
						// Pause and stop act only when the service is on our list and this row is
						// its current track; other rows are ignored.
						if (playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							playerService.startIndex = 0;
							playerService.setAutoPlay(false);
							startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
						}
					}
					break;
					
				case 17:
					// Stop the current track
					if (playerService != null && playlist != null) {
						if (playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							playerService.startIndex = 0;
							playerService.setAutoPlay(false);
							startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
						}
					}
					break;
					
				// The current track is also seeked to 0 in the player; any track has its cached
				// progress reset when the cache service is bound; the list redraws only if one of
				// these happened.
				case 18: {
					// Rewind the track to its start
					if (playerService != null && playlist != null) {
						boolean needsUiRefresh;
						if (playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							playerService.startIndex = 0;
							playerService.setAutoPlay(false);
							playerService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
							needsUiRefresh = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
							needsUiRefresh = true;
						} else {
							needsUiRefresh = false;
						}

						// Update the display, if needed
						if (needsUiRefresh) {
		    				RecyclerView.Adapter adapter = trackList.getAdapter();
		    				if (adapter != null) {
		    					adapter.notifyDataSetChanged();
		    				}
						}
					}
					break;
				}

				// Deleting the cached copy goes to the bound service, or to a DELETE intent when
				// it is not bound.
				case 19: {
					// Delete the cached file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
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
				}

				default:
					// Unknown groups are passed to the superclass.
					retVal = super.onContextItemSelected(item);
					break;
			}
		} else {
			retVal = super.onContextItemSelected(item);
		}
		
		return retVal;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// Example: a player track titled "T" that is remote gives listening_to("T"), a space,
			// then its URL. With no track in the player, the playlist's current item is formatted
			// by buildNowPlayingText, and empty text falls back to the theme name.
			case R.id.share: {
			   	String nowPlayingText = "";
		    	if (playerService != null && playerService.hasTrack()) {
		    		// Get the currently-playing track
		    		String title = playerService.getNowPlayingText();
		    		// The no_track placeholder is never shared as a title.
		    		if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
		    			nowPlayingText = getString(R.string.listening_to, title);
		    		}
		    		
		    		// Add any current stream URL
		    		AudioItem audioItem = playerService.getCurrentItem();
		    		if (audioItem != null && audioItem.isRemote()) {
		    			if (nowPlayingText.length() > 0) nowPlayingText += " ";
		    			nowPlayingText += audioItem.url;
		    		}
		    	} else {
	    			if (playlist != null && playlist.getCurrentIndex() != -1) {
		    			nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
		    		}
		    	}
		    	
	    		if (nowPlayingText.length() == 0) {
	    			nowPlayingText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
	    		}
		    	
    			// Now set up the intent
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
		    	startActivity(shareIntent);

				handled = true;
				break;
			}
				
			case R.id.repeat_mode_all:
				// Repeat entries count as handled only when a playlist exists; otherwise the
				// superclass also sees them.
				if (playlist != null) {					
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					
					handled = true;
				}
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
				
			case R.id.shuffle_mode_off:
				// Shuffle entries leave handled false, so the superclass is also offered them
				// after the mode changes.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
				
			// The scroll row is saved before the manager rebuilds the list, so refreshList can
			// scroll back after PLAYLIST_EXPANDED.
			case R.id.refresh:
				// The user wants the playlist refreshed
				savePlaybackState();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
				
			case R.id.stop:
				if (playerService != null) {
					startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
				}
				
				// Flag it as handled
				handled = true;
				break;
				
			case R.id.goto_current_track:
	            // This entry only shows the no_current_track toast.
	            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	            handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			case 2:
				// Dialog 2 is filled only while showingTrackInfo is set and onCreateDialog has
				// inflated the view. Each section (heading, line, text) is shown for a non-empty
				// value and hidden otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					// Track title
			        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			        if (textView != null) {
			        	// A missing title shows the track_has_no_title text.
			        	if (trackTitle != null && trackTitle.length() > 0) {
			        		textView.setText(trackTitle);
			        	} else {
			        		textView.setText(getString(R.string.track_has_no_title));
			        	}
			        }
		        
			        // Artist
			        View heading = trackInfoView.findViewById(R.id.artist_heading);
			        View line = trackInfoView.findViewById(R.id.artist_line);
			        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			        if (trackArtist != null && trackArtist.length() > 0) {
		        		if (heading != null) heading.setVisibility(View.VISIBLE);
		        		if (line != null) line.setVisibility(View.VISIBLE);
		        		if (textView != null) {
        					textView.setText(trackArtist);
        					textView.setVisibility(View.VISIBLE);
	        			}
			        } else {
		        		if (heading != null) heading.setVisibility(View.GONE);
		        		if (line != null) line.setVisibility(View.GONE);
		        		if (textView != null) textView.setVisibility(View.GONE);
			        }
			        
			        // Album
			        heading = trackInfoView.findViewById(R.id.album_heading);
			        line = trackInfoView.findViewById(R.id.album_line);
			        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			        if (trackAlbum != null && trackAlbum.length() > 0) {
		        		if (heading != null) heading.setVisibility(View.VISIBLE);
		        		if (line != null) line.setVisibility(View.VISIBLE);
		        		if (textView != null) {
        					textView.setText(trackAlbum);
        					textView.setVisibility(View.VISIBLE);
	        			}
			        } else {
		        		if (heading != null) heading.setVisibility(View.GONE);
		        		if (line != null) line.setVisibility(View.GONE);
		        		if (textView != null) textView.setVisibility(View.GONE);
			        }
			        
			        // Year
			        heading = trackInfoView.findViewById(R.id.year_heading);
			        line = trackInfoView.findViewById(R.id.year_line);
			        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			        if (trackYear != null && trackYear.length() > 0) {
		        		if (heading != null) heading.setVisibility(View.VISIBLE);
		        		if (line != null) line.setVisibility(View.VISIBLE);
		        		if (textView != null) {
        					textView.setText(trackYear);
        					textView.setVisibility(View.VISIBLE);
	        			}
			        } else {
		        		if (heading != null) heading.setVisibility(View.GONE);
		        		if (line != null) line.setVisibility(View.GONE);
		        		if (textView != null) textView.setVisibility(View.GONE);
			        }
			        
			        // ShoutCast
			        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			        line = trackInfoView.findViewById(R.id.shoutcast_line);
			        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			        if (trackShoutcast != null && trackShoutcast.length() > 0) {
		        		if (heading != null) heading.setVisibility(View.VISIBLE);
		        		if (line != null) line.setVisibility(View.VISIBLE);
		        		if (textView != null) {
        					textView.setText(trackShoutcast);
        					textView.setVisibility(View.VISIBLE);
	        			}
			        } else {
		        		if (heading != null) heading.setVisibility(View.GONE);
		        		if (line != null) line.setVisibility(View.GONE);
		        		if (textView != null) textView.setVisibility(View.GONE);
			        }
			        
			        // Track description
			        heading = trackInfoView.findViewById(R.id.description_heading);
			        line = trackInfoView.findViewById(R.id.description_line);
			        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			        if (trackDescription != null && trackDescription.length() > 0) {
		        		if (heading != null) heading.setVisibility(View.VISIBLE);
		        		if (line != null) line.setVisibility(View.VISIBLE);
		        		if (textView != null) {
        					textView.setText(trackDescription);
        					textView.setVisibility(View.VISIBLE);
        					
	        				// The scroll is posted so it runs after the dialog's layout pass with
	        				// the new description text.
	        				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
		        		if (heading != null) heading.setVisibility(View.GONE);
		        		if (line != null) line.setVisibility(View.GONE);
		        		if (textView != null) textView.setVisibility(View.GONE);
			        }
				}
				break;
				
			case 3: {
				// Dialog 3 is the progress dialog, and preparing it starts the fetch for
				// pendingTrackItem. The fetch paths report through showTrackInfo, which removes
				// this dialog and opens dialog 2; with no item the dialog is removed directly.
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					// Live streams are fetched with MetadataFetchTask unless this URL is the one
					// whose last fetch came back empty, in which case empty info is shown at once.
					if (item.type.isLiveStream()) {
						// Check the stream against the last page we failed to read
						if (hasNewHtml(item.url)) {
							pendingTrackItem = item;
							MetadataFetchTask streamTask = new MetadataFetchTask(new MetadataFetchTask.DownloadListener() {
								@Override
								public final void onMetadataLoaded(TrackMetadata metadata) {
									showTrackInfo(item, metadata);
								}
							});
							// Stored so cancelling the progress dialog, or onDestroy, can cancel
							// the task.
							trackInfoTask = streamTask;
							streamTask.execute(new String[] { item.url });
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						pendingTrackItem = item;
						// One listener serves both the asset and the remote task.
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public final void onTrackInfo(TrackInfo info) {
								// The file's tags are not shown: the dialog gets no stream metadata.
								showTrackInfo(item, TrackMetadata.empty());
							}
						};
						if (item.isAsset()) {
							// Get metadata from local asset
							AssetMetadataTask assetTask = new AssetMetadataTask(listener);
							trackInfoTask = assetTask;
							
			                // Build the full path string for the track
			                try {
			                	// Example: folder "audio" and url "t1.mp3" open "audio/t1.mp3" in
			                	// the assets; a null or empty folder uses the url as is.
			                	String fullPath = item.url;
			                	String folder = playlist != null ? playlist.folder : null;
			        			if (folder != null && !"".equals(folder)) {
			        				fullPath = folder + "/" + fullPath;
			        			}
			        			// openFd throws IOException for a missing asset; the catch clears
			        			// the task state and still shows the info dialog with empty
			        			// metadata, posted through uiHandler.
			        			assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
		        			} catch (IOException e) {
		        				e.printStackTrace();
		        				
		        				// Clean up appropriately
		        				trackInfoTask = null;
								pendingTrackItem = null;
								
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public final void run() {
											showTrackInfo(item, TrackMetadata.empty());
										}
									});
								}
		        			}
						} else {
							// Get metadata from remote source
							RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
							trackInfoTask = remoteTask;
							// Tracks that are not assets are read from their URL with
							// RemoteMetadataTask.
							remoteTask.execute(new String[] { item.url });
						}
					}
				} else {
					// With no item there is nothing to fetch, so the progress dialog is removed in
					// a later pass of the UI thread.
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
				
			default:
				break;
		}
	}

	/**
	 * Clears the fetch state, then on the UI thread swaps progress dialog 3 for info dialog 2,
	 * filling the track fields that onPrepareDialog reads.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// We're done with the fetch task
		trackInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			// Posting to uiHandler puts the dialog swap and field updates on the UI thread,
			// whichever thread calls this method.
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					String lineSep = System.getProperty("line.separator");
					// TrackMetadata.empty() is compared by identity, so only null or that shared
					// instance means no metadata.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						// Prepare to display it
						if (metadata.getSongTitle().length() > 0) {
							// Example: item title "Radio" and song "Song" give "Radio", two line
							// separators, then "Song".
							trackTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
						} else {
							trackTitle = item.title;
						}
						
						// Set up ShoutCast info
						StringBuilder shoutCastBuilder = new StringBuilder();
						// An online value of 0 shows offline; any other value shows online.
						shoutCastBuilder.append(metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						shoutCastBuilder.append(lineSep);
						shoutCastBuilder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
						shoutCastBuilder.append(lineSep);
						shoutCastBuilder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
						shoutCastBuilder.append(lineSep);
						shoutCastBuilder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
						shoutCastBuilder.append(lineSep);
						shoutCastBuilder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
						trackShoutcast = shoutCastBuilder.toString();
					} else {
						trackTitle = item.title;
						trackShoutcast = "";
					}
					
					// Artist, album and year are always blank here, so onPrepareDialog hides those
					// sections; the description comes from the playlist item.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
	        		// showingTrackInfo is set first because onPrepareDialog fills dialog 2 only
	        		// when it is true.
	        		showDialog(2);
					
					// An empty result for a live stream is remembered so the next request for it
					// skips the fetch (see hasNewHtml).
					if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())) {
						lastBadHtml = item.url;
					}
				}
			});
		}
	}
	
    /**
     * Receives the manager's replies while the activity is started; registered in onStart and
     * unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean needPlayer = false;
			String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163068.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only hand the list to the player if it has none or is already playing this one
				if (playerService != null && ((playerService.getPlaylist() == null) || playerService.getPlaylist().matches(playlist))) {
					needPlayer = true;
				}

				// Always use the current user settings for repeat state, etc.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// The manager hands the result over through a static getter rather than the
				// intent.
				Playlist newPlaylist = Audio163068_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Saved preferences override the modes stored with the loaded list.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
	            	// applyPlaylist first reconciles the new list with what the service holds and
	            	// carries the current index over; refreshList then rebinds the adapter and
	            	// restores the scroll row.
	            	applyPlaylist(playlist);
					refreshList();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
	            	// The loaded list is saved back at once with the modes just applied.
	            	savePlaylist();
					
					if (needPlayer) {
						// Installs this instance in the player even when applyPlaylist returned
						// early because the service list matched only the old one.
						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;
					}
					
					updateSeekBar();

					// A player already paused on this list resumes the blinking time label.
					if (playerService != null && isPlayingCurrentPlaylist() && playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
		 	 			if (blinker != null) blinker.start();
					}
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Kick off an async playlist refresh
				expandPlaylist();
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163068.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163068.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Only hand the list to the player if it has none or is already playing this one
				if (playerService != null && ((playerService.getPlaylist() == null) || playerService.getPlaylist().matches(playlist))) {
					needPlayer = true;
				}

				// Always use the current user settings for repeat state, etc.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Update the UI
				Playlist newPlaylist = Audio163068_PlaylistManager.getPlaylist();
				// Same steps as PLAYLIST_LOADED except that the result is not saved here and the
				// seek bar and blinker are not refreshed; expandPlaylist already asks the manager
				// to save after expanding.
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
	            	applyPlaylist(playlist);
					refreshList();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (needPlayer) {
						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;
					}
				}

				// Got it, so stop the expand animation
				stopRefreshAnimation();
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163068.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status must be a PlaylistStatus name; only ERROR_EXPANDING stops the
					// refresh animation, other statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					
					switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action);
			}
		}
    }
    
	//---------------
	// Threading Cruft
	//---------------

	// Brings the cache state of every track in line with the player
	final class CacheSyncTask extends AsyncTask {
		/*package*/ Audio163068 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean notifyUi;
			
			// Sanity checks
			if (activity.playlist != null && activity.cacheService != null) {
				// Cache settings are read once per run.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.playerService != null) {
					// Get current track, if we're playing our list
					boolean onOurList = activity.playlist.matches(activity.playerService.getPlaylist());
					// When the player is on another list, curTrack is AudioItem.empty(); the
					// onOurList checks below then reset every stale PLAYING or STREAMING status
					// and never mirror the player onto our rows.
					AudioItem curTrack = onOurList ? activity.playerService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					notifyUi = false;
					
					// The loop stops early once the task is cancelled.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String trackKey = item.url;
							boolean isCurrentTrack = item.matches(curTrack);
							
							// If the track is in our cache...
							if (activity.cacheService.contains(trackKey)) {
								// A downloaded entry is marked not downloaded when caching is off
								// or its file is gone, so the list shows it needs downloading
								// again.
								CacheItem cacheItem = activity.cacheService.getItem(trackKey);
								
								// ...drop it unless caching is on and the file is still there
								if (cacheItem.downloaded && !(cacheEnabled && activity.cachedFileExists(trackKey))) {
									activity.cacheService.setDownloaded(trackKey, false);
									notifyUi = true;
								}
								
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start downloading only when auto download is on
								// and the item is cacheable and not a live stream.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.url, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!onOurList || !isCurrentTrack)) {
									// It's not the current track, but it has state saying it's playing, so reset it
									activity.cacheService.setStatus(trackKey, CacheItem.CacheState.STOPPED);
									// A PLAYING or STREAMING status on any track other than the
									// player's current one is reset to STOPPED.
									notifyUi = true;
								}
							}
							
							// Mirror the player state on the current track
							if (onOurList && isCurrentTrack) {
								// The current track's status follows the player: STREAMING or
								// PLAYING while playing, PAUSED while paused, unchanged otherwise.
								if (activity.playerService.isPlaying()) {
									if (activity.playerService.isStreaming()) {
										activity.cacheService.setStatus(trackKey, CacheItem.CacheState.STREAMING);
										notifyUi = true;
									} else {
										activity.cacheService.setStatus(trackKey, CacheItem.CacheState.PLAYING);
										notifyUi = true;
									}
								} else if (activity.playerService.isPaused()) {
									activity.cacheService.setStatus(trackKey, CacheItem.CacheState.PAUSED);
									notifyUi = true;
								}
							}
						}
					}
				} else {
					// No player: apply cleanup rules only
					int trackCount = activity.playlist.size();
					// Without a player only the downloaded/file-exists cleanup runs.
					notifyUi = false;
					
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String trackKey = item.url;
							if (activity.cacheService.contains(trackKey) && activity.cacheService.getItem(trackKey).downloaded && !(cacheEnabled && activity.cachedFileExists(trackKey))) {
								activity.cacheService.setDownloaded(trackKey, false);
								notifyUi = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				// With no playlist or no cache service there is nothing to sync, so the UI is not
				// notified.
				notifyUi = false;
			}
			
			// The Boolean result is handed to onPostExecute on the UI thread.
			return new Boolean(notifyUi);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object exitValue) {
			// Rows redraw only when a status changed and the task was not cancelled.
			Boolean notifyUi = (Boolean)exitValue;
			
			// Notify the user that cache state has changed
			if (!isCancelled() && notifyUi && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
  
  	//------------------
	// PlaylistAdapter.ContextMenuListener
  	//------------------
  
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int selectedItem) {
		// Only build the menu for an item that's on the playlist
		if (playlist != null && playlist.isValidIndex(selectedItem)) {
			// Invalid indexes get no menu. The header shows the track title, and the track-info
			// entry (group 6) appears only for a real item.
			AudioItem item = playlist.getItem(selectedItem);
			if (item != null) {
      			menu.setHeaderTitle(item.title);
      			menu.add(6, selectedItem, 0, R.string.audio_context_menu_track_info);
      		} else {
			    menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
        	// Ringtone needs telephony as well as the flag; setAsRingtone checks telephony again.
        	if (ringtoneEnabled && hasTelephony()) {
       			menu.add(1, selectedItem, 0, R.string.audio_context_menu_ringtone);
        	}
        	if (notificationEnabled) {
       			menu.add(2, selectedItem, 0, R.string.audio_context_menu_notification_sound);
        	}
        	if (alarmEnabled) {
       			menu.add(3, selectedItem, 0, R.string.audio_context_menu_alarm_sound);
        	}
        	if (shareEnabled) {
         		menu.add(4, selectedItem, 0, R.string.audio_context_menu_share);
        	}
		}
	}

	//------------------
	// PlaylistAdapter.PlaylistItemListener
	//------------------
  
	@Override
	public final void onItemClick(int position) {
	 	// Negative positions are ignored.
	 	if (position >= 0) {
	 		playTrackAt(position);
	 		buildEventName();
	 		getActivityTitleForAnalytics();
		}
	}

	//---------------
	// Internal API
	//---------------
	
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName = "";
		
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
				
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
				
			default:
				// Only the three RingtoneManager types are accepted; anything else throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return ringtoneTypeName;
	}
	
	private void applyPlaylist(Playlist newPlaylist) {
		// Reconciles a newly loaded list with the service; when the service holds no list, the new
		// one is simply installed.
		if (playerService != null && newPlaylist != null) {
			Playlist servicePlaylist = playerService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service holds a list other than ours (by equals) that does not match
				// the new one, the method returns and the service keeps playing its own list.
				if (!servicePlaylist.equals(playlist)) {
					// The service plays another list: carry the position over only if it's the same list
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int indexInList = servicePlaylist.getCurrentIndex();
					// If the service list has no current index, or it points at a different item
					// than the player's, the player's item is looked up in the new list by item,
					// then by URL; -1 leaves the new list's index untouched.
					if (indexInList == -1 || !AudioItem.areSame(servicePlaylist.getItem(indexInList), playerService.getCurrentItem())) {
						AudioItem curItem = playerService.getCurrentItem();
						if (curItem != null) {
							indexInList = newPlaylist.indexOf(curItem);
							if (indexInList == -1) {
								indexInList = newPlaylist.indexOfUri(curItem.url);
							}
						} else {
							indexInList = -1;
						}
					}
					if (newPlaylist.isValidIndex(indexInList)) {
						newPlaylist.setCurrentIndex(indexInList);
					}
				}
				// Playback state is copied so the UI reflects the player on the new list.
				newPlaylist.playbackState = playerService.getPlaybackState();
			}
			playerService.setPlaylist(newPlaylist);
			playerService.startIndex = 0;
		}
	}
	
	private void refreshList() {
		// Does nothing until onCreate has found the RecyclerView.
		if (trackList == null) return;
		
		// Initialize the list (if needed)
		if (trackList.getAdapter() == null) {
			// The adapter is created once with this activity as item-click and context-menu
			// listener; later calls just swap its playlist.
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio163068));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// Scroll to the correct spot
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scroll row stored by savePlaybackState, 0 if never saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
        // Kick off the initial track, if a refresh asked for it
 		if (refreshPending && playlist != null && playerService != null) {
 			// Track 0 starts when the player is stopped, or paused on a different list; a player
 			// paused on our list is left as is, and the flag is cleared either way.
 			boolean playlistMatches = playlist.matches(playerService.getPlaylist());
 			if (playerService.isStopped() || (playerService.isPaused() && !playlistMatches)) {
            	playTrackAt(0);
 			}
 			refreshPending = false;
 		}
	}
	
	private void showToast(String toastText) {
		// Null or empty text shows nothing.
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
	
	/**
	 * A player that is playing another list still shows the play button, because display state
	 * also requires isPlayingCurrentPlaylist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Translate actual playing state to display state
		boolean displayPlaying = (isPlaying && isPlayingCurrentPlaylist());

		// Update the button states as necessary
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (displayPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (displayPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void updateSeekBar() {
		// The seek bar is looked up on each call and its listener replaced; without a service on
		// our list it is disabled.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
        	if (playerService != null && isPlayingCurrentPlaylist()) {
        		seekBar.setEnabled(true);
        		if (playerService.hasTrack()) {
                	// The maximum is the duration, so progress values and seekTo positions use the
                	// same units.
                	seekBar.setMax(playerService.getDuration());
                	
                	// Get the new track title, if needed
                	if (trackTitleView == null) {
        	        	// The title is fetched only when the view field was cleared by onStop or
        	        	// playTrackAt.
        	        	setTrackTitle(playerService.getNowPlayingText());
                	}
                	
                	// Also set the seek position from the service
                	int seekPos = playerService.getPosition();
                	// -1 means no position yet, shown as 0:00.
                	if (seekPos != -1) {
                    	seekBar.setProgress(seekPos);
    					String timeText = TimeFormatter.format(seekPos);
    	            	setCurrentTime(timeText);
    				} else {
                    	seekBar.setProgress(0);
    	            	setCurrentTime("0:00");
    				}
                	
                	// Set initial time labels
                	int totalTime = playerService.getDuration();
                	if (totalTime != -1) {
    					String timeText = TimeFormatter.format(totalTime);
    					setTotalTime(timeText);
    				} else {
    					setTotalTime("0:00");
    				}
                	
                	// Updates every second, but ONLY if the music player is active
        			if (playerService.isPlaying()) {
        				// The updater is scheduled only while playing; it then reschedules itself
        				// every 1000 ms until playback stops.
        				seekBar.postDelayed(progressUpdater, 1000L);
        			}
        		} else {
        			seekBar.setProgress(0);
        		}
            	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    				@Override
    				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
    					// Only user drags seek; progress set by the updater or broadcasts has
    					// fromUser false. Dragging while another list plays just moves the label.
    					if (fromUser && playerService != null) {
							if (isPlayingCurrentPlaylist()) {
								playerService.seekTo(progress);
							}
    						String timeText = TimeFormatter.format(progress);
    						setCurrentTime(timeText);
            			}
    				}

    				@Override
    				public final void onStartTrackingTouch(SeekBar bar) {
    				}

    				@Override
    				public final void onStopTrackingTouch(SeekBar bar) {
    				}
            	});
            	
            	updatePlayPauseButtons(playerService.isPlaying());
        	} else {
        		seekBar.setEnabled(false);
        	}
		}
	}

	private Runnable progressUpdater = new Runnable() {
	   @Override
	   public final void run() {
	      // Each run posts the next one a second later only while the player is still playing, so
	      // a pause or stop ends the chain.
	      if (playerService != null) {
	          if (seekBar != null) {
		          int trackPos = playerService.getPosition();
		          if (trackPos != -1){
		        	  seekBar.setProgress(trackPos);
						String timeText = TimeFormatter.format(trackPos);
						setCurrentTime(timeText);
		          } else {
		        	  seekBar.setProgress(trackPos);
						setCurrentTime("0:00");
		          }
	              if (playerService.isPlaying()) {
	                 // Just update the progress every second
	                 seekBar.postDelayed(progressUpdater, 1000L);
	              } 
	          }
	      }
	   }
	};

	private void playTrackAt(int position) {
		// Update the current track
		if (playlist != null) {
			// The local list's current index changes even when no service is connected yet.
			playlist.setCurrentIndex(position);
		}

		// Start playback using the current track
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		// Playback needs both an adapter item at this position and a player service.
		AudioItem item = (adapter != null ? adapter.getItem(position) : null);
		if (item != null && playerService != null) {
			playerService.setPlaylist(playlist);
			playerService.startIndex = 0;
			
			playerService.setAutoPlay(false);
			
			Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the title view makes the next updateSeekBar fetch the new title from the
			// service.
			trackTitleView = null;

			// Without a binding the play intent is reused to bind; onServiceConnected then
			// refreshes the seek bar.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String displayText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Turning shuffle on reshuffles our list every time; turning it off only changes the
			// mode.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
    	Playlist servicePlaylist = null;
		if (playerService != null) {
			servicePlaylist = playerService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Shuffle the service's list unless it already shares our order
				boolean matchingLists = false;
				if (playlist != null) {
					// The service list is reshuffled unless it already has our order.
					matchingLists = servicePlaylist.hasSameOrder(playlist);
				}
				
				if (!matchingLists) {						
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		
		// Store the setting
		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		// The mode is stored in the shared "AudioActivity" preferences file, which getShuffleMode
		// reads on every call.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		// Notify the user
		if (displayText != null && displayText.length() > 0) {
			showToast(displayText);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			// SHUFFLE keeps the current image and only switches to the active tint.
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		
		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to SEQUENTIAL; a stored value must be a ShuffleMode name, as valueOf throws
			// otherwise. The fallbacks below run only if the preferences are unavailable.
			String shuffleModeText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeText);
		}

		// Sanity check
		if (shuffleMode == null) {
			// Get the appropriate value
			if (playlist != null) {
		        shuffleMode = playlist.shuffleMode;
		    } else if (playerService != null) {
		        shuffleMode = playerService.getShuffleMode();
		    } else {
			    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayText) {
		// The mode goes to the service and our list, and is persisted under REPEAT_MODE.
		if (playerService != null) {
			playerService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		
		// Save it to storage
		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Notify the user
		if (displayText != null && displayText.length() > 0) {
			showToast(displayText);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			// OFF uses the inactive tint, ONE_TRACK switches to the repeat-one image, and
			// ALL_TRACKS uses the plain image ending with the active tint.
			switch (repeatMode) {
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				
				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to OFF; the same valueOf rule applies as in getShuffleMode.
			String playModeText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(playModeText);
		}

		// Sanity check
		if (repeatMode == null) {
			// Get the appropriate value
			if (playlist != null) {
		        repeatMode = playlist.repeatMode;
		    } else if (playerService != null) {
		    	repeatMode = playerService.getRepeatMode();
		    } else {
			    repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	private void expandPlaylist() {
		// Starts a full rebuild in the manager service: a fresh expander with the same id, source,
		// saved modes and class name is handed over statically, and the intent carries the four
		// resource arrays, the file name and a request to save afterwards. The reply comes as
		// PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING.
		Intent serviceIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163068.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio163068_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio163068/playlist_593566_417767_163068";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio163068_PlaylistManager.setPlaylist(expander.build());
		
		serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163068_track_files);
		serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163068_track_titles);
   		serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163068_track_descriptions);
		serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163068_track_types);
		serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163068_playlist.json");
		serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(serviceIntent);
		
		// Show progress until the expansion is done
		startRefreshAnimation();
	}
	
 	private void savePlaylist() {
 		// The list is handed to the manager through its static setter before the SAVE intent is
 		// sent.
 		Intent serviceIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163068.PlaylistManager.action.SAVE", null, this, Audio163068_PlaylistManager.class);
 		serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163068_playlist.json");
 		Audio163068_PlaylistManager.setPlaylist(playlist);
		startService(serviceIntent);
 	}
 	
	//---------------
	// Dialogs
	//---------------
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 3:
				// Cancelling the progress dialog cancels a running fetch, forgets the pending item
				// and removes the dialog so the next request gets a new one.
				final ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
				gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
				gettingTrackInfoDialog.setIndeterminate(true);
				gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							
							removeDialog(3);
						}
					}
				});
				dialog = gettingTrackInfoDialog;
				break;
				
			case 2:
				// trackInfoView is kept for onPrepareDialog and for reading the scroll offset in
				// onSaveInstanceState.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Closing by OK or by cancel clears showingTrackInfo, so recreation
							// does not reopen the dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
				
			default:
		        dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	private void showConfirmDialog(String messageString, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener canceler) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // One handler serves OK and Cancel; callers tell them apart by the which argument.
        builder.setMessage(messageString)
               .setPositiveButton(android.R.string.ok, handler)
               .setNegativeButton(android.R.string.cancel, handler)
               .setOnCancelListener(canceler)
               .create()
               .show();
	}
	
	//--------------------
	// Event Handlers
	//--------------------
	
	@Override
	public void onClick(View view) {
		if (view == null) return;
		
		int viewId = view.getId();
		// Play installs our list in the service and plays its current index (0 without a list)
		// with player type 0.
		if (viewId == R.id.play) {
			if (playerService != null) {
				playerService.setPlaylist(playlist);
				playerService.startIndex = 0;
				
				Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
				intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
				startService(intent);
				
				buildEventName();
				getActivityTitleForAnalytics();
			}

		} else if (viewId == R.id.pause) {
			if (playerService != null) {
				Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
				startService(intent);
			}

		} else if (viewId == R.id.stop) {
			if (playerService != null) {
				startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
			}

		} else if (viewId == R.id.next) {
			// With the player on our list it changes tracks itself; otherwise only our list's
			// current index moves and the rows redraw.
			if (isPlayingCurrentPlaylist()) {
				// Player is active: let it go to the next track
				Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
				startService(intent);
			} else {
				// Player is not active, just advance the playlist
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					
					// Update the display
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

		} else if (viewId == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				// Player is active: let it go to the previous track
				Intent intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
				startService(intent);
			} else {
				// Player is not active, just move the playlist back
				if (playlist != null) {
					playlist.previous();
					
					// Update the display
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

		} else if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// The shuffle button toggles between the two modes, with a toast for each.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// for each step.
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
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 match the types stored by getReadWritePermission; a grant reruns
        // setAsRingtone with the stored index, and a denial does nothing before the cleanup.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, so now try to write the file
        			setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, so now try to write the file
        			setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, so now try to write the file
        			setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                
                break;
                
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
		// Now clean up
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Code 50 is the return from the WRITE_SETTINGS screen opened by
		// requestWriteSettingsPermission.
		if (requestCode == 50) {
			// Back from the write settings screen
			if (canWriteSettings()) {
				// WRITE_SETTINGS has been granted, so now check for WRITE_EXTERNAL_STORAGE
				if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
					// Granted: continue with the storage permission step for the stored request.
					getReadWritePermission(pendingPermissionType, pendingPermissionIndex);
				}
			} else {
				// Not granted, so just abort
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		}
    	
    	super.onActivityResult(requestCode, resultCode, intent);
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
    protected void onRestart() {
		super.onRestart();
		
		// Only expandable lists are refreshed on restart: a list last expanded is expanded again,
		// and a saved one is loaded with a 24-hour maximum age.
		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Audio163068_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// Cancels any track-info fetch and drops the pending item and the player reference.
    	if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		playerService = null;
    }
	
	@Override
	public String[] getParentClassNamesArray() {
		// Class names read from the activity_000_classes array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected void onToolbarSwatchReady(int lightColor, int darkColor) {
		// A pure white light swatch is ignored for the background. darkColor becomes the tint;
		// since Color.WHITE is -1 as an int, a white dark swatch makes applyThemeColors fall back
		// to the toolbar theme.
		if (lightColor != Color.WHITE) {
			toolbarColor = lightColor;

			LinearLayout llayout = (LinearLayout)findViewById(R.id.music_controls);
			if (llayout != null) {
				 llayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(darkColor);
	}

	//--------------------
	// Configurable method implementations
	//--------------------

	@Override
    protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio163068_activity_title);
	}
}
