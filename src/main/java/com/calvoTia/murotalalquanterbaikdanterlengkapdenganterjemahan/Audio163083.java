/*
 * Shows a list of audio tracks, drives a bound playback service from it, and mirrors that
 * service's state in a seek bar, time labels, play/pause buttons, a track title and shuffle/repeat
 * indicators. The list is built at once from resource arrays, or, when it is expandable, obtained
 * from Audio163083_PlaylistManager. That service loads a saved JSON file or expands the tracks and
 * answers by broadcast, and PlaylistManagerReceiver installs the result and syncs it with
 * AudioService. Taps, context-menu and options-menu choices become intents sent to AudioService,
 * whose broadcasts come back through AudioServiceReceiver to update the controls. Shuffle and
 * repeat modes persist in shared preferences named PROPERTY_ID, while the scroll position and
 * track index use the activity's own preferences. onStart binds the service and registers the
 * receivers, and onStop undoes both.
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

import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.RepeatMode;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The adapter calls back into this activity through the two PlaylistAdapter interfaces:
 * onItemClick when a row is tapped and onCreateContextMenu when a row is long-pressed.
 * View.OnClickListener covers the transport buttons and the two mode indicators.
 */
public class Audio163083 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Managed dialog ids passed to showDialog. DIALOG_PROGRESS is shown first, and its
	 * onPrepareDialog starts the metadata fetch; when the fetch finishes, showTrackInfo removes it
	 * and shows DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult. It is kept
	 * apart from codes 1 to 3, which onRequestPermissionsResult uses for the storage permission.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	// Maximum age of a saved playlist before it is reloaded
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	// Context menu groups
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	/**
	 * The ringtone, notification and alarm groups use the values 1 to 3. These are the same
	 * literals that onContextItemSelected passes as the type to setRingtoneWithPermission, and
	 * they come back as request codes in onRequestPermissionsResult, so these three values must
	 * stay in step with those switches.
	 */
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_CACHED = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESTART = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_CACHED = 19;

	// Preferences
	private static final String PROPERTY_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity";
	/**
	 * The mode keys (PLAYLIST_MODE, REPEAT_MODE) are stored in the preferences file named
	 * PROPERTY_ID. The list index, track index and player state are stored in getPreferences, the
	 * activity's own file, so the two groups never share a file.
	 */
	private static final String PROPERTY_TRACK_INDEX = "currentTrack";
	private static final String PROPERTY_LIST_INDEX = "listIndex";
	private static final String PROPERTY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PROPERTY_REPEAT_MODE = "REPEAT_MODE";
	private static final String PROPERTY_PLAYER_STATE = "playerState";

	// Saved instance
	private static final String OUT_STATUS_TEXT = "StatusText";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate. OUT_GETTING_TRACK_INFO
	 * holds the Parcelable AudioItem whose metadata was still being fetched.
	 */
	private static final String OUT_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String OUT_LAST_BADJ_HTML = "LastBad7Html";
	private static final String OUT_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String OUT_TITLE = "TrackInfoTitle";
	private static final String OUT_ALBUM = "TrackInfoAlbum";
	private static final String OUT_ARTIST = "TrackInfoArtist";
	private static final String OUT_YEAR = "TrackInfoYear";
	private static final String OUT_SHOUTCAST = "TrackInfoShoutcast";
	private static final String OUT_SCROLLY = "TrackInfoScrollY";
	private static final String OUT_DESCRIPTION = "TrackInfoDescription";
	private static final String OUT_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String OUT_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String OUT_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static boolean firstRun = true;
	/**
	 * Shared by every instance. isParentReachable asks it whether the parent screen can be reached
	 * for the "material" theme.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	/**
	 * Set from onToolbarSwatchReady and painted as the background of the music controls layout.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with the no_track string so that a cleared title stays
	 * cleared after Stop.
	 */
	private String statusText;

	// Service connections
	private AudioService audioService;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and onStop
	 * unregisters it and sets the field back to null. This keeps each receiver registered at most
	 * once between a start and a stop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by cacheServiceConnection. audioCacheService is the bound cache service that the
	 * context-menu download, delete and restart actions call directly when it is non-null.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * onStop cancels this task and clears the field. The task reads and changes cache state for
	 * every playlist row.
	 */
	private CacheStatusTask cacheStatusTask;

	// Dynamically constructed Views
	private View trackInfoView;

	// Things that need to be restored from
	// onSaveInstanceState/onRestoreInstanceState
	int trackInfoScrollY;
	/**
	 * Filled by showTrackInfo or restored from the bundle, then read by onPrepareDialog to fill
	 * and hide the rows of the track info dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackInfoItem;

	/**
	 * The metadata fetch now running, if any. It is cleared by showTrackInfo when the fetch
	 * finishes, and cancelled when the progress dialog is cancelled or in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose info was shown without metadata. hasNewHtml compares
	 * against it so that asking again for the same stream shows the dialog at once instead of
	 * fetching again.
	 */
	volatile String lastHtml;

	/**
	 * True when the track resources describe an expandable playlist. It decides whether the list
	 * comes from the playlist manager, whether onStop saves it, and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set while the service is connected, the first track starts playing as soon as the list
	 * is handed over (see onServiceConnected and refreshPlaylistView). onCreate resets it to
	 * false.
	 */
	private boolean needsRefresh;
	/**
	 * Set when a configuration-change instance is retained and cleared again in onPause.
	 */
	private boolean retainingConfig;

	// Models and components
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only after onCreateOptionsMenu has run with needRefreshAction set. It is the item
	 * that expands to show refresh progress.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress made before the menu existed. onCreateOptionsMenu
	 * starts the animation when it finds this set, and the flag is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True from showTrackInfo until the info dialog's OK button or a cancel. onCreate uses it to
	 * load the saved playlist with a zero maximum age.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheHandle cacheTask;

	// Animations and controls
	private SeekBar seekBar;
	/**
	 * These views are looked up lazily by the setters and update methods. trackTitleView and
	 * seekBar are set back to null in onStop, and trackTitleView also in playTrack, so they are
	 * found again next time.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet resolved. onCreate fills it from ThemeHelper, and the share fallbacks use
	 * it to name the theme.
	 */
	int themeColor = -1;

	// Request ringtone
	private int pendingType = -1;
	/**
	 * -1 in both fields means no ringtone action is waiting. While a permission prompt or the
	 * settings screen is open, they hold the type (1 to 3) and the track position so the action
	 * can resume, and they survive recreation through the bundle.
	 */
	private int pendingIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	// Show status message
	private Toast toast = null;

	/**
	 * Starting tints only. applyThemeColors replaces activeColor when an accent is passed or the
	 * toolbar theme attribute resolves, and derives inactiveColor from it.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * True only between onServiceConnected and either a disconnect or onStop.
	 * isPlayingCurrentPlaylist and the UI updates rely on audioService rather than this flag.
	 */
	private boolean serviceBound = false;
	/**
	 * Marks that bindService has already been called. onStart and playTrack then do not bind
	 * twice, and onStop unbinds when this or serviceBound is set, then clears both so the next
	 * onStart binds again.
	 */
	private boolean serviceStartRequested = false;

	/**
	 * All start true and gate which context-menu entries onCreateContextMenu adds and which groups
	 * onContextItemSelected acts on. showShareAction keeps or removes the toolbar share item.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	private boolean blinkOn = false;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that created the
	 * activity. showTrackInfo and the IOException path use it to touch dialogs from task
	 * callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, read once in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	// Implements ServiceConnection
	private ServiceConnection playbackServiceConnection = new ServiceConnection() {

		// Bound-service callback, run after the asynchronous bindService from onStart or
		// playTrack. It takes the service instance, refreshes the seek bar and, if this list is
		// paused, restarts the blinking time. It then reconciles playlists: a non-empty service
		// list with the same tracks replaces the activity's own object so both share one index and
		// state, and an empty or missing service list receives the activity's list.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the AudioService, cast the IBinder and get the
			// AudioService instance
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			// Set state of blink timer to current state of audioService
			if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkHandler != null)
					blinkHandler.start();
			}

			// Pass the current playlist to audioService, or take over the
			// service's playlist when it holds the same tracks
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// A non-empty service list that does not match leaves both lists untouched, so the
				// service keeps playing the other list and the controls stay disabled through
				// isPlayingCurrentPlaylist.
				if (currentPlaylist != null
						&& currentPlaylist.size() != 0) {
					// AudioService's current playlist is valid
					if (playlist.matches(currentPlaylist)) {
						// From here on the activity, the adapter and the service hold one object,
						// so index and state changes made by the service show up in the list
						// without copying.
						playlist = currentPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// Update the view
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}

				} else {
					// Use rebuilt playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Start play while refresh is running
				if (needsRefresh) {
					// Playback of track 0 starts only once, because the flag is cleared right
					// after.
					playTrack(0);
					needsRefresh = false;
				}

			}

			// Set toolbar indicators
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

	};

	// Implements ServiceConnection
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		// Cache-service callback. It stores the instance and loads the cache file
		// "Audio163083_cache.dat" before anything can use audioCacheService.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the AudioCacheService, cast the IBinder and get the
			// AudioCacheService instance
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// Load the cache
			audioCacheService.loadCache("Audio163083_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The handle is dropped together with the binding, because it belongs to the
			// disconnected service.
			cacheTask = null;
		}

	};

	/**
	 * Blinks the current-time label while playback is paused. The AudioServiceReceiver Paused case
	 * and onServiceConnected start it; Preparing, Stopped, Playing and onDestroy stop it.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {

				// State of timer before change will be blinkOn
				if (blinkOn) {
					// Trace from blinkOn=false: the first tick hides the label and sets blinkOn to
					// true, the next tick shows it and sets it back to false, so the label
					// alternates on every tick.
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				// Indicate the next state of the timer
				blinkOn = !blinkOn;
			}
		}
	});

	// Set up a Runnable to update the Progress Bar
	private Runnable progressUpdater = new Runnable() {
		// Ticks once a second while the service reports playing, moving the seek bar and the
		// current-time label. It posts only its own next run, so after a pause or stop it ends by
		// itself, and updateSeekBar must post it again.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {

					int milliseconds = audioService.getPosition();
					// A position of -1 means the service has none yet, so the label falls back to
					// "0:00".
					if (milliseconds != -1) {
						seekBar.setProgress(milliseconds);
						setCurrentTime(TimeFormatter.format(milliseconds));
					} else {
						seekBar.setProgress(milliseconds);
						setCurrentTime("0:00");
					}

					// Re-call the progress update task onto the Message Queue
					if (audioService.isPlaying()) {
						// The next tick is posted only while playback runs, which stops the loop
						// when playback pauses or stops.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// Gets a one-line item description. Used in sharing.
	private String describeItem(AudioItem item) {
		// Builds "title (artist, album, year)" and leaves out empty parts and the brackets when
		// all three are empty. A remote item's URL is appended after a space. Example: title
		// "Song", artist "A", album "", year "1999" gives "Song (A, 1999)". An item with no title
		// falls back to its URL. A null item, or one with no title and no URL, yields "".
		String message = "";
		if (item != null) {

			String title = item.title;
			if (title != null && title.length() > 0) {
				String subtitle1 = item.artist;
				String subtitle2 = item.album;
				String subtitle3 = item.year;
				boolean has1 = subtitle1 == null || subtitle1.length() <= 0 ? false
						: true;
				boolean has2 = subtitle2 == null || subtitle2.length() <= 0 ? false
						: true;
				boolean has3 = subtitle3 == null || subtitle3.length() <= 0 ? false
						: true;
				// The first non-empty part opens the bracket without a comma, and later parts add
				// ", ". For example, album "B" and year "2001" with no artist give "(B, 2001)".
				if (has1 || has2 || has3) {
					message = title + " (";
					if (has1) {
						message += subtitle1;
						if (has2) {
							message += ", " + subtitle2;
						}
						if (has3) {
							message += ", " + subtitle3;
						}
					} else if (has2) {
						message += subtitle2;
						if (has3) {
							message += ", " + subtitle3;
						}
					} else {
						if (has3) {
							message += subtitle3;
						}
					}
					message += ")";
				} else {
					message = title;
				}

				// Append the associated link if there is one
				if (item.isRemote()) {
					// Only remote items get a link, so a shared local asset never exposes its file
					// name.
					if (message.length() > 0) {
						message += " ";
					}
					message += item.url;
				}

			} else {
				// Without a title the URL is used whether or not the item is remote.
				String url = item.url;
				if (url != null && url.length() > 0) {
					message = item.url;
				} else {
					message = "";
				}
			}
		}

		// A non-empty result is wrapped in the listening_to string; an empty one stays empty.
		String listening_to = message.length() > 0 ? getString(
				R.string.listening_to, message) : "";

		return listening_to;
	}

	/**
	 * A tap plays the row at once. playTrack hands the whole list to the service and asks it to
	 * start at that index.
	 */
	@Override
	public void onItemClick(int position) {
		// Play track

		if (position >= 0) {

			// Negative positions are skipped by the check above.
			playTrack(position);

			// Analytics tracking
			String event = getEventName();
			String label = getActivityTitleForAnalytics();

		}

	}

	/**
	 * Stores type and index first because the permission result only returns the request code,
	 * which is the type. Three paths follow: permission held, so the ringtone is set at once and
	 * the pending values are cleared; denied before, so an explanation dialog is shown first; or
	 * first time or "never ask", so the request goes straight out. Example: type 2, index 5,
	 * permission held gives setRingtone(5, TYPE_NOTIFICATION).
	 */
	private void setRingtoneWithPermission(int type, int index) {

		// Remember the pending action until permission is granted
		pendingType = type;
		pendingIndex = index;

		// WRITE_EXTERNAL_STORAGE is checked here. The write-settings permission was already
		// checked by onContextItemSelected or onActivityResult before this call.
		int permission = ContextCompat
				.checkSelfPermission(Audio163083.this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {

			// Have been asked before? Prompt the user with explanation.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show dialog before requesting permission again

				DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// showConfirmDialog wires this one listener to both buttons, so the which
						// value is the only thing that tells OK from Cancel.
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							// Cancel request
							pendingType = -1;
							pendingIndex = -1;
							break;

						// pendingType is used as the request code, so onRequestPermissionsResult
						// maps 1, 2 and 3 back to the ringtone, notification and alarm types.
						case DialogInterface.BUTTON_POSITIVE:
							// Continue processing context menu action
							ActivityCompat
									.requestPermissions(
											Audio163083.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingType);
							break;

						default:
							// Abort request
							pendingType = -1;
							pendingIndex = -1;
							break;
						}

					}

				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}

				};

				// Dismissing the dialog by back or outside touch goes to cancelListener, which
				// also clears the pending action.
				this.showConfirmDialog(getString(R.string.file_save_permission_request),
						yesListener, cancelListener);

			} else {

				// First time asking for permission or "Never ask" checked.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);

			}

		} else {

			// With permission

			// Continue processing context menu action
			switch (type) {
			// The literals 1 to 3 match the CONTEXT_MENU_GROUP ringtone, notification and alarm
			// values used by onContextItemSelected.
			case 1:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			// Reset the pending action
			pendingType = -1;
			pendingIndex = -1;
		}

	}

	/**
	 * Asks the playlist manager service to read "Audio163083_playlist.json" if it is no older than
	 * maxAge. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * PlaylistManagerReceiver expands the tracks on the latter.
	 */
	private void loadPlaylist(long maxAge) {

		// Load the saved playlist
		Intent intent = new Intent(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163083.PlaylistManager.action.LOAD",
				null, this, Audio163083_PlaylistManager.class);

		// Put arguments to intent
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
				"Audio163083_playlist.json");
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		// Started rather than bound, so the request runs in the manager service and this method
		// returns at once.
		this.startService(intent);

	}

	/**
	 * Called from the metadata task listeners and from the asset IOException path. The UI work is
	 * posted to handler so dialogs change on the handler's thread. It fills the trackInfo fields,
	 * marks the dialog as showing and calls showDialog, whose onPrepareDialog then copies the
	 * fields into the views.
	 */
	void showTrackInfo(final AudioItem item,
			final TrackMetadata metadata) {

		// Cleared before anything else so a later cancel of the progress dialog finds no task, and
		// a recreation does not restart the fetch for a result already in hand.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		// Meta data will show in dialog
		if (handler != null) {
			// With a null handler nothing is shown and the progress dialog stays up, but handler
			// is final and set at construction.
			handler.post(new Runnable() {
				@Override
				public void run() {

					// The progress dialog is removed, not only dismissed, so the next request
					// rebuilds it and onPrepareDialog starts a new fetch.
					removeDialog(DIALOG_PROGRESS);
					String line_separator = System.getProperty("line.separator");

					// Use Shoutcast Metadata if they exist
					if (metadata != null
							&& metadata != TrackMetadata.empty()) {

						// Get the track title
						if (metadata.getSongTitle().length() > 0) {
							// The stream's song title goes under the item title after a blank
							// line, built from two line separators.
							trackInfoTitle = item.title + line_separator
									+ line_separator + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Show Shoutcast information text
						trackInfoShoutcast = "";
						// An online value of 0 means offline; any other value means online.
						trackInfoShoutcast += (metadata.online != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ line_separator;

						trackInfoShoutcast += getString(
								R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners)
								+ line_separator;
						trackInfoShoutcast += getString(
								R.string.metadata_peak_listeners, metadata.peakListeners)
								+ line_separator;
						trackInfoShoutcast += getString(
								R.string.metadata_max_listeners, metadata.maxListeners)
								+ line_separator;
						trackInfoShoutcast += getString(R.string.metadata_bitrate,
								metadata.bitrate);

					} else {
						// No Shoutcast, just show title
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Every call clears these three fields, so onPrepareDialog hides the artist,
					// album and year rows. Only values restored from the bundle can bring them
					// back.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					// A new dialog starts scrolled to the top. onSaveInstanceState overwrites this
					// value when the dialog is open.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// A live stream that gave no metadata is remembered. A second request for the
					// same URL then gets hasNewHtml false and skips the network fetch.
					if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())) {
						lastHtml = item.url;
					}
				}
			});
		}
	}

	// Set either shuffle/sequential mode.
	private void setPlaylistMode(ShuffleMode shuffleMode, String message) {

		// Save to Playlist
		if (playlist != null) {
			// The mode is set on the activity's own list before the service's list so the matches
			// check below can tell whether they are one track list.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// Re-arrange tracks
				playlist.shuffle();
			}
		}

		// Save to AudioService playlist
		Playlist playlist = null;
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// Re-arrange tracks, but only if this is a different playlist
				boolean newPlaylist = this.playlist != null ? !playlist
						.matches(this.playlist) : true;
				// When matches reports that the service holds this activity's list, that list
				// was already shuffled above, and shuffling it again would reorder it twice.
				if (newPlaylist) {
					playlist.shuffle();
				}
			}
		}

		// Update icon view
		updateShuffleIndicator(shuffleMode);

		// Save to SharedPreferences
		SharedPreferences sharedPreferences = getSharedPreferences(
				PROPERTY_ID, MODE_PRIVATE);
		// The mode is persisted because getShuffleMode reads preferences first. This stored value
		// is the one later toggles and the menu check marks see.
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PROPERTY_PLAYLIST_MODE,
						shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}

	}

	// Update shuffle/sequential play indicator in toolbar
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		// The SHUFFLE case keeps the current drawable and only tints it active. SEQUENTIAL and any
		// other value reset the icon and tint it inactive.
		ImageButton shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorView != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicatorView
						.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicatorView.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			// No drawable is set here, so the icon shown is whatever the layout or an earlier
			// SEQUENTIAL call left.
			case SHUFFLE:
				shuffleIndicatorView.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicatorView
						.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicatorView.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	// Update repeat current track/ all tracks icon in toolbar
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		// ONE_TRACK swaps to the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon
		// and differ only by the inactive or active tint.
		ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorView != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicatorView
						.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicatorView.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			// ONE_TRACK is the only mode that changes the icon shape, so leaving it must set
			// ic_repeat_black_24dp again, as the OFF and ALL_TRACKS branches do.
			case ONE_TRACK:
				repeatIndicatorView
						.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicatorView.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicatorView
						.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicatorView.setColorFilter(ThemeUtils
						.getAttrColor(this, R.attr.colorPrimary));
				repeatIndicatorView.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicatorView
						.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicatorView.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	// Set how the Audio Player handles playing current track or playing all
	// tracks one by one in the current playlist
	private void setRepeatMode(RepeatMode repeatMode, String message) {

		// Apply to AudioService
		if (audioService != null) {
			// Order of steps: the service first so playback follows at once, then the list object,
			// the indicator, the stored preference and finally the toast.
			audioService.setRepeatMode(repeatMode);
		}

		// Save to Playlist
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Update icon view
		updateRepeatIndicator(repeatMode);

		// Save to SharedPreferences
		SharedPreferences sharedPreferences = getSharedPreferences(
				PROPERTY_ID, MODE_PRIVATE);
		// Saved under PROPERTY_ID because getRepeatMode reads this key before any other source, so
		// the cycle in onClick continues from the stored value.
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PROPERTY_REPEAT_MODE,
						repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}

	}

	/**
	 * Same listener for both buttons, so callers must switch on which. A null or empty message
	 * still shows a dialog with just the two buttons.
	 */
	private void showConfirmDialog(final String message,
			final DialogInterface.OnClickListener yesListener,
			final DialogInterface.OnCancelListener cancelListener) {

		// Both buttons take yesListener, and cancelListener only runs on back or an outside touch,
		// not on a button press.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, yesListener)
				.setNegativeButton(android.R.string.cancel, yesListener)
				.setOnCancelListener(cancelListener);

		builder.create().show();

	}

	/**
	 * Sets the list index, then takes the item from the adapter and acts only when it and
	 * audioService are non-null. It hands the whole list to the service, sends the play action
	 * with TRACK_INDEX=position and binds if there is no binding yet. With no adapter or service,
	 * only the list index changes.
	 */
	private void playTrack(int position) {

		// Set current track index
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// The item comes from the adapter, not the list, so before refreshPlaylistView has set an
		// adapter the track does not start.
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView
				.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(position)
				: null);

		// Start new audioService intent
		if (item != null && audioService != null) {

			// Change audioService's playlist
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// Send Play action to audioService with the selected track index
			Intent intent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass());
			// The position is an index into the list just handed over with setPlaylist, so the
			// list and the index must be sent together.
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", position);
			startService(intent);

			// Track title view will be looked up again
			trackTitleView = null;

			// Start the progress updater
			if (!serviceBound) {

				// Bind the audioService
				serviceStartRequested = true;
				// The play intent doubles as the bind intent. onServiceConnected later calls
				// updateSeekBar for the new binding.
				bindService(intent, playbackServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {

				// Because trackTitleView was cleared above, updateSeekBar calls setTrackTitle with
				// the service's now-playing text instead of keeping the old title.
				updateSeekBar();

			}

		}

	}

	/**
	 * Looks up the view only while the field is null. A layout without time_total leaves the call
	 * with no effect.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTrackTitle(String trackTitle) {

		// Recorded before the view check so the saved state and the Stopped logic see the text
		// even when the view is missing.
		this.statusText = trackTitle;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}

	}

	// Expands playlist in tracks directory
	private void expandPlaylist() {

		// Start to expand the tracks to create a playlist
		Intent intent = new Intent(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163083.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio163083_PlaylistManager.class);

		// Publishes an empty playlist description (id, source, modes, class name) as the manager's
		// current list before the EXPAND request. The manager builds tracks from the four resource
		// arrays and saves the file after expanding. Its PLAYLIST_EXPANDED or ERROR broadcast
		// stops the refresh animation started at the end of this method.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.id = "Audio163083/playlist_593566_417767_163083";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// This must come before startService, because the manager reads the current list when it
		// handles EXPAND.
		Audio163083_PlaylistManager.setCurrentPlaylist(expander.build());

		// Pass references and metadata to generate Playlist from assets.
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio163083_track_files);
		// Resource ids, not the arrays themselves, travel in the intent, and the manager resolves
		// them.
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio163083_track_titles);
		intent.putExtra(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio163083_track_descriptions);
		intent.putExtra(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio163083_track_types);

		// Put the intent arguments
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
				"Audio163083_playlist.json");
		// Saving after expanding is why the PLAYLIST_EXPANDED branch of the receiver does not call
		// savePlaylist itself.
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		this.startService(intent);

		// Animate refresh action
		startRefreshAnimation();

	}

	/**
	 * Installs or updates the adapter for the current list, scrolls to the saved first row, then
	 * may start playback. Autoplay needs needsRefresh, a list and a connected service. It plays
	 * track 0 when the service is stopped, or when it is paused on another list, and then clears
	 * the flag.
	 */
	private void refreshPlaylistView() {

		if (playlistView != null) {
			// The first call creates the adapter with this activity as item, context-menu and
			// listener callbacks. Later calls only swap in the new list.
			if (playlistView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(
						this, this, this, playlist,
						R.layout.audio_list_row_audio163083);
				playlistView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView
						.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// Row index saved by savePlaybackState, with 0 when absent. scrollToPosition restores
			// the first visible row.
			SharedPreferences savedState = this.getPreferences(MODE_PRIVATE);
			if (savedState != null) {
				int listIndex = savedState.getInt(
						PROPERTY_LIST_INDEX, 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			if (needsRefresh && playlist != null && audioService != null) {

				boolean playlistIsPlaying = playlist
						.matches(audioService.getPlaylist());

				// Start playing immediately if nothing else is playing
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistIsPlaying)) {
					// Example: service paused on this same list, so nothing starts and the user's
					// paused track is kept; service paused on another list, so track 0 here takes
					// over.
					playTrack(0);
				}

				needsRefresh = false;
			}
		}
	}

	// Restores repeat mode
	private RepeatMode getRepeatMode() {

		// getString with the OFF default never yields null and valueOf never returns null, so the
		// list, service and default fallbacks below run only if getSharedPreferences returns null.
		// A stored name that is not a RepeatMode constant makes valueOf throw
		// IllegalArgumentException.
		RepeatMode repeatMode = null;

		// Get from SharedPreferences
		SharedPreferences sharedPreferences = getSharedPreferences(
				PROPERTY_ID, MODE_PRIVATE);
		if (sharedPreferences != null) {
			repeatMode = RepeatMode.valueOf(sharedPreferences.getString(
					PROPERTY_REPEAT_MODE, RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {

			// Get from playlist
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				// Get from audioService
				repeatMode = audioService.getRepeatMode();
			} else {
				// Default value
				repeatMode = RepeatMode.OFF;
			}

		}

		return repeatMode;
	}

	// Restores shuffle mode
	private ShuffleMode getShuffleMode() {

		// Same pattern as getRepeatMode with SEQUENTIAL as the default. Preferences win over the
		// list's and the service's own mode whenever they are available.
		ShuffleMode shuffleMode = null;

		// Get from SharedPreferences
		SharedPreferences sharedPreferences = getSharedPreferences(
				PROPERTY_ID, MODE_PRIVATE);
		if (sharedPreferences != null) {
			shuffleMode = ShuffleMode.valueOf(sharedPreferences.getString(
					PROPERTY_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {

			// Get from playlist
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				// Get from audioService
				shuffleMode = audioService.getShuffleMode();
			} else {
				// Default value
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}

		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row and, when a list exists, its player state and current
	 * index. It is called from onPause and before a manual refresh so refreshPlaylistView can
	 * scroll back after the list is rebuilt.
	 */
	private void savePlaybackState() {

		if (layoutManager != null) {
			// Note: the following may return NO_POSITION
			int listIndex = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION comes back when no row is fully visible, for example with an empty list
			// or a row taller than the screen. It is stored as 0.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			// Get the preferences and store current position and other objects
			SharedPreferences savedState = this.getPreferences(MODE_PRIVATE);
			if (savedState != null) {
				SharedPreferences.Editor editor = savedState.edit();
				if (editor != null) {

					// Playlist list View position
					editor.putInt(PROPERTY_LIST_INDEX, listIndex);

					// Without a list, only the scroll index is written, and the old track index
					// and state stay in the file.
					if (playlist != null) {
						// Player state
						editor.putString(PROPERTY_PLAYER_STATE,
								playlist.playbackState.name());
						// Current track
						editor.putInt(PROPERTY_TRACK_INDEX,
								playlist.getCurrentIndex());

					}

					editor.commit();

				}
			}
		}

	}

	/**
	 * The gate for most UI updates. It is true only when the service and the activity's list both
	 * exist and the service's list holds the same tracks (Playlist.matches).
	 */
	private boolean isPlayingCurrentPlaylist() {

		boolean playlistIsPlaying = (audioService == null
				|| playlist == null ? false : playlist
				.matches(audioService.getPlaylist()));

		return playlistIsPlaying;

	}

	// Whether to enable feature to write settings
	private boolean canWriteSettings() {
		// From API 23 (M), writing a ringtone setting needs the user's explicit grant, checked
		// with Settings.System.canWrite. Earlier versions need no grant.
		boolean haveSettingsPermission;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			haveSettingsPermission = Settings.System.canWrite(this);
			return haveSettingsPermission;
		} else {
			// No permission required
			return true;
		}
	}

	// True unless the device reports that it has no phone
	private boolean isTelephonyAvailable() {
		// A null TelephonyManager counts as available. Only a device that reports PHONE_TYPE_NONE
		// hides the ringtone entry and blocks setting a ringtone.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Stores type and index, then asks through a dialog. OK opens the system write-settings
	 * screen, and onActivityResult checks canWriteSettings again and resumes with
	 * setRingtoneWithPermission. Cancel, back or any other button clears the pending action.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {

		pendingType = type;
		pendingIndex = index;

		// Request the ACTION_MANAGE_WRITE_SETTINGS permission
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					// Cancel request
					pendingType = -1;
					pendingIndex = -1;
					break;

				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package: URI opens the settings page for this package only.
					intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
					Audio163083.this
							.startActivityForResult(
									intent,
									REQUEST_WRITE_SETTINGS_PERMISSION);
					break;

				default:
					// Abort request
					pendingType = -1;
					pendingIndex = -1;
					break;
				}

			}

		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}

		};

		// Prompt the user for permission
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				yesListener, cancelListener);

	}

	/**
	 * Reuses one Toast instance, so a new message replaces the text of the current one. null or
	 * empty text shows nothing.
	 */
	private void showToast(
			String text) {

		if (text != null && text.length() > 0) {

			if (toast == null) {
				// Initialize toast
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				// Show message
				toast.setText(text);
				toast.show();
			}
		}

	}

	/**
	 * If the menu is not built yet, the request is only recorded. onCreateOptionsMenu calls this
	 * again once refreshMenuItem exists, and the flag is then cleared.
	 */
	private void startRefreshAnimation() {

		if (refreshMenuItem != null) {
			MenuItemCompat
					.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// Signal activity to show animation when ready
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the pending flag so a later onCreateOptionsMenu does not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat
					.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	// Sets up the seek bar, track title and times from the playing service
	private void updateSeekBar() {

		// Looked up again on every call because onStop sets the field to null. It enables the bar
		// only when the service plays this list. It then sets max to the duration, the position,
		// both time labels and the title (only if the title view is not cached), posts
		// progressUpdater while playing, and installs a new change listener. For another list, the
		// bar is disabled and the buttons are left as they are.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {

			// The enable check comes first, so the position and times of another list never appear
			// here.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is written only while the view is uncached. playTrack clears the
					// cache to force the new now-playing text.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int milliseconds = audioService.getPosition();
					// -1 means no position; the bar goes to 0 and the label to "0:00". The total
					// time uses the same -1 rule below.
					if (milliseconds != -1) {
						seekBar.setProgress(milliseconds);
						setCurrentTime(TimeFormatter.format(milliseconds));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// Initialize the total time label
					int msecs = audioService.getDuration();
					if (msecs != -1) {
						setTotalTime(TimeFormatter.format(msecs));
					} else {
						setTotalTime("0:00");
					}

					// Set up the progress updater
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else {
					// A service without a track leaves the bar at 0 but still enabled.
					seekBar.setProgress(0);
				}

				// Add a listener for responding to user dragging the SeekBar
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekbar, int progress,
							boolean fromTouch) {

						// Only user drags count, and programmatic setProgress calls are ignored.
						// The label follows the finger even if the service's list changed in the
						// meantime.
						if (fromTouch && audioService != null) {

							// Only seek if user is looking at the playlist
							// being played.
							boolean playlistIsPlaying = (isPlayingCurrentPlaylist());
							if (playlistIsPlaying) {
								audioService.seekTo(progress);
							}

							// But always show
							setCurrentTime(TimeFormatter.format(progress));

						}

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekbar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekbar) {
					}

				});

				// The buttons are updated only on the enabled path, where this list is the playing
				// one.
				updatePlayPauseButtons(audioService.isPlaying());

			} else {

				// Activity not listening
				seekBar.setEnabled(false);

			}

		}

	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
	 * the service's list is this one. Example: service playing another list gives isPlaying false,
	 * so play shows here.
	 */
	private void updatePlayPauseButtons(boolean playing) {

		// Change buttons only when playlist is currently playing
		boolean isPlaying = (playing && isPlayingCurrentPlaylist());

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	// Save new playlist to cache
	private void savePlaylist() {
		// Publishes the current list as the manager's current playlist, then sends SAVE with the
		// JSON file name. The manager answers with PLAYLIST_SAVED, which the receiver ignores.
		Intent cacheIntent = new Intent(
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163083.PlaylistManager.action.SAVE",
				null, this, Audio163083_PlaylistManager.class);
		cacheIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
				"Audio163083_playlist.json");
		// Must be set before startService, because the manager saves whatever current list it
		// holds.
		Audio163083_PlaylistManager
				.setCurrentPlaylist(playlist);
		startService(cacheIntent);

	}

	// Update new playlist with current audioService track and player state
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// Hands newPlaylist to the service and carries over its current track and player state.
		// The receivers set the playlist field to newPlaylist before calling, so the equals check
		// means the service already holds this very list.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				// For a different list with the same tracks, the current index is moved onto the
				// new object so the service keeps playing the same track.
				if (!oldPlaylist.equals(playlist)) {
					if (!oldPlaylist.matches(newPlaylist)) {
						// Different tracks: the method returns before setPlaylist, so the service
						// keeps its own list and this activity's list is not handed over.
						return;
					}
					// Same track list
					int oldIndex = oldPlaylist.getCurrentIndex();
					// The old index is trusted only if it is valid and still points at the
					// service's current item. Otherwise the item is searched for in the new list.
					if (oldIndex == -1
							|| !AudioItem.areSame(
									oldPlaylist.getItem(oldIndex),
									audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService
								.getCurrentItem();
						if (currentTrack != null) {
							oldIndex = newPlaylist
									.indexOf(currentTrack);
							// A miss by item equality falls back to matching the URL. Example: the
							// service plays the track at index 3 of the old list, and the same URL
							// sits at index 5 of the new list, so index 5 is used.
							if (oldIndex == -1) {
								oldIndex = newPlaylist
										.indexOfUri(currentTrack.url);
							}
						} else {
							oldIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(oldIndex)) {
						newPlaylist.setCurrentIndex(oldIndex);
					}
				}
				// Player state is copied whenever the service had a playlist, even when equals
				// skipped the index remapping.
				newPlaylist.playbackState = audioService
						.getPlaybackState();
			}
			// Reached whenever the service exists and newPlaylist is non-null, unless the early
			// return above fired.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Needs the bound cache service for the path. A null or empty URL, or no service, counts as
	 * not cached.
	 */
	private boolean cacheFileExists(String url) {
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getFilePath(url)).exists();
	}

	// Matches a url against the last fetched one
	private boolean hasNewHtml(String html) {
		// null never counts as new, so a live stream without a URL never starts a fetch.
		return html != null && !html.equals(lastHtml);
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Used only for messages. Any type other than the three RingtoneManager constants throws
	 * IllegalArgumentException, and setRingtone passes only those three.
	 */
	private String getRingtoneTypeLabel(int type) {
		String label;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	// Constructs the set ringtone receiver
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Results are not reported to the user
			if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR"
						.equals(action);
			}
		}

	}

	// Constructs the Playlist Manager receiver
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles five manager broadcasts. LOADED and EXPANDED install the new list;
			// NOT_LOADED triggers an expand; SAVED needs nothing; ERROR ends the refresh animation
			// for ERROR_EXPANDING.
			String action = intent.getAction();

			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163083.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {

				// Computed before the list is replaced. It is true when the service has no list or
				// its list matches the old one, and in that case the service is handed the new
				// list below. No service gives false.
				boolean playlistIsPlaying = (audioService == null ? false
						: (audioService.getPlaylist() == null ? true : audioService
								.getPlaylist().matches(playlist)));

				// Get view mode parameters from SharedPreferences
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// Get the new playlist
				Playlist newPlaylist = Audio163083_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The modes stored in preferences override those read from the file, because
					// the preferences hold the user's latest choice.
					playlist = newPlaylist;

					// Set volatile attributes of new playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync runs before the view refresh so the adapter and autoplay check see the
					// index and state carried over from the service.
					syncPlaylistWithService(playlist);

					// Refresh view
					refreshPlaylistView();

					// Update shuffle and repeat indicator views
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save new playlist to cache
					savePlaylist();

					// Reached only when audioService was non-null at the check above, so the
					// dereference here relies on the field not having changed in between.
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// The seek bar and blink state are refreshed after a load. The EXPANDED branch
					// does not do this.
					updateSeekBar();

					// Set state of blink timer to current state of
					// audioService
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkHandler != null)
							blinkHandler.start();
					}

				}

			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved file, so the tracks are rebuilt from resources. The resulting
				// EXPANDED broadcast comes back to this receiver.
				expandPlaylist();

			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163083.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				// Same steps as LOADED, except that the list is not saved here (the expand request
				// asked the manager to save) and the refresh animation always stops afterwards,
				// even when no list came back.
				boolean playlistIsPlaying = (audioService == null ? false
						: (audioService.getPlaylist() == null ? true : audioService
								.getPlaylist().matches(playlist)));

				// Get view mode parameters from SharedPreferences
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// Get the new playlist
				Playlist newPlaylist = Audio163083_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					// Set volatile attributes of new playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					// Refresh view
					refreshPlaylistView();

					// Update shuffle and repeat indicator views
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

				}

				// Stop refresh animation
				stopRefreshAnimation();

			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163083.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do once saved
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163083.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The status travels as an enum name and is turned back with valueOf. A name that
				// is not a PlaylistStatus constant would throw IllegalArgumentException.
				String statusName = intent
						.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(statusName);
					switch (playlistStatus) {
					case ERROR_EXPANDING: {
						// Stop refresh animation
						stopRefreshAnimation();
					}
						break;
					default:
						break;
					}

				}

			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts need no handling here
		}
	}

	// Receives update broadcasts from AudioService
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Handles the five actions registered in onStart: state, position, now-playing text,
			// track change and error.
			String action = intent.getAction();

			// Check if current playlist is being played
			boolean playlistIsPlaying = isPlayingCurrentPlaylist();

			// Broadcasts about another list are dropped here, so playback elsewhere never changes
			// this screen's controls.
			if (!playlistIsPlaying) {
				return;
			}

			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {

				String stateName = intent
						.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
				intent.getIntExtra(
						"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE",
						0);

				// valueOf turns the name back into the enum. A missing or unknown name would
				// throw.
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateName);
				// Preparing and Playing show the pause button, Stopped and Paused show play, and
				// blinking runs only while Paused.
				switch (state) {
				case Preparing: {

					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Change buttons
					updatePlayPauseButtons(true);

					// Stop blinking
					if (blinkHandler != null && currentTimeView != null) {
						blinkHandler.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// Reset
					if (seekBar != null) {
						// Preparing zeroes the bar and label before the new track's duration is
						// known, and the Playing broadcast then runs updateSeekBar.
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");

				}

					break;

				case Stopped: {

					// Reset play time
					if (seekBar == null) {
						// After onStop cleared the field, the bar is looked up again so the reset
						// is not lost.
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");

					// Change buttons
					updatePlayPauseButtons(false);

					// Stop blinking
					if (blinkHandler != null && currentTimeView != null) {
						blinkHandler.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// Clear the track title
					String unknown = getString(R.string.no_track);
					// The title is cleared unless it already shows the no_track string, so a "no
					// track" message stays visible after Stop.
					if (statusText != null && !statusText.equals(unknown)) {
						setTrackTitle("");
					}

				}
					break;

				case Playing: {

					// Set seekbar and labels
					updateSeekBar();

					// Change buttons
					updatePlayPauseButtons(true);

					// Stop blinking
					if (blinkHandler != null && currentTimeView != null) {
						blinkHandler.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

				}
					break;

				case Paused: {

					// Change buttons
					updatePlayPauseButtons(false);

					// Blink the current time while paused
					if (blinkHandler != null) {
						blinkHandler.start();
					}

				}
					break;

				default:
					break;
				}

				// After any state change the rows are redrawn so each row shows the new playback
				// state.
				RecyclerView.Adapter adapter = playlistView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// Request track time label update
				if (seekBar != null) {
					// A missing extra counts as position 0.
					int milliseconds = intent.getIntExtra(
							"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(milliseconds);
					setCurrentTime(TimeFormatter
							.format(milliseconds));
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String trackTitle = intent
						.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. Non-empty text that arrives while the
				// service is Stopped becomes "" unless the title already reads no_track, matching
				// the Stopped case above.
				if (trackTitle == null
						|| trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else {
					// Keep the title cleared after Stop
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						String unknown = getString(R.string.no_track);
						if (statusText != null
								&& !statusText.equals(unknown)) {
							trackTitle = "";
						}
					}
				}
				setTrackTitle(trackTitle);

			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
				// The service's error message replaces the track title. A broadcast without a
				// message leaves the title alone.
				String title = intent
						.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
				if (title != null) {
					setTrackTitle(title);
				}
			}
		}

	}

	/**
	 * Background pass that brings the cache records in line with the files on disk and with
	 * playback. It drops "downloaded" marks whose file is gone or when caching is off, starts
	 * queued downloads when auto-download is on, stops rows marked playing or streaming that are
	 * not current, and marks the current row STREAMING, PLAYING or PAUSED. It returns whether
	 * anything changed.
	 */
	final class CacheStatusTask extends AsyncTask {

		/**
		 * Must be set before execute, because doInBackground dereferences it at once.
		 */
		Audio163083 owner;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed;

			// Without a list or a bound cache service nothing is checked and the result is false.
			if (owner.playlist != null && owner.audioCacheService != null) {

				// Both settings are read once per pass, so a change during the loop applies only
				// to the next pass.
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {

					boolean playlistIsPlaying = owner.playlist
							.matches(owner.audioService.getPlaylist());
					// When another list is playing, the items are compared against
					// AudioItem.empty(), so no row counts as current.
					AudioItem currentItem = playlistIsPlaying ? owner.audioService
							.getCurrentItem() : AudioItem.empty();

					int size = owner.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							// The loop stops early once the task is cancelled. The result then
							// reflects only the rows already handled, and onPostExecute skips the
							// refresh.
							boolean isCurrent = item.matches(currentItem);

							if (owner.audioCacheService.contains(url)) {

								CacheItem cacheItem = owner.audioCacheService
										.getItem(url);

								// Forget downloads whose file is gone
								if (cacheItem.downloaded
										&& !(cachingEnabled && owner.cacheFileExists(url))) {
									// A record marked downloaded is unmarked when caching is
									// disabled or its file no longer exists.
									owner.audioCacheService.setDownloaded(url,
											false);
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading without autoplay. Live streams
								// and items that cannot be cached stay queued.
								if (downloadQueued
										&& state == CacheItem.CacheState.QUEUED) {
									// Start download for queued items
									if (item.isCacheable() && !item.type.isLiveStream()) {
										owner.audioCacheService.download(item.url, false,
												false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!playlistIsPlaying || !isCurrent)) {
									// A row left in PLAYING or STREAMING after playback moved on
									// is reset to STOPPED, so only the current track shows
									// activity.
									owner.audioCacheService.setStatus(url,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// This runs whether or not the URL was already in the cache, so the
							// current track's status is set even on its first play.
							if (playlistIsPlaying && isCurrent) {
								// Update status of current track
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(url,
												CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										owner.audioCacheService.setStatus(url,
												CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setStatus(url,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}

				} else {

					// Without a service, only the file-existence check runs and playback statuses
					// are left as they are.
					int size = owner.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (owner.audioCacheService.contains(url)
									&& owner.audioCacheService.getItem(url).downloaded
									&& !(cachingEnabled && owner.cacheFileExists(url))) {
								owner.audioCacheService.setDownloaded(url, false);
								changed = true;
							}
						}
					}
				}

			} else {
				if (owner.playlist != null) {
					AudioCacheService service = owner.audioCacheService;
				}
				changed = false;
			}

			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread. A change redraws every row, and a cancelled task never
			// touches the views.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && owner.playlistView != null) {
				RecyclerView.Adapter adapter = owner.playlistView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Codes 1 to 3 are the types used in setRingtoneWithPermission, and the track comes from
		// pendingIndex saved before the prompt. An empty grantResults, as when the request is
		// interrupted, does nothing.
		switch (requestCode) {
		case 1: {
			// Only the first result is checked, because each request asks for the single storage
			// permission.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Perform original function with parameters saved from
				// context menu setup
				setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case 2: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case 3: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default: {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		}

		// Reset the pending action
		pendingType = -1;
		// Cleared after every code, including ones passed to super, so a stale index cannot be
		// reused by a later grant.
		pendingIndex = -1;
	}

	// Passes a track to SetRingtoneService to register it.
	private void setRingtone(int index, int type) {

		// Checks in order: external storage mounted, a list, a valid index, not a live stream, and
		// a phone for the ringtone type. Each failure shows a long toast and returns. On success
		// SetRingtoneService receives the item, the list's folder and the type, and does the work
		// outside the UI thread.
		String status = Environment.getExternalStorageState();
		boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(status);
		if (!externalStorageAvailable) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeLabel(type)), Toast.LENGTH_LONG)
					.show();
			return;
		}

		// Use service to not block UI
		if (playlist != null) {

			AudioItem audioItem = null;
			// An invalid index leaves audioItem null and ends in the could-not-get-item toast.
			if (playlist.isValidIndex(index)) {
				audioItem = playlist.getItem(index);
			}
			if (audioItem != null) {

				if (audioItem.type.isLiveStream()) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeLabel(type)),
							Toast.LENGTH_LONG).show();
					return;
				}

				// Notification and alarm sounds are allowed on devices without a phone; only the
				// ringtone type is refused.
				if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				// The folder travels with the item, presumably so the service can locate asset
				// tracks under it, as onPrepareDialog does when it builds folder/file paths.
				Intent intent = new Intent(this,
						SetRingtoneService.class);

				// Put args
				intent.putExtra(
						"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM",
						audioItem);
				intent.putExtra(
						"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				intent.putExtra(
						"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", type);

				startService(intent);

			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}

		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the controls, wires the buttons, sets up the RecyclerView and restores bundle
		// state. It then picks how the list arrives, sets the volume stream, attaches the ad,
		// records the rotation and applies theme colors. Service binding and receivers wait for
		// onStart.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio163083_activity_title);

		// Inflate music control layout
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The controls stub is inflated before the button lookups below, so those lookups find
		// views from R.layout.music_controls. An inflation that returns null hides the stub.
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Activate play button
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Activate pause button
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Previous button
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		// Next button
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Shuffle mode indicator
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		// Repeat mode indicator
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// playlistView is dereferenced right away, so the layout must contain R.id.recycler.
		playlistView = (RecyclerView) findViewById(R.id.recycler);

		// Fixed size tells RecyclerView that adapter changes do not resize the list view itself.
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Resolved only once; a value restored as anything but -1 is kept.
		if (themeColor == -1) themeColor = ThemeHelper.getThemeId(this);

		// Restore last UI state
		boolean restoringTrackInfo;

		// With no bundle, every restored field keeps its declared default and restoringTrackInfo
		// is false.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState
					.getBoolean(OUT_SHOWING_TRACK_INFO);
			lastHtml = savedInstanceState.getString(OUT_LAST_BADJ_HTML);
			this.pendingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable(OUT_GETTING_TRACK_INFO);
			// Restoring counts when a fetch was pending or the dialog was open. Either one forces
			// a zero maximum age below.
			restoringTrackInfo = pendingTrackInfoItem != null ? true
					: showingTrackInfo;
			this.trackInfoTitle = savedInstanceState
					.getString(OUT_TITLE);
			this.trackInfoAlbum = savedInstanceState
					.getString(OUT_ALBUM);
			this.trackInfoArtist = savedInstanceState
					.getString(OUT_ARTIST);
			this.trackInfoYear = savedInstanceState
					.getString(OUT_YEAR);
			this.trackInfoShoutcast = savedInstanceState
					.getString(OUT_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState
					.getString(OUT_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState
					.getInt(OUT_SCROLLY, 0);
			this.statusText = savedInstanceState
					.getString(OUT_STATUS_TEXT);
			// The saved title is shown at once, before the service connects and updateSeekBar
			// runs.
			if (this.statusText != null)
				setTrackTitle(statusText);

			this.startProgressWhenReady = savedInstanceState
					.getBoolean(OUT_START_PROGRESS_WHEN_READY);
			this.needRefreshAction = savedInstanceState
					.getBoolean(OUT_NEED_REFRESH_ACTION);
			this.playlistExpandable = savedInstanceState
					.getBoolean(OUT_PLAYLIST_IS_EXPANDABLE);
			// Restoring these lets a ringtone request resume after the activity was recreated
			// during the permission or settings flow.
			this.pendingType = savedInstanceState.getInt("PendingRequestCode", -1);
			this.pendingIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
		} else {
			restoringTrackInfo = false;
		}

		// Cleared here so no autoplay is left over from a previous instance before the list
		// arrives.
		needsRefresh = false;
		// There are three paths. An expandable playlist is loaded from the saved JSON. A
		// non-expandable one is built here from the resource arrays. While the manager is still
		// loading or expanding, its broadcast brings the list, and only the refresh state is updated.
		if (!Audio163083_PlaylistManager.isLoadingOrExpanding(this)) {

			// Computed from the types and files arrays. Only an expandable list goes through the
			// manager and saved JSON.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio163083_track_types,
					R.array.Audio163083_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A zero maximum age is passed while the track info dialog is showing or being
				// restored; otherwise a saved file up to 86400000 ms (24 × 60 × 60 × 1000, one
				// day) old may be used.
				long maxAgeMilliseconds = (!showingTrackInfo && !restoringTrackInfo
						? MAX_PLAYLIST_AGE_MILLISECS : 0L);
				loadPlaylist(maxAgeMilliseconds);

			} else {

				// Create the playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.id = "Audio163083/playlist_593566_417767_163083";

				// Pass playlist track resource identifiers
				Playlist.PlaylistExpander tracksExpander = expander
						.fromResources(this,
								R.array.Audio163083_track_files,
								R.array.Audio163083_track_titles,
								R.array.Audio163083_track_descriptions,
								R.array.Audio163083_track_types);
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.className = getClass().getName();
				// Built synchronously, so the list is ready before the service connects.
				// onServiceConnected then hands it over or adopts the service's matching one.
				playlist = tracksExpander.build();

				// Run here because no manager broadcast will arrive for a list built locally.
				refreshPlaylistView();

			}

		} else {

			// On recreation the bundle already supplied playlistExpandable and needRefreshAction,
			// so they are recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio163083_track_types,
						R.array.Audio163083_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Show progress while the playlist manager is working
			boolean isRefreshing = Audio163083_PlaylistManager
					.isExpanding(this);
			// Only expanding shows progress. A load in progress brings its list later through the
			// receiver without the animation.
			if (isRefreshing) {
				startRefreshAnimation();
			}

		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ad
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// getDefaultDisplay is called on the returned WindowManager without a null check.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the accent from the toolbar theme attribute.
		// onToolbarSwatchReady may apply a real accent later.
		applyThemeColors(-1);

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio163083_activity_title);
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
	protected void onToolbarSwatchReady(int colorPrimary, int accentColor) {
		// -1 means no primary color; the controls background is left as it is, and the accent is
		// still applied.
		if (colorPrimary != -1) {
			toolbarColor = colorPrimary;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	// Save UI state including selected item
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);

		// The pending item is written only when a fetch is outstanding, so onCreate reads null
		// otherwise.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable(OUT_GETTING_TRACK_INFO,
					pendingTrackInfoItem);
		}
		savedInstanceState.putString(OUT_LAST_BADJ_HTML, lastHtml);

		savedInstanceState
				.putBoolean(OUT_SHOWING_TRACK_INFO, this.showingTrackInfo);
		// The scroll offset is read live from the open dialog. When the dialog is closed nothing
		// is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(OUT_SCROLLY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(OUT_TITLE, trackInfoTitle);
		savedInstanceState.putString(OUT_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(OUT_ARTIST, trackInfoArtist);
		savedInstanceState.putString(OUT_YEAR, trackInfoYear);
		savedInstanceState.putString(OUT_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(OUT_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(OUT_START_PROGRESS_WHEN_READY,
				startProgressWhenReady);

		savedInstanceState.putBoolean(OUT_NEED_REFRESH_ACTION,
				needRefreshAction);
		savedInstanceState.putBoolean(OUT_PLAYLIST_IS_EXPANDABLE,
				playlistExpandable);

		// The pending ringtone values use literal keys and -1 as the "none" value on both sides.
		savedInstanceState.putString(OUT_STATUS_TEXT, statusText);
		savedInstanceState.putInt("PendingRequestCode", pendingType);
		savedInstanceState.putInt("PendingTrackIndex", pendingIndex);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Android lifecycle
	@Override
	protected void onStart() {

		super.onStart();

		// Re-read on each start, so a change made in the preferences applies after returning.
		playerType = PodcastPreferences.getPlayMode(this);

		// Binding is asynchronous, so audioService is often still null for the updateSeekBar call
		// at the end of this method. onServiceConnected runs updateSeekBar again once the service
		// arrives.
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent(
					"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE",
					0);
			bindService(intent, playbackServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Begin listening for AudioService broadcasts
		if (audioServiceReceiver == null) {
			// All three filters add CATEGORY_DEFAULT, and each filter lists exactly the actions
			// its receiver compares against.
			IntentFilter i = new IntentFilter();
			i.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
			i.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			i.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
			i.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
			i.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver, i);
			}
		}

		// Begin listening for ringtone broadcasts
		if (setRingtoneReceiver == null) {
			IntentFilter i = new IntentFilter();
			i.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
			i.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerAppReceiver(setRingtoneReceiver, i);
			}
		}

		// Playlist manager broadcasts
		if (playlistManagerReceiver == null) {
			IntentFilter i = new IntentFilter();
			i.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163083.PlaylistManager.broadcast.PLAYLIST_LOADED");
			i.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			i.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163083.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163083.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			i.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163083.PlaylistManager.broadcast.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerAppReceiver(playlistManagerReceiver, i);
			}
		}

		// Set the progress, track title and track times
		updateSeekBar();

	}

	@Override
	protected void onRestart() {

		super.onRestart();

		// Only expandable lists refresh on return. EXPANDED status rebuilds from the tracks, SAVED
		// reloads the file with the one-day limit, and any other status changes nothing.
		if (playlistExpandable) {

			AdManager.refresh();

			PlaylistStatus playlistStatus = Audio163083_PlaylistManager
					.getStatus(this);
			// The status comes from the manager and tells whether the last result was an expansion
			// or a saved file.
			if (playlistStatus == PlaylistStatus.EXPANDED) {

				// Update the playlist from files in folder
				expandPlaylist();

			} else if (playlistStatus == PlaylistStatus.SAVED) {

				loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);

			}

		}

	}

	@Override
	protected void onResume() {

		super.onResume();

	}

	@Override
	protected void onPause() {

		super.onPause();

		// Save UI state
		savePlaybackState();

		// A pause after a configuration retain clears the flag again.
		retainingConfig = false;

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; the base class
		// supplies the returned object.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onStop() {

		super.onStop();

		// Save the playlist
		if (playlistExpandable && !Audio163083_PlaylistManager.isSavingOrExpanding(this)) {
			// Skipped while the manager is saving or expanding, because that work writes the file
			// itself.
			savePlaylist();
		}

		// Stop cache status task
		if (cacheStatusTask != null) {
			// cancel(true) may interrupt the background pass, and onPostExecute is then not
			// delivered, so no views change after stop.
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Unbind from audio service
		if (serviceBound || serviceStartRequested) {
			// A bind that was requested but not yet connected is undone as well, so no connection
			// arrives after stop. Clearing both flags lets onStart bind again.
			unbindService(playbackServiceConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		// Stop listening for AudioService broadcasts
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Stop listening for ringtone broadcasts
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Stop listening for playlist manager broadcasts
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear references to widgets
		trackTitleView = null;
		// The seek bar and title view are cleared so the next start looks them up again.
		seekBar = null;

		// Remove refresh action
		stopRefreshAnimation();

	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system write-settings screen. If the grant is now present and an action is
		// pending, the storage permission step continues; otherwise the pending action is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				// Both values must be set, because setRingtoneWithPermission needs the type and
				// the track.
				if (pendingType != -1 && pendingIndex != -1) {
					setRingtoneWithPermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		// Runs on every showDialog. For the info dialog it copies the trackInfo fields into
		// trackInfoView and hides each heading, line and text group whose field is empty. For the
		// progress dialog it starts the right metadata fetch for pendingTrackInfoItem.
		if (id == DIALOG_TRACK_INFO) {

			// Metadata will show in dialog

			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView fullTextView = (TextView) trackInfoView
					.findViewById(R.id.title_text);

			if (fullTextView != null) {
				// An empty title falls back to the track_has_no_title string instead of hiding the
				// row, so the title row is always filled.
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					fullTextView.setText(trackInfoTitle);
				} else {
					fullTextView.setText(getString(R.string.track_has_no_title));
				}
			}

			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView textView = (TextView) trackInfoView
					.findViewById(R.id.artist_text);

			// The artist, album, year, stream and description blocks below follow one pattern:
			// non-empty text shows its heading, line and text, and empty or null text hides all
			// three.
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
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);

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
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);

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
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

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
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);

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

					// Restore the saved scroll position
					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the dialog's layout pass;
						// scrolling earlier would have no content height to scroll within.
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

		} else if (id == DIALOG_PROGRESS) {

			// Prepare for using new track item
			final AudioItem audioItem = pendingTrackInfoItem;
			// With no item the progress dialog is removed through the handler, and no fetch
			// starts.
			if (audioItem != null) {

				// Live streams get stream metadata. Other tracks go to the asset or remote task,
				// whose TrackInfo result is not used.
				if (audioItem.type.isLiveStream()) {
					// A URL different from lastHtml is fetched. The same URL shows the dialog
					// immediately with empty metadata.
					if (hasNewHtml(audioItem.url)) {

						pendingTrackInfoItem = audioItem;

						MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
							@Override
							public void onMetadataLoaded(TrackMetadata metadata) {
								showTrackInfo(audioItem, metadata);
							}
						};

						MetadataFetchTask task = new MetadataFetchTask(
								listener);
						trackInfoTask = task;
						task.execute(new String[] { audioItem.url });

					} else {

						// Showing the dialog straight away also removes the progress dialog inside
						// showTrackInfo.
						showTrackInfo(audioItem,
								TrackMetadata.empty());

					}

				} else {

					// The item stays pending until showTrackInfo runs, so a recreation in between
					// keeps it in the bundle.
					pendingTrackInfoItem = audioItem;

					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// The file's tags are not shown: the dialog gets no stream metadata.
							showTrackInfo(audioItem, TrackMetadata.empty());
						}
					};

					// Asset tracks are opened from the APK through an AssetFileDescriptor; any
					// other track is treated as remote and fetched by URL.
					if (audioItem.isAsset()) {

						AssetMetadataTask task = new AssetMetadataTask(
								listener);
						trackInfoTask = task;

						try {
							String fileName = audioItem.url;
							String folder = playlist != null ? playlist.folder : null;
							// Path rule: a non-empty folder gives "folder/file"; a null or empty
							// folder uses the file name alone. Example: folder "audio", file
							// "a.mp3" gives "audio/a.mp3".
							String path = folder != null && !"".equals(folder) ? folder
									+ "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[] { getAssets()
									.openFd(path) });
						} catch (IOException ex) {
							// A missing asset still ends in the info dialog, with no metadata,
							// after the task and pending item are cleared.
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(audioItem,
												TrackMetadata.empty());
									}
								});
							}

						}

					} else {

						// Remote tracks fetch by URL. The result goes to the same listener, which
						// also ignores the TrackInfo.
						RemoteMetadataTask task = new RemoteMetadataTask(
								listener);
						trackInfoTask = task;
						task.execute(new String[] { audioItem.url });

					}

				}

			} else if (handler != null) {
				// Removal is posted rather than done inline because this runs while the dialog is
				// being prepared.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_PROGRESS);
					}
				});
			}

		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Builds each managed dialog once. Later calls go to onPrepareDialog until removeDialog
		// discards the instance.
		switch (id) {
		case DIALOG_TRACK_INFO:

			// Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads its
			// scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			Dialog dialog = new AlertDialog.Builder(this)
					.setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK and cancel both clear the flag, so a later recreation does not
							// reopen the dialog or force a zero-age playlist load.
							showingTrackInfo = false;
						}

					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();

			return dialog;

		case DIALOG_PROGRESS: {

			// Indeterminate because the tasks report no progress; the user can only wait or
			// cancel.
			ProgressDialog dialog3 = new ProgressDialog(this);
			dialog3.setMessage(getString(R.string.getting_track_info));
			dialog3.setIndeterminate(true);
			dialog3.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Kill the async task
					if (trackInfoTask != null) {
						// Cancel acts only when a task exists. It stops the task, forgets the
						// pending item and removes the dialog so the next request starts fresh.
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_PROGRESS);

					}
				}
			});

			return dialog3;

		}

		default:
			return super.onCreateDialog(id);

		}

	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared ParentChecker with the "material" key.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A fetch still running is cancelled so its listener cannot open a dialog on a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
		// Stops the blink timer so it no longer touches the label after destroy.
		blinkHandler.stop();
	}

	// Manages clicks for Play, Pause, Forward and Reverse
	@Override
	public void onClick(View v) {

		if (v == null)
			return;

		int viewId = v.getId();
		// Play hands over the list and restarts at its current index. Pause and stop forward to
		// the service. Prev and next go to the service when it plays this list, and otherwise only
		// move the list's selection. The two indicators toggle shuffle and cycle repeat.
		if (viewId == R.id.play) {

			if (audioService != null) {
				// The list is handed over on every play press, so the service always plays the
				// list this screen shows.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				// Send Play action to audioService with the current track index
				Intent intent = new Intent(
						audioService.getPlayAction(), null, this,
						audioService.getClass());
				// Without a list, index 0 is requested.
				intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE",
						0);
				this.startService(intent);

				// Analytics tracking
				String event = getEventName();
				String label = getActivityTitleForAnalytics();

			}

		} else if (viewId == R.id.pause) {

			// Send Pause action to audioService.
			if (audioService != null) {
				Intent pauseIntent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
				this.startService(pauseIntent);
			}

		} else if (viewId == R.id.stop) {

			if (audioService != null) {
				// Send Stop action to audioService.
				Intent intent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				this.startService(intent);
			}

		} else if (viewId == R.id.prev) {

			boolean playlistIsPlaying = isPlayingCurrentPlaylist();

			// The service's previous action is used only for this list. Another list just moves
			// this list's selection and redraws the rows.
			if (playlistIsPlaying) {

				// Send Back action to audioService
				Intent intent = new Intent(
						audioService.getPreviousAction(), null, this,
						audioService.getClass());
				this.startService(intent);

			} else {

				// Update selected item only
				if (playlist != null) {

					// Select the previous index
					playlist.previous();

					RecyclerView.Adapter adapter = playlistView
							.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();

				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

			}

		} else if (viewId == R.id.next) {

			boolean playlistIsPlaying = isPlayingCurrentPlaylist();

			if (playlistIsPlaying) {

				// Send Forward action to audioService
				Intent intent = new Intent(
						audioService.getNextAction(), null, this,
						audioService.getClass());
				this.startService(intent);

			} else {

				// Update selected item only
				if (playlist != null) {

					// Select the next index
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = playlistView
							.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();

				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

			}

		} else if (viewId == R.id.indicator_shuffle) {

			// Two-state toggle based on the stored mode: SEQUENTIAL switches on shuffle, anything
			// else switches it off.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {

				// Change to shuffle mode
				setPlaylistMode(ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));

			} else {
				// Change to order mode
				setPlaylistMode(ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}

		} else if (viewId == R.id.indicator_repeat) {

			// Change repeat mode
			RepeatMode repeatMode = getRepeatMode();

			// Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
			switch (repeatMode) {
			case OFF:
				// Set mode to repeat current track
				setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				// Set mode to no repeat
				setRepeatMode(RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}

	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean handled;

		// The menu item id carries the track position, set by onCreateContextMenu, and the group
		// id selects the action. Handled groups return true; unknown groups and a -1 id go to
		// super.
		int position = item.getItemId();

		if (position != -1) {

			String event;
			String label;

			// onCreateContextMenu adds only the track info, ringtone, notification, alarm and
			// share groups. The other cases run only if items with those group ids reach this
			// method.
			switch (item.getGroupId()) {

			case CONTEXT_MENU_GROUP_RINGTONE:
				if (showRingtoneOption) {
					// Two steps in order: the write-settings grant (API 23 and up) first, then the
					// storage permission in setRingtoneWithPermission.
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_ALARM_SOUND:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_SHARE:
				// The share text falls back to a "listening to" line naming the theme when the
				// item gives no description. No intent is sent when the item or list is missing.
				if (showShareOption) {
					Intent intent = null;
					String message = "";

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							message = describeItem(audioItem);

							// describeItem already wraps non-empty text in listening_to, so only
							// the empty case needs the fallback here.
							if (message.length() == 0) {
								message = getString(
										R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);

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

			case CONTEXT_MENU_GROUP_TRACK_INFO:

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// The pending item is what onPrepareDialog for DIALOG_PROGRESS reads to
						// choose and start the fetch.
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					// Download and play on completion
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.type.isLiveStream()) {

						// The bound cache service downloads directly with autoplay; without it, a
						// DOWNLOAD intent with AUTOPLAY=true starts the service.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.url, false,
									true);
						} else {

							// Service action to download and play file
							Intent intent = new Intent(
									"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
									audioItem.url);
							intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
									true);

							this.startService(intent);

						}

						// Analytics tracking
						event = getEventName();
						label = getActivityTitleForAnalytics();

					}
				}

				break;

			case CONTEXT_MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					// Start download to local cache but don't play it.
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.type.isLiveStream()) {

						if (audioCacheService != null) {
							audioCacheService.download(audioItem.url, false,
									false);
							// This break leaves the switch, skipping the intent fallback once the
							// bound service took the request.
							break;
						}

						// Service action to download file
						Intent intent = new Intent(
								"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
								audioItem.url);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
								false);

						this.startService(intent);

					}
				}

				break;

			case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}

				break;

			case CONTEXT_MENU_GROUP_PLAY:

				playTrack(position);

				event = getEventName();
				label = getActivityTitleForAnalytics();

				break;

			case CONTEXT_MENU_GROUP_PLAY_CACHED:

				this.playTrack(position);

				event = getEventName();
				label = getActivityTitleForAnalytics();

				break;

			case CONTEXT_MENU_GROUP_PAUSE:
				// Pause and stop apply only to the row the service is currently playing from this
				// list. Other rows are ignored.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);

					Intent intent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					this.startService(intent);
				}

				break;

			case CONTEXT_MENU_GROUP_STOP:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					Intent intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					this.startService(intent);
				}

				break;

			case CONTEXT_MENU_GROUP_RESTART:
				// Restart on the playing row seeks to 0 and also zeroes the cached progress. Any
				// other row only zeroes the cached progress, which needs the cache service. Rows
				// redraw only when something was reset.
				if (audioService != null && playlist != null) {
					boolean updated;
					// The same playing-row test as pause and stop separates a live restart from a
					// stored-progress reset.
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						// Restart: reset position
						audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(position), 0);
						}
						updated = true;

					} else if (audioCacheService != null) {
						// Stored progress is keyed by the row's URI, so a later play of this row
						// starts from the beginning.
						audioCacheService.setProgress(
								playlist.getUri(position), 0);
						updated = true;
					} else {
						updated = false;
					}
					if (updated) {
						RecyclerView.Adapter adapter = playlistView
								.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}

				}

				break;

			case CONTEXT_MENU_GROUP_DELETE_CACHED:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {

						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.url);
							// Deleted directly through the bound service. The DELETE intent below
							// is the fallback when it is not bound.
							break;
						}

						// Service action to delete file
						Intent intent = new Intent(
								"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null,
								this.getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
								audioItem.url);

						this.startService(intent);

					}
				}
				break;

			default:
				// Returns here so an unknown group is not reported as handled.
				return super.onContextItemSelected(item);

			}

			// Reached by every handled group, even when its action did nothing because a list,
			// item or service was missing.
			handled = true;

		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {

		// Builds the menu only for a valid index. Each item id is the row position, which
		// onContextItemSelected reads back with getItemId.
		if (playlist != null && playlist.isValidIndex(position)) {

			AudioItem item = playlist.getItem(position);

			if (item != null) {
				// Track info is offered only when the row has an item; otherwise a generic header
				// is used.
				menu.setHeaderTitle(item.title);

				// Track info
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);

			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the check in setRingtone.
			if (showRingtoneOption && isTelephonyAvailable()) {
				// Set ringtone option
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (showNotificationOption) {
				// Set notification sound option
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmOption) {
				// Set alarm sound option
				menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (showShareOption) {
				// Share option
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// When kept, the share item is forced into the toolbar with its own icon; otherwise it is
		// removed from the menu.
		if (showShareAction) {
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

		// The refresh item stays only for expandable lists. Keeping the reference lets
		// startRefreshAnimation expand it.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Show animation
			if (startProgressWhenReady) {
				// Picks up a refresh that started before the menu existed, such as one restored
				// from the bundle.
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shuffle submenu
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		// Each submenu checks the entry for the stored mode, so the radio marks follow the
		// preferences rather than the list or the service.
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" entry.
				int itemId = (shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int itemId;
				// An unexpected mode falls back to checking the "off" entry.
				switch (repeatMode) {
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

				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		switch (item.getItemId()) {

		// Only shows a toast; no scrolling takes place.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh: {

			// Save playback state so it can be restored after expanding
			// the playlist.
			savePlaybackState();

			// The state saved just before lets refreshPlaylistView scroll back after the EXPANDED
			// broadcast.
			expandPlaylist();

			// Analytics tracking
			String event = getEventName();
			String label = getActivityTitleForAnalytics();

			handled = true;
		}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.share: {

			String message = "";
			// With a track in the service: its now-playing text, unless empty or equal to
			// no_track, plus the URL of a remote item. Otherwise the selected list item is
			// described.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();

				if (trackTitle != null
						&& trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					message = getString(
							R.string.listening_to, trackTitle);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (message.length() > 0)
						message += " ";
					message += currentItem.url;
				}

			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// describeItem returns text already wrapped in listening_to, or "".
				message = describeItem(playlist.getCurrentItem());
			}

			// An empty message from either path becomes a "listening to" line naming the theme, so
			// the share sheet always gets text.
			if (message.length() == 0) {
				message = getString(
						R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			this.startActivity(sendIntent);

			handled = true;
		}
			break;

		case R.id.shuffle_mode_off:
			// The shuffle entries leave handled false, so super also receives them after the mode
			// has changed.
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
			if (audioService != null) {
				// Send Stop action to audioService
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				this.startService(intent);
			}
			handled = true;
			break;

		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);

	}

	private void applyThemeColors(
			int persistedAccentColor) {

		// -1 takes the accent from the toolbar theme's primary color. An attribute resolving to 0
		// leaves activeColor unchanged, and any other value is used as the accent as given.
		if (persistedAccentColor == -1) {
			int accentTheme = ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme);
			if (accentTheme != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(
						this, accentTheme));
			}
		} else {
			activeColor = persistedAccentColor;
		}

		// inactiveColor starts equal to activeColor and changes only when the toolbar theme
		// attribute resolves.
		inactiveColor = activeColor;
		int inactiveTheme
				= ThemeUtils.getAttrResourceId(this,
						R.attr.toolbar_theme);
		// getInactiveColor derives the muted tint from activeColor in the themed context.
		if (inactiveTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(
					this, inactiveTheme), activeColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackView = (TextView) findViewById(R.id.track_title);
		if (trackView != null) {
			trackView.setTextColor(activeColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(activeColor);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			// Both indicators start inactive. updateShuffleIndicator and updateRepeatIndicator
			// later apply the active tint for the current modes.
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(activeColor);
		}

	}

	// Abstract method overrides
	@Override
	protected void setContentView() {

		// Supplies the audio_main layout, in which every findViewById in this class looks up its
		// views.
		setContentView(R.layout.audio_main);

	}

}
