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
 * Acts as the click listener for the transport buttons and as the PlaylistAdapter listener for row
 * taps and row context menus, so list and controls both route into the same playTrack and
 * service-intent paths below.
 */
public class Audio162605 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Shared by all instances of this activity; isParentReachable asks it whether a parent screen
	 * can be reached under the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean initialized = true;

	/**
	 * Filled in audioConnection.onServiceConnected from the binder's service reference and cleared
	 * in onDestroy; most handlers check it for null before sending intents built from its action
	 * getters.
	 */
	private AudioService audioService;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Last toolbar swatch color, received in onToolbarSwatchReady and used as the background of
	 * the music controls bar.
	 */
	private int toolbarColor;

	/**
	 * Each flag gates both the entry added in onCreateContextMenu and the action taken in
	 * onContextItemSelected, so turning one off hides and disables that action together.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Decides in onCreateOptionsMenu whether the share action is forced onto the action bar or
	 * removed from the menu.
	 */
	private boolean showShareItem = true;

	/**
	 * True when the track resource arrays include an online resource; it decides whether the
	 * playlist goes through the manager, whether onRestart reloads it and whether onStop saves it.
	 */
	private boolean playlistExpandable;

	private boolean configurationRetained;

	/**
	 * Item whose info is being fetched behind progress dialog 3; it is saved in the instance
	 * state, and showConfirmDialog and the cancel paths set it back to null.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;

	/**
	 * Vertical scroll offset of the description in dialog 2, captured in onSaveInstanceState and
	 * applied after the dialog is prepared again.
	 */
	int trackInfoScrollY;

	/**
	 * Text shown by track info dialog 2; showConfirmDialog writes these fields and they are saved
	 * and restored so a recreated dialog shows the same content.
	 */
	String trackInfoTitle;
	String trackInfoShoutcast;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;

	/**
	 * URL of the last live stream whose metadata fetch came back empty; isNewBadHtml compares
	 * against it so the same stream is not fetched twice in a row. Declared volatile, so a write
	 * from any thread is seen by later reads on other threads.
	 */
	volatile String lastBadHtml;

	/**
	 * -1 means not yet known; onCreate fills it from ThemeHelper.getThemeId, and the share paths
	 * use it to get a theme name when no track text is available.
	 */
	int sourceCategory = -1;

	/**
	 * When false, onCreateOptionsMenu removes the refresh item; it is true only for playlists that
	 * can be expanded from online resources.
	 */
	private boolean needRefreshAction;

	/**
	 * Set to 1, 2 or 3 for ringtone, notification or alarm, and -1 when nothing is pending;
	 * pendingRingtoneType holds the track index passed as menuIndex, not a RingtoneManager type.
	 * Both survive recreation through the instance state.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Records a refresh animation requested before refreshItem existed; onCreateOptionsMenu starts
	 * the animation once the menu item is created.
	 */
	private boolean refreshProgressPending;

	// Member variables for the music player
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The activity's playlist; when the service already holds a matching playlist, the service's
	 * instance replaces this one so both sides share one current index and state.
	 */
	private Playlist playlist;
	private CacheHandle cacheSession;
	/**
	 * Null until the options menu is built, and null again when the refresh item is removed
	 * because needRefreshAction is false.
	 */
	private MenuItem refreshItem;
	/**
	 * Set by cacheConnection; cacheBound tracks whether that connection is currently up.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * These views are looked up lazily on first use; onStop sets seekBar and trackTitleView to
	 * null so they are looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;

	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * True while dialog 2 is meant to be visible; restored from the instance state, where it also
	 * makes onCreate load the saved playlist with a max age of 0.
	 */
	boolean showingTrackInfo;

	private View trackInfoView;

	/**
	 * When true, the next service connection or list refresh starts playback from track 0 and then
	 * clears it; onCreate resets it to false.
	 */
	private boolean resumeRefreshPending;

	/**
	 * Colors for the transport bar: activeTint for buttons and enabled modes, inactiveTint for
	 * disabled shuffle or repeat indicators; applyColorTheme recomputes both from the theme.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;

	// Handle connection to the AudioService
	private boolean serviceBound = false;
	/**
	 * serviceStarted marks that bindService was requested, and serviceBound marks that the
	 * connection actually arrived; onStop unbinds when either is set, and onStart binds again only
	 * when both are false.
	 */
	private boolean serviceStarted = false;
	private AudioServiceReceiver audioServiceReceiver;

	// Handle connection to the SetRingTone service
	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistCacheTask cacheUpdateTask;

	/**
	 * Play mode read from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast instance is reused by showToast, so successive mode messages update the same
	 * toast.
	 */
	private Toast toast = null;

	/**
	 * Last text given to setTrackTitle; it is saved and restored, and compared with the no_track
	 * string to decide whether a stopped player should blank the title.
	 */
	private String statusText;

	/**
	 * Visibility the blinker applies on its next tick; it flips after every tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * A Handler created with no arguments uses the looper of the creating thread, which for an
	 * activity field is the main thread, so work posted from fetch callbacks runs there.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Syncs the activity with the service when the binding comes up: if the service has no
	 * playlist it gets ours without auto-play, and if it holds one that matches ours, the activity
	 * adopts the service's instance so both share one current index and playback state.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
			final ServiceBinder binder = (ServiceBinder)iBinder;
			final AudioService tempService = (AudioService)binder.serviceReference.get();
			audioService = tempService;
			serviceBound = true;
			// audioService is set by now, so the seek bar, title and play/pause buttons can
			// reflect the service's current track.
			updateSeekBar();

			// If restoring from a pause, blink the elapsed time
			if (isPlayingCurrentPlaylist() && tempService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service playlist is replaced by ours with startIndex 0 and auto-play
				// off, so connecting never starts playback by itself.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// A service playlist that does not match ours is left in place, since the
					// service may be playing a different playlist.
					final boolean isSamePlaylist = playlist.matches(servicePlaylist);

					if (isSamePlaylist) {
						// Adopting the service's object means later index changes and
						// playback-state updates on either side are seen by the list adapter as
						// well.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A pending resume request starts the first track once the playlist has been
				// handed over to the service.
				if (resumeRefreshPending) {
					playTrack(0);
					resumeRefreshPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName componentName) {
			// Only the bound flag is cleared here; audioService keeps its value until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};

	/**
	 * On connect, keeps the cache service from the binder and loads the cache file
	 * "Audio162605_cache.dat"; on disconnect, drops the cache session.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder iBinder) {
			final ServiceBinder binder = (ServiceBinder)iBinder;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			// The cache file name is the fixed key for this screen's cache entries.
			audioCacheService.loadCache("Audio162605_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	// Toggles the elapsed time text on and off while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Starting from blinkVisible false, the first tick hides the elapsed time and the next
			// one shows it again, so the text alternates for as long as the blinker keeps calling
			// this.
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Redraws the seek bar and elapsed time from the service's position, then reposts itself after
	 * 1000 ms while the service is playing, so the loop ends by itself when playback stops or
	 * pauses.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					// A position of -1 means the service has no position yet; the bar still gets
					// -1 but the elapsed text shows "0:00".
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Post Runnable to update time after one second
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Broadcast receiver to determine when the playlist has been loaded, expanded or saved.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Merges results from Audio162605_PlaylistManager into the screen. LOADED and EXPANDED
		 * replace the local playlist while keeping the user's shuffle and repeat modes, NOT_LOADED
		 * falls back to expanding from resources, and an ERROR with ERROR_EXPANDING stops the
		 * refresh animation.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162605.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced: the service may take the new playlist
				// only if it has none or its playlist matches the old local one, so a service
				// playing some other playlist is not disturbed.
				final boolean isSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// The modes are read before the swap and copied onto the new playlist, so a reload
				// does not reset the user's shuffle and repeat choices.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the result over through its static current-playlist slot
				// rather than through the intent.
				final Playlist newPlaylist = Audio162605_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// applyPlaylist moves the service's current track and playback state onto the
					// new playlist before the list is redrawn, so the playing row stays marked.
					applyPlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// A freshly loaded playlist is saved straight back through the manager,
					// together with the modes applied above.
					savePlaylist();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// After a reload the service may still be paused on this playlist, and then
					// the elapsed time blinks again.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays and
				// online sources; the manager replies with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162605.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same flow as PLAYLIST_LOADED except for the save, which the expand request
				// already asks for with SAVE_AFTER_EXPANDING.
				final boolean isSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio162605_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The animation stops even when the manager returned no playlist, since the
				// expansion has ended either way.
				stopRefreshAnimation();
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162605.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162605.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds the name of a PlaylistStatus constant; valueOf throws
				// IllegalArgumentException for any other text.
				final String playlistText = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
				if (playlistText != null) {
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistText);
					switch(playlistStatus) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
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

	/**
	 * Builds the share text. With a title, this is the title, then the non-empty artist, album and
	 * year in brackets separated by commas, then the URL for remote items; title "Track", artist
	 * "Reader" and album "Vol" give "Track (Reader, Vol)". Without a title, the URL alone is used,
	 * or an empty string. A non-empty result is wrapped in the listening_to string.
	 */
	private String describeItem(final AudioItem item) {
		// The text starts empty, so a null item returns "" and callers then fall back to the theme
		// name.
		String text = "";
		if (item != null) {
			text = item.title;
			if (text == null || text.length() <= 0) {
				text = (item.url != null && item.url.length() > 0 ? item.url : "");
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);

				// Commas go only between the parts that are present: artist missing, album "Vol"
				// and year present gives "Track (Vol, year)"; album alone gives "Track (Vol)".
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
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
				}
				// The URL is added only for remote items; for those it follows the title and any
				// bracketed details after one space.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.url;
				}
			}
		}
		// An empty text stays empty so callers can tell that nothing describes the item.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	@Override
	public final void onItemClick(final int trackIndex) {
		// Play just the track that was selected
		if (trackIndex >= 0) {
			// Negative indexes, such as RecyclerView.NO_POSITION (-1) from a row that is no longer
			// bound, are ignored.
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds a row's context menu; the group id encodes the action (1 ringtone, 2 notification, 3
	 * alarm, 4 share, 6 track info) and the item id carries the track index, which
	 * onContextItemSelected reads back with getItemId.
	 */
	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int menuIndex) {
		// Invalid indexes get no menu entries, so onContextItemSelected sees only indexes that
		// were valid when the menu was built.
		if (playlist != null && playlist.isValidIndex(menuIndex)) {
			final AudioItem item = playlist.getItem(menuIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the playlist has an item at that index;
				// otherwise a generic header is used.
				menu.add(6, menuIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Devices reporting PHONE_TYPE_NONE get no ringtone entry; setAsRingtone repeats the
			// same check.
			if (ringtoneMenuEnabled && isPhoneCapable()) {
				menu.add(1, menuIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, menuIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, menuIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, menuIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio162605_activity_title);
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
	protected boolean isDetailActivity() { return false; }

	// Return whether at least one parent class exists and is accessible.
	@Override
	protected boolean isParentReachable() {
		// Looks up whether a parent screen can be reached, using the shared checker with the
		// "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Request code 50 is the system write-settings screen opened by
	 * requestWriteSettingsPermission. If the permission is now granted, the parked request
	 * continues to the storage permission step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Both pending values must still be set; a dialog cancel or a finished request
				// resets them to -1.
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestWritePermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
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
	public void onClick(final View view) {
		if (view != null) {
			final int viewID = view.getId();
			if(viewID == R.id.play) {
				if (audioService != null) {
					// The service gets our playlist first, so the play intent's TRACK_INDEX refers
					// to this list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					// Starts from the playlist's current index, or 0 when there is no playlist;
					// PLAYER_TYPE 0 goes with the intent as on the other play paths.
					final int startingTrackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", startingTrackIndex);
					playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if(viewID == R.id.pause) {
				if (audioService != null) {
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewID == R.id.stop) {
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if(viewID == R.id.prev) {
				// When the service is playing this playlist it moves the track; otherwise only the
				// local current index changes and the list is redrawn so the highlight moves.
				if (isPlayingCurrentPlaylist()) {
					final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(viewID == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewID == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; the new mode is stored in
				// preferences and shown in a toast.
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					// We are off, so turn shuffle on
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					// We are shuffling, so turn it off
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewID == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		boolean handled = false;
		Intent intent = null;
		// The item id is the track index; -1 means no row, and then the superclass handles the
		// item.
		final int menuIndex = menuItem.getItemId();
		if (menuIndex != -1) {
			switch (menuItem.getGroupId()) {
				// Ringtone, notification and alarm share one flow: with write-settings access it
				// goes straight to the storage permission check, otherwise it first explains and
				// opens the system settings screen, resuming in onActivityResult.
				case 1: {
					handled = true;
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestWritePermission(1, menuIndex);
						} else {
							requestWriteSettingsPermission(1, menuIndex);
						}
					}
					break;
				}
				case 2: {
					handled = true;
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestWritePermission(2, menuIndex);
						} else {
							requestWriteSettingsPermission(2, menuIndex);
						}
					}
					break;
				}
				case 3: {
					handled = true;
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestWritePermission(3, menuIndex);
						} else {
							requestWriteSettingsPermission(3, menuIndex);
						}
					}
					break;
				}
				// If describeItem returns nothing for the item, the share text falls back to the
				// theme name.
				case 4: {
					handled = true;
					if (shareMenuEnabled) {
						if (playlist != null) {
							final AudioItem item = playlist.getItem(menuIndex);
							if (item != null) {
								String text = describeItem(item);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, ThemeHelper.getThemeName(this, sourceCategory));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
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
				}
				// Track info: remembers the item and shows progress dialog 3, whose
				// onPrepareDialog starts the metadata fetch.
				case 6: {
					handled = true;
					if (playlist != null) {
						final AudioItem item = playlist.getItem(menuIndex);
						if (item != null) {
							item.type.isLiveStream();
							// pendingTrackInfoItem must be set before showDialog(3), because
							// onPrepareDialog reads it to decide what to fetch.
							pendingTrackInfoItem = item;
							showDialog(3);
						}
					}
					break;
				}
				case 11: {
					// Download and autoplay
					handled = true;
					// Download and autoplay: only cacheable items that are not live streams
					// qualify; the bound cache service is called directly, and without it the
					// cache service is started with a DOWNLOAD intent.
					if (playlist != null) {
						final AudioItem item = playlist.getItem(menuIndex);
						// The same filter is used for download-only in group 12, which differs
						// only in the autoplay flag being false.
						if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.url, false, true);
							} else {
								final Intent downloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", item.url);
								downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case 12: {
					// Download only
					handled = true;
					if (playlist != null) {
						final AudioItem item = playlist.getItem(menuIndex);
						if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.url, false, false);
							} else {
								final Intent downloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", item.url);
								downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}
				case 13: {
					// Cancel download
					handled = true;
					// Cancelling works only through a bound cache service; without one nothing
					// happens.
					if (playlist != null && audioCacheService != null) {
						final AudioItem item = playlist.getItem(menuIndex);
						if (item != null) {
							audioCacheService.cancelDownload(item.url);
						}
					}
					break;
				}
				case 14: {
					handled = true;
					playTrack(menuIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 15: {
					handled = true;
					playTrack(menuIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: {
					// Pause playback
					handled = true;
					// Pause and stop in groups 16 and 17 act only when the row is the current
					// track of the playlist the service is playing, so pausing another row does
					// not stop the real track.
					if (audioService != null && playlist != null) {
						final boolean isPlayingItem = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex));
						if (isPlayingItem) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				}
				case 17: {
					// Stop playback
					handled = true;
					if (audioService != null && playlist != null) {
						final boolean isPlayingItem = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex));
						if (isPlayingItem) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				}
				case 18: {
					handled = true;
					// Reset resume position
					if (audioService != null && playlist != null) {
						// Reset resume position: the stored progress for the row's URI goes to 0,
						// and if the row is the track being played the service also seeks to 0.
						final boolean isPlayingItem = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex));
						boolean needRefresh = false;
						// needRefresh stays false when there is no cache service and the row is
						// not playing, so then the list is not redrawn.
						if (isPlayingItem) {
							// We are playing the item, so inform the service
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(menuIndex), 0);
							}
							needRefresh = true;
						} else if (audioCacheService != null) {
							// We are not playing the item, so just inform the cache
							audioCacheService.setProgress(playlist.getUri(menuIndex), 0);
							needRefresh = true;
						}
						if (needRefresh) {
							final RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
							if (playlistAdapter != null) {
								playlistAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the cached copy through the bound cache service, or with a DELETE intent
				// when it is not bound.
				case 19: {
					// Just delete from cache
					handled = true;
					if (playlist != null) {
						final AudioItem item = playlist.getItem(menuIndex);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(item.url);
							} else {
								final Intent deleteIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, getApplicationContext(),
										AudioCacheService.class);
								deleteIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", item.url);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				default: {
					break;
				}
			}
		}
		// Groups not handled here go to the superclass, for example items added by the base
		// activity.
		return (handled ? true : super.onContextItemSelected(menuItem));
	}

	/**
	 * Sets up the controls and list, restores saved state, then either builds the playlist locally
	 * or asks the manager for it. State is restored before the load so that a restored info dialog
	 * can force a fresh load.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio162605_activity_title);

		// The controls layout is inflated from the stub before the buttons are looked up below,
		// otherwise findViewById would not find them.
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking the
			// stub's inflated id.
			stub.setInflatedId(ViewStub.NO_ID);
			final View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set up interface widgets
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

		// Set up the controls
		final ImageButton prevButton = ((ImageButton)findViewById(R.id.prev));
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = ((ImageButton)findViewById(R.id.next));
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = ((ImageButton)findViewById(R.id.indicator_shuffle));
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = ((ImageButton)findViewById(R.id.indicator_repeat));
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Set up the playlist
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip relayout of itself when adapter contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only an unset value (-1) is replaced with the theme id.
		if (sourceCategory == -1) {
			sourceCategory = ThemeHelper.getThemeId(this);
		}
		boolean playlistDownloaded = false;

		// Restores the fields written by onSaveInstanceState; the keys, including "LastBad7Html",
		// must match those used there.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending info request counts as a downloaded playlist, so the load below uses a max
			// age of 0 instead of one day.
			if (pendingTrackInfoItem != null) {
				playlistDownloaded = true;
			}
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
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
		}
		// Playback is not resumed automatically after creation.
		resumeRefreshPending = false;

		// When the manager is neither loading nor expanding, a playlist with remote tracks is
		// loaded through the manager and gets a refresh action. A local-only playlist is built
		// right here from the resource arrays.
		if (!Audio162605_PlaylistManager.isLoading(this)) {
			// Playlists with an online resource go through the manager and get the refresh action;
			// their load finishes in PlaylistManagerReceiver.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio162605_track_types, R.array.Audio162605_track_files);
			if (playlistExpandable) { // Include a refresh button only if an online resource is available.
				needRefreshAction = true;
				// 86400000 ms is one day; a restored info dialog or pending info request passes 0
				// instead.
				loadPlaylist((showingTrackInfo || playlistDownloaded) ? 0L : 86400000L);
			} else {
				// Local-only playlists are built right away from the four resource arrays under
				// the fixed playlist id, with the stored modes, and shown at once.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio162605/playlist_593566_417767_162605";
				final Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio162605_track_files, R.array.Audio162605_track_titles, R.array.Audio162605_track_descriptions,
						R.array.Audio162605_track_types);
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.className = getClass().getName();
				playlist = tracksExpander.build();

				refreshList();
			}
		} else {
			// The manager is already busy: on a first creation the expandable flags are computed
			// here, while after recreation the values restored above are kept.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio162605_track_types, R.array.Audio162605_track_files);
			}
			// The animation is only requested here; it starts when onCreateOptionsMenu creates the
			// refresh item.
			if (Audio162605_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyColorTheme derive the active color from the toolbar theme.
		applyColorTheme(-1);
	}

	/**
	 * Creates the two managed dialogs: id 2 shows track info and id 3 is the indeterminate
	 * progress shown while metadata loads. Both are created once per id until removeDialog, and
	 * filled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int dialogId) {
		Dialog dialog;
		switch (dialogId) {
			case 2: {
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields and scroll view.
				trackInfoView = LayoutInflater.from(this).
						inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setCancelable(true).
						setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			// Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
			// showDialog(3) creates a new one.
			case 3: {
				final ProgressDialog alertDialog = new ProgressDialog(this);
				dialog = alertDialog;
				alertDialog.setMessage(getString(R.string.getting_track_info));
				alertDialog.setIndeterminate(true);
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						// With no running task the cancel leaves the fields as they are.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(dialogId);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Inflates the options menu, places or removes the share action, and keeps or removes the
	 * refresh item depending on needRefreshAction.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareItem) {
			// Show share item on action bar, even on small screens.
			final MenuItem shareItem = menu.findItem(R.id.share);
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

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// A refresh requested before this point, for example from onCreate while the manager
			// was expanding, starts now that refreshItem exists.
			if (refreshProgressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Stops the blinker and cancels any metadata fetch so no callback can open a dialog on a
	 * destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		blinker.stop();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		// Dropped here; onServiceDisconnected does not clear it.
		audioService = null;
	}

	/**
	 * Handles the options menu: refresh re-expands the playlist from its sources, the repeat and
	 * shuffle items set the mode, share builds a share text and stop sends the stop action to the
	 * service.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The list position and current track are saved before expanding, so refreshList
				// can scroll back once the new playlist arrives.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.share: {
				String text = "";
				// With a track loaded, the share text uses the service's now-playing title unless
				// it is the no_track placeholder.
				if (audioService != null && audioService.hasTrack()) {
					final String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					// For remote tracks the URL follows the title after one space, or stands alone
					// when there is no title.
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a service track, the playlist's current item is described instead,
					// if the playlist has one.
					text = describeItem(playlist.getCurrentItem());
				}
				// Last fallback: "listening to" followed by the theme name for sourceCategory.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, ThemeHelper.getThemeName(this, sourceCategory));
				}

				final Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(share);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		return (handled ? true : super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here means the scroll position and current track are stored whenever the screen
		// leaves the foreground.
		savePlaylistState();
		configurationRetained = false;
	}

	/**
	 * Fills the managed dialogs each time they are shown: id 2 copies the trackInfo fields into
	 * the view, and id 3 starts the matching metadata fetch for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2) {
			// The view is filled only while showingTrackInfo is set and the view has been inflated
			// in onCreateDialog.
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title shows the track_has_no_title text instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream status and description each have a heading, divider
				// line and text; all three are shown when the value is non-empty and set to GONE
				// otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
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

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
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

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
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

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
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

				final View descHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descHeading != null) {
						descHeading.setVisibility(View.VISIBLE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.VISIBLE);
					}
					if (descText != null) {
						descText.setText(trackInfoDescription);
						descText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the text has been laid out; before
						// layout the scroll view has no content height to scroll within.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							} );
						}
					}
				} else {
					if (descHeading != null) {
						descHeading.setVisibility(View.GONE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.GONE);
					}
					if (descText != null) {
						descText.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == 3) {
			// Picks the fetch by item type: live streams use MetadataFetchTask, asset files
			// AssetMetadataTask, other files RemoteMetadataTask; every path ends in
			// showConfirmDialog.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream equal to lastBadHtml is not fetched again and the dialog opens at
					// once with empty metadata.
					if (isNewBadHtml(item.url)) {
						pendingTrackInfoItem = item;
						final MetadataFetchTask.DownloadListener callback = new MetadataFetchTask.DownloadListener() {
							@Override
							public void onMetadataLoaded(final TrackMetadata metadata) {
								// Remember a stream that returned no metadata so it is not queried again
								if (metadata == null || metadata == TrackMetadata.empty()) {
									// Both null and the shared empty instance mark the stream as
									// having returned nothing.
									lastBadHtml = item.url;
								}
								showConfirmDialog(item, metadata);
							}
						};
						final MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.url});
					} else {
						showConfirmDialog(item, TrackMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					// For file tracks the TrackInfo result is not used; the dialog shows only the
					// item's title and description.
					final TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							// The file's tags are not shown: the dialog gets no stream metadata.
							showConfirmDialog(item, TrackMetadata.empty());
						}
					};
					if (item.isAsset()) {
						final AssetMetadataTask task = new AssetMetadataTask(callback);
						trackInfoTask = task;
						try {
							final String url = item.url;
							final String playlistFolder = playlist != null ? playlist.folder : null;
							// The asset path gets the playlist folder prepended when one is set:
							// folder "audio" and url "a.mp3" give "audio/a.mp3"; an empty or null
							// folder uses the url alone.
							final String path = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + url : url;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showConfirmDialog(item, TrackMetadata.empty());
									}
								});
							}
						}
					} else {
						final RemoteMetadataTask task = new RemoteMetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.url});
					}
				}
			} else if (handler != null) {
				// With no item to fetch, for example after a cancel, the progress dialog is
				// removed from a posted runnable so the removal happens after this prepare call
				// returns.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the current modes before the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			final SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
			if (shuffleSubmenu != null) {
				final MenuItem shuffleItem;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleItem = shuffleSubmenu.findItem(R.id.shuffle_mode_off);
				} else {
					shuffleItem = shuffleSubmenu.findItem(R.id.shuffle_mode_on);
				}
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			final SubMenu repeatSubmenu = repeatMenu.getSubMenu();
			if (repeatSubmenu != null) {
				int repeatItemIndex;
				MenuItem repeatItem;
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// Any repeat mode other than the three handled falls back to checking the off
				// entry.
				switch (repeatMode) {
					case OFF: {
						repeatItemIndex = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						repeatItemIndex = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						repeatItemIndex = R.id.repeat_mode_all;
						break;
					}
					default: {
						repeatItemIndex = R.id.repeat_mode_off;
						break;
					}
				}
				repeatItem = repeatSubmenu.findItem(repeatItemIndex);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are those passed by requestWritePermission; a grant sets the track
	 * held in pendingRingtoneType as ringtone, notification or alarm sound.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// An empty result array means the request was interrupted and counts as not
				// granted.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// The pending request is cleared whatever the outcome, so a later denial cannot reuse an
		// old track index.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Coming back from the stopped state, an expandable playlist is refreshed: an EXPANDED status
	 * starts a new expansion and SAVED reloads from the saved file.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			// The status comes from the manager, so it reflects a load, save or expand that
			// finished while the screen was stopped.
			final PlaylistStatus playlistStatus = Audio162605_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// If the playlist is saved, reload it unless it is less than a day old
				loadPlaylist(86400000L);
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
		configurationRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog fields, permission request and refresh flags so onCreate can rebuild the
	 * same state after recreation.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(outState);

		// Save custom values into the bundle
		if (pendingTrackInfoItem != null) {
			// Only written when a fetch is pending; onCreate then treats the playlist as
			// downloaded.
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll position is read from the dialog view only while dialog 2 is showing;
		// otherwise the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PendingRequestCode", pendingRequestCode);
		outState.putInt("PendingRingtoneType", pendingRingtoneType);
	}

	/**
	 * Binds the playback service and registers the service, ringtone and playlist-manager
	 * receivers; onStop undoes each of these.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Bind the playback service.
		playerType = PodcastPreferences.getPlayMode(this);
		// serviceStarted is set before the connection arrives so a second onStart in between does
		// not bind again; BIND_AUTO_CREATE creates the service if it is not running.
		if (serviceBound == false && serviceStarted == false) {
			serviceStarted = true;
			final Intent startIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up audio receiver
		if (audioServiceReceiver == null) {
			// Each receiver is registered only when its field is null; onStop sets the fields back
			// to null after unregistering.
			final IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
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

		// Set up SetRingTone receiver
		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerAppReceiver(setRingtoneReceiver, filter);
			}
		}

		// Set up playlist manager receiver
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162605.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162605.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162605.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162605.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerAppReceiver(playlistManagerReceiver, filter);
			}
		}

		// Called before the connection arrives as well; with no service the seek bar is just
		// disabled.
		updateSeekBar();
	}

	/**
	 * True only when the service holds a playlist that matches the local one; most playback UI
	 * updates depend on this.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Before API 23 there is no runtime write-settings check, so the result is true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Reports false only for PHONE_TYPE_NONE; with no TelephonyManager the device counts as
	 * phone-capable.
	 */
	private boolean isPhoneCapable() {
		boolean phoneCapable = true;
		final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			switch(manager.getPhoneType()) {
				case TelephonyManager.PHONE_TYPE_NONE: {
					phoneCapable = false;
					break;
				}
				default: {
					break;
				}
			}
		}
		return phoneCapable;
	}

	/**
	 * Turns a fetch result into the text of dialog 2 and switches from the progress dialog to it;
	 * the fields are cleared at once, while the dialog work is posted to the main-thread handler.
	 */
	void showConfirmDialog(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					final String lineSeparator = System.getProperty("line.separator");
					// Stream details are built only for real metadata; null or the empty instance
					// gives just the item title and a blank status block.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						if (metadata.getSongTitle().length() > 0) {
							// A song title is put under the item title with a blank line between:
							// "Station" and "Song" give "Station", two line separators, then
							// "Song".
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// online 0 shows the offline text, any other value the online one,
						// followed by listener counts and bitrate on separate lines.
						trackInfoShoutcast = (metadata.online != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) +
								lineSeparator +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
								lineSeparator +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
								lineSeparator +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) +
								lineSeparator +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// Artist, album and year are always blanked here, so dialog 2 hides those
					// sections; the description comes from the playlist item.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					isNewBadHtml(item.url);
				}
			});
		}
	}

	// Carry the playback position of the service's playlist over to the newly loaded one.
	private void applyPlaylist(final Playlist newPlaylist) {
		// Moves the service's playback position onto a newly loaded playlist and hands that
		// playlist to the service. If the service is already using our current object, only the
		// playback state is copied before the hand-over.
		if (audioService != null && newPlaylist != null) {
			final Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				if (!currentPlaylist.equals(playlist)) {
					// A service playlist that is neither our object nor a match for the new one
					// belongs to other content; the method returns without touching the service.
					if (!currentPlaylist.matches(newPlaylist)) {
						return;
					}
					int trackIndex = currentPlaylist.getCurrentIndex();
					// The service's index is kept only if it still points at the item being
					// played; otherwise the playing item is looked up in the new playlist.
					if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						final AudioItem playingTrack = audioService.getCurrentItem();
						if (playingTrack != null) {
							// Lookup by item first, then by URL, so a track whose other fields
							// changed between loads is still found; -1 leaves the new playlist's
							// index unchanged.
							trackIndex = newPlaylist.indexOf(playingTrack);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(playingTrack.url);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copying the playback state lets the list show the playing or paused row
				// correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Empty or null text shows nothing; otherwise the reused toast gets the new text and is shown
	 * again.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Second step of the ringtone flow: checks the storage permission and, when it is granted,
	 * sets the sound right away; otherwise it asks, with an explanation first when the platform
	 * says one should be shown.
	 */
	private void requestWritePermission(final int requestCode, final int menuIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = menuIndex;
		// The pending values are written first so onRequestPermissionsResult and the dialog
		// listeners know which track and type the request is for.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int selectedIndex) {
						switch(selectedIndex) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The rationale path requests with pendingRequestCode, the same
								// value as requestCode at the time the dialog was shown.
								ActivityCompat.requestPermissions(Audio162605.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Permission already held: the ringtone type is applied directly and the pending
			// request cleared, since no callback will follow.
			switch (requestCode) {
				case 1: {
					setAsRingtone(menuIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsRingtone(menuIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsRingtone(menuIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * First step of the ringtone flow when write-settings access is missing: explains the request
	 * and, on OK, opens this package's system write-settings page; the answer comes back to
	 * onActivityResult with request code 50.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int menuIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = menuIndex;

		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int selectedIndex) {
				switch(selectedIndex) {
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
						// Negative, other buttons and cancel all drop the pending request.
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					}
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Applies the active and inactive tints to the controls bar; color -1 means derive the active
	 * color from the toolbar theme. An explicit opaque white is the int -1 too, so it also
	 * triggers the theme lookup.
	 */
	private void applyColorTheme(final int color) {
		// -1 means: derive the active color from the toolbar theme
		if (color == -1) {
			final int contentTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (contentTheme != 0) {
				activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, contentTheme));
			}
		} else {
			activeTint = color;
		}

		// Without a toolbar theme the inactive tint equals the active one, so off indicators look
		// the same as on ones.
		inactiveTint = activeTint;
		final int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			final Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
			inactiveTint = ThemeUtils.getInactiveColor(toolbarContext, activeTint);
		}

		// Play, pause, previous, next and the time texts get the active tint.
		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeTint);
		}

		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(activeTint);
		}

		button = (ImageView)findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		// The shuffle and repeat indicators start out inactive here; updateShuffleIndicator and
		// updateRepeatIndicator re-tint them for the current mode.
		button = (ImageView)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		final ImageView indicatorButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorButton != null) {
			indicatorButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView)findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeTint);
		}
	}

	/**
	 * Asks the manager to load the saved playlist file; it replies with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long maxAge) {
		final Intent serviceIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162605.PlaylistManager.action.LOAD", null, this, Audio162605_PlaylistManager.class);
		serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162605_playlist.json");
		// Callers pass 0 or 86400000 (one day) as the maximum age in milliseconds.
		serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	/**
	 * Starts SetRingtoneService for a track after checking external storage, the index, the track
	 * type and, for ringtones, the phone capability; each failed check shows its own toast.
	 */
	private void setAsRingtone(final int trackIndex, final int type) {
		// External storage must be mounted; otherwise the toast names the requested sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
				if (item != null) {
					// Live streams cannot be set as a sound.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						// Notification and alarm sounds are allowed on devices without telephony;
						// only the ringtone type is refused there.
						if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		String text;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_ALARM: {
				text = getString(R.string.alarm_sound);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				text = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_RINGTONE: {
				text = getString(R.string.ringtone);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return text;
	}

	/**
	 * Saves the expandable playlist, cancels the cache task, unbinds the service, unregisters the
	 * receivers and drops view references; onStart reverses these steps.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// A save is skipped while the manager is still saving, so two saves do not overlap.
		if (playlistExpandable && !(Audio162605_PlaylistManager.isSaving(this))) {
			savePlaylist(); // Before unbinding
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// Unbind music service
		if (serviceBound == true || serviceStarted == true) {
			// Unbinding when only serviceStarted is set covers a binding requested whose
			// connection has not arrived yet.
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		// Setting each receiver field back to null lets onStart register a new instance.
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

		// Both views are looked up again after a restart; a null trackTitleView also lets
		// updateSeekBar refresh the title.
		trackTitleView = null;
		seekBar = null;

		// The menu keeps refreshItem, so the animation is collapsed and any pending start is
		// dropped.
		stopRefreshAnimation();
	}

	/**
	 * A swatch color of -1 leaves the controls background alone; the text color is passed to
	 * applyColorTheme, where -1 also means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int color, final int textColor) {
		if (color != -1) {
			toolbarColor = color;
			final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyColorTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Null returns false, so items without a URL never count as new.
	 */
	private boolean isNewBadHtml(final String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * The view is looked up on first use and cached; with no such view in the layout the call does
	 * nothing.
	 */
	private void setCurrentTimeText(final String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTotalTimeText(final String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the saved state and the
	 * stopped-player checks see the latest title.
	 */
	private void setTrackTitle(final String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The stored preference wins, defaulting to OFF; valueOf throws IllegalArgumentException if
	 * the stored text is not a RepeatMode name. The playlist and service fallbacks apply only when
	 * no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences preferences = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			final String modeString = preferences.getString("REPEAT_MODE",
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

	/**
	 * Same lookup as getRepeatMode for the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences preferences = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			final String modeString = preferences.getString("PLAYLIST_MODE",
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

	/**
	 * Sets the shuffle mode on the local and the service playlists, updates the indicator, stores
	 * the mode and shows the optional message.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Switching to SHUFFLE reorders the local playlist now; switching back to SEQUENTIAL
			// only changes the mode field here.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled separately only when there is no local
				// playlist or hasSameOrder reports a different order from it, which skips a second
				// shuffle of an already shuffled list.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		final SharedPreferences preferences = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the new mode is stored before this method
				// returns.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shows shuffle as on with the active tint, or as off with the plain shuffle icon and the
	 * inactive tint.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the repeat mode to the service and the local playlist, updates the indicator and
	 * stores the mode under "REPEAT_MODE".
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		final SharedPreferences preferences = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon, ALL_TRACKS the plain repeat icon, both with the active
	 * tint; OFF and any other value show the plain icon with the inactive tint.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch(repeatMode) {
				case OFF: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Refreshes both indicators from the stored modes, for example after the service connects or a
	 * playlist is loaded.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Shows a message with OK and Cancel both wired to clickListener, which tells them apart by
	 * the button value; a back press goes to cancelListener.
	 */
	private void showConfirmDialog(final String message,
								   final DialogInterface.OnClickListener clickListener,
								   final DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog dialog =
			(new AlertDialog.Builder(this)).
			setMessage(message).
			setPositiveButton(android.R.string.ok, clickListener).
			setNegativeButton(android.R.string.cancel, clickListener).
			setOnCancelListener(cancelListener).
			create();
		dialog.show();
	}

	/**
	 * Makes trackIndex current, hands the playlist to the service and starts it with the play
	 * action; without a bound service only the local index moves.
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		// The item is read through the adapter, so an index outside the adapter's range gives no
		// item and nothing is played.
		final AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Clearing the cached title view makes the next updateSeekBar set the title from the
			// service.
			trackTitleView = null;
			// When not bound, the same play intent is used to bind, and onServiceConnected then
			// updates the seek bar.
			if (serviceBound == false) {
				serviceStarted = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Asks the manager to expand the playlist from the resource arrays, seeding it with an
	 * expander-built playlist carrying the fixed id and current modes; the reply is
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		final Intent serviceIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162605.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio162605_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio162605/playlist_593566_417767_162605";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// The seed goes through the manager's static slot, the same slot savePlaylist uses, so
		// this overwrites whatever was there.
		Audio162605_PlaylistManager.setCurrentPlaylist(expander.build());
		serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio162605_track_files);
		serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio162605_track_titles);
		serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio162605_track_descriptions);
		serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio162605_track_types);
		serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162605_playlist.json");
		// The manager is asked to save after expanding, which is why the EXPANDED handler does not
		// save again.
		serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshAnimation();
	}

	// Starts the refresh animation now, or as soon as the refresh menu item exists.
	private void startRefreshAnimation() {
		// Without the menu item yet, the request is parked in refreshProgressPending for
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}

	/**
	 * Collapses the refresh action view if there is one and clears any parked start request.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshProgressPending = false;
	}

	/**
	 * Stores the first fully visible row, playback state and current track in the activity's
	 * preferences; refreshList scrolls back to the stored row.
	 */
	private void savePlaylistState() {
		// Save the current state
		if (layoutManager != null) {
			int currentLayoutPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, when no row is fully visible, is stored as 0.
			if (currentLayoutPosition == RecyclerView.NO_POSITION) {
				currentLayoutPosition = 0;
			}
			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentLayoutPosition);
					if (playlist != null) {
						// playbackState is stored by its enum name.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the manager to write the current playlist to "Audio162605_playlist.json"; it answers
	 * with PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		final Intent serviceIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162605.PlaylistManager.action.SAVE", null, this, Audio162605_PlaylistManager.class);
		serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162605_playlist.json");
		// The playlist is placed in the manager's static slot before the service starts, so the
		// manager finds it when handling SAVE.
		Audio162605_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist into it on later ones, then
	 * scrolls to the saved row and handles a pending resume.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(this, this, this,
								playlist, R.layout.audio_list_row_audio162605));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// The saved row index defaults to 0 when none has been stored.
			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final int layoutPosition = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(layoutPosition);
				}
			}

			if (resumeRefreshPending && playlist != null && audioService != null) {
				final boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				// On a resume request, track 0 starts if the service is stopped, or paused on
				// another playlist; a service paused on this playlist is left alone.
				if ((audioService.isStopped()) ||
						(audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				resumeRefreshPending = false;
			}
		}
	}

	/**
	 * Starts the blinker that toggles the elapsed-time text.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Stopping also makes the elapsed time visible, since the blinker may have left it hidden;
		// with no time view the blinker keeps running.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the bar and the elapsed text to zero, looking the bar up first if needed.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Brings the seek bar, times, title and play/pause buttons in line with the service; the bar
	 * is enabled only while the service is playing this playlist.
	 */
	private void updateSeekBar() {
		// The bar is looked up again on every call, since onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				// The bar's maximum is the track duration, so progress values use the same units
				// as getPosition.
				seekBar.setMax(audioService.getDuration());

				// The title is set from the service only when trackTitleView is null, which
				// happens after playTrack or onStop; otherwise titles from broadcasts stay.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// A position of -1 shows 0 and "0:00"; a duration of -1 shows "0:00" for the
				// total.
				int progress = audioService.getPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int total = audioService.getDuration();
				if (total != -1) {
					setTotalTimeText(TimeFormatter.format(total));
				} else {
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// Post Runnable to update time after one second
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			// Seeks only for user drags and only while the service plays this playlist; the
			// elapsed text follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar bar) {
				}
			});
			// Play/pause only switches to pause when the service is playing this playlist.
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// A playing service counts as playing here only when its playlist matches ours, so another
		// screen's playback shows the play button.
		playing = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Broadcast receiver to update seek bar and play/pause button UI
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Updates the controls from service broadcasts, but only while the service is playing this
		 * playlist; broadcasts about other playlists are ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				String status;
				if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
					status = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
					intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
					// The STATE extra holds a PlaybackState name; valueOf throws for null or
					// unknown text.
					final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(status);
					switch(newState) {
						// Preparing shows the new title, the pause button and a zeroed bar.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							// A stopped player blanks the title, unless it is showing the no_track
							// text.
							if (statusText != null && (!(statusText.equals(getString(R.string.no_track))))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						// Paused shows the play button and starts blinking the elapsed time.
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}

					// The list is redrawn after every state change so row indicators follow
					// playback.
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
					// The seek position comes from the SEEK_POSITION extra, defaulting to 0.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					status = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
					// An empty now-playing text becomes no_track; a non-empty one is blanked while
					// the service is stopped and the title is not no_track, matching the Stopped
					// case above.
					if (status == null || status.length() == 0) {
						status = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && (!(statusText.equals(getString(R.string.no_track))))) {
						// The player is stopped, so the title should be blank.
						status = "";
					}
					setTrackTitle(status);
				} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
					status = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");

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
	 * Reconciles cache entries with the playlist in the background: clears downloaded flags whose
	 * file is missing, starts queued downloads in auto-download mode, and corrects the playing,
	 * streaming or paused state of the current track. It returns whether anything changed, and
	 * onPostExecute redraws the list if so.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		/**
		 * Must be assigned before execute; doInBackground reads it without a null check.
		 */
		Audio162605 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(final Object[] params) {
			// Becomes true whenever a cache entry changes, so the list is redrawn only when
			// needed.
			boolean invalidate = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// With persistence off, fileExists below is false for every downloaded entry, so
				// their downloaded flags are cleared.
				boolean cachePersists = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// isCurrentItem is used only together with this flag, so the current item
					// matters only when the service plays this playlist.
					final boolean isPlayingCurrentItem = activity.playlist.matches(activity.audioService.getPlaylist());
					final AudioItem currentItem = (isPlayingCurrentItem ? activity.audioService.getCurrentItem() : AudioItem.empty());
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !(isCancelled()); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String key = item.url;
							final boolean isCurrentItem = item.matches(currentItem);
							if (activity.audioCacheService.contains(key)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(key);
								// A downloaded entry keeps its flag only if caching persists, the
								// key is non-empty and the file at the service's path exists.
								if (cacheItem.downloaded) {
									// Clear the downloaded flag if the file is gone or downloads are not kept
									boolean fileExists = cachePersists &&
											activity.audioCacheService != null &&
											key != null &&
											key.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(key)).exists();
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(key, false);
										invalidate = true;
									}
								}

								final CacheItem.CacheState status = cacheItem.state;
								// Queued items are downloaded only in auto-download mode and only
								// if cacheable and not a live stream.
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									// In autodownload mode, download queued items that can be downloaded
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.url, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!isPlayingCurrentItem || !isCurrentItem)) {
									// Don't allow an item to show as playing if it is not.
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									// A row left showing playing or streaming is set to STOPPED
									// when it is not the current item of the service's playlist.
									invalidate = true;
								}
							}

							// The current item's cache state follows the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, unchanged otherwise.
							if (isPlayingCurrentItem && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
										invalidate = true;
									} else {
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
										invalidate = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									invalidate = true;
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded-file check runs.
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !(isCancelled()); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String key = item.url;
							if (activity.audioCacheService.contains(key)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(key);
								if (cacheItem.downloaded) {
									boolean fileExists = cachePersists &&
											activity.audioCacheService != null &&
											key != null &&
											key.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(key)).exists();
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(key, false);
										invalidate = true;
									}
								}
							}
						}
					}
				}
			}
			// The flag is boxed because the task uses raw AsyncTask types.
			return(Boolean)invalidate;
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// A cancelled task or one with no changes leaves the list as it is.
			boolean show = (Boolean)result;
			if (!isCancelled() && show && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
