/*
 * Shows one fixed audio playlist as a list with a play/pause/seek control bar, and hands playback
 * to a bound AudioService whose broadcasts drive those controls. The playlist is either built at
 * once from resource arrays or, when those arrays are expandable, loaded or expanded by the
 * Audio162612_PlaylistManager service; its result broadcasts replace the activity's playlist,
 * which applyPlaylist then passes on to the player. Shuffle and repeat modes live in shared
 * preferences and are copied into both the local and the service playlist. A long press on a row
 * offers track info, sharing, and setting a ringtone, notification or alarm sound. Each sound
 * request passes through write-settings and storage permission steps that park it in
 * pendingRequestCode and pendingItemIndex. The service binding and the three receivers are set up
 * in onStart and released in onStop.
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
 * Acts as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener; refreshList passes this instance to PlaylistAdapter in both roles.
 */
public class Audio162612 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener
{
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads the description's scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the description, restored after recreation; showTrackInfo resets
	 * it to 0 for each newly fetched track.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track-info dialog. setTrackInfo fills them, onSaveInstanceState saves
	 * each under its own key and onCreate reads them back, so an open dialog survives recreation;
	 * a null or empty text hides the matching section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is set by the context-menu choice and cleared by
	 * showTrackInfo or a cancel; a saved non-null value makes onCreate load the playlist with a
	 * zero age allowance.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata fetch; it is cancelled when the busy dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last track whose lookup gave null or empty metadata; isNewValue compares against
	 * it so that live stream is not fetched again. Being volatile, a write to it is visible to any
	 * thread that reads it.
	 */
	volatile String lastBadHtml;

	/**
	 * -1 marks a value not yet resolved; onCreate replaces it with ThemeHelper.getThemeId, and
	 * both share fallbacks pass it to ThemeHelper.getThemeName.
	 */
	int accentColor = -1;

	/**
	 * True when the resource arrays need the playlist manager to expand them; it gates loading in
	 * onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshList or service connection that has a playlist starts track 0;
	 * onCreate clears it.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;

	/**
	 * Preferences file that holds PLAYLIST_MODE and REPEAT_MODE; the list position and player
	 * state go to getPreferences instead.
	 */
	private static final String SHARED_PREFERENCES_FILENAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity";
	/**
	 * File name the playlist manager uses for the saved playlist; it is sent with every load, save
	 * and expand request.
	 */
	private static final String PLAYLIST_FILENAME = "Audio162612_playlist.json";
	private static final String AUDIO_CACHE_FILENAME = "Audio162612_cache.dat";
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when showRefresh runs before the options menu exists; onCreateOptionsMenu then shows the
	 * progress. The flag is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Last text put in the title view. The Stopped and now-playing handlers compare it with
	 * no_track, and it is saved so the title survives recreation.
	 */
	private String statusText;
	
	/**
	 * True while the track-info dialog is open; both its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	private static boolean flag = true;
	/**
	 * The activity's playlist. It can be swapped for the service's instance on connect or for the
	 * manager's result, so code must not hold on to an old reference across those events.
	 */
	private Playlist playlist;
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheHandle cacheHandle;

	/**
	 * Views cached on first lookup. playTrack and onStop null trackTitleView (onStop also
	 * seekBar), so the next lookup finds the current layout and updatePlayerUi pulls a fresh
	 * title.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Sound-setting request parked while a permission dialog or the settings screen is open; -1 in
	 * both fields means nothing is pending. Both are saved across recreation.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int iconColor = 0xdfffffff;
	private int mutedColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * playerBindRequested is set when bindService is called and playerBound when the connection
	 * arrives; onStop unbinds if either is set, so a bind still in flight is also released.
	 */
	private boolean playerBound = false;
	private boolean playerBindRequested = false;
	/**
	 * Switches that decide which context-menu entries are added and whether share appears in the
	 * action bar.
	 */
	private boolean cacheBound;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Visibility the blink runnable applies on its next tick; the runnable flips it after each
	 * use.
	 */
	private boolean blinkVisible = false;

    /**
     * Set from the binder on connect and cleared in onDestroy; every use checks it for null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
	/**
	 * Handler on the thread that created the activity; showTrackInfo and the asset-error path post
	 * their dialog work to it.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio162612_activity_title);
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return Audio162612.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio162612_activity_title);

		// Inflates the control bar from the stub. NO_ID lets the inflated root keep the id from
		// its own layout, and a null inflate result hides the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons toggles them; the other
		// buttons only need the listener.
		if(null == playButton)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(null != playButton)
		{
			playButton.setOnClickListener(this);
		}

		if(null == pauseButton)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(null != pauseButton)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button;

		button = (ImageButton)findViewById(R.id.prev);
		if(null != button)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if(null != button)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(null != button)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if(null != button)
		{
			button.setOnClickListener(this);
		}

		// There is no null check here, so the layout must contain R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance, because the field starts at -1.
		if (accentColor == -1)
		{
			accentColor = ThemeHelper.getThemeId(this);
		}

		boolean gettingTrackInfo;
		// Restores what onSaveInstanceState wrote; the keys must match those used there, including
		// "LastBad7Html".
		if (savedInstanceState != null)
		{
			boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info counts as active when a fetch was underway (a saved item) or when the
			// dialog was open.
			gettingTrackInfo = (trackInfoItem != null ? true : wasShowingTrackInfo);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored title is reapplied at once, so the bar is not blank until the service
			// reports.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingItemIndex = savedInstanceState.getInt("PendingItemIndex", -1);
		}
		else
		{
			gettingTrackInfo = false;
		}

		refreshPending = false;
		// When the manager is idle, the playlist is set up here; while it is loading or expanding,
		// the playlist is left to its result broadcast, which the receiver registered in onStart
		// handles.
		if (!Audio162612_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio162612_track_types, R.array.Audio162612_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Accept a day-old saved playlist unless track info is being shown
				loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
			}
			else
			{
				// Non-expandable arrays: the playlist is built in place from the four resource
				// arrays, with the saved shuffle and repeat modes, and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio162612/playlist_593566_417767_162612";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
						R.array.Audio162612_track_files,
						R.array.Audio162612_track_titles,
						R.array.Audio162612_track_descriptions,
						R.array.Audio162612_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else
		{
			// After recreation the restored flags are kept; on a fresh start they are computed
			// from the arrays.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio162612_track_types, R.array.Audio162612_track_files);
			}
			// While expansion runs, the refresh progress is shown, or deferred until the menu
			// exists.
			if (Audio162612_PlaylistManager.isExpanding(this))
			{
				showRefresh();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 makes applyTint take the icon colour from the toolbar theme.
		applyTint(-1);
	}

	/**
	 * Computes iconColor and mutedColor and paints the controls. -1 takes the toolbar theme's
	 * primary colour and any other value is used as given. mutedColor starts equal to iconColor
	 * and becomes the theme's inactive variant when a toolbar theme attribute resolves. Shuffle
	 * and repeat get the muted colour; the buttons and time and title texts get the icon colour.
	 */
	private void applyTint(int swatchColor)
	{
		if (swatchColor == -1)
		{
			// If no toolbar theme attribute resolves, iconColor keeps its previous value.
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			iconColor = swatchColor;
		}

		mutedColor = iconColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			mutedColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
		}

		ImageView imageView;

		imageView = (ImageView)findViewById(R.id.play);
		if(null != imageView)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if(null != imageView)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		textView = (TextView)findViewById(R.id.track_title);
		if(null != textView)
		{
			textView.setTextColor(iconColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if(null != textView)
		{
			textView.setTextColor(iconColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if(null != imageView)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if(null != imageView)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(null != imageView)
		{
			imageView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(null != imageView)
		{
			imageView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if(null != textView)
		{
			textView.setTextColor(iconColor);
		}

	}

	/**
	 * A swatch of -1 leaves the control bar background unchanged. The text colour is applied
	 * either way, and a -1 there falls back to the theme colour inside applyTint.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int trackTextColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout parentLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (parentLayout != null)
			{
				parentLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyTint(trackTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

		// The requested flag stops a second bindService when onStart runs again before the
		// connection arrives; onStop clears both flags after unbinding.
		if (!playerBound && !playerBindRequested)
		{
			playerBindRequested = true;
			Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so every start is matched by one stop.
		if (audioServiceReceiver == null)
		{
			// Player state, position, title, track-change and error broadcasts;
			// AudioServiceReceiver ignores them unless the service holds this playlist.
			IntentFilter iFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
			iFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerAppReceiver(audioServiceReceiver, iFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter rFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
			rFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
			rFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerAppReceiver(ringtoneReceiver, rFilter);
			}
		}

		if (playlistReceiver == null)
		{
			// The manager's load, save, expand and error results for this activity's playlist.
			IntentFilter pFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162612.PlaylistManager.broadcast.PLAYLIST_LOADED");
			pFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			pFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162612.PlaylistManager.broadcast.PLAYLIST_SAVED");
			pFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			pFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162612.PlaylistManager.broadcast.ERROR");
			pFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerAppReceiver(playlistReceiver, pFilter);
			}

		}

		// Refreshes the controls if the service is still bound from an earlier start; otherwise
		// the seek bar stays disabled until onServiceConnected.
		updatePlayerUi();
	}

	/**
	 * Handles the return from the system write-settings screen. If writing is now allowed and a
	 * request is parked, it moves on to the storage-permission step with the same code and index;
	 * otherwise the parked request is dropped. Every result also goes to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == PERMISSION_REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
				{
					setSoundWithPermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the listening_to text for a track: the title, then "(artist, album, year)" with empty
	 * parts left out, then the URL when showUrl() is true. For title "T", album "Al" and no artist
	 * or year, the inner text is "T (Al)". An item without a title uses its URL alone. A null item
	 * gives an empty inner text, which is returned as "" without the listening_to format.
	 */
	private String buildTitle(AudioItem audioItem)
	{
		String title = "";

		if (audioItem != null)
		{
			/* Add the current track. */
			title = audioItem.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = audioItem.artist;
				boolean needArtist = (artist != null) && (artist.length() > 0);
				String album = audioItem.album;
				boolean needAlbum = (album != null) && (album.length() > 0);
				String year = audioItem.year;
				boolean needYear = (year != null) && (year.length() > 0);

				if (needArtist || needAlbum || needYear)
				{
					title += " (";
					if (needArtist)
					{
						title += artist;
						if (needAlbum)
						{
							title += ", " + album;
						}

						if (needYear)
						{
							title += ", " + year;
						}
					}
					else if (needAlbum)
					{
						title += album;
						if (needYear)
						{
							title += ", " + year;
						}
					}
					else if (needYear)
					{
						title += year;
					}
					title += ")";
				}

				// Only remote items get their URL appended, after a space.
				if (audioItem.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += audioItem.url;
				}
			}
			else
			{
				String url = audioItem.url;
				if ((url != null) && (url.length() > 0))
				{
					title = audioItem.url;
				}
				else
				{
					title = "";
				}
			}
		}

		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	/**
	 * Dispatches the control-bar buttons by view id. Playback commands reach the service as start
	 * intents for its own action strings, so they do nothing until the service is bound. Previous
	 * and next fall back to moving the local cursor when the service does not hold this playlist.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				// User clicked 'Play' button
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					// startIndex is reset to 0 whenever a playlist is handed to the service, here
					// and in every other hand-over.
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play starts at the local cursor: for example, after next is pressed twice
					// while idle from track 0, it sends index 2. With no playlist it sends 0.
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				// User clicked 'Pause' button
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				// User clicked 'Stop' button
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// User clicked 'Previous' button
				if (isPlayingCurrentPlaylist())
				{
					// When the service holds this playlist, it changes the track. Otherwise the
					// else branches move only the local cursor and redraw the rows, and the next
					// Play starts from there.
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				// User clicked 'Next' button
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// User clicked the Shuffle indicator
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
				// SEQUENTIAL, each with its own toast.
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
				// User clicked the Repeat indicator
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; setRepeatMode
				// saves each step.
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}

					default:
					{
						break;
					}
				}
			}
		}
	}

	/**
	 * Request codes are also used as permission request codes. 1 to 3 equal the matching
	 * menu-group values, and 50 is reserved for the write-settings screen result.
	 */
	private static final int PERMISSION_REQUEST_CODE_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_CODE_SET_ALARM_SOUND = 3;
	private static final int PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Context-menu group ids: the group selects the action, and the menu item id carries the track
	 * index.
	 */
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE_TRACK = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE_PLAY = 11;
	private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
	private static final int MENU_GROUP_CACHE_CANCEL = 13;
	private static final int MENU_GROUP_CACHE_TOUCH = 14;
	private static final int MENU_GROUP_CACHE_PLAY_NEXT = 15;
	private static final int MENU_GROUP_CACHE_PAUSE = 16;
	private static final int MENU_GROUP_CACHE_STOP = 17;
	private static final int MENU_GROUP_CACHE_REWIND = 18;
	private static final int MENU_GROUP_CACHE_DELETE = 19;

	/**
	 * Looks the view up once and caches it; if the layout lacks it, the call does nothing.
	 */
	private void setTotalTime(String totalTime)
	{
		if(null == totalTimeView)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if(null != totalTimeView)
		{
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime)
	{
		if(null == currentTimeView)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if(null != currentTimeView)
		{
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Stores the text in statusText even when the view is missing, so the saved state and the
	 * no_track comparisons still see it.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if(null == trackTitleView)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if(null != trackTitleView)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Shows pause and hides play only when checkIsPlaying is true and the service holds this
	 * playlist; false always shows play. Callers pass the service's isPlaying() or a fixed value
	 * for the Stopped and Paused states.
	 */
	private void updatePlayPauseButtons(boolean checkIsPlaying)
	{
		boolean isPlayingThisPlaylist = false;
		if (checkIsPlaying)
		{
			isPlayingThisPlaylist = isPlayingCurrentPlaylist();
		}

		if(null == playButton)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(null != playButton)
		{
			if(isPlayingThisPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(null == pauseButton)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(null != pauseButton)
		{
			if(isPlayingThisPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Moves the cursor to index, then asks the service to play that row. The item comes from the
	 * adapter, so nothing is sent when there is no adapter or no item at that index; with no
	 * service, only the cursor moves. trackTitleView is nulled so updatePlayerUi pulls the new
	 * now-playing text.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);
				startService(intent);
				trackTitleView = null;
				// When not yet bound, it binds with the same intent, and onServiceConnected
				// refreshes the controls; when bound, the UI is refreshed right away.
				if (!playerBound)
				{
					playerBindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlayerUi();
				}
			}
		}
	}

	/**
	 * Syncs the seek bar, time labels, title and buttons with the service. The bar stays disabled
	 * unless the service holds this playlist. Its maximum is the duration, so progress,
	 * getPosition and seekTo share one unit. A position or duration of -1 shows 0:00.
	 */
	private void updatePlayerUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService == null) || !isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(false);
			}
			else
			{
				// Enable seek bar now
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					// Update seek bar for current track
					seekBar.setMax(audioService.getDuration());

					// Refresh track title field
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalTime = audioService.getDuration();
					if (totalTime != -1)
					{
						setTotalTime(TimeFormatter.format(totalTime));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						// Starts the one-second progress loop; progressUpdater reschedules itself
						// while the service is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					// No track is playing
					seekBar.setProgress(0);
				}

				// Set seek bar change listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// The listener is replaced on every updatePlayerUi call. Only user drags
						// act: they seek when the service holds this playlist and always update
						// the time label.
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Polls the service position every 1000 ms while it plays. The loop ends when playback stops,
	 * when the service is gone, or when seekBar is null, which onStop ensures.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Makes the current-time label blink: each tick applies blinkVisible and then flips it, so the
	 * view alternates between visible and invisible. The Preparing, Stopped and Playing states
	 * start the timer; Paused and onDestroy stop it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * On connect, the two playlists are reconciled. A non-empty service playlist that matches is
	 * adopted, so both sides share one object and its position. A missing or empty one receives
	 * the activity's playlist. A different non-empty one is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			playerBound = true;

			updatePlayerUi();
			// A paused service stops the blink timer.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.stop();
				}
			}

            /* Replace the service player's playlist, if necessary. */
			if ((playlist != null) && (audioService != null))
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				if ((audioPlaylist != null) && (audioPlaylist.size() != 0))
				{
					if (playlist.matches(audioPlaylist))
					{
						playlist = audioPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}

			updateIndicators();
		}

		// Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			playerBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			/* Request the cache file to be loaded into memory. */
			cacheService.requestLoad(AUDIO_CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheHandle = null;
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the manager's results. A loaded or expanded playlist replaces the activity's, takes
	 * the saved shuffle and repeat modes, goes through applyPlaylist, and the list and indicators
	 * are refreshed. A failed load starts an expansion from resources, and an expansion error
	 * hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean updateService = true;
			String action = intent.getAction();
			if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162612.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist is replaced: the service is updated only if it
				// exists and holds either no playlist or one that matches the old playlist, so
				// playback of another playlist is left alone.
				if ((audioService == null) ||
						((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
				{
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio162612_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshList();
					updateIndicators();
					// The loaded playlist is saved back through the manager. The expanded branch
					// skips this, because expandPlaylist asks the manager to save after expanding.
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerUi();
					// Stops the blink when the service is paused on the adopted playlist.
					if ((audioService != null) && isPlayingCurrentPlaylist()
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						if (blinkTimer != null)
						{
							blinkTimer.stop();
						}
					}
				}
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist, so a fresh expansion is started instead.
				expandPlaylist();
			}
			else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162612.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if ((audioService == null) ||
						((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
				{
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio162612_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshList();
					updateIndicators();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The progress is hidden even when no playlist came back.
				hideRefresh();
			}
			else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162612.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162612.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status travels as an enum name string.
				String status = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus. Only ERROR_EXPANDING has any effect here.
					PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
					switch (managerStatus)
					{
						case ERROR_EXPANDING:
						{
							hideRefresh();
							break;
						}

						default:
						{
							break;
						}
					}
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

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio162612 activity;

        @Override
        protected final Boolean doInBackground(Void[] params)
        {
            boolean result = false;
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                String url;

                boolean updated = false;
                boolean autoDelete = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                int size;
                int index;
                if (activity.audioService != null)
                {
                    boolean matches = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playingItem = (matches ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    size = activity.playlist.size();
                    for (index = 0; (index < size) && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            url = item.url;
                            boolean sameAudioItem = item.matches(playingItem);
                            if (activity.cacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded)
                                {
                                    boolean delete = !autoDelete;
                                    if (!delete)
                                    {
                                        delete = !Audio162612.isCacheFileOnDisk(activity, url);
                                    }
                                    if (delete)
                                    {
                                        activity.cacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    if (!matches || !sameAudioItem)
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            if (matches && sameAudioItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    size = activity.playlist.size();
                    for (index = 0; (index < size) && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            url = item.url;
                            if (activity.cacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded)
                                {
                                    boolean delete = !autoDelete;
                                    if (!delete)
                                    {
                                        delete = !Audio162612.isCacheFileOnDisk(activity, url);
                                    }
                                    if (delete)
                                    {
                                        activity.cacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }

                result = updated;
            }

            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Boolean syncResult)
        {
            if (!isCancelled())
            {
                if (syncResult && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {

        }
    }

    /**
     * Updates the controls from player broadcasts, but only while the service holds this playlist,
     * so broadcasts about another playlist leave this screen as it is. Every state change also
     * redraws the list so the rows can show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist())
            {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(stateName))
                    {
                        // A new track is starting: the title comes from the service, pause shows
                        // if the service holds this playlist, and the time resets to 0:00 with the
                        // blink started.
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinkTimer.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }

                        // Resets the bar and time, forces the play button, and clears the title
                        // unless it already reads no_track.
                        case Stopped:
                        {
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinkTimer.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null)
                            {
                                if (!statusText.equals(getString(R.string.no_track)))
                                {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        }

                        // A full refresh, which also restarts the progress loop.
                        case Playing:
                        {
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinkTimer.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        }

                        // Shows play and stops the blink; the last position stays on the bar.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null)
                            {
                                blinkTimer.stop();
                            }
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position defaults to 0 when the extra is missing.
                        int seekPosition = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text arriving while stopped is
                    // blanked, unless the title already reads no_track.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)
                        && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action))
                {
                    // An error replaces the title with its message when one is sent; track-change
                    // broadcasts need no handling here.
                    String errorMsg = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    if (errorMsg != null)
                    {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
	}
	
	/**
	 * Saves the first fully visible row under listIndex in the activity's private preferences, or
	 * 0 when no row is fully visible; refreshList scrolls back to it. The playback state name and
	 * current index are stored too. commit finishes the write before the method returns.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist matching this one, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Below API level M, writing system settings needs no runtime grant, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Second step of setting a sound: it needs WRITE_EXTERNAL_STORAGE. With the permission, it
	 * calls setAsSound at once and clears the parked request. Without it, it asks, first showing a
	 * rationale dialog when Android says one is due. The answer reaches onRequestPermissionsResult
	 * under the same request code, which maps it back to the sound type.
	 */
	private void setSoundWithPermission(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Both buttons share this listener; only OK requests the permission, and
						// any other button drops the parked request.
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio162612.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// An unknown request code does nothing, but the parked request is still cleared.
			switch (requestCode)
			{
				case PERMISSION_REQUEST_CODE_SET_RINGTONE:
				{
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND:
				{
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case PERMISSION_REQUEST_CODE_SET_ALARM_SOUND:
				{
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * OK and Cancel use the same listener, which tells them apart by its which argument;
	 * dismissing with back or an outside touch runs cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * First step when writing settings is not yet allowed: it parks the request and offers the
	 * system screen for this package. That screen's result returns to onActivityResult under code
	 * 50, which resumes with setSoundWithPermission.
	 */
	private void requestWriteSettings(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
						startActivityForResult(intent, PERMISSION_REQUEST_CODE_WRITE_SETTINGS);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Uses the pendingItemIndex parked before the request, because the callback carries only the
	 * request code. A denied or empty result does nothing, and the parked request is cleared in
	 * every case, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_CODE_SET_RINGTONE:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case PERMISSION_REQUEST_CODE_SET_ALARM_SOUND:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; otherwise a phone type of NONE means
	 * none, which hides and refuses the ringtone option.
	 */
	private boolean hasTelephony()
	{
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return result;
	}

	/**
	 * Final step: it needs mounted external storage, a playlist and a valid index. Live streams,
	 * and ringtones on devices without telephony, are refused with a toast. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int itemIndex, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(itemIndex))
				{
					item = playlist.getItem(itemIndex);
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String typeName = getSoundName(type);
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, typeName),
									Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(Audio162612.this, SetRingtoneService.class);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(Audio162612.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio162612.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String soundName = getSoundName(type);
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, soundName),
						Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for toasts; any other type throws, and
	 * every caller here passes one of the three.
	 */
	private String getSoundName(int soundType)
	{
		String soundName;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				soundName = getString(R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				soundName = getString(R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				soundName = getString(R.string.alarm_sound);
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		return soundName;
	}

	/**
	 * Negative indexes are ignored; a row tap plays that track through playTrack.
	 */
	@Override
	public void onItemClick(int index)
	{
		if (index >= 0)
		{
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the long-press menu for a row. Each entry's group id selects the action, and its item
	 * id is the row index, which onContextItemSelected reads back. With no playlist or an invalid
	 * index, the menu stays empty.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				int groupId;
				AudioItem item = playlist.getItem(index);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);

					// Add track info menu item
					groupId = MENU_GROUP_TRACK_INFO;
					menu.add(groupId, index, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry needs telephony as well as its switch.
				if (ringtoneEnabled && hasTelephony())
				{
					groupId = MENU_GROUP_SET_RINGTONE;
					menu.add(groupId, index, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationEnabled)
				{
					groupId = MENU_GROUP_SET_NOTIFICATION_SOUND;
					menu.add(groupId, index, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled)
				{
					groupId = MENU_GROUP_SET_ALARM_SOUND;
					menu.add(groupId, index, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled)
				{
					groupId = MENU_GROUP_SHARE_TRACK;
					menu.add(groupId, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Routes a context-menu choice by group id, taking the track index from the item id. An item
	 * id of -1 and unknown groups go to the superclass; every handled group returns true, whether
	 * or not it acted.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result;
		int index = item.getItemId();
		if (index != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
				// Sound choices pass two permission steps: write settings first, then storage.
				case MENU_GROUP_SET_RINGTONE:
				{
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(PERMISSION_REQUEST_CODE_SET_RINGTONE, index);
						}
						else
						{
							requestWriteSettings(PERMISSION_REQUEST_CODE_SET_RINGTONE, index);
						}
					}
					break;
				}

				case MENU_GROUP_SET_NOTIFICATION_SOUND:
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
						}
						else
						{
							requestWriteSettings(PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
						}
					}
					break;
				}

				case MENU_GROUP_SET_ALARM_SOUND:
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(PERMISSION_REQUEST_CODE_SET_ALARM_SOUND, index);
						}
						else
						{
							requestWriteSettings(PERMISSION_REQUEST_CODE_SET_ALARM_SOUND, index);
						}
					}
					break;
				}

				case MENU_GROUP_SHARE_TRACK:
				{
					Intent intent = null;

					if (shareEnabled)
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if(audioItem != null)
							{
								String shareTxt = buildTitle(audioItem);
								// buildTitle returns "" only when the item has neither a title nor
								// a URL; the share text then names the theme instead.
								if (shareTxt.length() == 0)
								{
									shareTxt = getString(R.string.listening_to, ThemeHelper.getThemeName(this, accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareTxt);
							}
							else
							{
								Toast.makeText(Audio162612.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Audio162612.this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					if (intent != null)
					{
						startActivity(intent);
					}
					break;
				}

				// Opens the busy dialog; onPrepareDialog for DIALOG_TRACK_BUSY then starts the
				// fetch for trackInfoItem.
				case MENU_GROUP_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							trackInfoItem = audioItem;
							showDialog(DIALOG_TRACK_BUSY);
						}
					}
					break;
				}

				// Downloads with auto-play through the bound cache service, or by a DOWNLOAD
				// intent with AUTOPLAY true when it is not bound. Live streams and non-cacheable
				// items are skipped.
				case MENU_GROUP_CACHE_PLAY:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.url, false, true);
							}
							else
							{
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
				}

				// Same as the play case but without auto-play; the break in the bound branch skips
				// the intent.
				case MENU_GROUP_CACHE_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.url, false, false);
								break;
							}
							Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				}

				case MENU_GROUP_CACHE_CANCEL:
				{
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				}

				case MENU_GROUP_CACHE_TOUCH:
				{
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case MENU_GROUP_CACHE_PLAY_NEXT:
				{
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				// Pause and stop act only when the service holds this playlist and the chosen row
				// is its current track.
				case MENU_GROUP_CACHE_PAUSE:
				{
					if ((audioService != null) && (playlist != null)
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				case MENU_GROUP_CACHE_STOP:
				{
					if ((audioService != null) && (playlist != null)
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				case MENU_GROUP_CACHE_REWIND:
				{
					if ((audioService != null) && (playlist != null))
					{
						boolean changed;
						// When the service plays this playlist and the track is current, playback
						// also seeks to 0. Otherwise only the cached progress is reset. The list
						// is redrawn only when something changed.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(index), 0);
							changed = true;
						}
						else
						{
							changed = false;
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				// Deletes through the bound cache service, or by a DELETE intent when it is not
				// bound.
				case MENU_GROUP_CACHE_DELETE:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteItem(audioItem.url);
								break;
							}
							Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
					break;
				}

				default:
				{
					return super.onContextItemSelected(item);
				}
			}
			result = true;
		}
		else
		{
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Share is forced into the action bar when enabled. The refresh item is kept only when
	 * needRefreshAction is set and is remembered in refreshItem, and a progress request made
	 * before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if( needRefreshAction )
		{
			refreshItem = menu.findItem(R.id.refresh);
			if( startProgressWhenReady )
			{
				showRefresh();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * A false result also hands the item to the superclass: shuffle items always return false,
	 * repeat items do so when there is no playlist, and so do unknown ids.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				else
				{
					result = false;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				else
				{
					result = false;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				else
				{
					result = false;
				}
				break;
			}

			case R.id.stop:
			{
				// Stop menu item
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
			
			// Saves the scroll position first, so the re-expanded list reopens at the same row.
			case R.id.refresh:
			{
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
			
			// The share text prefers the service's now-playing text (ignoring no_track), plus the
			// URL of a remote current item. Without a track it describes the local current item,
			// and failing both it names the theme.
			case R.id.share:
			{
				String message = "";
				String title;
				if (audioService != null && audioService.hasTrack())
				{
					title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) &&
							!title.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && (audioItem.isRemote()))
					{
						if (message.length() > 0)
						{
							message += " ";
						}
						message += audioItem.url;
					}
				}
				else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
				{
					message = buildTitle(this.playlist.getCurrentItem());
				}
				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, ThemeHelper.getThemeName(this, accentColor));
				}
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				result = true;
				break;
			}
			
			default:
			{
				result = false;
				break;
			}
		}

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		StringBuffer eventNameBuffer = new StringBuffer();
		eventNameBuffer.append("Audio".toLowerCase());
		eventNameBuffer.append("_event");
		return eventNameBuffer.toString();
	}

	/**
	 * The list position is saved on every pause, so refreshList can restore it later.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For expandable playlists, the manager's last status decides the reload. After EXPANDED the
	 * resources are expanded again; after SAVED the saved file is loaded if it is younger than a
	 * day (86,400,000 ms = 24 × 60 × 60 × 1000). Any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio162612_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Writes every key that onCreate reads back. The scroll offset is read live from the dialog
     * only while it is shown; otherwise the key is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
		{
	    	outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
    	outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	
    	if (showingTrackInfo && (trackInfoView != null))
    	{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
    	outState.putInt("PendingRequestCode", pendingRequestCode);
    	outState.putInt("PendingItemIndex", pendingItemIndex);
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    }
    
	/**
	 * Stops the blink timer, cancels any metadata fetch and drops the track being looked up.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		blinkTimer.stop();
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		
		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, unbinds the player (even a bind still in flight), unregisters the three receivers
	 * and drops cached views; a null seekBar also ends the progress loop.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio162612_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
            cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (playerBound || playerBindRequested)
		{
			unbindService(playerConnection);
			playerBound = false;
			playerBindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefresh();
	}
	
	@Override
	public void onBackPressed()
	{
        super.onBackPressed();
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml. For example, once a live stream at
	 * URL u has returned empty metadata, lastBadHtml is u, so opening its info again skips the
	 * fetch and shows empty metadata at once.
	 */
	private boolean isNewValue(String url)
	{
		boolean result = false;
		if (url != null)
		{
			if (!url.equals(lastBadHtml))
			{
				result = true;
			}
		}
		return result;
	}

	/**
	 * Creates the two managed dialogs; showDialog reuses each one until removeDialog, and
	 * onPrepareDialog fills it on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}

			// Cancelling the busy dialog stops the fetch and removes the dialog, so the next
			// request builds a fresh one.
			case DIALOG_TRACK_BUSY:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_TRACK_BUSY);
						}
					}
				});
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	/**
	 * For the info dialog, fills each section from the trackInfo fields; for the busy dialog,
	 * starts the fetch whose listener calls showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView textView;

				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					String trackTitle = trackInfoTitle;
					if ((trackTitle != null) && (trackTitle.length() > 0))
					{
						textView.setText(trackTitle);
					}
					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// A section's heading, divider and text are shown together only when its text is
				// non-empty; otherwise all three are gone.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistLabel != null)
					{
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistLabel != null)
					{
						artistLabel.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumLabel = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumLabel != null)
					{
						albumLabel.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumLabel != null)
					{
						albumLabel.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearLabel = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearLabel != null)
					{
						yearLabel.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearLabel != null)
					{
						yearLabel.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastLabel != null)
					{
						shoutcastLabel.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastLabel != null)
					{
						shoutcastLabel.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionLabel != null)
					{
						descriptionLabel.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the new text is laid out,
							// restoring the offset kept across recreation.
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
					if (descriptionLabel != null)
					{
						descriptionLabel.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_TRACK_BUSY)
		{
			// Each prepare starts a fetch for trackInfoItem; when none is set, the busy dialog is
			// removed on a later pass of the handler.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null)
			{
				// Live streams fetch stream metadata, unless this URL gave none last time.
				if (audioItem.type.isLiveStream())
				{
					if (isNewValue(audioItem.url))
					{
						trackInfoItem = audioItem;
						MetadataFetchTask.DownloadListener shoutcastListener = new MetadataFetchTask.DownloadListener()
						{
							@Override
							public void onMetadataLoaded(TrackMetadata metadata)
							{
								showTrackInfo(audioItem, metadata);
							}
						};
						MetadataFetchTask shoutcastTask = new MetadataFetchTask(shoutcastListener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { audioItem.url });
					}
					else
					{
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				}
				else
				{
					trackInfoItem = audioItem;
					// Non-live tracks are read through a file descriptor when they are assets and
					// by URL otherwise.
					TrackInfoListener metadataListener = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							// The file's tags are not shown: the dialog gets no stream metadata.
							showTrackInfo(audioItem, TrackMetadata.empty());
						}
					};
					if (audioItem.isAsset())
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
						trackInfoTask = assetTask;
						try
						{
							// Asset path example: folder "audio" and url "a.mp3" give
							// "audio/a.mp3"; an empty or missing folder uses the url alone.
							String pathname;
							String url = audioItem.url;
							String folder = playlist != null ? playlist.folder : null;
							if ((folder != null) && !"".equals(folder))
							{
								pathname = folder + "/" + url;
							}
							else
							{
								pathname = url;
							}
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(pathname) });
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the info dialog is still shown with
							// null metadata, and showTrackInfo records the URL in lastBadHtml.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(audioItem, null);
									}
								});
							}
						}
					}
					else
					{
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataListener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { audioItem.url });
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_TRACK_BUSY);
						}
					});
				}
			}
		}
	}

	/**
	 * With real metadata, the title gets the stream's song title after a blank line, and the
	 * stream block lists status, listeners, peak, maximum and bitrate, one per line. For example,
	 * title "Radio" and song "Song" give "Radio", two line separators, then "Song". Null or the
	 * empty instance leaves the item title and an empty block. Artist, album and year are always
	 * cleared.
	 */
	private void setTrackInfo(AudioItem audioItem, TrackMetadata metadata)
	{
		// Compared by identity with TrackMetadata.empty(), as showTrackInfo also does.
		if ((metadata != null) && (metadata != TrackMetadata.empty()))
		{
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
			{
				trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = audioItem.title;
			}

			StringBuilder shoutcastStringBuilder = new StringBuilder();
			shoutcastStringBuilder.append(metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
			shoutcastStringBuilder.append(lineSeparator);

			shoutcastStringBuilder.append(getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator);

			shoutcastStringBuilder.append(getString(R.string.metadata_peak_listeners,
					metadata.peakListeners)).append(lineSeparator);

			shoutcastStringBuilder.append(getString(R.string.metadata_max_listeners,
					metadata.maxListeners)).append(lineSeparator);

			shoutcastStringBuilder.append(getString(R.string.metadata_bitrate,
					metadata.bitrate));
			trackInfoShoutcast = shoutcastStringBuilder.toString();
		}
		else
		{
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Called by the fetch listeners and the asset-error path. It clears the fetch state at once,
	 * then on the handler's thread removes the busy dialog, fills the fields, resets the scroll
	 * and opens the info dialog. A null or empty result records the URL in lastBadHtml, so
	 * isNewValue skips that live stream next time.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACK_BUSY);
					setTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					if (metadata == null || metadata == TrackMetadata.empty()) {
					    lastBadHtml = audioItem.url;
					}
				}
			});
		}
	}

	/**
	 * Checks the submenu items matching the stored modes each time the menu opens; a repeat mode
	 * outside the three known ones checks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check current shuffle mode
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu submenu = shuffleModeItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleModeItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
				MenuItem checkItem = submenu.findItem(shuffleModeItemId);
				if (checkItem != null)
				{
					checkItem.setChecked(true);
				}
			}
		}

		// Check current repeat mode
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu submenu = repeatModeItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeItemId;
				switch (repeatMode)
				{
					case OFF:
					{
						repeatModeItemId = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK:
					{
						repeatModeItemId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						repeatModeItemId = R.id.repeat_mode_all;
						break;
					}

					default:
					{
						repeatModeItemId = R.id.repeat_mode_off;
					}
				}
				MenuItem checkItem = submenu.findItem(repeatModeItemId);
				if (checkItem != null)
				{
					checkItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays. A playlist holding
	 * only the id, modes and class name goes into the manager's slot before the service starts.
	 * The manager saves after expanding, and the refresh progress stays until PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162612.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio162612_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio162612/playlist_593566_417767_162612";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio162612_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio162612_track_files);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio162612_track_titles);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio162612_track_descriptions);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio162612_track_types);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefresh();
	}

    /**
     * Hands newPlaylist to the service while keeping its position. If the service holds a playlist
     * that is neither this activity's own nor a match for newPlaylist, the method returns and the
     * service is untouched. Otherwise the current track is carried over: by index when it still
     * matches the service's item, else by searching newPlaylist first by item and then by URL.
     */
    private void applyPlaylist(final Playlist newPlaylist)
    {
        if (audioService != null)
        {
            if (newPlaylist != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null)
                {
                    // When the service already holds the activity's current playlist, no position
                    // search runs, and newPlaylist keeps its own cursor.
                    if (!audioPlaylist.equals(playlist))
                    {
                        if (!audioPlaylist.matches(newPlaylist))
                        {
                            return;
                        }

                        /* Current playlist matches the new playlist. Preserve track position. */
                        int currentIndex = audioPlaylist.getCurrentIndex();
                        // Example: the service cursor is 4 and its item 4 is the one playing, so 4
                        // is carried over. If the items differ, the playing item is looked up in
                        // newPlaylist, and -1 leaves its cursor unchanged.
                        if ((currentIndex == -1) ||
                                !(AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())))
                        {
                            /* Current track is not in current playlist. Can we find it in the new list? */
                            AudioItem audioItem = audioService.getCurrentItem();
                            if (audioItem != null)
                            {
                                currentIndex = newPlaylist.indexOf(audioItem);
                                if (currentIndex == -1)
                                {
                                    /* Search the new playlist by url instead. */
                                    currentIndex = newPlaylist.indexOfUri(audioItem.url);
                                }
                            }
                            else
                            {
                                currentIndex = -1;
                            }
                        }

                        /* If we've found it, set the current track in the new playlist. */
                        if (newPlaylist.isValidIndex(currentIndex))
                        {
                            newPlaylist.setCurrentIndex(currentIndex);
                        }
                    }
                    // newPlaylist takes over the service's playback state before it replaces the
                    // service's playlist.
                    newPlaylist.playbackState = audioService.getPlaybackState();
                }

                /* Replace the old playlist with the new one, and reset queue index. */
                audioService.setPlaylist(newPlaylist);
                audioService.startIndex = 0;
            }
        }
    }

	/**
	 * False when there is no cache service or the URL is null or empty; otherwise it checks the
	 * cache service's file path for that URL on disk.
	 */
	private static boolean isCacheFileOnDisk(Audio162612 activity, String url)
	{
		return (activity.cacheService != null) && (url != null) && (url.length() > 0)
				&& new File(activity.cacheService.getFilePath(url)).exists();
	}

	/** Shows the progress indicator on the refresh menu item, or defers it until the item exists. */
	private void showRefresh()
	{
		if (refreshItem != null)
		{
	        MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/** Removes the "progress" icon from the refresh menu item. */
	private void hideRefresh()
	{
		if (refreshItem != null)
		{
	        MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void updateIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Shuffle on keeps the current drawable and uses the full icon colour; every other mode
	 * restores the shuffle icon in the muted colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE:
				{
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Off shows the repeat icon muted, one-track shows the repeat-one icon and all-tracks the
	 * repeat icon, each in the icon colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			switch (mode)
			{
				case OFF:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					button.setColorFilter(ThemeUtils.getAttrColor(this,
							R.attr.colorPrimary));

					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

					break;
				}

				default:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to both the local and the service playlist, saves it as PLAYLIST_MODE and
	 * shows the toast when it is non-empty. Turning shuffle on reshuffles the local playlist; the
	 * service playlist is reshuffled only when hasSameOrder says its order differs from the local
	 * one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if ((playlist == null) || !(audioPlaylist.hasSameOrder(playlist)))
				{
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_FILENAME, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((toast != null) && (toast.length() > 0))
		{
			showToast(toast);
		}
	}

	/**
	 * Sets the mode on the service, then on the local playlist, the indicator and the REPEAT_MODE
	 * preference that getRepeatMode reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_FILENAME, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toast != null) && (toast.length() > 0))
		{
			showToast(toast);
		}
	}

	/**
	 * Reuses one Toast, so a quick series of mode changes replaces the text instead of queueing
	 * new toasts.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The manager takes the playlist from its static current-playlist slot, so the slot must be
	 * set before the SAVE intent starts the service.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162612.PlaylistManager.action.SAVE", null, this, Audio162612_PlaylistManager.class);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio162612_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager gets the saved file name and the maximum accepted age; the outcome comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
	 */
	private void loadPlaylist(long ageInMillisecs)
	{
		Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162612.PlaylistManager.action.LOAD", null, this, Audio162612_PlaylistManager.class);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillisecs);
		startService(intent);
	}

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_BUSY = 3;

	/**
	 * The preference decides, with SEQUENTIAL when it is unset; valueOf throws on a stored name
	 * that is not a ShuffleMode. The playlist and service fallbacks run only if
	 * getSharedPreferences returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_FILENAME, MODE_PRIVATE);
		if (preferences != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.
					getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Same scheme as getShuffleMode, reading REPEAT_MODE and defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_FILENAME, MODE_PRIVATE);
		if (preferences != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(preferences.
					getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Creates the adapter on first use, with this activity as both row and context-menu listener,
	 * and later just swaps in the current playlist. It then scrolls to the row saved by
	 * saveListPosition (0 by default). With refreshPending set, it plays track 0 when the service
	 * is stopped, or paused on another playlist, and clears the flag.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio162612));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				int lastIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(lastIndex);
				}
			}
			if (refreshPending && (playlist != null) && (audioService != null))
			{
				boolean matches = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches))
				{
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}
}
