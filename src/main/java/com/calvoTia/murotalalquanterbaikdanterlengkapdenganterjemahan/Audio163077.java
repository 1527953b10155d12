/*
 * Runs an audio playlist screen: it shows the tracks in a RecyclerView, binds to AudioService for
 * playback and turns button, list and menu actions into intents sent to that service. Playback
 * feedback comes back through broadcasts that AudioServiceReceiver turns into seek bar, title and
 * play/pause updates, while progressUpdater polls the position once a second during playback. The
 * playlist is either built at once from resource arrays or obtained from
 * Audio163077_PlaylistManager through LOAD, EXPAND and SAVE intents, whose replies arrive at
 * PlaylistManagerReceiver and replace the playlist field. Row context menus share a track, show
 * its track info in managed dialogs, or export it as ringtone, notification or alarm sound after a
 * two-step write-settings then storage permission flow. Shuffle and repeat modes persist in a
 * named preferences file and are applied to both the local and the service playlist.
 */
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
 * Acts as click listener for the player controls and, through the two PlaylistAdapter interfaces,
 * receives row taps (onItemClick) and context menu requests (onCreateContextMenu) from the adapter
 * built in refreshTrackList.
 */
@SuppressWarnings("deprecation")
public class Audio163077 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener
{
  //  Constants
  //  ---------------------------------------------------------------------------


  private static final String PLAYLIST_MANAGER_ACTION = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163077.PlaylistManager";
  /**
   * File name handed to the playlist manager for LOAD, SAVE and EXPAND requests; the action
   * strings themselves are PLAYLIST_MANAGER_ACTION plus ".action.LOAD", ".action.SAVE" or
   * ".action.EXPAND".
   */
  protected static final String PLAYLIST_FILENAME = "Audio163077_playlist.json";
  /**
   * Passed to AudioCacheService.requestLoad as soon as the cache service connects.
   */
  private static final String CACHE_CONFIGURATION_FILENAME = "Audio163077_cache.dat";

  /**
   * Given to both playlist builders (onCreate and expandPlaylist) so the resource-built and the
   * expanded playlist carry the same id.
   */
  private static final String PLAYLIST_KEY = "Audio163077/playlist_593566_417767_163077";

  /**
   * Keys in the activity's private preferences written by savePlaylistState; the list index is
   * read back in refreshTrackList to restore the scroll position.
   */
  private static final String KEY_SAVED_LIST_INDEX = "listIndex";
  private static final String KEY_SAVED_PLAYER_STATE = "playerState";
  private static final String KEY_SAVED_CURRENT_TRACK = "currentTrack";

  /**
   * Bundle keys for the state saved in onSaveInstanceState and read back at the start of onCreate,
   * so an open track info dialog and its text survive recreation.
   */
  private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  /**
   * Remembers that the refresh spinner was requested before the options menu existed, so
   * onCreateOptionsMenu can expand it once the item is found.
   */
  private static final String KEY_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
  private static final String KEY_REFRESH_NEEDED = "NeedRefreshAction";
  private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String KEY_STATUS_TEXT = "StatusText";

  /**
   * Saves lastHtml, the URL of the last live stream whose info was shown with empty metadata;
   * differsFromLastHtml uses it to skip fetching that URL again.
   */
  private static final String KEY_BAD_7_HTML = "LastBad7Html";
  /**
   * Saves the item whose track info was still being fetched; on restore a non-null item makes
   * onCreate load the playlist with a maximum age of 0.
   */
  private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

  //  Static member variables
  //  ---------------------------------------------------------------------------


  private static boolean sEnabledFlag = true;

  private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();


  //  Member variables
  //  ---------------------------------------------------------------------------


  private AudioServiceReceiver audioServiceReceiver;

  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * True from the bindService request until onStop clears it; together with serviceBound it stops
   * onStart from binding a second time while a bind is still pending.
   */
  private boolean serviceBinding = false;
  /**
   * Set and cleared by cacheServiceConnection.
   */
  private boolean cacheBound;

  /**
   * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is true when the
   * playlist comes from the playlist manager.
   */
  private boolean refreshNeeded;
  /**
   * Set by showRefreshAction when there is no menu item yet, read and acted on in
   * onCreateOptionsMenu, and saved across recreation.
   */
  private boolean progressWhenReady;
  private MenuItem refreshMenuItem;
  boolean showingTrackInfo;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;

  protected RecyclerView trackList;
  protected LinearLayoutManager layoutManager;

  /**
   * URL of the last live stream shown with empty metadata, set in showTrackInfoAsync and saved in
   * the bundle.
   */
  volatile String lastHtml;
  /**
   * Text fields of DIALOG_TRACK_INFO: filled by showTrackInfo, shown by onPrepareDialog and saved
   * and restored with the instance state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll of the dialog's description, captured in onSaveInstanceState and applied in
   * onPrepareDialog; a newly shown dialog resets it to 0.
   */
  int trackInfoScrollY;
  /**
   * Item whose info is being fetched; set before showDialog(DIALOG_GETTING_TRACK_INFO) starts the
   * fetch in onPrepareDialog, and cleared when the result arrives, on cancel or on an asset open
   * failure.
   */
  AudioItem pendingTrackInfoItem;

  /**
   * True when Playlist.isExpandable reports that the track arrays need the playlist manager;
   * onRestart and onStop only talk to the manager in that case.
   */
  private boolean playlistExpandable;

  /**
   * When true, the next refreshTrackList or service connection starts track 0; onCreate resets it
   * to false.
   */
  private boolean pendingRefresh;
  /**
   * The playlist shown in the list; replaced by manager broadcasts and by the service's own
   * instance when the two match on connect.
   */
  private Playlist playlist;

  private SeekBar seekBar;
  private TextView totalTimeView;
  private TextView currentTimeView;
  private TextView trackTitleView;

  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Toolbar colour from the last swatch that was not -1; also painted behind the music controls.
   */
  private int toolbarColor;
  /**
   * -1 means not resolved yet; onCreate fills it from ThemeHelper.getThemeId, and the share
   * actions use it to name the theme when a track gives no label.
   */
  int accentColor = -1;

  /**
   * Taken from the binder in onServiceConnected and set to null in onDestroy, so the code checks
   * it for null before using it.
   */
  private AudioService audioService;
  /**
   * Filled by cacheServiceConnection; while it is null the cache and delete menu actions start
   * AudioCacheService with an intent instead of calling it.
   */
  private AudioCacheService audioCacheService;
  private CacheHandle cacheConnection;

  /**
   * Last text passed to setTrackTitle; saved in the bundle and compared with the no_track string
   * when playback stops.
   */
  private String statusText;

  /**
   * Created with the activity on the main thread; task callbacks post through it so dialog changes
   * run on that thread.
   */
  private final Handler handler = new Handler();

  /**
   * Set by onServiceConnected and cleared by onServiceDisconnected and onStop; playTrackAt binds
   * again when it is false.
   */
  private boolean serviceBound = false;

  /**
   * These flags control both whether onCreateContextMenu adds an entry and whether
   * onContextItemSelected acts on it.
   */
  private boolean shareMenuEnabled = true;
  private boolean ringtoneMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  /**
   * When false, onCreateOptionsMenu removes the share item from the menu.
   */
  private boolean shareIconVisible = true;

  /**
   * Display rotation recorded in onCreate, or -1 if no display was returned.
   */
  private int lastRotation = -1;

  /**
   * themeColor tints controls and active indicators, and iconTint tints inactive indicators;
   * applyThemeColor replaces both defaults.
   */
  private int themeColor = 0xDFFFFFFF;
  private int iconTint = 0xDFFFFFFF;

  /**
   * Refreshed from PodcastPreferences at each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * One Toast reused by showToast, so fast toggles change the text of the same toast instead of
   * building a new one each time.
   */
  private Toast toast = null;


  //  Activity lifecycle
  //  ---------------------------------------------------------------------------


  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }


  @Override
  protected boolean isParentReachable()
  {
    return parentHelper.isReachable(this, "material");
  }


  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }


  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }


  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }


  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio163077_activity_title);
  }


  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }


  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor)
  {
    // -1 means the swatch gave no toolbar colour, in which case the previous colour and the
    // controls background stay as they were.
    if (toolbarColor != -1)
    {
      this.toolbarColor = toolbarColor;

      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null)
      {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }

    // A statusBarColor of -1 makes applyThemeColor fall back to the toolbar theme's primary
    // colour.
    applyThemeColor(statusBarColor);
  }


  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }


  @Override
  protected void onUserLeaveHint()
  {
  }


  /**
   * Builds the two managed dialogs by id; the track info view is kept in trackInfoView so
   * onPrepareDialog and onSaveInstanceState can reach its children.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      case DIALOG_TRACK_INFO:
        final Context context = this;
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(context).setCancelable(true)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              // OK and cancel both clear the flag, so the next saved state does not reopen the
              // dialog.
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
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // The check matters because after a result has arrived trackInfoTask is already null;
            // otherwise the fetch is cancelled and the dialog removed so the next showDialog
            // builds a fresh one.
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  private View trackInfoView;

  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;


  /**
   * Runs each time showDialog shows a dialog: for track info it copies the stored fields into the
   * views, and for the progress dialog it starts fetching the info for pendingTrackInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO)
    {
      // The fields are filled only while showingTrackInfo is set, so a dialog restored after being
      // dismissed keeps whatever it showed last.
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          // A null or empty title shows the track_has_no_title string instead.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            titleText.setText(trackInfoTitle);
          else
            titleText.setText(getString(R.string.track_has_no_title));
        }

        showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        if (showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text,
          trackInfoDescription))
        {
          //  Restore the saved scroll position of the track info
          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null)
          {
            // Posted so the scroll runs after the dialog's views have been laid out; a scrollTo
            // before layout would have no content to scroll.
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
    }
    else if (id == DIALOG_GETTING_TRACK_INFO)
    {
      // A null item means there is nothing to fetch, so the progress dialog is removed on the next
      // handler turn instead of staying up.
      final AudioItem audioItem = pendingTrackInfoItem;
      if (audioItem != null)
      {
        // Live streams fetch stream metadata from the item URL; other items go through the asset
        // or remote metadata task, whose listener ignores the result.
        if (audioItem.type.isLiveStream())
        {
          // If this URL already gave empty metadata last time (lastHtml), no fetch is started and
          // the dialog shows the item's own title and description straight away.
          if (differsFromLastHtml(audioItem.url))
          {
            pendingTrackInfoItem = audioItem;
            MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener()
            {
              @Override
              public void onMetadataLoaded(TrackMetadata metadata)
              {
                showTrackInfoAsync(audioItem, metadata);
              }
            };
            MetadataFetchTask task = new MetadataFetchTask(listener);
            // Stored so the progress dialog's cancel listener and onDestroy can cancel the running
            // fetch.
            trackInfoTask = task;
            task.execute(new String[] { audioItem.url });
          }
          else
          {
            showTrackInfoAsync(audioItem, TrackMetadata.empty());
          }
        }
        else
        {
          pendingTrackInfoItem = audioItem;
          TrackInfoListener listener = new TrackInfoListener()
          {
            @Override
            public void onTrackInfo(TrackInfo info)
            {
              // The file's tags are not shown: the dialog gets no stream metadata.
              showTrackInfoAsync(audioItem, TrackMetadata.empty());
            }
          };
          // Asset paths are prefixed with the playlist folder when one is set: folder "audio" and
          // URL "a.mp3" open "audio/a.mp3"; a null or empty folder opens "a.mp3".
          if (audioItem.isAsset())
          {
            AssetMetadataTask task = new AssetMetadataTask(listener);
            trackInfoTask = task;
            try
            {
              String uri = audioItem.url;
              String folder = playlist != null ? playlist.folder : null;
              String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
              task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            }
            catch (IOException exception)
            {
              exception.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (handler != null)
              {
                handler.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    showTrackInfoAsync(audioItem, TrackMetadata.empty());
                  }
                });
              }
            }
          }
          else
          {
            // Items that are neither live streams nor assets are read from their URL by
            // RemoteMetadataTask.
            RemoteMetadataTask task = new RemoteMetadataTask(listener);
            trackInfoTask = task;
            task.execute(new String[] { audioItem.url });
          }
        }
      }
      else if (handler != null)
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


  //  Shows or hides one heading/line/text group of the track info dialog.
  //  Returns true if the text view was found and filled.
  private boolean showTrackInfoField(int headingId, int lineId, int textId, String text)
  {
    // Assumes trackInfoView is not null; the only caller, onPrepareDialog, checks this first.
    View heading = trackInfoView.findViewById(headingId);
    View line = trackInfoView.findViewById(lineId);
    TextView textView = (TextView)trackInfoView.findViewById(textId);
    if (text != null && text.length() > 0)
    {
      if (heading != null)
        heading.setVisibility(View.VISIBLE);
      if (line != null)
        line.setVisibility(View.VISIBLE);
      if (textView != null)
      {
        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
        return true;
      }
    }
    else
    {
      if (heading != null)
        heading.setVisibility(View.GONE);
      if (line != null)
        line.setVisibility(View.GONE);
      if (textView != null)
        textView.setVisibility(View.GONE);
    }
    return false;
  }


  /**
   * Inflates the player controls, wires the buttons and list, restores saved state, then either
   * builds the playlist from resources or asks the playlist manager for it, and finally applies
   * the theme colours.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio163077_activity_title);

    // The stub is inflated from music_controls; NO_ID leaves the inflated layout with its own root
    // id instead of giving it the stub's id.
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(View.NO_ID);
      View controls = controlsStub.inflate();
      if (controls == null)
      {
        controlsStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
    {
      shuffleIndicator.setOnClickListener(this);
    }

    ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
    {
      repeatIndicator.setOnClickListener(this);
    }

    trackList = (RecyclerView)findViewById(R.id.recycler);
    trackList.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(layoutManager);

    // Resolved once; a value already set from an earlier pass is kept.
    if (accentColor == -1)
    {
      accentColor = ThemeHelper.getThemeId(this);
    }

    boolean hasTrackInfo = false;
    if (savedInstanceState != null)
    {
      showingTrackInfo =  savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
      lastHtml =          savedInstanceState.getString(KEY_BAD_7_HTML);
      pendingTrackInfoItem = savedInstanceState.getParcelable(
        KEY_GETTING_TRACK_INFO);
      // True when a track info fetch was pending or the info dialog was open; it forces the
      // playlist load below to use a maximum age of 0.
      hasTrackInfo = (pendingTrackInfoItem != null) ? true : showingTrackInfo;
      trackInfoTitle =        savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
      trackInfoAlbum =        savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
      trackInfoArtist =       savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
      trackInfoYear =         savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
      trackInfoShoutcast =    savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
      trackInfoDescription =  savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY =      savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
      statusText =            savedInstanceState.getString(KEY_STATUS_TEXT);
      // Puts the last status text back into the title view.
      if (statusText != null)
        setTrackTitle(statusText);

      progressWhenReady =     savedInstanceState.getBoolean(KEY_PROGRESS_WHEN_READY);
      refreshNeeded =         savedInstanceState.getBoolean(KEY_REFRESH_NEEDED);
      playlistExpandable =    savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
      // The pending sound type and track index are restored so a permission or settings result
      // that arrives after recreation still knows which track to export.
      pendingPermissionRequest = savedInstanceState.getInt("PendingRequestCode", -1);
      pendingPermissionAction = savedInstanceState.getInt("PendingTrackIndex", -1);
    }

    pendingRefresh = false;
    // When the manager is already loading or expanding, no new request is sent; its broadcast will
    // deliver the playlist to PlaylistManagerReceiver.
    if (!Audio163077_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio163077_track_types, R.array.Audio163077_track_files);
      if (playlistExpandable)
      {
        refreshNeeded = true;
        // One day in milliseconds: 1 * 24 * 60 * 60 * 1000 = 86,400,000.
        long maxAge = 1 * 24 * 60 * 60 * 1000;
        if (showingTrackInfo || hasTrackInfo)
          maxAge = 0;
        startPlaylistLoad(maxAge);
      }
      else
      {
        // Non-expandable playlists are built at once from the four resource arrays, with the saved
        // shuffle and repeat modes, and shown without going through the manager.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = PLAYLIST_KEY;
        Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
          R.array.Audio163077_track_files,
          R.array.Audio163077_track_titles,
          R.array.Audio163077_track_descriptions,
          R.array.Audio163077_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = loadShuffleMode();
        resourceBuilder.repeatMode = loadRepeatMode();
        resourceBuilder.className = getClass().getName();
        playlist = resourceBuilder.build();

        refreshTrackList();
      }
    }
    else
    {
      // Only a fresh start needs these values here; after recreation they were already restored
      // from the bundle.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio163077_track_types, R.array.Audio163077_track_files);
        refreshNeeded = playlistExpandable;
      }

      // Shows the spinner while an expansion started earlier is still running.
      if (Audio163077_PlaylistManager.isExpanding(this))
      {
        showRefreshAction();
      }
    }

    // Makes the volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.attach(this, adLayout);

    WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null)
      lastRotation = display.getRotation();

    // -1 asks applyThemeColor for the toolbar theme's primary colour.
    applyThemeColor(-1);
  }


  /**
   * Each entry uses the row index as item id and the action as group id; onContextItemSelected
   * reads the position back from getItemId and switches on getGroupId.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int index)
  {
    // An invalid index or a missing playlist leaves the menu empty.
    if (playlist != null && playlist.isValidIndex(index))
    {
      AudioItem item = playlist.getItem(index);
      // With no item at the index, the header falls back to a generic title and the info entry is
      // left out, but the sound and share entries are still added.
      if (item != null)
      {
        menu.setHeaderTitle(item.title);

        //  Track info
        menu.add(MENU_GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
      }
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      //  Ringtone
      if (ringtoneMenuEnabled)
      {
        // The ringtone entry is only offered when the device reports a phone radio.
        if (hasPhoneService())
        {
          menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
      }

      //  Notification sound
      if (notificationMenuEnabled)
      {
        menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
      }

      //  Alarm sound
      if (alarmMenuEnabled)
      {
        menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
      }

      //  Share
      if (shareMenuEnabled)
      {
        menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
      }
    }
  }


  /**
   * Values 1, 2 and 3 are also used as permission request codes and as the sound type in
   * requestExportPermission and onRequestPermissionsResult, so changing them changes that mapping
   * too.
   */
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION = 2;
  private static final int MENU_GROUP_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_INFO = 6;

  /**
   * Cache and playback row actions handled in onContextItemSelected.
   */
  private static final int MENU_GROUP_CACHE = 11;
  private static final int MENU_GROUP_UNCACHE = 12;
  private static final int MENU_GROUP_CANCEL_CACHE = 13;
  private static final int MENU_GROUP_PLAY_FROM_CONTEXT = 14;
  private static final int MENU_GROUP_RESTART_FROM_CONTEXT = 15;
  private static final int MENU_GROUP_PAUSE_FROM_CONTEXT = 16;
  private static final int MENU_GROUP_STOP_FROM_CONTEXT = 17;
  private static final int MENU_GROUP_MARK_AS_NOT_PLAYED_FROM_CONTEXT = 18;
  private static final int MENU_GROUP_DELETE_FROM_CONTEXT = 19;


  /**
   * The row position comes from the menu item id set in onCreateContextMenu; -1 means the item did
   * not come from a row menu and is passed to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean handled = true;
    final int position = item.getItemId();

    if (position == -1)
      return super.onContextItemSelected(item);

    AudioItem audioItem;
    switch (item.getGroupId())
    {
      // Ringtone, notification and alarm share one flow: write-settings permission first
      // (requestSettingsPermission), then storage permission (requestExportPermission), and only
      // then setAsSound.
      case MENU_GROUP_RINGTONE:
        if (ringtoneMenuEnabled)
        {
          if (canWriteSettings())
            requestExportPermission(MENU_GROUP_RINGTONE, position);
          else
            requestSettingsPermission(MENU_GROUP_RINGTONE, position);
        }
        break;
      case MENU_GROUP_NOTIFICATION:
        if (notificationMenuEnabled)
        {
          if (canWriteSettings())
            requestExportPermission(MENU_GROUP_NOTIFICATION, position);
          else
            requestSettingsPermission(MENU_GROUP_NOTIFICATION, position);
        }
        break;
      case MENU_GROUP_ALARM:
        if (alarmMenuEnabled)
        {
          if (canWriteSettings())
            requestExportPermission(MENU_GROUP_ALARM, position);
          else
            requestSettingsPermission(MENU_GROUP_ALARM, position);
        }
        break;
      // The share text comes from buildListeningLabel; when that is empty it names the theme
      // through the listening_to string.
      case MENU_GROUP_SHARE:
        if (shareMenuEnabled)
        {
          Intent shareIntent;
          if (playlist != null)
          {
            audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
              String prefix = buildListeningLabel(audioItem);

              if (prefix.length() == 0)
              {
                prefix = getString(R.string.listening_to, ThemeHelper.getThemeName(this, accentColor));
              }
              String text = prefix;
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              shareIntent = null;
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            shareIntent = null;
          }

          if (shareIntent != null)
          {
            startActivity(shareIntent);
          }
        }
        break;
      // Only records the item and shows the progress dialog; the fetch itself starts in
      // onPrepareDialog.
      case MENU_GROUP_INFO:
        if (playlist != null)
        {
          audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            audioItem.type.isLiveStream();
            pendingTrackInfoItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      case MENU_GROUP_CACHE:
        if (playlist != null)
        {
          AudioItem atItem = playlist.getItem(position);
          // Only cacheable items that are not live streams can be downloaded.
          if (atItem != null && atItem.isCacheable() && !atItem.type.isLiveStream())
          {
            // Calls the bound service directly with true as the third argument; the unbound path
            // sends DOWNLOAD with the AUTOPLAY extra set to true.
            if (audioCacheService != null)
            {
              audioCacheService.download(atItem.url, false, true);
            }
            else
            {
              Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", atItem.url);
              intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
              startService(intent);
            }

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
      // Same as the cache action but with false in place of true, both in the direct call and in
      // the AUTOPLAY extra.
      case MENU_GROUP_UNCACHE:
        if (playlist != null)
        {
          AudioItem atItem = playlist.getItem(position);
          if (atItem != null && atItem.isCacheable() && !atItem.type.isLiveStream())
          {
            if (audioCacheService != null)
            {
              audioCacheService.download(atItem.url, false, false);
            }
            else
            {
              Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", atItem.url);
              intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      case MENU_GROUP_CANCEL_CACHE:
        // Cancelling needs the bound cache service; there is no intent fallback here.
        if (playlist != null && audioCacheService != null)
        {
          AudioItem atItem = playlist.getItem(position);
          if (atItem != null)
          {
            audioCacheService.cancelDownload(atItem.url);
          }
        }
        break;
      case MENU_GROUP_PLAY_FROM_CONTEXT:
        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case MENU_GROUP_RESTART_FROM_CONTEXT:
        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      // Pause and stop are sent only when the row is the current track of the playlist the service
      // is playing; auto-play is turned off first.
      case MENU_GROUP_PAUSE_FROM_CONTEXT:
        if (audioService != null && playlist != null &&
          (playlist.matches(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(position)))
        {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);

          Intent intent = new Intent(audioService.getPauseAction(), null,
            Audio163077.this, audioService.getClass());
          startService(intent);
        }
        break;
      case MENU_GROUP_STOP_FROM_CONTEXT:
        if (audioService != null && playlist != null &&
          (playlist.matches(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(position)))
        {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getStopAction(), null,
            Audio163077.this, audioService.getClass());
          startService(intent);
        }
        break;
      // For the service's current track this seeks to 0 and clears the cached progress; for other
      // rows it only clears the cached progress, and only if the cache service is bound.
      case MENU_GROUP_MARK_AS_NOT_PLAYED_FROM_CONTEXT:
        if (audioService != null && playlist != null)
        {
          boolean notify = false;
          if (playlist.matches(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(position))
          {
            notify = true;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null)
            {
              audioCacheService.setProgress(playlist.getUri(position), 0);
            }
          }
          else if (audioCacheService != null)
          {
            notify = true;
            audioCacheService.setProgress(playlist.getUri(position), 0);
          }
          // The list is redrawn only when something was reset, so progress shown in the rows
          // follows the change.
          if (notify)
          {
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case MENU_GROUP_DELETE_FROM_CONTEXT:
        if (playlist != null)
        {
          AudioItem atItem = playlist.getItem(position);
          if (atItem != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.deleteItem(atItem.url);
            }
            else
            {
              Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", atItem.url);
              startService(intent);
            }
          }
        }
        break;
      default:
        handled = super.onContextItemSelected(item);
        break;
    }
    return handled;
  }


  /**
   * The sound type and position are stored first because the permission result callback only gets
   * the request code; with permission already granted the export runs at once and the pending pair
   * is cleared.
   */
  private void requestExportPermission(int soundType, int position)
  {
    pendingPermissionRequest = soundType;
    pendingPermissionAction = position;
    boolean hasPermission = (ContextCompat.checkSelfPermission(this,
      android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    if (!hasPermission)
    {
      // When Android asks for a rationale, a dialog explains the request first, and only its OK
      // button issues the permission request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                // The request code is the pending sound type (1, 2 or 3), which
                // onRequestPermissionsResult maps back to a RingtoneManager type.
                ActivityCompat.requestPermissions(Audio163077.this,
                  new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                  pendingPermissionRequest);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingPermissionRequest = -1;
                pendingPermissionAction = -1;
                break;
              default:
                pendingPermissionRequest = -1;
                pendingPermissionAction = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingPermissionRequest = -1;
            pendingPermissionAction = -1;
          }
        };
        showPermissionDialog(message, listener, cancelListener);
      }
      else
      {
        // Without a rationale the permission is requested directly, using the sound type as the
        // request code.
        ActivityCompat.requestPermissions(this,
          new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
          soundType);
      }
    }
    else
    {
      // Maps the menu group values to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm;
      // other values do nothing.
      switch (soundType)
      {
        case 1:
          setAsSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingPermissionRequest = -1;
      pendingPermissionAction = -1;
    }
  }


  /**
   * The same click listener serves both buttons and tells them apart by the which argument.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener)
  {
    Context context = this;
    new AlertDialog.Builder(context)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }


  /**
   * Sound type and row index of an export waiting for a permission; -1 means none. They are read
   * by onActivityResult and onRequestPermissionsResult and saved across recreation.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionAction = -1;


  /**
   * Defaults to true when no TelephonyManager is returned; it becomes false only when the phone
   * type is PHONE_TYPE_NONE.
   */
  private boolean hasPhoneService()
  {
    boolean hasPhoneService = true;
    TelephonyManager telephonyManager =
      (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null)
    {
      int phoneType = telephonyManager.getPhoneType();
      if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
      {
        hasPhoneService = false;
      }
    }
    return hasPhoneService;
  }


  /**
   * Title "T", artist "A", album "B" and uri "u" give "T (A, B) u". With no title only the uri is
   * used. A non-empty result is wrapped in the listening_to string.
   */
  private String buildListeningLabel(AudioItem audioItem)
  {
    String label = "";

    if (audioItem != null)
    {
      String title = audioItem.title;
      if (title != null && title.length() > 0)
      {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        // Only present parts go inside the parentheses: artist and year give "T (A, 2001)", year
        // alone gives "T (2001)", and none gives just "T".
        if (hasArtist || hasAlbum || hasYear)
        {
          title += " (";
          if (hasArtist)
          {
            title += artist;
            if (hasAlbum)
            {
              title += ", " + album;
            }
            if (hasYear)
              title += ", " + year;
          }
          else if (hasAlbum)
          {
            title += album;
            if (hasYear)
              title += ", " + year;
          }
          else if (hasYear)
          {
            title += year;
          }
          title += ")";
        }
        // The URL is added after a space only for remote items; a local item gives "T (A, B)"
        // alone.
        if (audioItem.isRemote())
        {
          if (title.length() > 0)
            title += " ";
          title += audioItem.url;
        }
        label = title;
      }
      else
      {
        // Without a title the URL is used as the label whether the item is remote or not; a null
        // or empty URL leaves the label empty.
        String uri = audioItem.url;
        if (uri != null && uri.length() > 0)
          label = audioItem.url;
      }
    }

    // An empty label stays empty so that callers can substitute their own fallback text.
    if (label.length() > 0)
      label = getString(R.string.listening_to, label);

    return label;
  }


  @Override
  public final void onItemClick(int position)
  {
    // A negative position, such as -1, is ignored.
    if (position >= 0)
    {
      playTrackAt(position);

      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Reschedules itself every 1000 ms while the service reports playing and stops when it does not;
   * updateSeekBar starts it. A position of -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int progress = audioService.getPosition();
          if (progress != -1)
          {
            seekBar.setProgress(progress);
            setCurrentTimeText(formatTime(progress));
          }
          else
          {
            seekBar.setProgress(progress);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };


  /**
   * Cancelled and cleared in onStop.
   */
  private CacheRefreshTask cacheCheckTask;


  /**
   * Brings the cache service's per-track entries in line with the playlist and with what the
   * service is playing, off the main thread; returns true if any entry changed. The activity field
   * must be set before execute, since doInBackground reads it without a check.
   */
  final class CacheRefreshTask
    extends AsyncTask
  {
    Audio163077 activity;


    @Override
    protected Object doInBackground(Object[] params)
    {
      boolean hasTrack = false;

      // Without a playlist or a bound cache service, nothing is changed and false is returned.
      if (activity.playlist != null && activity.audioCacheService != null)
      {
        boolean enabled = CacheSettings.isCacheEnabled();
        boolean autoLoad = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null)
        {
          AudioItem audioItem;
          boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service plays another playlist, rows are compared with AudioItem.empty(), so
          // no row counts as the current one.
          if (samePlaylist)
            audioItem = activity.audioService.getCurrentItem();
          else
            audioItem = AudioItem.empty();

          int count = activity.playlist.size();
          // The loop also ends early once the task is cancelled.
          for (int i = 0; i < count && !isCancelled(); ++i)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.url;
              boolean isCurrentItem = item.matches(audioItem);

              if (activity.audioCacheService.contains(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  // A downloaded flag is cleared when caching is off or the cached file no longer
                  // exists on disk.
                  if (!enabled || !activityIsCached(activity, uri))
                  {
                    hasTrack = true;
                    activity.audioCacheService.setDownloaded(uri, false);
                  }
                }

                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, queued cacheable non-live items are downloaded now.
                if (autoLoad && state == CacheItem.CacheState.QUEUED)
                {
                  if (item.isCacheable() && !item.type.isLiveStream())
                    activity.audioCacheService.download(item.url, false, false);
                }
                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                {
                  // Rows still marked PLAYING or STREAMING that are not the service's current
                  // track are reset to STOPPED.
                  if (!samePlaylist || !isCurrentItem)
                  {
                    hasTrack = true;
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  }
                }
              }

              // The current row gets STREAMING, PLAYING or PAUSED from the service's state; a
              // stopped service leaves the row's status unchanged.
              if (samePlaylist && isCurrentItem)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    hasTrack = true;
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  }
                  else
                  {
                    hasTrack = true;
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                }
                else if (activity.audioService.isPaused())
                {
                  hasTrack = true;
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                }

              }
            }
          }
        }
        else
        {
          // Without a bound player service only the downloaded flags are checked.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.url;
              if (activity.audioCacheService.contains(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  if (!enabled || !activityIsCached(activity, uri))
                  {
                    hasTrack = true;
                    activity.audioCacheService.setDownloaded(uri, false);
                  }
                }
              }
            }
          }
        }
      }

      return new Boolean(hasTrack);
    }


    @Override
    protected void onPostExecute(Object result)
    {
      Boolean hasData = (Boolean) result;

      // The list is redrawn only when the task was not cancelled and at least one entry changed.
      if (!isCancelled() && hasData)
      {
        RecyclerView recyclerView = activity.trackList;
        if (recyclerView != null)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }


    @Override
    protected void onCancelled()
    {
    }
  }


  /**
   * True only when the cache service is bound, the URI is non-empty and the file at its cache path
   * exists.
   */
  private static boolean activityIsCached(Audio163077 activity, String uri)
  {
    return activity.audioCacheService != null && uri != null && uri.length() > 0 &&
      new File(activity.audioCacheService.getFilePath(uri)).exists();
  }


  /**
   * Creates the adapter the first time and later only swaps in the new playlist; it then scrolls
   * to the saved list index and, if pendingRefresh is set, may start track 0.
   */
  private void refreshTrackList()
  {
    if (trackList != null)
    {
      RecyclerView.Adapter adapter = trackList.getAdapter();
      if (adapter == null)
      {
        adapter = new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio163077);
        trackList.setAdapter(adapter);
      }
      else
      {
        // Assumes the adapter set on the list is the PlaylistAdapter created above.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
        if (playlistAdapter != null)
        {
          playlistAdapter.setPlaylist(playlist);
        }
      }

      SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
      if (sharedPrefs != null)
      {
        // Falls back to the top row (0) when no index was saved.
        int listIndex = sharedPrefs.getInt(KEY_SAVED_LIST_INDEX, 0);
        if (layoutManager != null)
        {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      if (pendingRefresh && playlist != null && audioService != null)
      {
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        // Starts track 0 only when the service is stopped, or is paused on a different
        // playlist.
        if (audioService.isStopped() ||
          (audioService.isPaused() && !samePlaylist))
        {
          playTrackAt(0);
        }
        pendingRefresh = false;
      }
    }
  }


  private static String getAnalyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }


  /**
   * Fills the dialog fields from the item and any stream metadata. With metadata, item title
   * "Radio" and song "Song" give "Radio", two line separators, then "Song"; the status, listeners,
   * peak, maximum and bitrate lines are joined with line separators. Artist, album and year are
   * set to "" so onPrepareDialog hides those fields.
   */
  private void showTrackInfo(AudioItem audioItem, TrackMetadata metadata)
  {
    String development = System.getProperty("line.separator");
    String title = "";
    String shoutCast = "";
    if (metadata != null && metadata != TrackMetadata.empty())
    {
      if (metadata.getSongTitle().length() > 0)
        title = audioItem.title + development + development +
          metadata.getSongTitle();
      else
        title = audioItem.title;

      // A non-zero online value shows the online status string, and 0 shows the offline one.
      String status = (metadata.online != 0)
                      ? getString(R.string.metadata_status_online)
                      : getString(R.string.metadata_status_offline);
      shoutCast = status + development;

      shoutCast = shoutCast + getString(R.string.metadata_current_listeners,
        metadata.currentListeners, metadata.uniqueListeners) + development;
      shoutCast = shoutCast + getString(R.string.metadata_peak_listeners,
        metadata.peakListeners) + development;
      shoutCast = shoutCast + getString(R.string.metadata_max_listeners,
        metadata.maxListeners) + development;
      shoutCast = shoutCast + getString(R.string.metadata_bitrate, metadata.bitrate);
    }
    else
    {
      title = audioItem.title;
      shoutCast = "";
    }

    String description = audioItem.description;

    trackInfoTitle = title;
    trackInfoShoutcast = shoutCast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = description;
  }


  /**
   * The running metadata fetch; it is null when none is running.
   */
  TrackInfoTask trackInfoTask;


  /**
   * Clears the pending state at once, then on the handler's thread removes the progress dialog,
   * fills the fields, resets the scroll to 0 and shows the info dialog.
   */
  void showTrackInfoAsync(AudioItem audioItem, TrackMetadata metadata)
  {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          showTrackInfo(audioItem, metadata);
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          // A live stream that gave no metadata is remembered in lastHtml, so asking again for the
          // same URL shows the dialog without a new fetch.
          if (audioItem.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty()))
            lastHtml = audioItem.url;
        }
      });
    }
  }


  /**
   * A null URI gives false, so such a live item is shown straight away with empty metadata.
   */
  private boolean differsFromLastHtml(String uri)
  {
    return uri != null && !uri.equals(lastHtml);
  }


  /**
   * False while the service is unbound or no playlist is set.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    boolean playingThisPlaylist = (audioService != null && playlist != null &&
      playlist.matches(audioService.getPlaylist()));
    return playingThisPlaylist;
  }


  /**
   * Looks the seek bar up again on each call because onStop drops the reference. The bar is
   * enabled only while the service plays this playlist; it then takes the track duration as its
   * maximum and starts progressUpdater during playback.
   */
  private void updateSeekBar()
  {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlayingCurrentPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());
          // The title is taken from the service only when the view reference is null, which is the
          // case after onStop or playTrackAt cleared it.
          if (trackTitleView == null)
            setTrackTitle(audioService.getNowPlayingText());
          int progress = audioService.getPosition();
          if (progress != -1)
          {
            seekBar.setProgress(progress);
            setCurrentTimeText(formatTime(progress));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          // A duration of -1 shows "0:00" as total time.
          if (duration != -1)
          {
            setTotalTimeText(formatTime(duration));
          }
          else
          {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser)
          {
            // Only drags by the user seek, and only when the service plays this playlist; changes
            // made by code pass through untouched.
            if (fromUser)
            {
              if (audioService != null)
              {
                if (isPlayingCurrentPlaylist())
                  audioService.seekTo(progress);

                setCurrentTimeText(formatTime(progress));
              }
            }
          }

          @Override
          public void onStartTrackingTouch(android.widget.SeekBar seekBar)
          {
          }

          @Override
          public void onStopTrackingTouch(android.widget.SeekBar seekBar)
          {
          }
        });
        boolean isPlaying = (audioService != null ? audioService.isPlaying() : false);
        updatePlayPauseButtons(isPlaying);
      }
      else
      {
        seekBar.setEnabled(false);
      }
    }
  }


  /**
   * Codes 1, 2 and 3 come from requestExportPermission; on a grant the stored track index is
   * exported as the matching sound type. The pending pair is cleared afterwards for every code,
   * granted or not.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSound(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
        }

        break;
      }
      case 2:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSound(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
        }

        break;
      }
      case 3:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSound(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
        }

        break;
      }
      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }

    pendingPermissionRequest = -1;
    pendingPermissionAction = -1;
  }


  @Override
  protected void onPause()
  {
    super.onPause();

    // Writes the scroll position and playback state to preferences each time the activity leaves
    // the foreground.
    savePlaylistState();

    retainingInstance = false;
  }


  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (pendingTrackInfoItem != null)
    {
      outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
    }
    outState.putString(KEY_BAD_7_HTML, lastHtml);

    //  Save track information state
    outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

    // The scroll position is read from the live dialog only while it is showing; otherwise the key
    // is left out and onCreate reads 0.
    if (showingTrackInfo)
    {
      if (trackInfoView != null)
      {
        final View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null)
        {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
        }
      }
    }
    outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

    //  Save if the progress indicator should be shown when the action item is ready
    outState.putBoolean(KEY_PROGRESS_WHEN_READY, progressWhenReady);

    //  Save if the refresh action should be enabled or not
    outState.putBoolean(KEY_REFRESH_NEEDED, refreshNeeded);

    //  Save if the playlist is expandable or not
    outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

    //  Save status text
    outState.putString(KEY_STATUS_TEXT, statusText);
    // Read back in onCreate under the same literal keys.
    outState.putInt("PendingRequestCode", pendingPermissionRequest);
    outState.putInt("PendingTrackIndex", pendingPermissionAction);
  }


  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }


  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }


  @Override
  protected void onResume()
  {
    super.onResume();
  }


  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Only manager-backed playlists are refreshed here: an EXPANDED status starts a new expansion,
    // SAVED reloads with a one-day maximum age, and other statuses do nothing.
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio163077_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        long maxAge = 1 * 24 * 60 * 60 * 1000;
        startPlaylistLoad(maxAge);
      }
    }
  }


  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    // Cancels any running track info fetch and stops the blink timer so neither touches the views
    // after destruction.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;

    audioService = null;
    blinkTimer.stop();
  }


  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }


  @Override
  protected void onStop()
  {
    super.onStop();

    // The playlist is handed to the manager to save, unless it is already saving or expanding.
    if (playlistExpandable &&
      !Audio163077_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }

    if (cacheCheckTask != null)
    {
      cacheCheckTask.cancel(true);
      cacheCheckTask = null;
    }

    // Unbinds a live or requested binding. serviceBinding is reset too, so onStart can bind again.
    if (serviceBound || serviceBinding)
    {
      // serviceConnection is the same object passed to bindService in onStart and playTrackAt.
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

    // Cleared so the views are looked up again after the next start.
    trackTitleView = null;
    seekBar = null;

    hideRefreshAction();
  }


  @Override
  protected void onStart()
  {
    // Mirrors onStop: binds the player service, registers the three receivers and refreshes the
    // seek bar. The service may not be connected yet, so onServiceConnected calls updateSeekBar
    // again.
    super.onStart();

    playerType = PodcastPreferences.getPlayMode(this);

    if (!serviceBound && !serviceBinding)
    {
      // Set before bindService so a second onStart before the connection arrives does not bind
      // again.
      serviceBinding = true;

      Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
      filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
      filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
      filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        registerAppReceiver(audioServiceReceiver, filter);
      }

    }

    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        registerAppReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163077.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163077.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163077.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        registerAppReceiver(playlistManagerReceiver, filter);
      }
    }

    updateSeekBar();
  }


  private boolean canWriteSettings()
  {
    boolean canWriteSettings = true;
    // Below Android 6.0 (M) writing system settings needs no runtime grant, so the result stays
    // true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }


  /**
   * Stores the pending export, then asks the user; OK opens the system screen for managing
   * write-settings for this package with request code 50, which onActivityResult handles.
   */
  private void requestSettingsPermission(int soundType, int position)
  {
    pendingPermissionRequest = soundType;
    pendingPermissionAction = position;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            pendingPermissionRequest = -1;
            pendingPermissionAction = -1;
            break;
          default:
            pendingPermissionRequest = -1;
            pendingPermissionAction = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingPermissionRequest = -1;
        pendingPermissionAction = -1;
      }
    };
    showPermissionDialog(message, listener, cancelListener);
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // After the settings screen closes, a granted write-settings permission moves on to the
    // storage permission step with the stored export; otherwise the pending export is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingPermissionRequest != -1 && pendingPermissionAction != -1)
        {
          requestExportPermission(pendingPermissionRequest, pendingPermissionAction);
        }
      }
      else
      {
        pendingPermissionRequest = -1;
        pendingPermissionAction = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }


  /**
   * Broadcasts are ignored unless the service is playing this activity's playlist.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!isPlayingCurrentPlaylist())
      {
        return;
      }

      if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action))
      {
        String stateString = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
        intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

        // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf throws for
        // any other value, including null.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state)
        {
          // Preparing shows the service's now-playing text, switches to the pause button, stops
          // the blinking and resets the time to 0:00.
          case Preparing:
            if (audioService != null)
            {
              String title = audioService.getNowPlayingText();
              setTrackTitle(title);
            }
            updatePlayPauseButtons(true);
            if (blinkTimer != null && currentTimeView != null)
            {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            if (seekBar == null)
            {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinkTimer != null && currentTimeView != null)
            {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // The title is cleared when playback stops, unless it already shows the no_track text.
            if (statusText != null &&
              !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          case Playing:
            updateSeekBar();

            updatePlayPauseButtons(true);
            if (blinkTimer != null && currentTimeView != null)
            {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          // While paused the current time blinks until the next Preparing, Playing or Stopped
          // state.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null)
              blinkTimer.start();
            break;
          default:
            break;
        }

        // The list is redrawn after each state change so the rows show the new state.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(formatTime(position));
        }
      }
      else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");

        // Empty text shows no_track; a stopped service whose title is not no_track gets a blank
        // title instead, as in the Stopped case above.
        if (text == null || text.length() == 0)
        {
          text = getString(R.string.no_track);
        }
        else if (audioService != null &&
          audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
          statusText != null &&
          !statusText.equals(getString(R.string.no_track)))
        {
          text = "";
        }

        setTrackTitle(text);
      }
      else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action))
      {
        // The service's error message replaces the title; a missing message leaves the title
        // unchanged.
        String error = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
        if (error != null)
        {
          setTrackTitle(error);
        }
      }
    }
  }


  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intention)
    {
      String action = intention.getAction();
      if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action);
      }
    }
  }


  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intention)
    {
    }
  }


  /**
   * Applies the playlist manager's replies: a loaded or expanded playlist replaces the playlist
   * field and is handed to the service; a failed load starts an expansion; an expansion error
   * hides the spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intention)
    {
      String action = intention.getAction();
      if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163077.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the playlist field is replaced: true when the service has no playlist or
        // holds one matching the old list.
        boolean samePlaylist = (audioService != null &&
          (audioService.getPlaylist() == null ||
            audioService.getPlaylist().matches(playlist)));
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        Playlist readPlaylist = Audio163077_PlaylistManager.getCurrentPlaylist();
        if (readPlaylist != null)
        {
          playlist = readPlaylist;
          // The modes saved in preferences override whatever the loaded file held.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          refreshTrackList();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          // A loaded playlist is saved again here; the EXPANDED branch skips this because
          // expandPlaylist already sends SAVE_AFTER_EXPANDING.
          savePlaylist();

          if (samePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updateSeekBar();

          if (audioService != null && isPlayingCurrentPlaylist())
          {
            // Restarts the blinking time if the service is paused on this playlist.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
              if (blinkTimer != null)
                blinkTimer.start();
            }
          }
        }
      }
      else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
      }
      else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163077.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean samePlaylist = (audioService != null &&
          (audioService.getPlaylist() == null ||
            audioService.getPlaylist().matches(playlist)));
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        Playlist readPlaylist = Audio163077_PlaylistManager.getCurrentPlaylist();
        if (readPlaylist != null)
        {
          playlist = readPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          refreshTrackList();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());

          if (samePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        hideRefreshAction();
      }
      else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163077.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intention.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has an
          // effect.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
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


  //  Keeps the current track of the service's playlist when a reloaded
  //  playlist replaces it, then hands the new playlist to the service.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Both callers assign the playlist field before calling, so here the field and newPlaylist are
    // the same object. The equals check therefore compares the service list with the incoming
    // list.
    if (audioService != null && newPlaylist != null)
    {
      // With no service playlist there is no current track to carry over, and the new list is
      // handed over as it is.
      Playlist list = audioService.getPlaylist();
      if (list != null)
      {
        if (!list.equals(playlist))
        {
          // A service list that does not match the new playlist is left in place, and the method
          // returns without giving the service the new list.
          if (!list.matches(newPlaylist))
            return;

          int currentIndex = list.getCurrentIndex();
          // If the service list's current index does not point at the service's current item, that
          // item is looked up in the new list by item and then by URL; for example, an item at
          // index 3 before and at 5 in the new list gives index 5.
          if (currentIndex == -1 || !AudioItem.areSame(list.getItem(currentIndex),
            audioService.getCurrentItem()))
          {
            AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null)
            {
              currentIndex = newPlaylist.indexOf(serviceItem);
              if (currentIndex == -1)
                currentIndex = newPlaylist.indexOfUri(serviceItem.url);
            }
            else
              currentIndex = -1;
          }
          if (newPlaylist.isValidIndex(currentIndex))
          {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // Copies the service's playback state so the new list reports the same state as the
        // service.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }


  /**
   * Expands the refresh item's action view when the menu item exists; otherwise it sets
   * progressWhenReady so onCreateOptionsMenu does it later.
   */
  private void showRefreshAction()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);

      progressWhenReady = false;
    }
    else
      progressWhenReady = true;
  }


  private void hideRefreshAction()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    progressWhenReady = false;
  }


  /**
   * Hands this playlist to the manager through setCurrentPlaylist before starting the SAVE action.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent(PLAYLIST_MANAGER_ACTION + ".action.SAVE", null,
      this, Audio163077_PlaylistManager.class);
    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio163077_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }


  /**
   * Moves the playlist's current index, then, if the adapter has an item at that index and the
   * service is known, gives the service this playlist and sends PLAY with the index. Nothing is
   * sent while audioService is null.
   */
  private void playTrackAt(int index)
  {
    if (playlist != null)
      playlist.setCurrentIndex(index);

    RecyclerView.Adapter adapter = trackList.getAdapter();
    AudioItem audioItem = adapter != null ? ((PlaylistAdapter)adapter).getItem(index) : null;
    if (audioItem != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(),
        null, this, audioService.getClass());
      intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);

      startService(intent);
      // Cleared so the next updateSeekBar takes the title from the service.
      trackTitleView = null;

      // After a disconnect serviceBound is false, so the same intent is used to bind again;
      // otherwise the seek bar is refreshed at once.
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      else
        updateSeekBar();
    }
  }


  /**
   * The time views are looked up on first use and cached until onStop clears currentTimeView's
   * neighbours.
   */
  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }


  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }


  /**
   * Each tick swaps the current-time view between visible and invisible; the timer runs while
   * playback is paused and is stopped in the Preparing, Playing and Stopped states and in
   * onDestroy.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        if (blinkOn)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        // Starting from false, the first tick hides the view and the next shows it again.
        blinkOn = !blinkOn;
      }
    }
  });


  private boolean blinkOn = false;


  /**
   * Registers with the manager a playlist carrying PLAYLIST_KEY, the saved modes and this class
   * name, then sends EXPAND with the four resource array ids and the file name, and shows the
   * spinner. The local playlist shadows the field, which only changes when PLAYLIST_EXPANDED
   * arrives.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent(PLAYLIST_MANAGER_ACTION + ".action.EXPAND", null,
      getApplicationContext(), Audio163077_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.id = PLAYLIST_KEY;
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = loadShuffleMode();
    builder.repeatMode = loadRepeatMode();
    builder.className = getClass().getName();
    Playlist playlist = builder.build();
    Audio163077_PlaylistManager.setCurrentPlaylist(playlist);

    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163077_track_files);
    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163077_track_titles);
    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163077_track_descriptions);
    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163077_track_types);
    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // Asks the manager to save after expanding, which is why the EXPANDED handler does not save.
    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshAction();
  }


  /**
   * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second starts an
   * expansion.
   */
  private void startPlaylistLoad(long maxAgeMilliseconds)
  {
    Intent intent = new Intent(PLAYLIST_MANAGER_ACTION + ".action.LOAD", null,
      this, Audio163077_PlaylistManager.class);
    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(intent);
  }


  private void updatePlayPauseButtons(boolean playing)
  {
    // Playing state counts only when the service plays this playlist; so true while another
    // playlist plays still shows the play button.
    playing = playing && isPlayingCurrentPlaylist();
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
    {
      // Exactly one of the two buttons is visible at a time.
      if (playing)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (playing)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }


  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      // The service is reached through the reference held by the binder.
      audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      serviceBound = true;

      updateSeekBar();
      if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
      {
        if (blinkTimer != null)
          blinkTimer.start();
      }

      //  Only set new playlist in the audio service if it isn't
      //  already set correctly.

      if (playlist != null && audioService != null)
      {
        Playlist serviceList = audioService.getPlaylist();
        // If the service already holds a non-empty playlist matching ours, its instance is adopted
        // for both the field and the adapter so both share one current index; an empty or missing
        // service list receives ours instead. A non-matching service list is left alone.
        if (serviceList != null && serviceList.size() != 0)
        {
          if (playlist.matches(serviceList))
          {
            playlist = serviceList;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(serviceList);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }

        // A refresh that waited for the connection starts track 0 now.
        if (pendingRefresh)
        {
          playTrackAt(0);
          pendingRefresh = false;
        }
      }

      updateShuffleIndicator(loadShuffleMode());
      updateRepeatIndicator(loadRepeatMode());
    }


    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };


  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      cacheBound = true;

      // Asks the cache service to load its configuration file once connected.
      audioCacheService.requestLoad(CACHE_CONFIGURATION_FILENAME);
    }


    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheConnection = null;
    }
  };


  private void setTrackTitle(String text)
  {
    // statusText is stored even when the title view is missing, so it is still saved with the
    // instance state.
    statusText = text;
    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(text);
  }


  private static String formatTime(int milliSeconds)
  {
    return TimeFormatter.format(milliSeconds);
  }


  /**
   * Saves the first fully visible row, or 0 when none is fully visible (-1), with the playlist's
   * playback state and current index; commit writes synchronously.
   */
  private void savePlaylistState()
  {
    if (layoutManager != null)
    {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1)
        listIndex = 0;
      SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
      if (sharedPrefs != null)
      {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        if (editor != null)
        {
          editor.putInt(KEY_SAVED_LIST_INDEX, listIndex);

          if (playlist != null)
          {
            editor.putString(KEY_SAVED_PLAYER_STATE, playlist.playbackState.name());
            editor.putInt(KEY_SAVED_CURRENT_TRACK, playlist.getCurrentIndex());

          }
          editor.commit();
        }
      }
    }
  }


  private void applyThemeColor(int color)
  {
    // -1 takes the primary colour of the toolbar theme; if the theme attribute is missing, the
    // previous themeColor is kept.
    if (color == -1)
    {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    }
    else
    {
      themeColor = color;
    }

    iconTint = themeColor;
    int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    // iconTint is the theme's inactive variant of themeColor, or themeColor itself when there is
    // no toolbar theme.
    if (themeResId != 0)
    {
      iconTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
    }

    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setTextColor(themeColor);

    TextView currentView = (TextView)findViewById(R.id.time_current);
    if (currentView != null)
      currentView.setTextColor(themeColor);

    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null)
      prevView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null)
      nextView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
      shuffleView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null)
      repeatView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

    TextView totalView = (TextView)findViewById(R.id.time_total);
    if (totalView != null)
      totalView.setTextColor(themeColor);
  }


  /**
   * Play sends the playlist and its current index to the service; prev and next use the service
   * while it plays this playlist, and otherwise only move the local index and redraw the list.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
          // Without a playlist the play request asks for index 0.
          int index = (playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);
          intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
          startService(intent);

          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getPauseAction(), null, this,
            audioService.getClass());
          startService(intent);
        }

      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null,
            this, audioService.getClass());
          startService(intent);
        }

      }
      else if (id == R.id.prev)
      {
        if (isPlayingCurrentPlaylist())
        {
          Intent intent = new Intent(audioService.getPreviousAction(),
            null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingCurrentPlaylist())
        {
          Intent intent = new Intent(audioService.getNextAction(),
            null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          String message = getString(R.string.audio_shuffle_is_on);
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
        }
        else
        {
          String message = getString(R.string.audio_shuffle_is_off);
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with its own
        // toast.
        switch (repeatMode)
        {
          case OFF:
            String message = getString(R.string.repeating_current_song);
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
            break;
          case ONE_TRACK:
            message = getString(R.string.repeating_all_songs);
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
            break;
          case ALL_TRACKS:
            message = getString(R.string.repeat_is_off);
            setRepeatMode(Playlist.RepeatMode.OFF, message);
            break;
          default:
            break;
        }
      }
    }
  }


  private void showToast(String message)
  {
    // Null or empty messages show no toast, which is how the menu handlers change modes silently.
    if (message != null && message.length() > 0)
    {
      // Lazy init:
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }


  /**
   * Applies the repeat mode to the service and the local playlist, updates the indicator and
   * stores the mode name under REPEAT_MODE in the shared preferences file.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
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

    // Save state:
    SharedPreferences sharedPrefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
    if (sharedPrefs != null)
    {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    showToast(toastMessage);
  }


  private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
  {
    // Turning shuffle on reshuffles the local playlist right away.
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
    if (serviceList != null)
    {
      serviceList.shuffleMode = mode;
      // The service list is reshuffled only when it does not already play in the order of this
      // playlist.
      if (mode == Playlist.ShuffleMode.SHUFFLE &&
        (playlist == null || !serviceList.hasSameOrder(playlist)))
        serviceList.shuffle();
    }
    updateShuffleIndicator(mode);

    // Save state:
    SharedPreferences sharedPrefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
    if (sharedPrefs != null)
    {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null)
      {
        // Stored under PLAYLIST_MODE, the key loadShuffleMode reads.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    showToast(toastMessage);
  }


  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      // SHUFFLE only changes the tint; the other cases also reset the drawable to the plain
      // shuffle icon.
      switch (mode)
      {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }


  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      // ONE_TRACK uses the repeat-one icon, and the other modes the plain repeat icon; active
      // modes use themeColor and OFF uses iconTint.
      switch (mode)
      {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          // This later setColorFilter call replaces the earlier one, so the icon ends up tinted
          // with themeColor.
          view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }


  /**
   * Reads REPEAT_MODE, defaulting to OFF; a stored name that is not a RepeatMode constant makes
   * valueOf throw. The fallback chain below runs only when no preferences object is returned.
   */
  private Playlist.RepeatMode loadRepeatMode()
  {
    Playlist.RepeatMode mode = null;
    SharedPreferences sharedPrefs = getSharedPreferences(
      "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
    if (sharedPrefs != null)
    {
      String defaultMode = Playlist.RepeatMode.OFF.name();
      mode = Playlist.RepeatMode.valueOf(sharedPrefs.getString(
        "REPEAT_MODE", defaultMode));
    }
    if (mode == null)
    {
      if (playlist != null)
        mode = playlist.repeatMode;
      else if (audioService != null)
        mode = audioService.getRepeatMode();
      else
        mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }


  /**
   * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; the playlist, service and SEQUENTIAL fallbacks
   * run only when no preferences object is returned.
   */
  private Playlist.ShuffleMode loadShuffleMode()
  {
    Playlist.ShuffleMode mode = null;
    SharedPreferences sharedPrefs = getSharedPreferences(
      "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
    if (sharedPrefs != null)
    {
      String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
      mode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString(
        "PLAYLIST_MODE", defaultMode));
    }
    if (mode == null)
    {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share item is pinned to the toolbar with its icon when visible and removed from the menu
    // otherwise.
    if (shareIconVisible)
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

    // The refresh item exists only for manager-backed playlists; a spinner requested earlier is
    // shown now that the item exists.
    if (refreshNeeded)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady)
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


  /**
   * Checks the shuffle and repeat submenu entries that match the modes saved in preferences.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item;
    item = menu.findItem(R.id.shuffle_mode);
    if (item != null)
    {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null)
      {
        MenuItem menuItem;
        int menuItemId;
        menuItemId = (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                      ? R.id.shuffle_mode_off
                      : R.id.shuffle_mode_on;
        menuItem = subMenu.findItem(menuItemId);
        if (menuItem != null)
          menuItem.setChecked(true);
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null)
    {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null)
      {
        MenuItem menuItem;
        int menuItemId;
        switch (loadRepeatMode())
        {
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
        menuItem = subMenu.findItem(menuItemId);
        if (menuItem != null)
          menuItem.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled = true;

    int itemId = menuItem.getItemId();
    switch (itemId)
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.stop:
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null,
            this, audioService.getClass());
          startService(intent);
        }
        break;
      // Repeat entries act only when a playlist exists; otherwise handled is false and the item
      // goes to super.
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else
          handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else
          handled = false;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else
          handled = false;
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        // handled stays false after changing the mode, so super.onOptionsItemSelected also
        // receives the item.
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.refresh:
        // The scroll position is saved before the playlist is expanded again.
        savePlaylistState();

        expandPlaylist();

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.share:
        {
          String title = "";
          // Prefers the service's now-playing text, skipping the no_track placeholder, and adds
          // the URL for a remote current item; without a track it uses the label of the playlist's
          // current item.
          if (audioService != null && audioService.hasTrack())
          {
            String trackTitle = audioService.getNowPlayingText();

            if (trackTitle != null && trackTitle.length() > 0 &&
              !trackTitle.equals(getString(R.string.no_track)))
            {
              title = getString(R.string.listening_to, trackTitle);
            }

            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.isRemote())
            {
              String urlMessage = currentItem.url;
              if (title.length() > 0)
                title += " ";
              title += urlMessage;
            }

          }
          else if (playlist != null && playlist.getCurrentIndex() != -1)
          {
            title = buildListeningLabel(playlist.getCurrentItem());
          }

          String prefix = title;
          if (prefix.length() == 0)
          {
            prefix = getString(R.string.listening_to, ThemeHelper.getThemeName(this, accentColor));
          }

          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_TEXT, prefix);
          startActivity(shareIntent);
        }
        break;
      default:
        handled = false;
        break;
    }

    return handled || super.onOptionsItemSelected(menuItem);
  }


  /**
   * Requires mounted external storage; live streams are refused, and ringtones are refused on
   * devices with no phone radio. Otherwise SetRingtoneService gets the item, the playlist folder
   * and the sound type.
   */
  private void setAsSound(int position, int soundType)
  {
    String state = Environment.getExternalStorageState();
    boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
    if (mounted)
    {
      AudioItem audioItem = null;
      if (playlist != null)
      {
        if (playlist.isValidIndex(position))
          audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
          if (audioItem.type.isLiveStream())
          {
            String soundTypeName = getSoundTypeName(soundType);
            String message = getString(R.string.unable_to_set_live_stream, soundTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
          else
          {
            boolean hasPhoneService = hasPhoneService();
            if (!hasPhoneService && soundType == RingtoneManager.TYPE_RINGTONE)
            {
              int message = R.string.unable_to_set_ringtone_on_wifi;
              Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            else
            {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", soundType);
              startService(intent);
            }
          }
        }
        else
        {
          int message = R.string.error_could_not_get_selected_item;
          Toast.makeText(Audio163077.this, message, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        int message = R.string.error_no_playlist;
        Toast.makeText(Audio163077.this, message, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      String soundTypeName = getSoundTypeName(soundType);
      String message = getString(R.string.unable_to_set_no_external_storage,
        soundTypeName);
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }


  /**
   * Only the three RingtoneManager types are accepted, and any other value throws
   * IllegalArgumentException; every caller in this class passes one of them.
   */
  private String getSoundTypeName(int soundType)
  {
    String result;
    switch (soundType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        result = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        result = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        result = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException(
          "Invalid type: " + soundType);
    }
    return result;
  }
}
