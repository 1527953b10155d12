/*
 * Lists the audio tracks of one playlist and drives their playback through a bound AudioService.
 * The playlist is either built at once from resource arrays or loaded and expanded in the
 * background by Audio162597_PlaylistManager. That manager hands its result back through static
 * methods and broadcasts, which PlaylistManagerReceiver turns into the adapter's list and the list
 * shared with the service. Playback commands go to the service as intents, and its state, position
 * and title broadcasts update the seek bar, buttons and title, but only while the service holds a
 * playlist matching this one. onStart binds and registers receivers; onStop saves, unbinds and
 * unregisters.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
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
 * Acts as the click listener for the control buttons and as the adapter's listener for item clicks
 * and per-row context menus. One instance therefore fills all three roles when refreshList builds
 * the PlaylistAdapter.
 */
public class Audio162597 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Appended to the lower-cased activity type in buildEventName, giving "audio_event".
     */
    private static final String EVENT_CATEGORY_POSTFIX = "_event";

    /**
     * Context menu group ids name the action, while each menu item's id carries the track
     * position, so onContextItemSelected recovers both from one MenuItem. The values are distinct
     * from one another and from the literal group 15 handled there.
     */
    protected static final int CONTEXT_MENU_GROUP_INDEX_PLAY = 14;
    protected static final int CONTEXT_MENU_GROUP_INDEX_PAUSE = 16;
    protected static final int CONTEXT_MENU_GROUP_INDEX_STOP = 17;
    protected static final int CONTEXT_MENU_GROUP_INDEX_RESUME_FROM_BEGINNING = 18;
    protected static final int CONTEXT_MENU_GROUP_INDEX_ABOUT_TRACK = 6;
    protected static final int CONTEXT_MENU_GROUP_INDEX_SHARE = 4;
    protected static final int CONTEXT_MENU_GROUP_INDEX_DOWNLOAD_AND_PLAY = 11;
    protected static final int CONTEXT_MENU_GROUP_INDEX_DOWNLOAD_ONLY = 12;
    protected static final int CONTEXT_MENU_GROUP_INDEX_CANCEL_DOWNLOAD = 13;
    protected static final int CONTEXT_MENU_GROUP_INDEX_DELETE_FROM_CACHE = 19;
    /**
     * Groups 1, 2 and 3 are also used as storage-permission request codes by
     * handleRingtoneRequest, which is why they equal the PERMISSION_REQUEST_FOR_* values that
     * onRequestPermissionsResult switches on.
     */
    protected static final int CONTEXT_MENU_GROUP_INDEX_RINGTONE = 1;
    protected static final int CONTEXT_MENU_GROUP_INDEX_NOTIFICATION = 2;
    protected static final int CONTEXT_MENU_GROUP_INDEX_ALARM = 3;
    protected static final int PERMISSION_REQUEST_FOR_ALARM = 3;
    protected static final int PERMISSION_REQUEST_FOR_NOTIFICATION = 2;
    protected static final int PERMISSION_REQUEST_FOR_RINGTONE = 1;
    /**
     * These three keys live in the activity-private preferences from getPreferences, not in the
     * ACTIVITY_PREFS file; savePlaybackState writes them and refreshList reads back the list
     * index.
     */
    protected static final String SAVED_LIST_INDEX = "listIndex";
    protected static final String SAVED_PLAYER_STATE = "playerState";
    protected static final String SAVED_CURRENT_TRACK = "currentTrack";
    /**
     * Interval at which progressUpdater reposts itself to move the seek bar while audio plays.
     */
    protected static final long SHORT_DELAY_MILLIS = 1000;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog;
     * showDialog and removeDialog use the same ids.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_DOWNLOAD_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes a pending
     * ringtone request when it sees this code.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Name of the shared preferences file that keeps the shuffle and repeat modes across launches,
     * read by getShuffleMode and getRepeatMode.
     */
    private static final String ACTIVITY_PREFS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Passed to the cache service's requestLoad as soon as cacheServiceConnection connects.
     */
    private static final String CACHE_FILE_NAME = "Audio162597_cache.dat";
    /**
     * Keys for the saved instance state, written in onSaveInstanceState and read back in onCreate
     * so an open or pending track-info dialog survives recreation.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String KEY_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeHelper, and the share paths use it to
     * get the theme name when no track text exists.
     */
    int appIndex = -1;
    private Playlist playlist;   // Shared between activity and service, also used by adapter & cache service
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();

    private static boolean defaultFlag = true;

    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    
    /**
     * Replaced by applyThemeColors during onCreate and again when the toolbar swatch arrives; the
     * indicators read it for highlighted states.
     */
    private int themeColor = -536870913;
    /**
     * The dimmed variant of themeColor, used for the shuffle and repeat indicators when their mode
     * is off.
     */
    private int secondaryColor = -536870913;
    
    /**
     * serviceStarted turns true as soon as bindService is requested, serviceBound only once the
     * connection arrives; onStop unbinds if either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private AudioService audioService;
    private AudioCacheService cacheService;    
    private boolean cacheBound;

    /**
     * Controls whether the refresh menu item is kept; onCreate sets it when the playlist can be
     * expanded.
     */
    private boolean needRefresh;
    
	private boolean shareVisible = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When set, the next service connection or refreshList starts track 0; onCreate clears it.
     */
    private boolean refreshPending;
    /**
     * Flipped by each blinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean resumeAllowed = false;
    private MenuItem refreshItem;
    private final Handler handler = new Handler();
    /**
     * Records a refresh animation asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later; it is also saved across recreation.
     */
    private boolean progressWhenReady;
    private boolean playlistExpandable;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private int displayRotation = -1;

    /**
     * Url of the last live stream whose info was shown without metadata; hasNewHtml compares
     * against it so the same url is not fetched again. Volatile because it is also written from a
     * posted runnable.
     */
    volatile String lastHtml;
    
    private View trackInfoView;
    /**
     * True while the track-info dialog is open; its OK and cancel handlers clear it, and it is
     * saved so the dialog can be shown again after recreation.
     */
    boolean showingTrackInfo;
    
    /**
     * Texts that onPrepareDialog puts into the track-info dialog; an empty or null value hides
     * that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;    
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheHandle cacheSession;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask syncTask;
	private String statusText;
	/**
	 * The running metadata task, kept so cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Track whose info is being fetched; saved as a parcelable so a fetch in progress can be
	 * restarted after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Hold a ringtone request across permission prompts; -1 in either means nothing is pending,
	 * and every outcome resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Cached view lookups; onStop drops seekBar and trackTitleView so they are looked up again
	 * after the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

    /**
     * Builds the share text. Title "T" with artist "A" and year "Y" gives "T (A, Y)", and an album
     * "B" alone gives "T (B)". With showsFileName, the file name follows after a space. An empty
     * title uses the file name alone, and a null item gives an empty track. R.string.listening_to
     * wraps a non-empty result; an empty one is returned as it is.
     */
    private String describeTrack(AudioItem item) {
		String track = "";
		
		if (item != null) {
			track = item.title;
			
			if (track != null && track.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear) {
					track = track + " (";
					
					if (hasArtist) {
						track = track + artist;
						
						if (hasAlbum) {
							track = track + ", " + album;
						}
						
						if (hasYear) {
							track = track + ", " + year;
						}
					}
					else {
						if (hasAlbum) {
							track = track + album;
							
							if (hasYear) {
								track = track + ", " + year;
							}
						}
						else {
							if (hasYear) {
								track = track + year;
							}
						}
					}
					
					track = track + ")";	
				}				
				
				// A remote item gets its url added after a space, so title "T" with artist "A"
				// gives "T (A) " followed by the url.
				if (item.isRemote()) {
					if (track.length() > 0) {
						track = track + " ";
					}

					track = track + item.url;
				}
			}
			else {
				// A missing or empty title falls back to the url as the whole track text, whether
				// the item is remote or not.
				String fileName = item.url;
				
				if (fileName != null && fileName.length() > 0) {
					track = item.url;					
				}
				else {
					track = "";
				}
			}
		}
		
		// Callers treat the empty result as "nothing to describe" and substitute the theme name.
		String result = track.length() > 0 ? getString(R.string.listening_to,  track) : "";
		
		return result;
	}
    
    /**
     * Handles a ringtone, notification or alarm request once writing settings is allowed, by
     * checking the external storage permission next. The menu group id doubles as the permission
     * request code, so onRequestPermissionsResult can tell which sound type to set and read the
     * track from pendingTrackIndex.
     */
    private void handleRingtoneRequest(final int menuGroupId, final int position) {
    	pendingRingtoneType = menuGroupId;
    	pendingTrackIndex = position;
    	
		final int requestCode = menuGroupId;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a reason should be shown first, a confirm dialog explains it;
			// OK asks for the permission, while Cancel, any other button or backing out clears the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				
				DialogInterface.OnClickListener listener = 
				    new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        	switch (which) {
				           	case Dialog.BUTTON_POSITIVE :
								ActivityCompat.requestPermissions(Audio162597.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
				           		break;
				           	case Dialog.BUTTON_NEGATIVE :
		    					pendingRingtoneType = -1;
		    					pendingTrackIndex = -1;
				           		break;
				           	default :
		    					pendingRingtoneType = -1;
		    					pendingTrackIndex = -1;
				        	}
				        }
				    };
				
				OnCancelListener cancelListener = 
				    new OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
	    					pendingRingtoneType = -1;
	    					pendingTrackIndex = -1;
						}
				};
				
				showConfirmDialog(message, listener, cancelListener);
			}
			else {
				// Without a rationale the permission is requested at once; the answer arrives in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// Permission already granted: the sound is set right away, and group ids other than
			// the three sound groups do nothing.
			switch (menuGroupId) {
			case CONTEXT_MENU_GROUP_INDEX_RINGTONE:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case CONTEXT_MENU_GROUP_INDEX_NOTIFICATION:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case CONTEXT_MENU_GROUP_INDEX_ALARM:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			
			// setRingtone only hands off to a service, so the pending request can be cleared
			// straight after.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks Audio162597_PlaylistManager to load the saved playlist file, accepting it only if it is
	 * younger than maxAgeMillis. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast in PlaylistManagerReceiver; onCreate passes 0 while a track-info dialog is
	 * pending.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent playlistIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162597.PlaylistManager.action.LOAD",
				null, this, Audio162597_PlaylistManager.class);
		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
				"Audio162597_playlist.json");
		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(playlistIntent);
	}

	/**
	 * Completion path for every track-info fetch, called from task callbacks that may run off the
	 * main thread, so the dialog work is posted to the handler. Clearing trackInfoTask and
	 * pendingTrackItem first means cancelling the progress dialog afterwards no longer affects a
	 * finished task.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// Removes the progress dialog so it is rebuilt, not reused, the next time info
					// is requested.
					removeDialog(DIALOG_DOWNLOAD_TRACK_INFO);
					String separator = System.getProperty("line.separator");
					
					// The comparison is by reference, so only the exact instance returned by
					// TrackMetadata.empty() counts as no metadata. getSongTitle must not return null
					// here.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String metadataTitle = metadata.getSongTitle();

						if (metadataTitle.length() > 0) {
							// The stream's current song title goes under the item title after a
							// blank line, e.g. "Station", empty line, "Song".
							trackInfoTitle = item.title + separator + separator + metadataTitle;
						}
						else {
							trackInfoTitle = item.title;
						}

						String onlineText;
						
						// A nonzero online flag selects the online status text.
						if (metadata.online != 0) {
							onlineText = getString(R.string.metadata_status_online);
						}
						else {
							onlineText = getString(R.string.metadata_status_offline);
						}
						
						// Five lines of stream statistics: status, current and unique listeners,
						// peak, maximum and bitrate, each from a formatted string resource.
						trackInfoShoutcast = onlineText + separator +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +								
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					
					// These sections are always emptied, so onPrepareDialog hides the artist,
					// album and year rows for every track.
					trackInfoArtist = "";
					trackInfoAlbum = "";					
					trackInfoYear = "";
					trackInfoDescription = item.description;
	                trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog builds the dialog once through onCreateDialog and runs
                    // onPrepareDialog each time to copy these fields into it.
                    showDialog(DIALOG_TRACK_INFO);

                    // With no metadata the url is remembered, so asking again for the same stream
                    // skips the fetch and shows the dialog at once.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        lastHtml = item.url;
                    }
				}
			});
		}
	}
	
	
    /**
     * True for a non-null url that differs from lastHtml; a null url is never new.
     */
    private boolean hasNewHtml(String url) {
    	return url != null && !url.equals(lastHtml);
    }

	/**
	 * The same listener serves both OK and Cancel and tells them apart by the button constant;
	 * backing out goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, 
    		DialogInterface.OnClickListener listener,
    		OnCancelListener cancelListener) {
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        
		dialog.show();
	}

	/**
	 * The pause button shows only when the service reports playing and holds a playlist matching
	 * this one; otherwise play shows. Button lookups are cached after the first find.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isCurrentPlaylistPlaying = playing && isPlaylistPlaying();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isCurrentPlaylistPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isCurrentPlaylistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE only recolours the icon and keeps whatever drawable is set; the other modes reset
	 * the drawable and dim it.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if (shuffleView != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case SHUFFLE:
				shuffleView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
				
			default:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the shuffle mode to this activity's playlist and to the service's playlist, then
	 * updates the indicator and stores the mode. The service's list is reshuffled only when it
	 * matches this playlist, or when there is no local playlist to compare against, so a different
	 * playlist playing in the service keeps its order.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newMode, String howSetText) {
		Playlist serviceList = null;
		
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		
		if (serviceList != null) {
			serviceList.shuffleMode = newMode;
			
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean doShuffle = true;
				
				if (playlist != null) {
					doShuffle = serviceList.matches(playlist);
				}

				if (doShuffle) {
					serviceList.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(newMode);
		SharedPreferences preferences = getSharedPreferences(ACTIVITY_PREFS, Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {					
				editor.putString(PLAYLIST_MODE_KEY, newMode.name());	// Persist setting across launches
				editor.commit();
			}
		}

		// Menu paths pass null, so those changes show no toast; the indicator buttons pass the
		// text.
		if (howSetText != null && howSetText.length() > 0) {
			showToast(howSetText);
		}
	}

	/**
	 * ONE_TRACK and ALL_TRACKS are highlighted in themeColor; OFF and any other value are dimmed
	 * in secondaryColor. Only ONE_TRACK uses the single-track icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode playlistRepeatMode) {
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatView != null) {
			switch (playlistRepeatMode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); 
				repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)); 
				repeatView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); 
				int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
				repeatView.setColorFilter(primaryColor);
				repeatView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));  
				repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and on the local playlist, each only if present, then
	 * updates the indicator and persists the mode under REPEAT_MODE_KEY.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String howSetText) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		updateRepeatIndicator(newMode);
		SharedPreferences preferences = getSharedPreferences(ACTIVITY_PREFS, Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {					
				editor.putString(REPEAT_MODE_KEY, newMode.name());	// Persist setting across launches
				editor.commit();
			}
		}

		if (howSetText != null && howSetText.length() > 0) {
			showToast(howSetText);
		}
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so the result stays true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Without a TelephonyManager the device is assumed voice capable; otherwise PHONE_TYPE_NONE
	 * means it cannot ring for calls.
	 */
	private boolean isVoiceCapable() {
		boolean result = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		if (manager != null) {
			result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	/**
	 * Saves the request, then explains why the write-settings grant is needed. OK opens the system
	 * screen for this package; onActivityResult with REQUEST_MANAGE_WRITE_SETTINGS checks the
	 * grant again and continues with handleRingtoneRequest.
	 */
	private void requestWriteSettingsPermission(final int menuGroupId, final int position) {
		pendingRingtoneType = menuGroupId;
		pendingTrackIndex = position;
		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case Dialog.BUTTON_POSITIVE :
					Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					settingsIntent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
					startActivityForResult(settingsIntent, REQUEST_MANAGE_WRITE_SETTINGS); 
					break;

				case Dialog.BUTTON_NEGATIVE :
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;

				default :
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			}
		};

		OnCancelListener cancelListener = 
				new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};

		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * One Toast is reused, so quick messages replace the text on screen instead of queueing one
	 * after another.
	 */
	private void showToast(String message) {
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
	
	/**
	 * A newColor of -1 means derive the accent from the toolbar theme's primary colour; any other
	 * value is used as given. If the toolbar theme id is 0 and -1 is passed, themeColor keeps its
	 * previous value and secondaryColor equals it. The colours are then applied to the control
	 * buttons, time labels, title and indicators.
	 */
	private void applyThemeColors(int newColor) {
		if (newColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			
			if (toolbarTheme != 0) {
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			themeColor = newColor;
		}
		
		secondaryColor = themeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		
		if (toolbarTheme != 0) {	
			secondaryColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
		}
		
		ImageView imageView;

		imageView = (ImageView)findViewById(R.id.play);
		
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.pause);
		
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView =(TextView)findViewById(R.id.track_title);
		
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		
		textView =(TextView)findViewById(R.id.time_current);
		
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		
		imageView = (ImageView)findViewById(R.id.prev);
		
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.next);
		
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		textView =(TextView)findViewById(R.id.time_total);
		
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
	}
	
	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream, and, for the ringtone type only, that the device can take
	 * calls; each failure shows a long toast. On success SetRingtoneService receives the item,
	 * playlist folder and sound type, and reports back through broadcasts received by
	 * SetRingtoneReceiver.
	 */
	private void setRingtone(final int position, final int ringtoneType) {
		final String storageState = Environment.getExternalStorageState();
		int messageId = -1;
		String message = "";
		
		boolean isStorageReady = Environment.MEDIA_MOUNTED.equals(storageState);
		
		if (isStorageReady) {
			if (playlist != null) {
				AudioItem item = null;
				
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				
				if (item != null) {
					boolean canSetRingtone = true;
					
					if (item.type.isLiveStream()) {
						canSetRingtone = false;
						
						messageId = R.string.unable_to_set_live_stream;
						
						// getRingtoneTypeName throws for unknown types; every caller passes one of
						// the three RingtoneManager constants.
						message = this.getString(messageId, this.getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!isVoiceCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						canSetRingtone = false;
						
						messageId = R.string.unable_to_set_ringtone_on_wifi;
						message = this.getString(messageId);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					
					if (canSetRingtone) {
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						
						this.startService(intent);					
					}
				}
				else {
					messageId = R.string.error_could_not_get_selected_item;
					message = this.getString(messageId);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
			else {
				messageId = R.string.error_no_playlist;
				message = this.getString(messageId);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}
		else {
			messageId = R.string.unable_to_set_no_external_storage;
			message = this.getString(messageId, this.getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String displayString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(displayString);
		}
	}

	/**
	 * Sets the playlist's current index, then, if the adapter has an item there and the service is
	 * connected, gives the service this playlist and sends a play intent with the index. Without a
	 * connected service only the index moves.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			
			Intent playIntent = new Intent(audioService.getPlayAction(), null, 
					Audio162597.this, audioService.getClass());

			playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", trackIndex);

			startService(playIntent);
			
			// Dropping the cached title view lets the next updateSeekBar write the new now-playing
			// text, since it only sets the title when this view is null.
			trackTitleView = null;
			
			// If the binding was lost the play intent is reused to bind again; otherwise the seek
			// bar is refreshed at once.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}
	
	private void setCurrentTimeText(String displayString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(displayString);
		}
	}
	
    /**
     * Returns "audio_event"; the callers discard the result.
     */
    private static String buildEventName() {    	
        String result = "Audio".toLowerCase() + EVENT_CATEGORY_POSTFIX;
        
        return result;
    }

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String result = null;
		int resId;
		
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM :
			resId = R.string.alarm_sound;
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION :
			resId = R.string.notification_sound;
			break;
			
		case RingtoneManager.TYPE_RINGTONE :
			resId = R.string.ringtone;
			break;
			
		default :
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		result = getString(resId);
		
		return result;
	}

	private void setTrackTitle(String trackTitle) {
		// Kept in statusText so it is saved with the instance state and compared against the
		// no-track text in the broadcast handlers.
		this.statusText = trackTitle;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * On connection the service instance is read from the binder, and the two playlists are
	 * reconciled. If the service holds a non-empty list matching this one, the activity and
	 * adapter adopt the service's object, so both sides share one Playlist. If the service holds
	 * none or an empty one, it is given this playlist. A non-matching service list is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();			
			serviceBound = true;

			updateSeekBar();
			
			// A paused service stops the blinking time label.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.stop();
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();

				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.matches(serviceList)) {
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				
				// A queued refresh starts playback from track 0 once the service is there.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			
			// Indicators are refreshed from the stored modes now that the service can be asked
			// too.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Once connected, the cache service is asked to load its state from CACHE_FILE_NAME;
	 * disconnecting clears the cache session too.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();			
			cacheBound = true;
			cacheService.requestLoad(CACHE_FILE_NAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Hands the current playlist to the manager through its static setCurrentPlaylist rather than
	 * in the intent, then starts the SAVE action; completion arrives as PLAYLIST_SAVED. The local
	 * variable holds the same reference, not a copy.
	 */
	private void savePlaylist() {
		Intent playlistIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162597.PlaylistManager.action.SAVE", 
				null, this, Audio162597_PlaylistManager.class);

		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
				"Audio162597_playlist.json");
		Playlist copy = playlist;
				
		Audio162597_PlaylistManager.setCurrentPlaylist(copy);
		startService(playlistIntent);
	}

	/**
	 * Starts a full rebuild of the playlist from the resource arrays. An empty playlist carrying
	 * the id, source, modes and class name goes to the manager through setCurrentPlaylist, and the
	 * intent names the arrays for files, titles, descriptions and types and asks for a save
	 * afterwards. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * arrives.
	 */
	private void expandPlaylist() {
		Intent playlistIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162597.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio162597_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio162597/playlist_593566_417767_162597";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio162597_PlaylistManager.setCurrentPlaylist(expander.build());

		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio162597_track_files);
		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio162597_track_titles);
		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio162597_track_descriptions);
		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio162597_track_types);
		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
				"Audio162597_playlist.json");
		playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(playlistIntent);
		startRefreshAnimation();
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored; the two analytics calls after playTrack have their
		// results discarded.
		if (position >= 0) {
			playTrack(position);
			buildEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
		// Each item's id is the row position and its group is the action, which
		// onContextItemSelected decodes. The ringtone entry appears only on voice-capable devices,
		// and nothing is added for an invalid position.
		boolean isValidIndex = playlist != null && playlist.isValidIndex(position);
		
		if (isValidIndex) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(CONTEXT_MENU_GROUP_INDEX_ABOUT_TRACK,  position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isVoiceCapable()) {
				contextMenu.add(CONTEXT_MENU_GROUP_INDEX_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				contextMenu.add(CONTEXT_MENU_GROUP_INDEX_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				contextMenu.add(CONTEXT_MENU_GROUP_INDEX_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled) {
				contextMenu.add(CONTEXT_MENU_GROUP_INDEX_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio162597_activity_title);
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

	@Override
	protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the write-settings screen: if the grant is now present and a request is
        // pending, it continues to the storage permission step; if not, the pending request is
        // dropped.
        switch (requestCode) {
        	case REQUEST_MANAGE_WRITE_SETTINGS:
        		if (canWriteSettings()) {
        			if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
		    			handleRingtoneRequest(pendingRingtoneType, pendingTrackIndex);
        			}
        		}
        		else {
        			pendingRingtoneType = -1;
                	pendingTrackIndex = -1;
        		}
        		
        		break;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			int buttonId = view.getId();
			
			switch (buttonId) {
			
			// Play hands this playlist to the service and plays its current index, or index 0 if
			// no playlist exists; the player type extra is 0.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					
					Intent playIntent = new Intent(audioService.getPlayAction(), null, 
							this, audioService.getClass());

					int selectedItem = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", selectedItem);
					playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

					startService(playIntent);
					buildEventName();
					this.getActivityTitleForAnalytics();
				}

				break;
				
			case R.id.pause:

				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, 
							this, audioService.getClass());
					startService(pauseIntent);
				}

				break;
				
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, 
							this, audioService.getClass());
					startService(stopIntent);
				}
				
				break;
				
			case R.id.prev:
				
				// When the service holds this playlist, previous and next are sent to it;
				// otherwise only the local index moves and the list is redrawn to show the new
				// current row.
				if (isPlaylistPlaying()) {
					Intent previousIntent = new Intent(audioService.getPreviousAction(), null, 
							this, audioService.getClass());
					startService(previousIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				break;
				
			case R.id.next:
				
				if (isPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, 
							this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}					
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				break;
			
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// Toggles between the two shuffle modes, showing a toast for the new state.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			
				break;
			
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF on each tap.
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
				
				break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		// The menu item's id is the track position set in onCreateContextMenu; -1 skips every
		// action and falls through to the superclass.
		final int itemIndex = item.getItemId();
		boolean playlistIsCurrent;
		
		if (itemIndex != -1) {
			switch (item.getGroupId()) 
			{
			case CONTEXT_MENU_GROUP_INDEX_ABOUT_TRACK:
				
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);

					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// Saving the item before showDialog lets onPrepareDialog start the right
						// fetch for it.
						pendingTrackItem = audioItem;
						showDialog(DIALOG_DOWNLOAD_TRACK_INFO);
					}
				}
				
				result = true;
				break;
				
			case CONTEXT_MENU_GROUP_INDEX_SHARE:
				
				if (shareEnabled) {
					Intent shareIntent = null;
		
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						
						if (audioItem != null) {
							String track = describeTrack(audioItem);
		
							// No describable text falls back to "listening to" plus the theme
							// name.
							if (track.length() == 0) {
								track = getString(R.string.listening_to, 
										ThemeHelper.getThemeName(this, appIndex));
							}
			
						    shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						    shareIntent.setType("text/plain");
						    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, track);
		
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				
				result = true;
				break;
				
			case CONTEXT_MENU_GROUP_INDEX_RINGTONE:
				
				if (ringtoneEnabled) {
					// Two permission steps: the write-settings grant first, which is only needed
					// from API 23, then the storage permission inside handleRingtoneRequest.
					if (canWriteSettings()) {
						handleRingtoneRequest(CONTEXT_MENU_GROUP_INDEX_RINGTONE, itemIndex);
					}
					else {
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_INDEX_RINGTONE, itemIndex);
					}
				}
				
				result = true;
				break;
				
			case CONTEXT_MENU_GROUP_INDEX_NOTIFICATION:
				
				if (notificationEnabled) {
					if (canWriteSettings()) {
						handleRingtoneRequest(CONTEXT_MENU_GROUP_INDEX_NOTIFICATION, itemIndex);
					}
					else {
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_INDEX_NOTIFICATION, itemIndex);
					}
				}
				
				result = true;
				break;
				
			case CONTEXT_MENU_GROUP_INDEX_ALARM:
				
				if (alarmEnabled) {
					if (canWriteSettings()) {
						handleRingtoneRequest(CONTEXT_MENU_GROUP_INDEX_ALARM, itemIndex);
					}
					else {
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_INDEX_ALARM, itemIndex);
					}
				}
				
				result = true;
				break;

			case CONTEXT_MENU_GROUP_INDEX_DELETE_FROM_CACHE:
				
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					
					if (audioItem != null) {				
						// With the cache service bound the entry is deleted directly; otherwise a
						// DELETE intent starts AudioCacheService to do it.
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.url);
						}
						else {
							Intent deleteIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", 
									null, 
									getApplicationContext(), 
									AudioCacheService.class);
							
							deleteIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
							startService(deleteIntent);
						}
					}
				}
				
				result = true;
				break;
				
			case CONTEXT_MENU_GROUP_INDEX_CANCEL_DOWNLOAD:
				
				// Cancelling a download needs the bound cache service; without it nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					
					if (audioItem != null) {						
						cacheService.cancelDownload(audioItem.url);
					}
				}
				
				result = true;
				break;
				
			case CONTEXT_MENU_GROUP_INDEX_DOWNLOAD_ONLY:
				
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					
					if (audioItem != null) {
						// Only cacheable, non-live items are downloaded; the false AUTOPLAY flag
						// keeps playback from starting when the file arrives.
						if (audioItem.isCacheable()) {
							boolean isStreaming = audioItem.type.isLiveStream();
							
							if (!isStreaming) {
								if (cacheService != null) {
									cacheService.download(audioItem.url, false, false);						
								}
								else {
									Intent downloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", 
											null, 
											getApplicationContext(), 
											AudioCacheService.class);

									downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
									downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);

									startService(downloadIntent);
								}
							}
						}						
					}
				}
				
				result = true;
				break;
				
			case CONTEXT_MENU_GROUP_INDEX_DOWNLOAD_AND_PLAY:
				
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);

					if (audioItem != null) {
						// Same as download-only, but AUTOPLAY is true, so the cache service is
						// asked to play the file once it is downloaded.
						if (audioItem.isCacheable()) {
							boolean isStreaming = audioItem.type.isLiveStream();
							
							if (!isStreaming) {
								if (cacheService != null) {
									cacheService.download(audioItem.url, false, true);						
								}
								else {
									Intent downloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", 
											null, 
											getApplicationContext(), 
											AudioCacheService.class);

									downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
									downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);

									startService(downloadIntent);
								}

								buildEventName();
								this.getActivityTitleForAnalytics();
							}
						}						
					}
				}
				
				result = true;
				break;
			
			case CONTEXT_MENU_GROUP_INDEX_RESUME_FROM_BEGINNING:
				
				if (audioService != null && playlist != null) {
					// The track counts as current only when the service holds the same tracks and
					// it is their current index.
					playlistIsCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
	
					// For the current track of the shared playlist, playback seeks to 0 and the
					// stored progress is reset. For any other track only the stored progress is
					// reset, and only if the cache service is bound. The list is redrawn when
					// either happened.
					if (playlistIsCurrent) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
					}

					if (playlistIsCurrent) {
						if (cacheService != null) {
							String fileName = playlist.getUri(itemIndex);
							cacheService.setProgress(fileName, 0);
						}
					}
					else {
						if (cacheService != null) {
							String fileName = playlist.getUri(itemIndex);
							
							cacheService.setProgress(fileName, 0);
								
							playlistIsCurrent = true;
						}
					}
					
					if (playlistIsCurrent) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				
				result = true;
				break;
			
			case CONTEXT_MENU_GROUP_INDEX_PAUSE:
				
				if (audioService != null) {
					// Pause and stop act only on the track the service is on in this playlist;
					// other rows are ignored.
					if (playlist != null && playlist.matches(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(itemIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, 
									this, audioService.getClass());
							startService(intent);
						}
					}
				}
				
				result = true;
				break;
				
			case CONTEXT_MENU_GROUP_INDEX_PLAY:
				playTrack(itemIndex);					
				buildEventName();
				this.getActivityTitleForAnalytics();
				result = true;
				break;

			case 15:
				// Also starts playback of the selected track
				playTrack(itemIndex);
				buildEventName();
				this.getActivityTitleForAnalytics();
				result = true;
				break;
				
			case CONTEXT_MENU_GROUP_INDEX_STOP:
				
				if (audioService != null) {
					if (playlist != null && playlist.matches(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(itemIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, 
									this, audioService.getClass());
							startService(intent);
						}
					}
				}
				
				result = true;
				break;
			}
		}
		
		// Groups not handled above go to the superclass.
		if (!result) {
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the controls stub is inflated before buttons are looked up, the recycler
		// is set up before any playlist is shown, and saved state is read before deciding whether
		// to load, expand or build the playlist.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio162597_activity_title);
		
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout instead of taking
			// the stub's.
			controls.setInflatedId(View.NO_ID);
			View inflated = controls.inflate();
			
			if (inflated == null) {
				controls.setVisibility(View.GONE);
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
				
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is dereferenced without checks in several handlers, so the layout must
		// provide R.id.recycler.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appIndex == -1) {
			appIndex = ThemeHelper.getThemeId(this);
		}
		
		boolean gettingTrackInfo;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			// A fetch was in progress if a pending item was saved, or the dialog itself was open.
			gettingTrackInfo = pendingTrackItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);			
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
			
			statusText = savedInstanceState.getString(STATUS_TEXT);
			
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			progressWhenReady = savedInstanceState.getBoolean(KEY_PROGRESS_WHEN_READY);
			needRefresh = savedInstanceState.getBoolean(KEY_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
			// Restores a pending ringtone request so a permission answer arriving after recreation
			// still knows the track.
			pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
		}
		else {
			gettingTrackInfo = false;
		}

		refreshPending = false;
		
		// If the manager is idle, an expandable playlist is loaded from its saved file; a plain
		// one is built synchronously from the resource arrays and shown at once.
		if (!Audio162597_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio162597_track_types, R.array.Audio162597_track_files);
			
			if (playlistExpandable) {
				needRefresh = true;
				// A max age of 0 is passed while a track-info dialog is pending; otherwise the
				// saved file may be up to one day old.
				long maxAgeMillis = 0;  

				if (!showingTrackInfo && !gettingTrackInfo) {
					maxAgeMillis = 86400000L;	// one day
				}

				loadPlaylist(maxAgeMillis);
			}
			else {
	        	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio162597/playlist_593566_417767_162597";
	        	Playlist.PlaylistExpander configuredExpander = expander.fromResources(this, 
											R.array.Audio162597_track_files, R.array.Audio162597_track_titles, R.array.Audio162597_track_descriptions, R.array.Audio162597_track_types);

				configuredExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				configuredExpander.shuffleMode = getShuffleMode();
				configuredExpander.repeatMode = getRepeatMode();
				configuredExpander.className = getClass().getName();
		        playlist = configuredExpander.build();

				refreshList();
			}
		}
		else {
			// The manager is already busy: on a fresh launch the refresh flags are worked out
			// again, and the animation runs if it is expanding.
			if (savedInstanceState == null) {
				needRefresh = Playlist.isExpandable(this,
						R.array.Audio162597_track_types, R.array.Audio162597_track_files);
				playlistExpandable = needRefresh;
			}

			if (Audio162597_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));	
		
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        	
        if (display != null) {
	    	displayRotation = display.getRotation();
	    }
        
		// -1 makes applyThemeColors derive its colours from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		
		switch (id) {
		// The info dialog wraps the audio_track_info layout, which onPrepareDialog fills; OK or
		// cancel clears showingTrackInfo so it is not shown again after recreation.
		case DIALOG_TRACK_INFO:
			
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setCancelable(true);
	        builder.setView(trackInfoView);

	        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	showingTrackInfo = false;
	            }
	        });
	        
	        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        	
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});

	        result = builder.create();
			break;
			
		case DIALOG_DOWNLOAD_TRACK_INFO:

			// An indeterminate progress dialog stays up while metadata loads. Cancelling it
			// cancels the task, drops the pending item and removes the dialog, but only if a task
			// is running.
			ProgressDialog progressDialog = new ProgressDialog(this);
			result = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
	        progressDialog.setIndeterminate(true);
	        
	        progressDialog.setOnCancelListener(new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_DOWNLOAD_TRACK_INFO);
					}
				}
			});
	        
			break;
			
		default:
			result = super.onCreateDialog(id);
		}
		
		return result;		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        
		// The share item is pinned to the action bar with its icon when shareVisible is set, and
		// removed otherwise.
		if (shareVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			
			if (shareMenuItem != null) {				
				 shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		         
				 if (shareMenuItem != null) {
		             shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		             shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				 }
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
        
        // The refresh item exists only for expandable playlists; if an animation was asked for
        // before the menu was built, it starts now.
        if (needRefresh) {
        	refreshItem = menu.findItem(R.id.refresh);
        	
        	if (progressWhenReady) {
        		startRefreshAnimation();
        	}
        	
        }
        else {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
		// Passes on to the superclass's overload taking the inflater; false is handed on as given.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		// Cancels any metadata task and drops references to the pending item and service.
		super.onDestroy();
		blinker.stop();
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingTrackItem = null;
		audioService = null;
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		
        case R.id.goto_current_track:
        	
        	// Always answers that there is no current track.
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	result = true;
        	break;
		
		case R.id.refresh:
			
			// Saves the scroll position and current track before the playlist is rebuilt.
			savePlaybackState();
			expandPlaylist();

			buildEventName();
			this.getActivityTitleForAnalytics();
			result = true;
			break;
	
		case R.id.repeat_mode_all:
			
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			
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
			
		case R.id.share:
			
			String track = "";
			
			// Share text comes from the service's now-playing text, skipped when it equals the
			// no-track text, plus the url for remote items. Without a service track it describes
			// the playlist's current item, and with no text at all it uses the theme name.
			if (audioService != null && audioService.hasTrack()) {					
				String nowPlaying = audioService.getNowPlayingText();
				
				if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track))) {
					track = getString(R.string.listening_to, nowPlaying);
				}
				
				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null && currentItem.isRemote()) {
					if (track.length() > 0) {
						track = track + " ";
					}

					track = track + currentItem.url;
				}
			}
			else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
				AudioItem currentItem = playlist.getCurrentItem();					
				track = describeTrack(currentItem);
			}

			if (track.length() == 0) {
				track = getString(R.string.listening_to, 
						ThemeHelper.getThemeName(this, appIndex));
			}

		    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		    shareIntent.setType("text/plain");
		    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, track);
			startActivity(shareIntent);
			
			result = true;
			break;
		
		// These two shuffle cases leave result false, so the superclass handler also runs.
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
			
		case R.id.stop:
			
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, 
						this, audioService.getClass());
				startService(stopIntent);
			}
			
			result = true;
			break;
		}
		
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();				
		// Stores the scroll position and playback state whenever the screen is paused.
		savePlaybackState();        
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Only filled while showingTrackInfo is set; each of the five sections, a heading, line
		// and text, is shown only when its text is non-empty.
		if (id == DIALOG_TRACK_INFO) {
	    	if (showingTrackInfo && trackInfoView != null) {
		        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

		        if (titleTextView != null) {
			        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
			        	titleTextView.setText(trackInfoTitle);
			        }
			        else {
			        	titleTextView.setText(getString(R.string.track_has_no_title));
			        }
		        }
		        
		        View headingView = trackInfoView.findViewById(R.id.artist_heading);
		        View separatorView = trackInfoView.findViewById(R.id.artist_line);
		        TextView detailView = (TextView) trackInfoView.findViewById(R.id.artist_text);
		        
		        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			        if (headingView != null) {
			        	headingView.setVisibility(View.VISIBLE);
			        }
			        
			        if (separatorView != null) {
			        	separatorView.setVisibility(View.VISIBLE);
			        }
			        
			        if (detailView != null) {
			        	detailView.setText(trackInfoArtist);
			        	detailView.setVisibility(View.VISIBLE);
			        }
		        }
		        else {
			        if (headingView != null) {
			        	headingView.setVisibility(View.GONE);
			        }
			        
			        if (separatorView != null) {
			        	separatorView.setVisibility(View.GONE);
			        }
			        
			        if (detailView != null) {
			        	detailView.setVisibility(View.GONE);
			        }		        	
		        }
		        
		        headingView = trackInfoView.findViewById(R.id.album_heading);
		        separatorView = trackInfoView.findViewById(R.id.album_line);
		        detailView = (TextView) trackInfoView.findViewById(R.id.album_text);
		        
		        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			        if (headingView != null) {
			        	headingView.setVisibility(View.VISIBLE);
			        }
			        
			        if (separatorView != null) {
			        	separatorView.setVisibility(View.VISIBLE);
			        }
			        
			        if (detailView != null) {
			        	detailView.setText(trackInfoAlbum);
			        	detailView.setVisibility(View.VISIBLE);
			        }
		        }
		        else {
			        if (headingView != null) {
			        	headingView.setVisibility(View.GONE);
			        }
			        
			        if (separatorView != null) {
			        	separatorView.setVisibility(View.GONE);
			        }
			        
			        if (detailView != null) {
			        	detailView.setVisibility(View.GONE);
			        }		        	
		        }
		        
		        headingView = trackInfoView.findViewById(R.id.year_heading);
		        separatorView = trackInfoView.findViewById(R.id.year_line);
		        detailView = (TextView) trackInfoView.findViewById(R.id.year_text);
		        
		        if (trackInfoYear != null && trackInfoYear.length() > 0) {
			        if (headingView != null) {
			        	headingView.setVisibility(View.VISIBLE);
			        }
			        
			        if (separatorView != null) {
			        	separatorView.setVisibility(View.VISIBLE);
			        }
			        
			        if (detailView != null) {
			        	detailView.setText(trackInfoYear);
			        	detailView.setVisibility(View.VISIBLE);
			        }
		        }
		        else {
			        if (headingView != null) {
			        	headingView.setVisibility(View.GONE);
			        }
			        
			        if (separatorView != null) {
			        	separatorView.setVisibility(View.GONE);
			        }
			        
			        if (detailView != null) {
			        	detailView.setVisibility(View.GONE);
			        }		        	
		        }
		        		        
		        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
		        separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
		        detailView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		        
		        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			        if (headingView != null) {
			        	headingView.setVisibility(View.VISIBLE);
			        }
			        
			        if (separatorView != null) {
			        	separatorView.setVisibility(View.VISIBLE);
			        }
			        
			        if (detailView != null) {
			        	detailView.setText(trackInfoShoutcast);
			        	detailView.setVisibility(View.VISIBLE);
			        }
		        }
		        else {
			        if (headingView != null) {
			        	headingView.setVisibility(View.GONE);
			        }
			        
			        if (separatorView != null) {
			        	separatorView.setVisibility(View.GONE);
			        }
			        
			        if (detailView != null) {
			        	detailView.setVisibility(View.GONE);
			        }		        	
		        }

		        headingView = trackInfoView.findViewById(R.id.description_heading);
		        separatorView = trackInfoView.findViewById(R.id.description_line);
		        detailView = (TextView) trackInfoView.findViewById(R.id.description_text);
		        
		        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		        	
			        if (headingView != null) {
			        	headingView.setVisibility(View.VISIBLE);
			        }
			        
			        if (separatorView != null) {
			        	separatorView.setVisibility(View.VISIBLE);
			        }
			        
			        if (detailView != null) {
			        	detailView.setText(trackInfoDescription);
			        	detailView.setVisibility(View.VISIBLE);

			        	final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			        	
			        	if (scrollView != null) {
			        		// Posted so the scroll happens after the dialog's layout, restoring
			        		// the position saved across recreation.
			        		scrollView.post(new Runnable() {     
			        			@Override
			        			public void run() {
			        				scrollView.scrollTo(0, trackInfoScrollY);
			        			}
			        		});  
			        	}
			        }
		        }
		        else {
			        if (headingView != null) {
			        	headingView.setVisibility(View.GONE);
			        }
			        
			        if (separatorView != null) {
			        	separatorView.setVisibility(View.GONE);
			        }
			        
			        if (detailView != null) {
			        	detailView.setVisibility(View.GONE);
			        }		        	
		        }
	    	}
		}
		else if (id == DIALOG_DOWNLOAD_TRACK_INFO) {
			
			// Captured in a final local so the callbacks below show the item this fetch was
			// started for.
			final AudioItem pendingItem = pendingTrackItem;
			
			if (pendingItem != null) {
				final Handler taskHandler = handler;
				
				// Live streams fetch stream metadata, but only for a url different from lastHtml;
				// a repeated url shows the dialog at once with empty metadata.
				if (pendingItem.type.isLiveStream()) {
					String fileName = pendingItem.url;
					boolean isNewUrl = hasNewHtml(fileName);
					
					if (isNewUrl) {	
						// Kept set while the fetch runs so onSaveInstanceState can save it; the
						// callback clears it.
						pendingTrackItem = pendingItem;
						MetadataFetchTask.DownloadListener completionHandler = 
								new MetadataFetchTask.DownloadListener() {					

									@Override
									public void onMetadataLoaded(TrackMetadata result) {
										TrackMetadata metaData = result;

										pendingTrackItem = null;
										showTrackInfo(pendingItem, metaData);
									}
								};

						MetadataFetchTask metadataTask = new MetadataFetchTask(completionHandler);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { fileName });
					}
					else {
						showTrackInfo(pendingItem, TrackMetadata.empty());
					}
				}
				else {
					pendingTrackItem = pendingItem;
					TrackInfoListener completionHandler = 
							new TrackInfoListener() {					

								@Override
								public void onTrackInfo(TrackInfo result) {
									// The file's tags are not shown: the dialog gets no stream metadata.
									TrackMetadata trackMetaData = TrackMetadata.empty();
									showTrackInfo(pendingItem, trackMetaData);
								}
							};

					// Other tracks read their info from an asset file or a remote url; both
					// callbacks pass empty metadata to showTrackInfo.
					if (pendingItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(completionHandler);
						trackInfoTask = assetTask;

						try {
							String assetPath = pendingItem.url;
							String assetFolder = playlist != null ? playlist.folder : null;

							// Assets inside a playlist folder get it as a prefix, e.g. folder
							// "audio" and url "a.mp3" open "audio/a.mp3"; an empty or null folder
							// leaves the url as is.
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetPath = assetFolder + "/" + assetPath;
							}

							AssetFileDescriptor assetFileDescription = getAssets().openFd(assetPath);
							assetTask.execute(new AssetFileDescriptor[] { assetFileDescription });
						}
						catch (IOException e) {
							// If the asset cannot be opened, both dialogs are removed and a fresh
							// info dialog shows at least the item title.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;

							if (taskHandler != null) {
								taskHandler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(DIALOG_DOWNLOAD_TRACK_INFO);
										removeDialog(DIALOG_TRACK_INFO);

										trackInfoTitle = pendingItem.title;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					}
					else {
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(completionHandler);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { pendingItem.url });
					}
				}
			}
			else if (handler != null) {

				// No pending item, as when the progress dialog is shown again without one, removes
				// it and reports that the item could not be read.
				handler.post(new Runnable() {

					@Override
					public void run() {
						removeDialog(DIALOG_DOWNLOAD_TRACK_INFO);
						String message = getString(R.string.error_could_not_get_selected_item);

						Toast toast = Toast.makeText(Audio162597.this, 
								message, Toast.LENGTH_LONG);
						toast.show();
					}
				});
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches each stored mode; any shuffle mode other than
		// SEQUENTIAL checks the "on" entry.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		SubMenu submenu;
		
		if (item != null) {
			submenu = item.getSubMenu();
			
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem shuffleItem = null;
				
				switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleItem = submenu.findItem(R.id.shuffle_mode_off);
					break;
					
				default:
					shuffleItem = submenu.findItem(R.id.shuffle_mode_on);
					break;
				}
				
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		
		if (item != null) {
			submenu = item.getSubMenu();
			
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;
				
				switch (repeatMode) {
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
					
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
					
				case OFF:
				default:
					itemId = R.id.repeat_mode_off;
					break;					
				}
				
				MenuItem repeatItem = submenu.findItem(itemId);
				
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		
		// Request codes 1, 2 and 3 match the sound groups that handleRingtoneRequest used, so each
		// grant sets the matching sound for the pending track. Every outcome, including unrelated
		// codes, then clears the pending request.
		switch (requestCode) {
		case PERMISSION_REQUEST_FOR_RINGTONE:
			
		    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
		    }
			
			break;
			
		case PERMISSION_REQUEST_FOR_NOTIFICATION:
			
		    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
		    }
			
			break;
			
		case PERMISSION_REQUEST_FOR_ALARM:
			
		    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
		    }
			
			break;
			
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		
    	pendingRingtoneType = -1;
    	pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists the manager's stored status decides: EXPANDED expands again,
		// SAVED reloads with a one-day max age, and other states do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio162597_PlaylistManager.readStatus(this);
			
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAgeMillis = 86400000L;	// one day
				loadPlaylist(maxAgeMillis);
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
		// Marks that a non-configuration instance is being handed over; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
		}

		savedInstanceState.putString(KEY_LAST_BAD7_HTML, lastHtml);
		savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
	
		// The scroll offset is read only while the info dialog is open; otherwise it is not
		// written, and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		
		savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(KEY_PROGRESS_WHEN_READY, progressWhenReady);
		savedInstanceState.putBoolean(KEY_REFRESH_ACTION, needRefresh);
		savedInstanceState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
		savedInstanceState.putInt("PendingRingtoneType", pendingRingtoneType);
		savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The play mode is read again on every start.
		playerType = PodcastPreferences.getPlayMode(this);
		
		// Binds with BIND_AUTO_CREATE, which creates the service if needed; serviceStarted blocks
		// a second bind until onStop clears it.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;

			Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", 
									null, this, AudioService.class);

			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only if not already present, and onStop unregisters and
		// nulls them, so start and stop stay paired.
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
		
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
			
		    intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
		    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    
		    ringtoneReceiver = new SetRingtoneReceiver();
		    
		    if (ringtoneReceiver != null) {
		    	registerAppReceiver(ringtoneReceiver, intentFilter);
		    }
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162597.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
		    intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162597.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162597.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162597.PlaylistManager.broadcast.ERROR");
		    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    
		    playlistManagerReceiver = new PlaylistManagerReceiver();
		    
		    if (playlistManagerReceiver != null) {
		    	registerAppReceiver(playlistManagerReceiver, intentFilter);
		    }
		}
		
		// May run before the service connects, in which case the seek bar stays disabled until
		// onServiceConnected calls this again.
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio162597_PlaylistManager.isSavingOrExpanding(this)) {				
			savePlaylist();
		}
		
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		
		// Unbinding happens if a bind was requested even if it never connected; audioService
		// itself is only dropped in onDestroy.
		if (serviceBound || serviceStarted) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cached views are dropped, and a null seekBar also stops the progressUpdater chain at its
		// next run.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
    	// A color of -1 leaves the controls background as it is; textColor goes to
    	// applyThemeColors, where -1 means derive from the theme.
    	if (color != -1) {
	    	toolbarColor = color;
	    	
	        LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
	        
	        if (musicControls != null) {
	        	musicControls.setBackgroundColor(toolbarColor);
	        }

    	}
    	
		applyThemeColors(textColor);
	}
	
	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}	

	/**
	 * Creates the adapter on first call, with this activity as all three listeners, and afterwards
	 * only swaps its playlist. It then scrolls to the saved first visible row, default 0. A
	 * pending refresh starts track 0 if the service is stopped, or paused on a different playlist.
	 */
	private void refreshList() {
		
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio162597));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	
				if (adapter != null) { 
					adapter.setPlaylist(playlist);
				}
			}
	
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			
			if (preferences != null) {
		        int savedListIndex = preferences.getInt(SAVED_LIST_INDEX, 0);
		        
				if (layoutManager != null) {
					layoutManager.scrollToPosition(savedListIndex);
				}
			}
			
			if (refreshPending && playlist != null && audioService != null) {
				Playlist doublonPlaylist = audioService.getPlaylist(); 				
				boolean samePlaylist = playlist.matches(doublonPlaylist);
				
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
	
				refreshPending = false;
			}
		}
	}

	/**
	 * The stored name always wins, defaulting to OFF, so the later fallbacks run only when no
	 * preferences object is returned. Enum.valueOf throws IllegalArgumentException if an unknown
	 * name was stored.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		
	    SharedPreferences preferences = getSharedPreferences(ACTIVITY_PREFS, Context.MODE_PRIVATE);

	    if (preferences != null) {
	    	repeatMode = Playlist.RepeatMode.valueOf(
	    			preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
	    }
	    
	    if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
	    }
	    
	    return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		
	    SharedPreferences preferences = getSharedPreferences(ACTIVITY_PREFS, Context.MODE_PRIVATE);

	    if (preferences != null) {
	    	shuffleMode = Playlist.ShuffleMode.valueOf(
	    			preferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
	    }
	    
	    if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
	    }
	    
	    return shuffleMode;
	}

	/**
	 * Stores the first completely visible row, using 0 when none is fully visible, plus the
	 * playlist's playback state and current index. Nothing is stored before the layout manager
	 * exists.
	 */
	private void savePlaybackState() {
		int firstVisibleItem = 0;

		if (layoutManager != null) {
			firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}
			
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {					
					editor.putInt(SAVED_LIST_INDEX, firstVisibleItem);

					if (playlist != null) {
						editor.putString(SAVED_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True when the service's playlist matches this one, whether or not audio is playing; most
	 * playback reactions depend on this check.
	 */
	private boolean isPlaylistPlaying() {
		boolean result = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
		
		return result;
	}

	// True when the cached copy of the given file is present on disk
	private boolean cacheFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

    /**
     * Background pass that reconciles each cache entry with the playlist and the service. Entries
     * marked downloaded are reset when caching is off or the file is missing, queued entries are
     * downloaded when auto-download is on, and playing or streaming marks move to the current
     * track. Its activity field must be set before execution; it returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

		Audio162597 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
 
			if (activity.playlist != null && activity.cacheService != null) {

				boolean deleteUnusedEnabled = CacheSettings.isCacheEnabled();
				boolean downloadQueuedEnabled = CacheSettings.isAutoDownloadEnabled();
				AudioItem cacheableItem;

				if (activity.audioService != null) {
					boolean sameTracks = activity.playlist.matches(activity.audioService.getPlaylist());
					// isCurrent only counts together with sameTracks, so when the service holds
					// other tracks the comparison with the empty item cannot mark any entry
					// current.
					cacheableItem = sameTracks ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
	
					for (int index = 0; index < count && !this.isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
		
						if (item != null) {
							String fileName = item.url;
							boolean isCurrent = item.matches(cacheableItem);
		
							if (activity.cacheService.contains(fileName)) {
								CacheItem cacheItem = activity.cacheService.getItem(fileName);
		
								// Example: an entry marked downloaded with caching disabled gives
								// false inside the brackets, so it is marked not downloaded; with
								// caching on it stays only if its file exists.
								if (cacheItem.downloaded && !(deleteUnusedEnabled && activity.cacheFileExists(fileName))) {
									activity.cacheService.setDownloaded(fileName, false);
									changed = true;
								}
		
								CacheItem.CacheState status = cacheItem.state;
		
								if (downloadQueuedEnabled && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.url, false, false);
									}
								}
								else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on any item that is not the
									// service's current one is reset to STOPPED.
									if (!sameTracks || !isCurrent) {
										activity.cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
		
							// The service's current item gets PLAYING for local playback,
							// STREAMING while streaming, or PAUSED.
							if (sameTracks && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (!activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
										changed = true;
									}
									else {
										activity.cacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the downloaded flags are checked.
					int count = activity.playlist.size();
					
					for (int index = 0; index < count && !this.isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
		
						if (item != null) {
							String fileName = item.url;
		
							if (activity.cacheService.contains(fileName)
									&& activity.cacheService.getItem(fileName).downloaded
									&& !(deleteUnusedEnabled && activity.cacheFileExists(fileName))) {
								activity.cacheService.setDownloaded(fileName, false);
								changed = true;
							}		
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			
			Boolean result = new Boolean(changed);
			return result;
		}
		
		@Override
		protected final void onCancelled() {
		}
			
		@Override
		protected final void onPostExecute(Object result) {
			Boolean resultBoolean = (Boolean) result;
		
			// A cancelled task changes nothing on screen; otherwise the list is redrawn only when
			// an entry changed.
			if (!this.isCancelled()) {
				if (resultBoolean && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
    }    

    /**
     * Expands the refresh item's action view if the menu exists; otherwise it remembers the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
    	if (refreshItem != null) {
    		MenuItemCompat.expandActionView(refreshItem);
    		progressWhenReady = false;
    	}
    	else {
    		progressWhenReady = true;
    	}
    }
    
    /**
     * The pending flag is cleared even when no item exists yet, so a later menu build does not
     * start the animation.
     */
    private void stopRefreshAnimation() {
    	if (refreshItem != null) {
    		MenuItemCompat.collapseActionView(refreshItem);
    	}
    	
    	progressWhenReady = false;
    }
    
    private Runnable progressUpdater = new Runnable() {
    	
    	@Override
		public void run() {

			// Moves the seek bar and time label to the service position and reposts itself after
			// SHORT_DELAY_MILLIS while the service plays. The chain ends once playback stops, the
			// seek bar is dropped or the service is gone.
			if (audioService != null) {

				if (seekBar != null) {
					int seekPosition;

					seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						// A position of -1 shows "0:00".
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, SHORT_DELAY_MILLIS);
					}

				}
			}
		}
	};
	
	/**
	 * Looks the seek bar up again on every call and enables it only while the service holds this
	 * playlist. With a track loaded it sets the range to the duration, moves it to the position,
	 * shows both times, and starts the updater if playing. A duration of -1 shows "0:00" as the
	 * total.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {			
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					
					// The title is written only when the cached title view was dropped, as
					// playTrack and onStop do.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int totalTime = audioService.getDuration();

					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					}
					else {
						setTotalTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, SHORT_DELAY_MILLIS);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				    
					@Override
				    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				        // Only user drags matter; the service seeks only while it holds this
				        // playlist, but the time label follows the drag either way.
				        if (fromUser && audioService != null) {
				        	if (isPlaylistPlaying()) {
				        		audioService.seekTo(progress);				            
				        	}

			        		setCurrentTimeText(TimeFormatter.format(progress));
				        }
				    }

				    @Override
				    public void onStartTrackingTouch(SeekBar seekBar) {}
	
				    @Override
				    public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				// Play and pause buttons follow the service state once the seek bar is set up.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Receives the ring-tone service's success and error broadcasts; neither branch does anything.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

    /**
     * Each tick flips the current-time label between visible and invisible. State broadcasts start
     * it while preparing, playing or stopped; pausing and a paused service at connection stop it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (resumeAllowed) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                resumeAllowed = !resumeAllowed;
            }
        }
    });	

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	        
			// On a finished load the new list replaces the local one, the stored modes are
			// reapplied, and it is synchronised with the service. The list then goes to the
			// adapter and the indicators, and is saved back.
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162597.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// Worked out before the playlist is replaced: true when the service has no
				// playlist or its playlist matches the old local one.
				boolean wasPlaylistPlaying = audioService != null && 
						(audioService.getPlaylist() == null || 
							audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();  
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedList = Audio162597_PlaylistManager.getCurrentPlaylist();

				if (loadedList != null) {
					playlist = loadedList;  
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
				    // Leaving this block early skips the service hand-over when the service holds
				    // a different playlist.
				    redoNewPlaylistSyncDance: {
				    	if (audioService != null && loadedList != null) {
				    		Playlist serviceList = audioService.getPlaylist();

				    		if (serviceList != null) {
				    			// A different object with the same tracks keeps the service's
				    			// position: if its recorded index still points at the item it is
				    			// playing, that index is kept; otherwise the playing item is
				    			// looked up in the loaded list, first by item and then by url.
				    			if (!serviceList.equals(playlist)) {
				    				if (!serviceList.matches(loadedList)) {
				    					break redoNewPlaylistSyncDance;
				    				}

				    				int index = serviceList.getCurrentIndex();
				    				boolean updateIndex = true;

				    				if (index != -1) {
				    					AudioItem oldNow = serviceList.getItem(index);
				    					AudioItem newNow = audioService.getCurrentItem();

				    					// Example: the service list has index 3 and item 3 is the
				    					// item it plays, so 3 is kept; if they differ, the playing
				    					// item's position in the loaded list is used.
				    					if (AudioItem.areSame(oldNow, newNow)) {
				    						updateIndex = false;
				    					}
				    				}

				    				if (updateIndex) {
				    					index = -1;

				    					AudioItem currentItem = audioService.getCurrentItem();
				    					
				    					if (currentItem != null) {
		    								index = loadedList.indexOf(currentItem);
		    								
				    						if (index == -1) {
					    						index = loadedList.indexOfUri(currentItem.url);
		    								}
				    					}
				    				}

		    						// An index of -1 or one outside the list leaves the loaded
		    						// list's current index unchanged.
		    						if (loadedList.isValidIndex(index)) {
		    							loadedList.setCurrentIndex(index);
		    						}
				    			}

				    			// The loaded list takes over the service's playback state so rows
				    			// show the right status.
				    			loadedList.playbackState = audioService.getPlaybackState();
				    		}

				    		audioService.setPlaylist(loadedList);
				    		audioService.startIndex = 0;
				    	}
				    }    					

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					
					// A service that was playing the old list is given the new one again, after
					// the sync above.
					if (wasPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updateSeekBar();
					
					if (audioService != null) {
						if (isPlaylistPlaying()) {
						
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.stop();
								}
							}
						}
					}
				}				
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		        // No usable saved file, so the playlist is rebuilt from the resource arrays.
		        expandPlaylist();
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162597.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
				// Same handling as a finished load, except the list is not saved again here, since
				// the expand request already asked the manager to save it.
				boolean wasPlaylistPlaying = audioService != null && 
				(audioService.getPlaylist() == null || 
					audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();  
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedList = Audio162597_PlaylistManager.getCurrentPlaylist();

				if (loadedList != null) {
					playlist = loadedList;  
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
				    redoNewPlaylistSyncDance: {
				    	if (audioService != null && loadedList != null) {
				    		Playlist serviceList = audioService.getPlaylist();

				    		if (serviceList != null) {
				    			if (!serviceList.equals(playlist)) {
				    				if (!serviceList.matches(loadedList)) {
				    					break redoNewPlaylistSyncDance;
				    				}

				    				int index = serviceList.getCurrentIndex();
				    				boolean updateIndex = true;

				    				if (index != -1) {
				    					AudioItem oldNow = serviceList.getItem(index);
				    					AudioItem newNow = audioService.getCurrentItem();

				    					if (AudioItem.areSame(oldNow, newNow)) {
				    						updateIndex = false;
				    					}
				    				}

				    				if (updateIndex) {
				    					index = -1;
				    					AudioItem currentItem = audioService.getCurrentItem();
				    					
				    					if (currentItem != null) {		
				    						index = loadedList.indexOf(currentItem);
		    								
				    						if (index == -1) {
					    						index = loadedList.indexOfUri(currentItem.url);
		    								}
				    					}
				    				}

		    	    				if (loadedList.isValidIndex(index)) {
		    	    					loadedList.setCurrentIndex(index);
		    	    				}
				    			}

				    			loadedList.playbackState = audioService.getPlaybackState();
				    		}

				    		audioService.setPlaylist(loadedList);
				    		audioService.startIndex = 0;
				    	}
				    }    					

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());			
					
					if (wasPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}						
				}				
				
				// The refresh animation stops even when no expanded list was returned.
				stopRefreshAnimation();
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162597.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		        
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162597.PlaylistManager.broadcast.ERROR".equals(action)) {
		        // The status name is turned into a PlaylistStatus, and Enum.valueOf throws for an
		        // unknown name; only ERROR_EXPANDING stops the refresh animation.
		        String status = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
		        
		        if (status != null) {

	                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

	                switch (playlistStatus) {
		        	
		        	case ERROR_EXPANDING :
		        		stopRefreshAnimation();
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
        }
	}
	
	/**
	 * Every broadcast is ignored unless the service holds a playlist matching this one, so state
	 * from another playlist never touches this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isPlaylistPlaying = isPlaylistPlaying();
			
			if (isPlaylistPlaying) {
				
				if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
					intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
					// The state extra must name an AudioService.PlaybackState; a missing or
					// unknown name makes valueOf throw.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state); 
			        
					switch (playbackState) {
					
					case Preparing:
						
						// Preparing shows the new title and the pause button, starts the blinker
						// and resets the position to 0:00.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
						
						if (blinker != null && currentTimeView != null) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
				
						setCurrentTimeText("0:00");
						
						break;
						
					case Stopped:
						
						// Stopped resets the position, shows the play button and clears the title
						// unless it already shows the no-track text.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
				
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinker != null && currentTimeView != null) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						
						break;
					
					case Playing:
											
						// Playing refreshes the whole seek bar, which also restarts the periodic
						// progress updates.
						updateSeekBar();						
						updatePlayPauseButtons(true);						

						if (blinker != null && currentTimeView != null) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
					
					case Paused:
						
						updatePlayPauseButtons(false);
						
						if (blinker != null) {
							blinker.stop();
						}
						
						break;
						
					default:
						break;
					}

					// Every state change redraws the list so row states follow the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					
				}
				else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
					
					if (seekBar != null) {
						// Seek broadcasts move the bar and label only while a seek bar is cached;
						// a missing extra moves them to 0.
						int position = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String track = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
					
					// Empty text becomes the no-track text; a stopped service with a real title
					// showing blanks it instead.
					if (track == null || track.length() == 0) {
						track = getString(R.string.no_track);
					}
					else if (audioService != null) {
				        AudioService.PlaybackState state = audioService.getPlaybackState();
				        
				        if (state == AudioService.PlaybackState.Stopped &&
				        		statusText != null && !statusText.equals(getString(R.string.no_track))) {
				        	track = "";
				        }
					}

					setTrackTitle(track);
				}
				else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {
					// This action is ignored at this time
				}
				else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
					// An error message, when present, replaces the title.
					String track = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");

					if (track != null) {
						setTrackTitle(track);
					}
				}
			}
		}		
    }
}
