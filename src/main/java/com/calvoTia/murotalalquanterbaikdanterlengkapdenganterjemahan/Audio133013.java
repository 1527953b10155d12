/*
 * Runs an audio player screen: it lists tracks in a RecyclerView, drives a bound AudioService by
 * sending start-service intents for play, pause, stop, previous and next, and copies the service's
 * broadcasts back into the buttons, seek bar, title and time labels. The playlist is built
 * directly from resource arrays, or, when Playlist.isExpandable says so, it comes from
 * Audio133013_PlaylistManager, whose broadcasts PlaylistManagerReceiver handles. onStart binds the
 * service and registers three receivers, and onStop undoes both, so service broadcasts reach this
 * screen only between those calls. Shuffle and repeat modes are stored in a shared preference file
 * and are applied to both the local playlist and the service's playlist. A per-row context menu
 * sets the track as ringtone, notification or alarm sound after write-settings and storage
 * permission steps, shares the track, or shows a track-info dialog that background metadata tasks
 * fill.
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

public class Audio133013 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Cache file name given to requestLoad once cacheServiceConnection reports a connection.
	 */
	private static final String CACHE_FILENAME = "Audio133013_cache.dat";
	/**
	 * File name sent with every LOAD, SAVE and EXPAND intent to the playlist manager, so all three
	 * work on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio133013_playlist.json";
	/**
	 * Id given to every PlaylistExpander built here, both in onCreate's resource path and in
	 * expandPlaylist, so the two builds carry the same identity.
	 */
	private static final String PLAYLIST_PREFERENCE_KEY = "Audio133013/playlist_593566_417767_133013";

	/**
	 * -1 means not resolved yet; onCreate fills it from ThemeHelper, and the share paths pass it
	 * to getThemeName for their fallback text.
	 */
	int appTheme = -1;
	/**
	 * Ringtone request code (1 ringtone, 2 notification, 3 alarm) and the row it applies to, held
	 * while the user is away granting a permission. -1 in both means nothing is pending. Both are
	 * saved in the instance state, so a recreated activity can still continue the request in
	 * onActivityResult or onRequestPermissionsResult.
	 */
	private int pendingRingtoneRequest = -1;
	private int pendingItemPosition = -1;
	/**
	 * Refreshed from PodcastPreferences.getPlayMode on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM ;
	/**
	 * Null until serviceConnection reports a connection, and cleared in onDestroy; code here
	 * checks it for null first, either directly or through isPlayingPlaylist.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheServiceConnection. When it is null, download and delete requests fall back to
	 * intents sent to AudioCacheService, and cancel requests are dropped.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Content view of the track-info dialog, created in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Control views are looked up lazily by the helpers below. onStop clears seekBar and
	 * trackTitleView, so the next update looks them up again in the current layout.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	/**
	 * Refresh item of the options menu, kept so showRefreshAction and hideRefreshAction can expand
	 * or collapse its action view; it is null before the menu exists or when the menu has no
	 * refresh item.
	 */
	private MenuItem refreshMenuItem;
	private CacheHandle serviceConnectionHolder;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	/**
	 * List shown on screen. It is replaced by the manager's playlist on PLAYLIST_LOADED or
	 * PLAYLIST_EXPANDED, and by the service's own instance when the two match on connect.
	 */
	private Playlist playlist;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True for expandable playlists. It keeps the refresh item in the options menu and is saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	private boolean playlistIsExpandable;
	/**
	 * Records a refresh indicator requested before the menu item existed; onCreateOptionsMenu
	 * shows it once the item is found.
	 */
	private boolean progressShowing;
	/**
	 * onCreate sets it false and each user clears it after acting. While it is true, a service
	 * connection or a list refresh can restart playback at the first track.
	 */
	private boolean refreshPending;
	/**
	 * Cancelled in onStop; the task checks isCancelled between items.
	 */
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * Contents of the track-info dialog. They are held in fields and in the saved state so the
	 * dialog can be refilled after recreation; onPrepareDialog hides every section whose string is
	 * null or empty.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Replaced by applyThemeColors. accentColor tints the active controls and iconColor the
	 * inactive shuffle and repeat indicators.
	 */
	private int accentColor = -536870913 ;
	private int iconColor = -536870913 ;
	private int toolbarColor;
	/**
	 * serviceBinding is raised before bindService and serviceBound when the connection arrives.
	 * onStart binds only when both are false, and onStop unbinds when either is true and then
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean retainingInstance;

    /**
     * Feature switches for the context-menu entries and the share action. Each is read when the
     * menu is built and again when the chosen item is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean actionShareEnabled = true;
    /**
     * Flipped by each blinkTimer tick; it selects whether the next tick shows or hides the
     * elapsed-time label.
     */
    private boolean blinkVisible = false;
	/**
	 * Last text given to setTrackTitle, saved across recreation. The Stopped and
	 * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to decide whether to
	 * blank the title.
	 */
	private String statusText;

	private static boolean firstRun = true;
	/**
	 * Static, so all instances of this screen share one checker; isParentReachable asks it about
	 * the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Row tap handler from PlaylistAdapter. Negative positions are ignored; any other row becomes
	 * the current track and is sent to the service to play through seekToPosition.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position >= 0)
		{
			seekToPosition(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

    @Override
    protected boolean getHandleCustomWindowColor()
	{
        return false ;
    }

    @Override
	protected boolean isDetailActivity()
	{
		return false;
	}

    /**
     * Routes the music-control buttons. Play, pause and stop reach the service as start-service
     * intents built from the service's own action strings, so nothing happens until the service is
     * bound. Previous and next reach the service only when it plays this playlist; otherwise they
     * move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view)
	{
        if (view == null)
            return ;
        int id = view.getId();
        if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The service gets this playlist before the play intent so that the TRACK_INDEX
				// extra refers to it; when there is no playlist the index sent is 0.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", (int)0);
				startService(serviceIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
        }
        else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
        }
        else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
        }
        else if (id == R.id.prev)
		{
			// When the service plays another playlist or none, previous only moves this screen's
			// current index and leaves the service alone.
			if (isPlayingPlaylist())
			{
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
        }
        else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
        }
        else if (id == R.id.indicator_shuffle)
		{
			// Toggles between the two shuffle modes. Any mode other than SEQUENTIAL counts as on,
			// so pressing the button then turns shuffle off.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
        }
        else if (id == R.id.indicator_repeat)
		{
			// Each press moves repeat one step: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
			// and ALL_TRACKS back to OFF, with a toast for each.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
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

	/**
	 * Builds the controls and restores saved dialog and request state, then chooses how the
	 * playlist arrives. If the manager is idle, an expandable playlist is requested from it with a
	 * cache age limit, while a plain one is built from resource arrays at once. If the manager is
	 * busy, only the refresh flags are set, and a later manager broadcast supplies the list.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio133013_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			// Passing View.NO_ID leaves the inflated root with the id from its own layout instead
			// of one assigned by the stub.
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View v = musicControlsStub.inflate();
			if (v == null)
				musicControlsStub.setVisibility(View.GONE);
		}

		// Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
		// the other buttons only need the click listener.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The layout must contain the recycler: later code calls getAdapter on this field without
		// a null check. setHasFixedSize tells the RecyclerView that adapter changes do not alter
		// its own size.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appTheme == -1)
			appTheme = ThemeHelper.getThemeId(this);

		// Set when a track-info fetch was in progress at save time; it forces the LOAD request
		// below to use a maximum age of 0.
		boolean skipCache = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
				skipCache = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Shows the last status line again at once, before any service broadcast arrives.
			if (statusText != null)
				setTrackTitle(statusText);

			progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRingtoneRequest = savedInstanceState.getInt("PendingRingtoneRequest", -1);
			pendingItemPosition = savedInstanceState.getInt("PendingItemPosition", -1);
		}

		refreshPending = false;

		// The manager tracks whether it is loading. In that case a second LOAD is not sent, and
		// the list arrives through PlaylistManagerReceiver.
		boolean loading = Audio133013_PlaylistManager.isLoading(this);
		if (!loading)
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio133013_track_types, R.array.Audio133013_track_files);

			if (playlistIsExpandable)
			{
				needRefreshAction = true;

				// 1000 * 60 * 60 * 24 = 86,400,000 ms, sent to the manager as MAX_AGE_MILLISECS.
				// It drops to 0 while the info dialog is showing or a fetch was pending.
				long maxAgeMilliseconds = 1000L * 60L * 60L * 24L;	// 24 hours
				if (showingTrackInfo || skipCache)
					maxAgeMilliseconds = 0;
				loadPlaylist(maxAgeMilliseconds);
			}
			else
			{
				// Non-expandable path: the playlist is built synchronously from the four resource
				// arrays, tagged with this class and the stored modes, and shown without a round
				// trip through the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = PLAYLIST_PREFERENCE_KEY;
				Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Audio133013_track_files, R.array.Audio133013_track_titles, R.array.Audio133013_track_descriptions, R.array.Audio133013_track_types);
				loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedExpander.shuffleMode = getShuffleMode();
				loadedExpander.repeatMode = getRepeatMode();
				loadedExpander.className = getClass().getName();
				playlist = loadedExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// While the manager is busy, a fresh start works out expandability itself; a restored
			// start keeps the flags read from the saved state.
			if (savedInstanceState == null)
			{
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio133013_track_types, R.array.Audio133013_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			// If the manager is expanding, the refresh indicator is requested now; when the menu
			// does not exist yet, the request waits in progressShowing.
			if (Audio133013_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes applyThemeColors take the accent from the toolbar theme.
		applyThemeColors(-1);
    }

	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose info came back empty. isStatusChanged compares against it
	 * so that the same URL is not fetched again.
	 */
	volatile String lastBadHtml;

	/**
	 * Cancels an in-flight track-info task, drops the service reference and stops the blink timer.
	 */
	@Override
    protected void onDestroy()
	{
        super.onDestroy();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		if (blinkTimer != null)
			blinkTimer.stop();
	}

    /**
     * Items handled here return true. The others, including both shuffle items, also go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        boolean handled = false;
        switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// The scroll position and current track are stored before the playlist is rebuilt,
				// so refreshPlaylistView can restore the scroll afterwards.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			// handled stays false, so after the mode is applied the item also goes to the
			// superclass.
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.repeat_mode_off:
			{
				// Repeat items count as handled only when a playlist exists; without one they pass
				// to the superclass and the mode is not changed.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.goto_current_track:
			{
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.share:
			{
				// The subject comes from what the service is playing. If that is empty, it comes
				// from the playlist's current item, and failing both from the theme name wrapped
				// in listening_to.
				String subject = "";

				if (audioService != null && audioService.hasTrack())
				{
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0)
					{
						// The service's no_track placeholder is not shared as a title.
						if (!trackName.equals(getString(R.string.no_track)))
							subject = getString(R.string.listening_to, trackName);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					// A remote item's URL is appended after a space: subject S and URL U give "S
					// U", or just "U" when there was no title.
					if (audioItem != null && audioItem.isRemote())
					{
						if (subject.length() > 0)
							subject += " ";
						subject += audioItem.url;
					}
				}
				else if (playlist != null)
				{
					// -1 means the playlist has no current track, which leaves the subject empty
					// for the fallback below.
					if (playlist.getCurrentIndex() != -1)
						subject = buildTrackLabel(playlist.getCurrentItem());
				}

				if (subject.length() == 0)
				{
					String organization = ThemeHelper.getThemeName(this, this.appTheme);
					subject = getString(R.string.listening_to, organization);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
				startActivity(shareIntent);

				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}

				handled = true;
				break;
			}
        }

        return handled || super.onOptionsItemSelected(item);
    }

	/**
	 * Each time the menu is about to show, checks the submenu entries that match the stored
	 * shuffle and repeat modes; an unknown repeat mode maps to the off entry.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu sub = menuItem.getSubMenu();
			if (sub != null)
			{
				MenuItem subMenuItem = null;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					subMenuItem = sub.findItem(R.id.shuffle_mode_off);
				}
				else
				{
					subMenuItem = sub.findItem(R.id.shuffle_mode_on);
				}

				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu sub = menuItem.getSubMenu();
			if (sub != null)
			{
				int modeId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						modeId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
					default:
						modeId = R.id.repeat_mode_off;
						break;
				}

				MenuItem subMenuItem = sub.findItem(modeId);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}

        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Inflates the menu, then either pins share as an always-visible icon or removes it, and keeps
	 * the refresh item only for expandable playlists.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (actionShareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			// The item is remembered for later indicator changes, and a refresh requested before
			// the menu existed is shown now.
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressShowing)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	protected boolean isParentReachable()
	{
		return Audio133013.parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio133013_activity_title);
	}

    @Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

    @Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request 50 is the write-settings screen opened by requestWriteSettingsForRingtone. If
	 * writing is now allowed and a request is pending, the flow continues to the
	 * storage-permission step; if not, the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRingtoneRequest != -1 && pendingItemPosition != -1)
					requestStoragePermissionForRingtone(pendingRingtoneRequest, pendingItemPosition);
			}
			else
			{
				pendingRingtoneRequest = -1;
				pendingItemPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Applies the service's broadcasts to the controls. A broadcast is ignored unless the service
	 * is playing this screen's playlist, so state from another playlist does not change these
	 * views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingPlaylist())
            {
				return;
            }

			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
				intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; for any other value, or
				// none, valueOf throws.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				switch (playbackState)
				{
					// A new track is starting: the title comes from the service, the controls show
					// playing, and the position resets to 0:00.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}

					// Playing re-syncs the bar with the service, which also restarts the
					// once-a-second position updates.
					case Playing:
					{
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					// While paused, the elapsed-time label blinks.
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}

					case Stopped:
					{
						// The seek bar may have been cleared by onStop, so it is looked up again
						// before being reset.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is blanked unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}

					default:
						break;
				}

				// The list is redrawn after each state change so the rows follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position uses the same units as the bar maximum, which updateSeekBar
					// takes from getDuration.
					int newPosition = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				}
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String message = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
				// An empty message becomes no_track. A real message is blanked while the service
				// is stopped and the title is not already no_track, which matches the Stopped case
				// above.
				if (message == null || message.length() == 0)
				{
					message = getString(R.string.no_track);
				}
                else
                {
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
                    {
						message = "";
                    }
                }

				setTrackTitle(message);
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles the playlist manager's answers. A loaded or expanded playlist replaces the local one
	 * but keeps the stored modes; a missing saved playlist triggers an expansion; an expansion
	 * error hides the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133013.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist is replaced: the service should take the new list if
				// it has none or is still on the outgoing local one.
				boolean needSetPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// Modes are read from preferences first and copied onto the incoming playlist, so
				// modes stored in the loaded playlist do not override the saved choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio133013_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service's current track and playback state carry over to the new list
					// when its playlist matches.
					applyPlaylistToService(playlist);
					refreshPlaylistView();
					updateModeIndicators();

					// Sends the loaded list back to the manager to be saved.
					savePlaylist();
					if (needSetPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();

					// If the service is paused on this playlist, the elapsed time starts blinking
					// again.
					if (audioService != null && isPlayingPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							startBlinking();
						}
					}
				}
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// There is no usable saved playlist, so the list is expanded from the resource
				// arrays and PLAYLIST_EXPANDED is awaited.
				expandPlaylist();
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133013.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same replacement steps as PLAYLIST_LOADED, but without saving or seek-bar sync
				// here, since the EXPAND request asks the manager to save after expanding.
				boolean needSetPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio133013_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (needSetPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs whether or not the manager had a playlist, so the indicator stops in both
				// cases.
				hideRefreshAction();
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133013.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133013.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING has an
					// effect here.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus)
					{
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	// Hands the playlist to the service, keeping the service's current track when it plays an equivalent playlist.
	private void applyPlaylistToService(Playlist target)
	{
		// Nothing happens until the service is bound or when there is no target.
		if (audioService == null)
			return;
		if (target == null)
			return;

		Playlist sourcePlaylist = audioService.getPlaylist();
		if (sourcePlaylist != null)
		{
			// A service playlist that is the local object itself keeps its index. Any other
			// service playlist must match target, or the service is left on it untouched.
			if (!sourcePlaylist.equals(playlist))
			{
				if (!sourcePlaylist.matches(target))
					return;

				// The service's own index is kept only when it points at the item the service
				// actually plays; otherwise the item is searched in target, first with indexOf and
				// then by URL. Example: service index 4 while it plays item X, which target holds
				// at 6, gives target index 6.
				int trackIndex = sourcePlaylist.getCurrentIndex();
				if (trackIndex == -1 || !AudioItem.areSame(sourcePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						trackIndex = target.indexOf(currentItem);
						if (trackIndex == -1)
							trackIndex = target.indexOfUri(currentItem.url);
					}
					else
					{
						trackIndex = -1;
					}
				}

				// An index of -1 or one out of range leaves target's current track as it was.
				if (target.isValidIndex(trackIndex))
				{
					target.setCurrentIndex(trackIndex);
				}
			}

			// When the service had a playlist, target takes over the service's playback state.
			target.playbackState = audioService.getPlaybackState();
		}

		// Reached when the service had no playlist, or one that is the local object, or one that
		// matches target.
		audioService.setPlaylist(target);
		audioService.startIndex = 0;
	}

	/**
	 * Maps a RingtoneManager type to the display name used in toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String typeName = null;
		switch (ringtoneType)
		{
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return typeName;
	}

	/**
	 * Checks in turn for mounted external storage, a playlist, a valid row, a non-live item and,
	 * for ringtones, a phone radio. It then hands the item, the playlist folder and the type to
	 * SetRingtoneService. A failed check shows its own toast instead.
	 */
	private void setAsRingtone(int position, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null)
				{
					// Live streams are refused for every sound type.
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

    /**
     * The item id carries the row position and the group id the action: 1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info, 11 to 19 playback and cache actions. Unknown
     * groups and id -1 go to the superclass; every known group reports handled even when it did
     * nothing.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		int position = item.getItemId();
		boolean success = position != -1;
		if (success)
		{
			switch (item.getGroupId())
			{
				case 1:
				{
					// Without permission to write system settings, the user is first sent to the
					// system page; with it, the flow goes on to the storage permission. The group
					// number is also the request code, which onRequestPermissionsResult maps back
					// to a ringtone type.
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionForRingtone(1, position);
						}
						else
						{
							requestWriteSettingsForRingtone(1, position);
						}
					}
					break;
				}

				case 2:
				{
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionForRingtone(2, position);
						}
						else
						{
							requestWriteSettingsForRingtone(2, position);
						}
					}
					break;
				}

				case 3:
				{
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionForRingtone(3, position);
						}
						else
						{
							requestWriteSettingsForRingtone(3, position);
						}
					}
					break;
				}

				case 4:
				{
					if (contextShareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String label = buildTrackLabel(audioItem);
								// A track with neither title nor URL is shared as listening to the
								// theme name.
								if (label.length() == 0)
									label = getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.appTheme));

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, label);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;
				}

				case 6:
				{
					if (playlist != null)
					{
						// Stores the item and opens the waiting dialog; onPrepareDialog starts the
						// actual fetch for gettingTrackInfoItem.
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							gettingTrackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}

				case 11:
				{
					if (playlist != null)
					{
						AudioItem playItem = playlist.getItem(position);
						// Only cacheable, non-live items are downloaded. Group 11 marks the intent
						// fallback with AUTOPLAY true, and group 12 with false.
						if (playItem != null && playItem.isCacheable() && !playItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(playItem.url, false, true);
							}
							else
							{
								// Without a bound cache service, the request goes as a DOWNLOAD
								// intent to AudioCacheService carrying the item URL.
								Intent downloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", playItem.url);
								downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}

				case 12:
				{
					if (playlist != null)
					{
						AudioItem downloadItem = playlist.getItem(position);
						if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(downloadItem.url, false, false);
							}
							else
							{
								Intent downloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", downloadItem.url);
								downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}

				case 13:
				{
					if (playlist != null)
					{
						// Cancelling needs the bound cache service; without it the request is
						// dropped.
						if (audioCacheService != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
								audioCacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				}

				case 14:
				{
					// Groups 14 and 15 both make the row current and play it.
					seekToPosition(position);

					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case 15:
				{
					seekToPosition(position);

					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case 16:
				{
					// Pause and stop apply only to the row the service is playing from this
					// playlist; other rows are ignored.
					if (audioService != null && playlist != null)
					{
						boolean isSame = playlist.matches(audioService.getPlaylist());
						isSame = isSame && playlist.isCurrentIndex(position);

						if (isSame)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				}

				case 17:
				{
					if (audioService != null && playlist != null)
					{
						boolean isSame = playlist.matches(audioService.getPlaylist());
						isSame = isSame && playlist.isCurrentIndex(position);

						if (isSame)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				}

				case 18:
				{
					if (audioService != null && playlist != null)
					{
						boolean isSame = playlist.matches(audioService.getPlaylist());
						isSame = isSame && playlist.isCurrentIndex(position);

						// Rewinds a row. If the row is playing, the service seeks to 0. Whenever
						// the cache service is bound, its stored progress for the row's URI is
						// reset to 0, and the list redraws if anything changed.
						boolean updated = false;

						if (isSame)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getUri(position), 0);

							updated = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(position), 0);
							updated = true;
						}

						if (updated)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}

				case 19:
				{
					if (playlist != null)
					{
						// Deletion goes to the bound cache service, or as a DELETE intent when it
						// is not bound.
						AudioItem deleteItem = playlist.getItem(position);
						if (deleteItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(deleteItem.url);
							}
							else
							{
								Intent deleteIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", deleteItem.url);
								startService(deleteIntent);
							}
						}
					}
					break;
				}

				default:
				{
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * On connect, takes the service from the binder, syncs the seek bar, and then reconciles
	 * playlists: a service with an empty playlist receives this one, and a matching service
	 * playlist replaces the local one.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}

		public void onServiceConnected(ComponentName name, IBinder iservice)
		{
			audioService = (AudioService) ((ServiceBinder) iservice).serviceReference.get();
			serviceBound = true;
			updateSeekBar();

			// Resumes the pause blink when the screen returns to a paused track of this playlist.
			if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startBlinking();

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(servicePlaylist))
				{
					// From here on the screen and the service share one Playlist object, so index
					// changes made by either show in both, and the adapter is pointed at it.
					playlist = servicePlaylist;

					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// A pending refresh restarts at the first track now that the service can take the
				// request.
				if (refreshPending)
				{
					seekToPosition(0);
					refreshPending = false;
				}
			}

			updateModeIndicators();
		}
	};

	/**
	 * Tracks the cache service binding and, once connected, asks the service to load
	 * CACHE_FILENAME.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		public void onServiceDisconnected(ComponentName name)
		{
			audioCacheBound = false;
			serviceConnectionHolder = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			audioCacheBound = true;
			audioCacheService.requestLoad(CACHE_FILENAME);
		}
	};

	/**
	 * Binds the audio service unless it is already bound or binding, registers each receiver once
	 * (a null field means not registered), and syncs the seek bar. onStop undoes each step, so the
	 * two methods must stay paired.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		Intent serviceIntent ;
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			serviceIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", (int)0 );
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and the
			// player type travel in the bind intent.
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerAppReceiver(audioServiceReceiver, intentFilter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerAppReceiver(setRingtoneReceiver, intentFilter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133013.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133013.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133013.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerAppReceiver(playlistManagerReceiver, intentFilter);
		}

		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while the manager is already saving, which avoids a second overlapping SAVE.
		if (playlistIsExpandable && !Audio133013_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheUpdateTask != null)
		{
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// Unbinding also covers a bind still in progress, so the connection is not left registered
		// after the screen stops.
		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cleared views are looked up again after restart. The refresh indicator is collapsed
		// and its pending flag cleared.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * For expandable playlists, status EXPANDED triggers a new expansion and SAVED a load limited
	 * to 24 hours; any other status changes nothing here.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistIsExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio133013_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(1000L * 60L * 60L * 24L);	// 24 hours
			}
		}
	}

	/**
	 * Codes 1 to 3 are the ringtone request codes used by requestStoragePermissionForRingtone; a
	 * grant resumes setAsRingtone for the remembered row. Afterwards the pending request is
	 * cleared whatever the outcome, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRingtoneRequest = -1;
		pendingItemPosition = -1;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Lower-cases the activity type and appends "_event", giving "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Shows one of play and pause: pause while playing was requested and the service is on this
	 * playlist, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean playingRequested)
	{
		boolean playing = playingRequested && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(android.view.View.GONE);
			else
				playButton.setVisibility(android.view.View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(android.view.View.VISIBLE);
			else
				pauseButton.setVisibility(android.view.View.GONE);
		}
    }

	/**
	 * True when the service and a local playlist both exist and Playlist.matches says they are the
	 * same list; the receivers, previous and next, and the seek bar use it as their gate.
	 */
	private boolean isPlayingPlaylist()
	{
		if (audioService != null && playlist != null)
		{
			return playlist.matches(audioService.getPlaylist());
		}

		return false;
	}

	/**
	 * Asks the manager service to read PLAYLIST_FILENAME if it is no older than maxAgeMillis;
	 * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133013.PlaylistManager.action.LOAD", null, this, Audio133013_PlaylistManager.class);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133013.PlaylistManager.action.SAVE", null, this, Audio133013_PlaylistManager.class);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist reaches the manager through its static current-playlist slot, set before
		// the SAVE intent starts, not through the intent itself.
		Audio133013_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    /**
     * Ids for the showDialog and onCreateDialog mechanism: the framework creates each dialog once
     * and calls onPrepareDialog on every show, until removeDialog discards it.
     */
    private static final int DIALOG_TRACK_INFO = (int)2;
    private static final int DIALOG_GETTING_TRACK_INFO = (int)3;

    /**
     * Creates the info dialog around a view that onPrepareDialog fills later, and an indeterminate
     * waiting dialog whose cancel stops the running fetch.
     */
    @Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// OK and cancel both clear the flag that onSaveInstanceState stores and
						// onPrepareDialog checks.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog waitProgress = new ProgressDialog(this);
				waitProgress.setMessage(getString(R.string.getting_track_info));
				waitProgress.setIndeterminate(true);
				waitProgress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cleanup happens only when a task exists; removeDialog discards the
						// dialog so the next show builds it again.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							gettingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				dialog = waitProgress;
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * For the info dialog, copies the trackInfo fields into its view. For the waiting dialog,
	 * starts the fetch for gettingTrackInfoItem: live streams use MetadataFetchTask unless their
	 * URL failed last time, assets use AssetMetadataTask on an opened file descriptor, and other
	 * items use RemoteMetadataTask. The results come back through callbacks that close the waiting
	 * dialog and open the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// The view is filled only while showingTrackInfo is set; the fetch callbacks raise it
			// just before showDialog.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional field hides its heading, rule and text together when empty, so no
				// empty section shows; artist, album, year and shoutcast follow the same pattern.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The saved scroll offset is applied in a posted runnable, so it runs
						// after the dialog's text has been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			AudioItem item = gettingTrackInfoItem;
			if (item != null)
			{
				final AudioItem audioItem = item;
				if (item.type.isLiveStream())
				{
					// A URL equal to lastBadHtml skips the network and shows the empty result
					// straight away.
					if (isStatusChanged(item.url))
					{
						gettingTrackInfoItem = audioItem;
						MetadataFetchTask.DownloadListener callback = new MetadataFetchTask.DownloadListener()
						{
							@Override
							public void onMetadataLoaded(TrackMetadata metadata)
							{
								applyTrackInfo(audioItem, metadata);
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(callback);
						// Kept in trackInfoTask so the waiting dialog's cancel and onDestroy can
						// stop it.
						trackInfoTask = task;
						task.execute(new String[] { audioItem.url });
					}
					else
					{
						applyTrackInfo(audioItem, TrackMetadata.empty());
					}
				}
				else
				{
					gettingTrackInfoItem = audioItem;
					TrackInfoListener callback = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							// A file that can't be read has no tags: the item's own title shows.
							final String title = info != null ? info.title : null;
							// Missing info gives an empty album, artist and year, and
							// onPrepareDialog hides those sections.
							final String album = info != null ? info.album : "";
							final String artist = info != null ? info.artist : "";
							final String year = info != null ? info.year : "";
							trackInfoTask = null;
							gettingTrackInfoItem = null;

							if (handler != null)
							{
								// Dialog work is posted to handler, which belongs to the thread
								// that built the activity.
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										// An empty tag title falls back to the item's title: tag
										// "" with item title "A" shows "A".
										trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					// Asset paths get the playlist folder as prefix when one is set: folder "f"
					// and url "x.mp3" open "f/x.mp3".
					if (item.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(callback);
						trackInfoTask = task;
						try
						{
							String fileName = audioItem.url;
							String audioFolder = playlist != null ? playlist.folder : null;
							fileName = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										applyTrackInfo(audioItem, null);
									}
								});
							}
						}
					}
					else
					{
						RemoteMetadataTask task = new RemoteMetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { audioItem.url });
					}
				}
			}
			else
			{
				// With no item, the waiting dialog is just closed.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Example: title "T", album "Al", artist "Ar" gives "T (Al, Ar)". Remote items get " " and the
	 * URL appended. Without a title the URL alone is used. A non-empty result is wrapped in the
	 * listening_to string; an empty one is returned as is.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String label = "";
		if (item != null)
		{
			label = item.title;
			if (label != null && label.length() > 0)
			{
				String albumName = item.album;
				String albumArtist = item.artist;
				String year = item.year;
				boolean hasAlbum = albumName != null && albumName.length() > 0;
				boolean hasArtist = albumArtist != null && albumArtist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parts after the title go inside parentheses in the order album, artist,
				// year, separated by ", "; for example, only artist "Ar" and year "Y" give "T (Ar,
				// Y)".
				if (hasAlbum || hasArtist || hasYear)
				{
					label += " (";
					if (hasAlbum)
					{
						label += albumName;
						if (hasArtist)
							label += ", " + albumArtist;
						if (hasYear)
							label += ", " + year;
					}
					else if (hasArtist)
					{
						label += albumArtist;
						if (hasYear)
							label += ", " + year;
					}
					else if (hasYear)
					{
						label += year;
					}
					label += ")";
				}

				if (item.isRemote())
				{
					if (label.length() > 0)
						label += " ";
					label += item.url;
				}
			}
			else
			{
				String url = item.url;
				if (url != null && url.length() > 0)
					label = item.url;
				else
					label = "";
			}
		}

		return label.length() > 0 ? getString(R.string.listening_to, label) : "";
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml; a null URL counts as unchanged.
	 */
	private boolean isStatusChanged(String url)
	{
		boolean changed = (url != null && !url.equals(lastBadHtml));

		return changed;
	}

	/**
	 * Item whose info is being fetched. It is set while the waiting dialog is up, saved as a
	 * Parcelable across recreation, and cleared by whichever callback finishes.
	 */
	AudioItem gettingTrackInfoItem;

	/**
	 * Fills the info fields for a live stream, or for an asset that could not be opened, and shows
	 * the dialog through handler. Non-empty metadata adds the current song under the station title
	 * plus a listener and bitrate block. Null or empty metadata shows the item's title alone and,
	 * for a live stream, stores its URL in lastBadHtml so the next request skips the fetch.
	 */
	void applyTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// TrackMetadata.empty() is compared by reference; it is the value the
					// live-stream path passes when it skips a fetch.
					if (metadata != null && metadata != TrackMetadata.empty())
					{
						String lineBreak = System.getProperty("line.separator");
						// Title "R" with song "S" gives "R", two line separators, then "S".
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title + lineBreak + lineBreak + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;

						// Any non-zero online value reads as online.
						String status = metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						trackInfoShoutcast = status + lineBreak + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineBreak + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineBreak + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineBreak + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty()))
						lastBadHtml = item.url;
				}
			});
		}
	}

	/**
	 * Builds the row menu: each entry's group id is its action and its item id is the row, the
	 * encoding onContextItemSelected decodes. Invalid rows get no entries at all.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
            return ;
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry is hidden on devices without a phone radio; setAsRingtone checks this
		// again.
		if (ringtoneMenuEnabled && isPhoneAvailable())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (contextShareEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
    }

	/**
	 * Makes position current in the local playlist. If the adapter has an item there and the
	 * service exists, it gives the service this playlist and starts playback at that index. If the
	 * screen is not bound, binding starts again with the same intent; otherwise the seek bar is
	 * refreshed.
	 */
	private void seekToPosition(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
		AudioItem item = (adapter != null ? adapter.getItem(position) : null);
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", position);
				startService(serviceIntent);
				// Clearing the cached title view makes updateSeekBar fetch the new now-playing
				// text.
				trackTitleView = null;

				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's records with the playlist. Downloaded
	 * entries whose files are gone are unmarked, queued entries start when auto-download is on,
	 * and play marks move to the item the service actually plays. It returns true when anything
	 * changed, and onPostExecute then redraws the list.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		/**
		 * Must be set before execute, since doInBackground reads the playlist and both services
		 * through it.
		 */
		Audio133013 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// With caching off, exists is false for every item, so each downloaded entry is
				// unmarked.
				boolean useMediaSession = CacheSettings.isCacheEnabled();
				boolean autoDownloadQueued = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean isPlaylistOwner = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another playlist, each row is matched against
					// AudioItem.empty() instead of a playing item.
					AudioItem playingItem = isPlaylistOwner ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int length = activity.playlist.size();
					// isCancelled is checked before each item, so onStop's cancel(true) ends the
					// loop early.
					for (int index = 0; index < length && !(isCancelled()); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String url = item.url;
							boolean isPlayingItem = item.matches(playingItem);
							if (activity.audioCacheService.contains(url))
							{
								CacheItem ci = activity.audioCacheService.getItem(url);
								if (ci.downloaded)
								{
									boolean exists = useMediaSession && activity.audioCacheService != null && url != null && url.length() > 0 && new File(activity.audioCacheService.getFilePath(url)).exists();
									if (!exists)
									{
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								}

								CacheItem.CacheState currentState = ci.state;
								if (autoDownloadQueued && currentState == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
										activity.audioCacheService.download(item.url, false, false);
								}
								else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING)
								{
									if (!isPlaylistOwner || !isPlayingItem)
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							if (isPlaylistOwner)
							{
								// The playing row is marked STREAMING or PLAYING while the service
								// plays and PAUSED while it is paused; a stopped service leaves
								// the mark as it was.
								if (isPlayingItem)
								{
									if (activity.audioService.isPlaying())
									{
										if (activity.audioService.isStreaming())
										{
											activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
											changed = true;
										}
										else
										{
											activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
											changed = true;
										}
									}
									else
									{
										if (activity.audioService.isPaused())
										{
											activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
											changed = true;
										}
									}
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service, only missing files are reconciled and play marks
					// are left alone.
					int length = activity.playlist.size();
					for (int index = 0; index < length && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String url = item.url;
							if (activity.audioCacheService.contains(url))
							{
								CacheItem ci = activity.audioCacheService.getItem(url);
								if (ci.downloaded)
								{
									boolean exists = useMediaSession && activity.audioCacheService != null && url != null && url.length() > 0 && new File(activity.audioCacheService.getFilePath(url)).exists();
									if (!exists)
									{
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService cacheService = activity.audioCacheService;
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result2)
		{
			Boolean result = (Boolean) result2;
			// A cancelled task does not redraw.
			if (!isCancelled())
			{
				if (result && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Stores the first fully visible row (0 when there is none), plus the playlist's state name
	 * and current index, in this activity's private preferences; refreshPlaylistView reads
	 * listIndex back to restore the scroll.
	 */
	private void savePlaybackState()
	{
		if (layoutManager == null)
			return ;
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION)
			listIndex = 0;

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);

				if (playlist != null)
				{
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				// commit writes synchronously, so the values are stored before the refresh or
				// pause that called this continues.
				editor.commit();
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves everything onCreate restores, under the same keys. The scroll offset is read from the
	 * live dialog only while it shows; otherwise the key is absent and onCreate uses 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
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
		outState.putBoolean("StartProgressWhenActionReady", progressShowing);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PendingRingtoneRequest", pendingRingtoneRequest);
		outState.putInt("PendingItemPosition", pendingItemPosition);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Raised when a configuration change keeps an instance; onPause lowers it again.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The stored name in the shared preference file decides, with SEQUENTIAL as default; a stored
	 * name that is not a ShuffleMode makes valueOf throw. If no preferences object is returned,
	 * the playlist's mode, then the service's, then SEQUENTIAL is used.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sp = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (sp != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, reshuffling each when
	 * shuffle is turned on. It then updates the indicator, stores the mode and shows the toast if
	 * there is a message. The service's list is reshuffled only when its order differs from the
	 * just-shuffled local list, so a shared Playlist object is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean needShuffle = (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true);
				if (needShuffle)
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences settings = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps the current icon and tints it with the accent; the other modes reset the icon
	 * and use the inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE:
				{
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Same lookup order as getShuffleMode, with OFF as the default and the last fallback.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sp = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (sp != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Unlike shuffle, the mode reaches the service through setRepeatMode instead of being written
	 * onto the service's playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS are tinted with the
	 * accent, OFF and unknown modes with the inactive colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Before API 23 (Android 6.0) writing system settings needs no runtime grant, so true is
	 * returned.
	 */
	private boolean canWriteSettings()
    {
		boolean success = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			success = Settings.System.canWrite(this);
		}

		return success;
    }

	/**
	 * Remembers the request and asks for confirmation. OK opens the system's write-settings page
	 * for this package with request code 50, which onActivityResult handles; the negative button
	 * or a cancel clears the pending request.
	 */
	private void requestWriteSettingsForRingtone(int requestCode, int position)
    {
        pendingRingtoneRequest = requestCode;
        pendingItemPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeIntent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
						startActivityForResult(writeIntent, 50);
						break;
					}

					default:
					{
						pendingRingtoneRequest = -1;
						pendingItemPosition = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneRequest = -1;
				pendingItemPosition = -1;
			}
		});
    }

	/**
	 * Second permission step. Without WRITE_EXTERNAL_STORAGE it asks for the permission, after a
	 * rationale dialog when the system advises one, using the ringtone code so
	 * onRequestPermissionsResult can resume. With the permission it sets the sound at once and
	 * clears the pending request.
	 */
	private void requestStoragePermissionForRingtone(int requestCode, int position)
    {
        pendingRingtoneRequest = requestCode;
        pendingItemPosition = position;

		int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasPermission != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the field when the button is pressed, since the dialog
								// outlives this call.
								ActivityCompat.requestPermissions(Audio133013.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneRequest);
								break;

							default:
								pendingRingtoneRequest = -1;
								pendingItemPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneRequest = -1;
						pendingItemPosition = -1;
					}
				});
			}
			else
			{
            	ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
        }
		else
		{
            switch (requestCode)
			{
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

            pendingRingtoneRequest = -1;
            pendingItemPosition = -1;
        }
    }

	/**
	 * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports no phone.
	 */
	private boolean isPhoneAvailable()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean isAvailable = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return isAvailable;
	}

	/**
	 * Puts a playlist built from an expander without resource arrays, carrying the id, modes and
	 * class, into the manager's current slot. It then sends the four array ids so the manager can
	 * expand them and save to PLAYLIST_FILENAME. The refresh indicator stays shown until
	 * PLAYLIST_EXPANDED or an expansion error.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133013.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio133013_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_PREFERENCE_KEY;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio133013_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio133013_track_files);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio133013_track_titles);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio133013_track_descriptions);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio133013_track_types);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use, later only swaps its playlist, and scrolls to the row
	 * stored by savePlaybackState.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio133013));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			// A pending refresh restarts at the first track when the service is stopped, or when
			// it is paused on a playlist that does not match this one.
			if (refreshPending && playlist != null && audioService != null)
			{
				Playlist remotePlaylist = audioService.getPlaylist();
				boolean isNewPlaylist = playlist.matches(remotePlaylist);

				if (audioService.isStopped())
				{
					seekToPosition(0);
				}
				else if (audioService.isPaused() && !isNewPlaylist)
				{
					seekToPosition(0);
				}

				refreshPending = false;
			}
		}
	}

	/**
	 * One listener serves both buttons, so callers tell OK from Cancel by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) onClickListener).setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener) onClickListener).setOnCancelListener((DialogInterface.OnCancelListener) onCancelListener).create().show();
	}

    /**
     * Expanding the refresh item's action view shows progress; if the menu is not built yet, the
     * request waits in progressShowing for onCreateOptionsMenu.
     */
    private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressShowing = false;
		}
		else
		{
			progressShowing = true;
		}
    }

    private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		progressShowing = false;
    }

	/**
	 * Looks the seek bar up again. When the service is on this playlist, it enables the bar, sets
	 * its maximum and position from the service, shows both times, schedules seekUpdater while
	 * playing, and installs a listener that seeks on user drags; otherwise it disables the bar.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					int maxPosition = audioService.getDuration();
					seekBar.setMax(maxPosition);
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int currentPosition = audioService.getPosition();
					// -1 from getPosition means no position yet, so the bar and label show the
					// start.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second refresh; seekUpdater reposts itself while playback
					// continues.
					if (audioService.isPlaying())
						seekBar.postDelayed(seekUpdater, 1000L);
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
					{
						// setProgress calls from the receivers also trigger this callback;
						// fromTouch limits seeking to user drags.
						if (fromTouch && audioService != null)
						{
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Runs on the seek bar's thread about once a second, copying the service position into the bar
	 * and label, and reposts itself only while the service is playing, so a pause or stop ends the
	 * chain.
	 */
	private Runnable seekUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService == null)
				return;
			if (seekBar == null)
				return;
			int currentPosition = audioService.getPosition();
			if (currentPosition != -1)
			{
				seekBar.setProgress(currentPosition);
				setCurrentTimeText(TimeFormatter.format(currentPosition));
			}
			else
			{
				seekBar.setProgress(currentPosition);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying())
				seekBar.postDelayed(seekUpdater, 1000L);
		}
	};

	private int displayRotation = -1;

	/**
	 * Created on the thread that constructs the activity; the fetch callbacks post their dialog
	 * work to it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick flips the elapsed-time label between visible and invisible; ticks change nothing
	 * until that label has been looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkVisible)
					timeCurrentView.setVisibility(android.view.View.VISIBLE);
				else
					timeCurrentView.setVisibility(android.view.View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean audioCacheBound;

	// Blinks the elapsed time while playback is paused.
	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Stops the timer and forces the label visible so a pause does not leave it hidden; both steps
	 * need the label to have been looked up first.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && timeCurrentView != null)
		{
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}

	private void setTotalTimeText(String timeText)
	{
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(timeText);
	}

	/**
	 * The text is stored in statusText even when no view is found, so it survives recreation and
	 * feeds the stop checks.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Reuses one Toast object, updating its text for each message; empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * -1 takes the accent from the toolbar theme's primary colour, and any other value is used as
	 * the accent directly. iconColor is the theme's inactive variant of that accent, or the accent
	 * itself when there is no toolbar theme. Play, pause, previous, next and the time and title
	 * texts get the accent, and the shuffle and repeat indicators get iconColor.
	 */
	private void applyThemeColors(int accentColor)
	{
		if (accentColor == -1)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				Context themedContext = ThemeUtils.getThemedContext(this, themeId);
				this.accentColor = ThemeUtils.getPrimaryColor(themedContext);
			}
		}
		else
		{
			this.accentColor = accentColor;
		}

		iconColor = this.accentColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			Context themedContext = ThemeUtils.getThemedContext(this, themeId);
			iconColor = ThemeUtils.getInactiveColor(themedContext, this.accentColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
		{
			playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(this.accentColor);
		}
		TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
		if (timeCurrentText != null)
		{
			timeCurrentText.setTextColor(this.accentColor);
		}

		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null)
		{
			prevIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null)
		{
			nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotalText = (TextView) findViewById(R.id.time_total);
		if (timeTotalText != null)
		{
			timeTotalText.setTextColor(this.accentColor);
		}
	}

	/**
	 * -1 means no toolbar colour: the panel background is left as it is and only the text colour
	 * is applied as the accent.
	 */
	@Override
	protected void onToolbarSwatchReady(int actionBarColor, int textColor)
	{
		if (actionBarColor != -1)
		{
			toolbarColor = actionBarColor;
			LinearLayout musicControlsPanel = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsPanel != null)
				musicControlsPanel.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(textColor);
	}

    /**
     * Supplies the audio_main layout; onCreate expects it to contain the recycler, the
     * music_controls stub and the control views.
     */
    @Override
    protected void setContentView()
	{
		setContentView(R.layout.audio_main);
    }
}
