/*
 * Runs an audio playlist screen. It builds a playlist or loads one, shows it in a RecyclerView,
 * and passes playback to a bound AudioService, while a bottom bar with a seek bar, time labels,
 * play and pause, previous and next, shuffle and repeat mirrors the service's state. A playlist
 * that is not expandable is built at once from string-array resources. An expandable one goes
 * through the Audio162624_PlaylistManager service, which loads, expands and saves it and answers
 * with broadcasts handled by PlaylistManagerReceiver. Player changes come back through
 * AudioServiceReceiver broadcasts and through progressUpdater, which polls once a second while a
 * track plays. Shuffle and repeat modes are stored in one shared preferences file and read back on
 * every query. Context-menu actions either set a track as a ringtone, notification or alarm sound,
 * after a chain of permission steps whose request is parked in two fields, or fetch track details
 * shown in managed dialogs.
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

public class Audio162624 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Shared by every instance, because it is static; isParentReachable asks it whether the
   * "material" parent can be reached from this activity.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private static boolean flagReady = true;

  /**
   * Filled in by playerConnection once the binder arrives and cleared in onDestroy; every use is
   * null-checked, because broadcasts and clicks can arrive before the connection does.
   */
  private AudioService audioService = null;
  /**
   * True only between onServiceConnected and onServiceDisconnected or onStop; updateSeekBar runs
   * in playTrackAt only while it is set.
   */
  private boolean serviceBound = false;
  /**
   * Set as soon as a bind is requested, before any connection exists, so that a second onStart or
   * playTrackAt does not bind again while the first bind is pending; onStop clears it after
   * unbinding.
   */
  private boolean serviceStarted = false;

  /**
   * Set when cacheConnection connects. While it is null, the context-menu download and delete
   * actions instead start AudioCacheService with an intent.
   */
  private AudioCacheService cacheService = null;
  private boolean cacheBound = false;

  /**
   * Created while the activity is constructed, so its runnables run on the thread that built the
   * activity; metadata callbacks post their dialog work through it.
   */
  final private Handler handler = new Handler();
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The activity's own playlist. onServiceConnected may replace it with the service's matching
   * copy, and the playlist manager broadcasts may replace it with a loaded or expanded one, so
   * code holding an older reference can end up pointing at a different object.
   */
  private Playlist playlist;

  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private TextView trackTitleView;

  private MenuItem refreshMenuItem;
  private ImageButton playButton;
  private ImageButton pauseButton;

  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheHandle cacheSession;
  /**
   * Cancelled and dropped in onStop, so that a background pass does not outlive the visible
   * screen.
   */
  private CacheSyncTask cacheSyncTask;

  private Toast toast = null;
  private int toolbarColor;
  /**
   * Both colors start from this fixed value and are replaced by applyColorScheme, which runs at
   * the end of onCreate and again when the toolbar swatch is ready.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * Last text passed to setTrackTitle. It is saved in onSaveInstanceState so the restored screen
   * shows the same title, and AudioServiceReceiver compares it with the no_track string to decide
   * whether to clear the title.
   */
  private String statusText;

  /**
   * 1, 2 or 3 while a ringtone, notification or alarm request waits for a permission answer, and
   * -1 when none is pending; the value doubles as the request code passed to the system permission
   * dialog.
   */
  private int pendingRequestCode = -1;
  /**
   * Despite its name, this holds the playlist position of the track waiting to be set, not a
   * RingtoneManager type; -1 means nothing is pending. Both pending fields survive recreation
   * through the saved instance state.
   */
  private int pendingRingtoneType = -1;
  /**
   * When true, onCreateOptionsMenu keeps the refresh item; when false, it removes it. It is true
   * only for expandable playlists.
   */
  private boolean needRefresh;
  /**
   * Records a request to show refresh progress that arrived before the options menu existed, so
   * onCreateOptionsMenu can start it once refreshMenuItem is found.
   */
  private boolean startProgressWhenReady;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean configRetained;
  /**
   * -1 marks "not fetched yet", so onCreate reads the theme id only once per instance; share texts
   * pass it to ThemeHelper.getThemeName as a fallback.
   */
  int accentColor = -1;

  private View trackInfoView;
  /**
   * True while the track info dialog is meant to be visible; both of the dialog's buttons clear
   * it, and onSaveInstanceState keeps it so the dialog comes back after recreation.
   */
  boolean showingTrackInfo;
  /**
   * Item whose details are being fetched. onPrepareDialog reads it to start the fetch, and
   * showTrackInfo clears it once results arrive; being Parcelable, it survives recreation.
   */
  AudioItem pendingItem;
  /**
   * The running fetch task, kept so that cancelling the progress dialog or destroying the activity
   * can cancel it.
   */
  TrackInfoTask metadataTask;
  /**
   * Url of the last live stream shown without metadata. isNewHtml compares against it so that
   * asking again for the same stream skips the network fetch. It is volatile, yet the shown code
   * writes it only from the UI thread.
   */
  volatile String lastHtml;
  /**
   * Vertical scroll of the info dialog's scroll view, captured on save and applied again by
   * onPrepareDialog, so a rotated dialog reopens at the same spot.
   */
  int trackInfoScrollY;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;

  /**
   * When true, the first track is started once both the playlist and the service are ready;
   * onServiceConnected and refreshList each consume it and reset it to false.
   */
  private boolean pendingRefresh;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private boolean blinkVisible = false;
  /**
   * Whether the track arrays need expanding by the playlist manager instead of being built
   * directly; onRestart and onStop only talk to the manager when this is set.
   */
  private boolean playlistExpandable;
  /**
   * Display rotation captured at the end of onCreate.
   */
  private int displayRotation = -1;

  /**
   * These flags decide which context-menu entries onCreateContextMenu adds and which selections
   * onContextItemSelected acts on; showShareAction decides whether the toolbar share item is kept.
   */
  private boolean allowRingtone = true;
  private boolean allowNotificationSound = true;
  private boolean allowAlarmSound = true;
  private boolean allowShare = true;
  private boolean showShareAction = true;

  /**
   * Ids for the deprecated managed-dialog API: showDialog leads to onCreateDialog the first time
   * and to onPrepareDialog on every show, and removeDialog discards the cached instance.
   */
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int GET_TRACK_INFO_DIALOG = 3;

  /**
   * Flashes the elapsed-time label while playback is paused. Callers start it on the Paused state
   * and stop it on every other state, setting the label visible again each time.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // Each tick applies the current blinkVisible value and then flips it, so consecutive ticks
      // alternate between visible and invisible; with no label found yet, the tick does nothing.
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polling loop that keeps the seek bar and time label in step with the service. It reschedules
   * itself only while the service reports playing, so a pause or stop ends the loop, and
   * updateSeekBar restarts it.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar == null) {
        return;
      }

      // A position of -1 means the service has none, for example before a track is prepared, so
      // the label falls back to 0:00 instead of formatting -1.
      int position = audioService.getPosition();
      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTimeText(TimeFormatter.format(position));
      }
      else {
        seekBar.setProgress(position);
        setCurrentTimeText("0:00");
      }

      // Posting through the seek bar runs the next tick on the UI thread. Once onStop sets seekBar
      // to null, the early return above ends the loop at its next tick.
      if (audioService.isPlaying()) {
        // Postpone rerun of this runnable.
        seekBar.postDelayed(progressUpdater, 1000L);
      }
    }
  };

  /**
   * Player binding callback: it takes the service instance, syncs the seek bar, the blinker and
   * the playlist ownership between activity and service, and redraws the shuffle and repeat icons.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder is expected to be a ServiceBinder that carries a reference to the running
      // AudioService; any other binder type would fail the cast here.
      audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
      serviceBound = true;
      // Runs now because the seek bar could not be enabled or filled before the service was known.
      updateSeekBar();

      // Start the blinker if paused.
      if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }

      // Settles which playlist object both sides share. A matching, non-empty service playlist is
      // adopted; an empty or missing one is replaced with ours; a non-empty one that does not
      // match is left alone, and the activity keeps its own list.
      if ((playlist != null) && (audioService != null)) {
        Playlist svcPlaylist = audioService.getPlaylist();
        if ((svcPlaylist != null) && (svcPlaylist.size() != 0)) {
          // Adopting the service's object, instead of keeping ours, means the current index and
          // playback state the service already holds show up in the list straight away.
          if (playlist.matches(svcPlaylist)) {
            // Use the service's copy of the playlist and start at the first track.
            playlist = svcPlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Refresh the adapter so it has a current copy of the playlist.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(svcPlaylist);
            }
          }
        }
        else {
          // Service has no playlist, so just give it ours.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // A first-track start that was deferred until the service existed is carried out here and
        // then cleared, so it runs only once.
        if (pendingRefresh) {
          playTrackAt(0);
          pendingRefresh = false;
        }
      }

      // getShuffleMode and getRepeatMode read the stored preferences, so the icons match the saved
      // modes whatever the service holds.
      updateShuffleIconAndRepeat();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  /**
   * Cache binding callback: on connect it asks the cache service to load its state from the named
   * data file, and on disconnect it drops the session as well as the bound flag.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
      cacheBound = true;
      cacheService.requestLoad("Audio162624_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheSession = null;
    }
  };

  /**
   * Background pass that reconciles the cache service's entries with the playlist and the player.
   * It clears download flags for files that are gone or no longer wanted, starts queued downloads,
   * and rewrites playing, streaming, paused or stopped markers. It returns a Boolean telling
   * onPostExecute whether the list needs redrawing.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be assigned before execute, because doInBackground reads every piece of state through
     * this field without a null check.
     */
    Audio162624 activity;

    @Override
    final protected Object doInBackground(Object[] parms) {
      boolean changed = false;

      if ((activity.playlist == null) || (activity.cacheService == null)) {
        return new Boolean(changed);
      }

      // With caching off, every downloaded flag met below is cleared; with automatic download on,
      // QUEUED entries start downloading.
      boolean autoDelete = CacheSettings.isCacheEnabled();
      boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

      if (activity.audioService != null) {
        boolean isPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
        // The current item is looked up only when the service plays this same playlist; otherwise
        // a placeholder item stands in for it.
        AudioItem svcItem  = isPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();
        int size = activity.playlist.size();

        // Checking isCancelled on every pass lets cancel(true) in onStop end a long playlist scan
        // early.
        for (int i = 0; (i < size) && !isCancelled(); i++) {
          AudioItem item = activity.playlist.getItem(i);
          if (item == null) {
            continue; // continue for loop
          }

          String url = item.url;
          boolean isCurrent = item.matches(svcItem);

          // Only entries the cache service already knows are touched; playlist items without an
          // entry are skipped, except for the current-item status step below.
          if (activity.cacheService.contains(url)) {
            CacheItem cacheItem = activity.cacheService.getItem(url);
            if (cacheItem.downloaded) {
              // Example: caching is on but the cached file was deleted from disk, so
              // cacheFileExists returns false, the downloaded flag is cleared, and changed becomes
              // true.
              if (!autoDelete || !activity.cacheFileExists(url)) {
                activity.cacheService.setDownloaded(url, false);
                changed = true;
              }
            }

            CacheItem.CacheState cacheState = cacheItem.state;
            // A QUEUED entry starts a download only when automatic download is on; the two false
            // arguments match the queue-only download in the context menu.
            if (autoQueue && (cacheState == CacheItem.CacheState.QUEUED)) {
              // Live streams cannot be cached.
              if (item.isCacheable() && !item.type.isLiveStream()) {
                activity.cacheService.download(item.url, false, false);
              }
            }
            else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
              // A PLAYING or STREAMING marker on any item that is not the service's current one is
              // stale, so it is set to STOPPED.
              if (!isPlaylist || !isCurrent) {
                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
          }

          // Set status of current item, must do this last.
          if (isPlaylist && isCurrent) {
            // Streaming takes precedence over playing when the current item's status is written; a
            // player that is neither playing nor paused leaves the status as it was.
            if (activity.audioService.isPlaying()) {
              if (activity.audioService.isStreaming()) {
                activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                changed = true;
              }
              else {
                activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                changed = true;
              }
            }
            else if (activity.audioService.isPaused()) {
              activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
              changed = true;
            }
          }
        } // for
      }
      else {
        // Without a player service, only the download flags are reconciled, since no item can be
        // current.
        int size = activity.playlist.size();
        for (int i = 0; (i < size) && !isCancelled(); i++) {
          AudioItem item = activity.playlist.getItem(i);
          if (item == null) {
            continue; // continue for loop
          }
          String url = item.url;
          if (activity.cacheService.contains(url)) {
            CacheItem cacheItem = activity.cacheService.getItem(url);
            if (cacheItem.downloaded) {
              if (!autoDelete || !activity.cacheFileExists(url)) {
                activity.cacheService.setDownloaded(url, false);
                changed = true;
              }
            }
          }
        }
      }
      // Boxed because AsyncTask passes its result as an Object; onPostExecute unboxes it again.
      return new Boolean(changed);
    }

    @Override
    final protected void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // A cancelled task skips the redraw, because the activity may already be stopped; only an
      // actual change triggers notifyDataSetChanged.
      if (!isCancelled()) {
        if (changed && (activity.recyclerView != null)) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    final protected void onCancelled() {
    }
  }

  /**
   * False when there is no cache service or the url is null or empty; otherwise checks the file
   * path the cache service gives for that url.
   */
  private boolean cacheFileExists(String url) {
    return (cacheService != null) && (url != null) && (url.length() > 0) && new File(cacheService.getFilePath(url)).exists();
  }

  /**
   * requestCode 1, 2 or 3 selects ringtone, notification sound or alarm sound. position carries the
   * playlist position that setAsRingtone expects first. Both are parked in the pending fields so
   * an asynchronous permission answer can finish the job. Every path that ends the request resets
   * them to -1.
   */
  private void handleStoragePermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingRingtoneType = position;

    // Check for granted permission, ContextCompat
    // is here for backwards compatibility with Pre Android 6.0 devices.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Granted permission not found.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // This path shows an explanation first; only pressing OK goes on to the system permission
        // dialog.
        String message = getString(R.string.file_save_permission_request);
        showPermissionDialog(message,
            // OK or Cancel listener.
            new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              // The request code sent to the system is pendingRequestCode, so
              // onRequestPermissionsResult gets the same 1, 2 or 3 and reads the position from
              // pendingRingtoneType.
              case DialogInterface.BUTTON_POSITIVE:
                // Show the system permissions dialog.
                ActivityCompat.requestPermissions(Audio162624.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;

              // Cancel, any other button and the dialog's cancel listener all drop the parked
              // request, so a later permission answer has nothing to act on.
              case DialogInterface.BUTTON_NEGATIVE:
                // User cancelled.
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
                break;

              case DialogInterface.BUTTON_NEUTRAL:
              default:
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
                break;
            }
          }
        },
        // Cancel listener.
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // User cancelled.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
          }
        });
      }
      else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    }
    else {
      // Granted permission was found, we do not need to request it.
      switch (requestCode) {
        // Code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other code
        // falls through, and only the reset below runs.
        case 1: {
          setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setAsRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
      // With the permission already granted, the request finishes right here, so nothing stays
      // parked.
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved playlist file, no older than the given
   * age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled in
   * PlaylistManagerReceiver.
   */
  private void requestPlaylistLoad(long maxAgeMilliSecs) {
    Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162624.PlaylistManager.action.LOAD", null, this, Audio162624_PlaylistManager.class);
    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162624_playlist.json");
    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    this.startService(intent);
  }

  /**
   * True for a non-null value that differs from lastHtml. For example, lastHtml "a" with html "a"
   * gives false, and a null html always gives false.
   */
  private boolean isNewHtml(String html) {
    return (html != null) && !html.equals(lastHtml);
  }

  /**
   * Called from the metadata task callbacks. It clears the task and pending item right away and
   * then posts the UI work through the handler, so the dialog calls run on the handler's thread.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata meta) {
    metadataTask = null;
    pendingItem = null;

    if (handler != null) {
      Runnable updater = new Runnable() {
        @Override
        final public void run() {
          // The progress dialog is removed before the info dialog is shown, so the two never
          // stack.
          removeDialog(GET_TRACK_INFO_DIALOG);

          // Without metadata, the dialog shows only the item title and an empty stream section,
          // which onPrepareDialog then hides.
          if ((meta == null) || (meta == TrackMetadata.empty())) {
            trackTitle = item.title;
            trackShoutcast = "";
          } else {
            // Example: item title "Radio" with song title "Song" becomes "Radio", two line
            // separators, then "Song"; an empty song title leaves only "Radio".
            String lineSeparator = System.getProperty("line.separator");
            if (meta.getSongTitle().length() > 0) {
              trackTitle = item.title + lineSeparator + lineSeparator + meta.getSongTitle();
            } else {
              trackTitle = item.title;
            }
            // Builds five lines: online or offline status, then current and unique listeners, peak
            // listeners, maximum listeners and bitrate, each filled in from a string resource.
            trackShoutcast = (meta.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                + lineSeparator + getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners)
                + lineSeparator + getString(R.string.metadata_peak_listeners, meta.peakListeners)
                + lineSeparator + getString(R.string.metadata_max_listeners, meta.maxListeners)
                + lineSeparator + getString(R.string.metadata_bitrate, meta.bitrate);
          }
          // Artist, album and year are always emptied here, so those sections stay hidden in this
          // dialog.
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = item.description;

          // A freshly shown dialog starts scrolled to the top; only a restored dialog keeps an
          // earlier offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
          // For a live stream with no metadata, the url is remembered, so the next request for the
          // same stream skips the network fetch and shows the dialog straight away.
          if (item.type.isLiveStream() && ((meta == null) || (meta == TrackMetadata.empty()))) {
            lastHtml = item.url;
          }
        }
      };
      handler.post(updater);
    }
  }

  /**
   * Builds the screen: controls from a stub, click listeners, the list, restored state, then the
   * playlist, either built directly or requested from the manager. It ends with the volume stream,
   * the banner ad, the rotation and the colors.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio162624_activity_title);

    // Inflate toolbar_bottom controller.

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    // If the stub cannot inflate the controls layout, the stub itself is hidden.
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // The buttons are kept in fields so updatePlayPauseButtons can swap their visibility without
    // looking them up each time.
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

    // Set up a listener for the previous and next buttons.

    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // Set up a listener for the shuffle and repeat buttons.
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // The recycler view is assumed present: it is used without a null check here and in many later
    // methods.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Get accent color.
    if (accentColor == -1) {
      accentColor = ThemeHelper.getThemeId(this);
    }

    // Restore flags and data.
    boolean gettingTrackInfo;
    // Every key read here matches one written in onSaveInstanceState, and missing ints default to
    // -1 or 0.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastHtml = savedInstanceState.getString("LastBad7Html");
      pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
      pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

      // Track info was showing or still being fetched.
      gettingTrackInfo = (pendingItem != null) || showingTrackInfo;

      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // Puts back the title the bottom bar showed before recreation.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      gettingTrackInfo = false;
    }

    // Starts false on every creation; restored state never sets it.
    pendingRefresh = false;
    // While the manager is already loading or expanding, its broadcast will deliver the playlist,
    // so no new request is made.
    if (!Audio162624_PlaylistManager.isLoadingOrExpanding(this)) {
      // Decided from the track types and files arrays; Playlist.isExpandable makes the call.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio162624_track_types, R.array.Audio162624_track_files);
      if (playlistExpandable) {
        // Need to load a previously saved playlist.
        needRefresh = true;

        // While track info is involved, accept a saved playlist of any age.
        long ageLimit = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
        // 86400000 ms is 24 hours. If loading fails, the PLAYLIST_NOT_LOADED broadcast leads to
        // expandPlaylist.
        requestPlaylistLoad(ageLimit);
      }
      else {
        // A playlist that is not expandable is built at once from the four string arrays, with the
        // stored shuffle and repeat modes, and shown.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // expandPlaylist uses the same id, so both routes produce playlists under one identity.
        expander.id = "Audio162624/playlist_593566_417767_162624";
        expander = expander.fromResources(this, R.array.Audio162624_track_files, R.array.Audio162624_track_titles, R.array.Audio162624_track_descriptions, R.array.Audio162624_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        playlist = expander.build();
        refreshList();
      }
    }
    else {
      // No saved state to restore the flags from.
      if (savedInstanceState == null) {
        // Without saved state, the flags are worked out again from the resources.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio162624_track_types, R.array.Audio162624_track_files);
        needRefresh = playlistExpandable;
      }
      // Shows the refresh progress while an expansion is in flight; if the menu is not ready yet,
      // it is deferred.
      if (Audio162624_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Route any volume control request to the media stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Show banner ad.
    AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Save the initial orientation state.
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 tells applyColorScheme to take the active color from the toolbar theme.
    applyColorScheme(-1);
  }

  /**
   * Binds to the player once and registers the three broadcast receivers, each only if onStop has
   * cleared it, then syncs the seek bar.
   */
  @Override
  protected void onStart() {
    super.onStart();

    // The play mode is read again on every start, so a change made elsewhere takes effect when the
    // user returns.
    playerType = PodcastPreferences.getPlayMode(this);

    // Bind to the player service.
    if (!serviceBound && !serviceStarted) {
      // The flag is set before bindService, because the connection callback runs later;
      // PLAYER_TYPE 0 is sent with the start action.
      serviceStarted = true;
      Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
      this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Register broadcast receiver for player tasks.
    if (audioReceiver == null) {
      // Player broadcasts covered: state, now-playing text, position, track change and errors;
      // AudioServiceReceiver handles them.
      IntentFilter receiverFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
      receiverFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
      receiverFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
      receiverFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
      receiverFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
      receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        // Registration goes through the base class's registerAppReceiver, while onStop unregisters
        // with the plain unregisterReceiver.
        registerAppReceiver(audioReceiver, receiverFilter);
      }
    }

    // Register broadcast receiver for setting ringtone on playlist.
    if (ringtoneReceiver == null) {
      IntentFilter receiverFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
      receiverFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
      receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerAppReceiver(ringtoneReceiver, receiverFilter);
      }
    }

    // Register broadcast receiver for managing tasks.
    if (playlistReceiver == null) {
      IntentFilter receiverFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162624.PlaylistManager.broadcast.PLAYLIST_LOADED");
      receiverFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      receiverFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162624.PlaylistManager.broadcast.PLAYLIST_SAVED");
      receiverFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      receiverFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162624.PlaylistManager.broadcast.ERROR");
      receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerAppReceiver(playlistReceiver, receiverFilter);
      }
    }

    // Update the seek bar in case the player advanced while the activity was stopped.
    updateSeekBar();
  }

  /**
   * After a restart, an expandable playlist is synced with the manager's status: EXPANDED triggers
   * a fresh expansion, and SAVED reloads with a 24-hour age limit; any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio162624_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        requestPlaylistLoad(86400000L);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Saves the scroll position and track state on every pause, so refreshList can restore them
   * later.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistPosition();
    // Cleared here so that only a retain that follows this pause leaves it set.
    configRetained = false;
  }

  /**
   * Marks that the activity is being retained for a configuration change.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Ends the session: saves an expandable playlist, cancels the cache task, unbinds, unregisters
   * every receiver and drops view references, in that order.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // Skips saving while the manager is already saving or expanding, so a second save does not
    // overlap its work.
    if (playlistExpandable && !Audio162624_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // Cancel the cache sync task.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbind from the player service.
    if (serviceBound || serviceStarted) {
      // Unbinds when either flag is set, which also covers a bind that was requested but has not
      // connected yet.
      unbindService(playerConnection);
      serviceBound = false;
      serviceStarted = false;
    }

    // Stop listening to broadcasts from player.
    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    // Stop listening to broadcasts from setting ringtone.
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    // Stop listening to broadcasts from managing tasks.
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Release unneeded references to views.
    trackTitleView = null;
    // Nulling seekBar ends the progressUpdater loop at its next tick, and a null trackTitleView
    // makes updateSeekBar read the title again on the next start.
    seekBar = null;

    // Also clears startProgressWhenReady, so a menu built later does not show a stale progress
    // state.
    hideRefreshAction();
  }

  /**
   * Cancels any metadata fetch and stops the blinker, so neither touches a destroyed activity.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingItem = null;
    audioService = null;
    if (blinker != null) {
      blinker.stop();
    }
  }

  /**
   * Saves everything onCreate restores; the track info fields are saved even when no dialog is
   * showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Stored only when set; getParcelable on restore then yields null, which means no fetch is
    // pending.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }

    outState.putString("LastBad7Html", lastHtml);
    outState.putInt("PendingRequestCode", pendingRequestCode);
    outState.putInt("PendingRingtoneType", pendingRingtoneType);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read from the live dialog view only while it is showing; otherwise the
    // last recorded value is dropped.
    if (showingTrackInfo && (trackInfoView != null)) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceBundle) {
    super.onRestoreInstanceState(savedInstanceBundle);
  }

  /**
   * Keeps or removes the share and refresh items according to showShareAction and needRefresh,
   * remembers the refresh item for the progress calls, and starts any progress that was deferred.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    MenuItem item;
    if (showShareAction)  {
      item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else  {
      menu.removeItem(R.id.share);
    }

    // refreshMenuItem is non-null only when the refresh item is kept, so showRefreshAction has a
    // valid item to expand.
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      // Start the progress that was requested before the menu was ready.
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    boolean retValue = super.onCreateOptionsMenu(inflater, menu, false);
    return retValue;
  }

  /**
   * Runs before each display of the menu, checking the radio items that match the stored shuffle
   * and repeat modes.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        MenuItem setting;
        // Any mode other than SEQUENTIAL checks the "on" item.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
          setting = subMenu.findItem(R.id.shuffle_mode_off);
        }
        else {
          setting = subMenu.findItem(R.id.shuffle_mode_on);
        }
        if (setting != null) {
          setting.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        MenuItem setting;
        // An unexpected repeat mode checks the "off" item, the same fallback updateRepeatIcon
        // uses.
        switch (getRepeatMode()) {
          case OFF: {
            setting = subMenu.findItem(R.id.repeat_mode_off);
            break;
          }
          case ONE_TRACK: {
            setting = subMenu.findItem(R.id.repeat_mode_single);
            break;
          }
          case ALL_TRACKS: {
            setting = subMenu.findItem(R.id.repeat_mode_all);
            break;
          }
          default: {
            setting = subMenu.findItem(R.id.repeat_mode_off);
            break;
          }
        }
        if (setting != null) {
          setting.setChecked(true);
        }
      }
    }
    boolean retValue = super.onPrepareOptionsMenu(menu);
    return retValue;
  }

  /**
   * Builds the two managed dialogs; onPrepareDialog fills them each time they are shown.
   */
  @SuppressWarnings("deprecation")
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case TRACK_INFO_DIALOG: {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in a field so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll offset.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            final public void onClick(DialogInterface dialog, int which) {
              // Pressing OK or cancelling both clear the flag, so the dialog is not reopened after
              // recreation.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            final public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
        break;
      }
      // Indeterminate progress shown while a track's details are fetched.
      case GET_TRACK_INFO_DIALOG: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          final public void onCancel(final DialogInterface dialog) {
            // Cancelling while a fetch runs stops the task, drops the pending item and removes the
            // dialog, so the next request builds a fresh one.
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingItem = null;
              removeDialog(GET_TRACK_INFO_DIALOG);
            }
          }
        });
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }

  /**
   * Runs on every showDialog call. The info dialog is filled from the track fields, and the
   * progress dialog starts the metadata fetch for pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == TRACK_INFO_DIALOG) {
      if (showingTrackInfo && (trackInfoView != null)) {
        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          // An empty or missing title shows the track_has_no_title string instead.
          if ((trackTitle != null) && (trackTitle.length() > 0)) {
            textView.setText(trackTitle);
          }
          else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }

        // Every section follows one pattern: heading, divider line and text are all visible when
        // the value is non-empty, and all gone otherwise.
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackArtist != null) && (trackArtist.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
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
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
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
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackYear != null) && (trackYear.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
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
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        // This section shows the listener and bitrate lines built in showTrackInfo, and it is
        // empty when no metadata arrived.
        if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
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
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackDescription != null) && (trackDescription.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackDescription);
            textView.setVisibility(View.VISIBLE);
            // Posting delays the scroll until the text has been laid out, since scrolling earlier
            // could not reach the saved offset.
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
        }
        else {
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
      }
    }
    else if (id == GET_TRACK_INFO_DIALOG) {
      // A local final copy is needed because the callbacks below capture it.
      final AudioItem item = pendingItem;
      if (item != null) {
        // Live streams fetch stream metadata by url; other items go through an asset or remote tag
        // task.
        if (item.type.isLiveStream()) {
          // A url shown before without metadata, which lastHtml records, skips the network fetch
          // entirely.
          if (isNewHtml(item.url)) {
            pendingItem = item;
            MetadataFetchTask.DownloadListener callback = new MetadataFetchTask.DownloadListener() {
              @Override
              public void onMetadataLoaded(TrackMetadata metadata) {
                showTrackInfo(item, metadata);
              }
            };
            MetadataFetchTask task = new MetadataFetchTask(callback);
            metadataTask = task;
            task.execute(new String[]{item.url});
          }
          else {
            // Reached directly, without a task, so the dialog shows only the item's own fields.
            showTrackInfo(item, TrackMetadata.empty());
          }
        }
        else {
          pendingItem = item;
          TrackInfoListener callback = new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
              // The file's tags are not shown: the dialog gets no stream metadata.
              showTrackInfo(item, TrackMetadata.empty());
            }
          };
          // Asset paths gain the playlist folder as a prefix when it is set. For example, folder
          // "audio" and url "a.mp3" open "audio/a.mp3".
          if (item.isAsset()) {
            AssetMetadataTask task = new AssetMetadataTask(callback);
            metadataTask = task;
            try {
              String url = item.url;
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                url = folder + "/" + url;
              }
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
            }
            catch (IOException e) {
              // If the asset cannot be opened, the fetch state is cleared, and a posted runnable
              // shows a toast with the url and removes the progress dialog.
              e.printStackTrace();
              metadataTask = null;
              pendingItem = null;
              if (handler != null) {
                Runnable updater = new Runnable() {
                  @Override
                  final public void run() {
                    String msg = getString(R.string.metadata_not_available) + "\n" + item.url;
                    Toast.makeText(Audio162624.this, msg, Toast.LENGTH_LONG).show();

                    removeDialog(GET_TRACK_INFO_DIALOG);
                  }
                };
                handler.post(updater);
              }
            }
          }
          else {
            RemoteMetadataTask task = new RemoteMetadataTask(callback);
            metadataTask = task;
            task.execute(new String[]{item.url});
          }
        }
      }
      else {
        // With nothing to fetch, the dialog is removed. Posting defers the removal until after
        // this prepare call has returned.
        if (handler != null) {
          Runnable observer = new Runnable() {
            @Override
            public final void run() {
              removeDialog(GET_TRACK_INFO_DIALOG);
            }
          };
          handler.post(observer);
        }
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Completes a storage permission request. A grant under code 1, 2 or 3 sets the parked position
   * as the matching sound type, a denial or an empty result does nothing, and every outcome clears
   * the pending fields.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Requests other than 1, 2 and 3 are passed to the base class, but the reset below runs for
    // them as well.
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  /**
   * Handles the return from the system write-settings screen. If the permission is now granted and
   * a request is parked, that request moves on to the storage permission step; otherwise it is
   * dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Other request codes go straight to the base class.
    if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST) {
      if (canWriteSettings()) {
        if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
          // Now have write setting permission, retry.
          handleStoragePermission(pendingRequestCode, pendingRingtoneType);
        }
      }
      else {
        // User returned without allowing permission, give it up.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Request code that identifies a return from the write-settings screen in onActivityResult.
   */
  private final static int MANAGE_WRITE_SETTINGS_REQUEST = 50;

  /**
   * True below API 23 (M); from M on, it asks Settings.System.canWrite.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * Counts as a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE, so a missing
   * manager still counts as a phone.
   */
  private boolean isPhoneDevice() {
    boolean isPhone = true;
    TelephonyManager manager = ((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE));
    if ((manager != null) && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
      isPhone = false;
    }
    return isPhone;
  }

  /**
   * Parks the request and explains why write-settings access is needed. OK opens the system screen
   * for this package, and the result comes back to onActivityResult under
   * MANAGE_WRITE_SETTINGS_REQUEST.
   */
  private void requestWriteSettingsPermission(final int type, final int position) {
    pendingRequestCode = type;
    pendingRingtoneType = position;

    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(message,
        // OK or Cancel listener.
        new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package uri limits the system settings screen to this app's entry.
            intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
            Audio162624.this.startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
            // User cancelled.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
            break;

          case DialogInterface.BUTTON_NEUTRAL:
          default:
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
            break;
        }
      }
    },
    // Cancel listener.
    new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        // User cancelled.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    });
  }

  /**
   * OK and Cancel share one click listener, which tells them apart by the which argument; back or
   * an outside tap goes to the cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener click, DialogInterface.OnCancelListener cancel) {
    new AlertDialog.Builder(this).setMessage(message)
      .setPositiveButton(android.R.string.ok, click)
      .setNegativeButton(android.R.string.cancel, click)
      .setOnCancelListener(cancel)
      .create()
      .show();
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the position is valid,
   * the item is not a live stream, and a ringtone is asked for only on a phone. The first failure
   * shows a toast; once all pass, SetRingtoneService does the work.
   */
  private void setAsRingtone(final int position, final int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    // An invalid position gives a null item and the "could not get selected item" toast.
    AudioItem item = playlist.isValidIndex(position)? playlist.getItem(position) : null;
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (item.type.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    // Notification and alarm sounds are still allowed on devices without telephony; only the
    // ringtone type is refused.
    if (!isPhoneDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    Intent svcIntent;
    // The service gets the item, the playlist folder and the RingtoneManager type; it answers
    // through the broadcasts that SetRingtoneReceiver registers for.
    svcIntent = new Intent(this, SetRingtoneService.class);
    svcIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
    svcIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    svcIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    this.startService(svcIntent);
  }

  /**
   * Each entry carries the action in its group id and the playlist position in its item id, and
   * onContextItemSelected decodes both.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
    if (playlist == null) {
      return;
    }
    if (!playlist.isValidIndex(position)) {
      return;
    }
    AudioItem item = playlist.getItem(position);
    if (item != null) {
      // The track info entry is offered only when the position resolves to an item; otherwise a
      // generic header title is used.
      contextMenu.setHeaderTitle(item.title);
      contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else {
      contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone entry also depends on isPhoneDevice, matching the refusal in setAsRingtone.
    if (allowRingtone && isPhoneDevice()) {
      contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (allowNotificationSound) {
      contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (allowAlarmSound) {
      contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (allowShare) {
      contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * The item id is the playlist position and the group id selects the action. An id of -1 and
   * unknown groups go to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    boolean retValue = true;

    int position = menuItem.getItemId();
    if (position != -1) {
      switch (menuItem.getGroupId()) {
        case 1: {
          if (allowRingtone) {
            // Every sound action takes the same route: first write-settings access, then the
            // storage permission, and only then setAsRingtone.
            if (canWriteSettings()) {
              handleStoragePermission(1, position);
            }
            else {
              requestWriteSettingsPermission(1, position);
            }
          }
          break;
        }
        case 2: {
          if (allowNotificationSound) {
            if (canWriteSettings()) {
              handleStoragePermission(2, position);
            }
            else {
              requestWriteSettingsPermission(2, position);
            }
          }
          break;
        }
        case 3: {
          if (allowAlarmSound) {
            if (canWriteSettings()) {
              handleStoragePermission(3, position);
            }
            else {
              requestWriteSettingsPermission(3, position);
            }
          }
          break;
        }
        case 4: {
          if (allowShare) {
            // Shares the selected item's text. If buildNowPlayingText returns nothing, a fallback
            // is built from the listening_to string and ThemeHelper's name for accentColor.
            String nowPlaying = "";
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                nowPlaying = buildNowPlayingText(audioItem);
                if (nowPlaying.length() == 0) {
                  nowPlaying = getString(R.string.listening_to, ThemeHelper.getThemeName(this, accentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        }
        case 6: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              // The item is parked before showDialog, because onPrepareDialog reads pendingItem to
              // decide what to fetch.
              pendingItem = audioItem;
              showDialog(GET_TRACK_INFO_DIALOG);
            }
          }
          break;
        }
        case 11: {
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            // Live streams and uncacheable items are never downloaded. Without a bound cache
            // service, the download goes out as a DOWNLOAD intent, here with autoplay on.
            if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(item.url, false, true);
              }
              else {
                Intent intent;
                intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", item.url);
                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                this.startService(intent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        }
        case 12: {
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
              if (cacheService != null) {
                // Same download as the previous action, but with autoplay off.
                cacheService.download(item.url, false, false);
              }
              else {
                Intent intent;
                intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", item.url);
                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                this.startService(intent);
              }
            }
          }
          break;
        }
        case 13: {
          // Cancelling a download needs the bound cache service; without one, nothing happens.
          if ((playlist != null) && (cacheService != null)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
              cacheService.cancelDownload(item.url);
            }
          }
          break;
        }
        case 14: {
          // Plays the chosen position through playTrackAt; the next action does the same.
          playTrackAt(position);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        }
        case 15: {
          playTrackAt(position);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        }
        case 16: {
          if ((audioService != null) && (playlist != null)) {
            // Pause is sent only when the service plays this playlist and the position is its
            // current track.
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        }
        case 17: {
          if ((audioService != null) && (playlist != null)) {
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        }
        case 18: {
          if ((audioService != null) && (playlist != null)) {
            boolean handled = false;
            // For the current track of the playing playlist, both the player and the cached
            // progress go back to zero; for any other track, only the cached progress is reset, if
            // a cache service exists.
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                // Also zero cache time.
                cacheService.setProgress(playlist.getUri(position), 0);
              }
              handled = true;
            }
            else if (cacheService != null) {
              // Zero cache time.
              cacheService.setProgress(playlist.getUri(position), 0);
              handled = true;
            }
            // The list is redrawn only when something was actually reset.
            if (handled) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        case 19: {
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
              if (cacheService != null) {
                // Deletes the cached copy, either directly or through a DELETE intent when the
                // cache service is not bound.
                cacheService.deleteItem(item.url);
              }
              else {
                Intent intent;
                intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", item.url);
                this.startService(intent);
              }
            }
          }
          break;
        }
        default: {
          // The base class result is returned at once, skipping the default true.
          return super.onContextItemSelected(menuItem);
        }
      }
    }
    else {
      retValue = super.onContextItemSelected(menuItem);
    }

    return retValue;
  }

  /**
   * Handles toolbar and overflow items. handled stays false for the shuffle items and for unknown
   * ids, so the base class also gets those.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      // Shuffle changes leave handled false, so super.onOptionsItemSelected runs for them as well.
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      // Repeat changes count as handled only when a playlist exists, yet setRepeatMode is skipped
      // entirely without one.
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.refresh: {
        // Reload and expand the playlist again.
        savePlaylistPosition();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      // This item only shows a toast, whatever is playing.
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.share: {
        String nowPlaying = "";
        // Prefers the service's now-playing text, wrapped in listening_to unless it equals the
        // no_track string. A live stream's url is then appended, after a space when text is
        // already present.
        if ((audioService != null) && audioService.hasTrack()) {
          String text = audioService.getNowPlayingText();
          if (text != null && (text.length() > 0) && !text.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, text);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if ((audioItem != null) && audioItem.type.isLiveStream()) {
            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }
            nowPlaying += audioItem.url;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          // With no service track, it falls back to the playlist's current item, provided its
          // index is not -1.
          nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (nowPlaying.length() == 0) {
          // The fallback share text is used whenever nothing more specific was found.
          nowPlaying = getString(R.string.listening_to, ThemeHelper.getThemeName(this, accentColor));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(intent);
        handled = true;
        break;
      }
      // Stop is sent through the service intent and counts as handled even without a service.
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      }
      default: {
        handled = false;
        break;
      }
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Makes the index current in the activity's playlist, then, if the adapter has an item there and
   * the service exists, hands the playlist over and sends the play action with that index. Binds
   * if not yet bound, otherwise refreshes the seek bar.
   */
  private void playTrackAt(final int index) {
    if (playlist != null) {
      // The current index moves even when the play request below is skipped.
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    // The item is looked up through the adapter rather than the playlist, so the index has to be
    // valid for the adapter's data.
    AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);
      this.startService(intent);
      // Forces updateSeekBar to read the new now-playing title instead of keeping the old view.
      trackTitleView = null;
      // The play intent doubles as the bind intent, with serviceStarted set first, as in onStart.
      if (!serviceBound) {
        serviceStarted = true;
        this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updateSeekBar();
      }
    }
  }

  /**
   * Applies the mode to the activity's playlist and to the service's playlist, redraws the icon,
   * stores the mode under PLAYLIST_MODE for getShuffleMode, and shows the message if there is one.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      // Turning shuffle on reshuffles immediately; turning it off only changes the mode field.
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist svcPlaylist = null;
    if (audioService != null) {
      svcPlaylist = audioService.getPlaylist();
    }
    if (svcPlaylist != null) {
      svcPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // The service copy is shuffled separately only when it does not match the activity's
        // playlist.
        if ((playlist == null) || !svcPlaylist.matches(playlist)) {
          svcPlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);

    SharedPreferences settings = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so an immediate getShuffleMode call already sees the new
        // value.
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * SEQUENTIAL and unknown modes reset the drawable and apply the inactive color; SHUFFLE keeps
   * the drawable and applies the active color.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (mode) {
        case SEQUENTIAL: {
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SHUFFLE: {
          // Shuffle has the custom color
          button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Repeat mode goes to the service first, then the playlist, then the icon and the REPEAT_MODE
   * preference, followed by an optional toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);

    SharedPreferences settings = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * OFF and unknown modes show the plain repeat drawable in the inactive color, ONE_TRACK shows
   * the repeat-one drawable, and ALL_TRACKS shows the plain drawable, both of the last two in the
   * active color.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
    if (icon != null) {
      switch (mode) {
        case OFF: {
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK: {
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS: {
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          // This second filter replaces the primary-color filter set on the line before, so the
          // active color is what shows.
          icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * True only when both the service and the playlist exist and the activity's playlist matches the
   * service's.
   */
  private boolean isPlayingCurrentPlaylist() {
    boolean isPlaylist = false;
    if ((audioService != null) && (playlist != null)) {
      isPlaylist = playlist.matches(audioService.getPlaylist());
    }
    return isPlaylist;
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // Playback of some other playlist counts as not playing here, so the play button stays visible
    // for this screen.
    isPlaying = isPlaying && isPlayingCurrentPlaylist();

    if (playButton == null) {
      // Have not attempted to get it.
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      // Have not attempted to get it.
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Expands the refresh item's action view to show progress. When the menu is not built yet, it
   * only sets startProgressWhenReady, and onCreateOptionsMenu calls back in later.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
    else {
      // Start the progress once the options menu is ready.
      startProgressWhenReady = true;
    }
  }

  /**
   * Clears the deferred flag even when no menu item exists, so a later menu build does not start
   * progress.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * One Toast object is reused, so a quick run of messages replaces the text instead of queueing
   * several toasts; null or empty messages are ignored.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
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
   * Redraws both bottom-bar indicators from the stored modes.
   */
  private void updateShuffleIconAndRepeat() {
    // Causes toolbar_bottom icons to be updated.
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  /**
   * Saves the first fully visible row as listIndex in this activity's preferences, with -1 turned
   * into 0, for refreshList to scroll back to; with a playlist, it also saves the playback state
   * name and current track index.
   */
  private void savePlaylistPosition() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Hands the playlist to the manager through its static holder before starting the SAVE request,
   * so the service finds it set when the intent arrives.
   */
  private void savePlaylist() {
    Intent intent;

    // Tell the Playlist Manager service to save the current playlist.
    intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162624.PlaylistManager.action.SAVE", null, this, Audio162624_PlaylistManager.class);
    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162624_playlist.json");
    Audio162624_PlaylistManager.setCurrentPlaylist(playlist);
    this.startService(intent);
  }

  /**
   * Asks the manager to expand the track arrays into a full playlist and save it afterwards. The
   * result comes back as a PLAYLIST_EXPANDED broadcast, and progress shows meanwhile.
   */
  private void expandPlaylist() {
    Intent intent;

    // Tell the Playlist Manager to expand the current playlist
    intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162624.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio162624_PlaylistManager.class);
    // This shell carries only the id, the source, the modes and the class name; the manager fills
    // it from the four resource arrays in the intent.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio162624/playlist_593566_417767_162624";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.className = this.getClass().getName();
    // A local variable with the field's name: the activity's playlist field stays unchanged until
    // the broadcast replaces it.
    Playlist playlist = expander.build();
    Audio162624_PlaylistManager.setCurrentPlaylist(playlist);
    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio162624_track_files);
    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio162624_track_titles);
    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio162624_track_descriptions);
    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio162624_track_types);
    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162624_playlist.json");
    // Saving after expansion is the reason the PLAYLIST_EXPANDED handler does not call
    // savePlaylist itself.
    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);

    // Show progress in the action bar while expanding.
    showRefreshAction();
  }

  /**
   * Creates the adapter the first time and afterwards swaps the playlist into it, scrolls back to
   * the saved row, and starts the first track if a deferred start is pending.
   */
  private void refreshList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio162624));
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // listIndex is written by savePlaylistPosition; with no value saved, the list scrolls to row
      // 0.
      SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
      if (settings != null) {
        int index = settings.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }

      if (pendingRefresh && (playlist != null) && (audioService != null)) {
        boolean isPlaylist = playlist.matches(audioService.getPlaylist());
        // Starts track 0 when the player is stopped, or when it is paused on some other playlist;
        // a pause on this playlist is left alone.
        if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
          playTrackAt(0);
        }
        pendingRefresh = false;
      }
    }
  }

  /**
   * Looks the label up on first use; if the view is missing, the text is dropped.
   */
  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTimeText(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Looks the seek bar up again on every call, since onStop drops it. Enables and fills it only
   * when the service plays this playlist, and starts progressUpdater while playing.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }

    // Disabling the seek bar in the else branch keeps the user from dragging a position for a
    // track this screen does not own.
    if ((audioService != null) && isPlayingCurrentPlaylist()) {
      // Enable seek bar.
      seekBar.setEnabled(true);

      // The seek bar's maximum is the track duration, so progress values are positions in the same
      // units that getPosition reports.
      if (audioService.hasTrack()) {
        // Set duration for max for the seek bar.
        seekBar.setMax(audioService.getDuration());
        // The title is read from the service only after trackTitleView was cleared by playTrackAt
        // or onStop, so a title set by a broadcast is not overwritten.
        if (trackTitleView == null) {
          String text = audioService.getNowPlayingText();
          setTrackTitle(text);
        }

        // Set the current position in the seek bar.
        int position = audioService.getPosition();
        // A position of -1 resets the bar and label to zero.
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }

        // Set duration text.
        int duration = audioService.getDuration();
        // A duration of -1 shows 0:00 as the total.
        if (duration != -1) {
          setTotalTimeText(TimeFormatter.format(duration));
        }
        else {
          setTotalTimeText("0:00");
        }

        // Only update current position if playing.
        if (audioService.isPlaying()) {
          // Postpone rerun of updater.
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
      else {
        seekBar.setProgress(0);
      }

      // A new listener is set on each call. Only user drags seek, and only for this playlist; the
      // time label follows the drag either way.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {}

        @Override
        public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
          if (fromUser && (audioService != null)) {
            if (isPlayingCurrentPlaylist()) {
              // Jump to the position selected by the user.
              audioService.seekTo(position);
            }
            // Update the elapsed time text.
            setCurrentTimeText(TimeFormatter.format(position));
          }
        }
      });

      // Syncs the play and pause buttons whenever the seek bar is enabled.
      updatePlayPauseButtons(audioService.isPlaying());
    }
    else {
      // Disable seek bar.
      seekBar.setEnabled(false);
    }
  }

  /**
   * Dispatches bottom-bar clicks: play, pause, stop, previous, next, and the shuffle and repeat
   * toggles. Previous and next act on the service when it plays this playlist, and on the local
   * list otherwise.
   */
  @Override
  public final void onClick(final View view) {
    if (view == null) {
      return;
    }

    int resId = view.getId();

    if (resId == R.id.play) {
      if (audioService != null) {
        // Playing always hands the activity's playlist to the service first, then starts at the
        // playlist's current index, or 0 without a playlist.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", (playlist != null)? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
        this.startService(intent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (resId == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        this.startService(intent);
      }
    }
    else if (resId == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        this.startService(intent);
      }
    }
    else if (resId == R.id.prev) {
      // When the service is not playing this playlist, previous only moves the highlighted index
      // and redraws the list; nothing starts playing.
      if (isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        this.startService(intent);
      }
      else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (resId == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        this.startService(intent);
      }
      else {
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (resId == R.id.indicator_shuffle) {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (resId == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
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

  @Override
  public final void onItemClick(int index) {
    // Negative indices, such as a row without a position, are ignored.
    if (index >= 0) {
      playTrackAt(index);
      getAnalyticsEventName();
      this.getActivityTitleForAnalytics();
    }
  }

  /**
   * Works out the active color from the swatch, or from the toolbar theme when the swatch is -1,
   * and derives the inactive color from it. Every control gets the active color except shuffle and
   * repeat, which start inactive until their update methods recolor them.
   */
  private void applyColorScheme(int swatchColor) {
    if (swatchColor == -1) {
      int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (attrId != 0) {
        activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attrId));
      }
    } else {
      activeColor = swatchColor;
    }
    // Without a toolbar_theme attribute, the inactive color simply equals the active one.
    inactiveColor = activeColor;
    int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (attrId != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attrId), activeColor);
    }

    ImageView play = (ImageView)findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView)findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView playing = (TextView)findViewById(R.id.track_title);
    if (playing != null) {
      playing.setTextColor(activeColor);
    }
    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(activeColor);
    }
    ImageView prev = (ImageView)findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView)findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(activeColor);
    }
  }

  /**
   * Stores the text in statusText before touching the view, so it is saved even when the title
   * view is missing.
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

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Always returns "audio_event": "Audio" lowercased plus the "_event" suffix.
   */
  private static String getAnalyticsEventName() {
    String eventName = "Audio";
    eventName = eventName.toLowerCase();
    return eventName + "_event";
  }

  /**
   * Keeps the bottom bar in step with the player's broadcasts, but only while the service plays
   * this activity's playlist; any other broadcast is ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingCurrentPlaylist()) {
        if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
          String stateText = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
          intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

          // The state arrives as an enum name; a name that is not a PlaybackState makes valueOf
          // throw.
          switch (AudioService.PlaybackState.valueOf(stateText)) {
            // Preparing shows the new title and the pause button right away and resets the elapsed
            // time to 0:00.
            case Preparing: {
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              if ((blinker != null) && (currentTimeView != null)) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            }
            case Stopped: {
              // The seek bar is looked up again here, since onStop may have dropped it.
              if (seekBar == null) {
                seekBar = (SeekBar)findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              if ((blinker != null) && (currentTimeView != null)) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              // A stopped player clears the title, unless it already shows the no_track string.
              if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            }
            // updateSeekBar reads the new duration and restarts the progress loop.
            case Playing: {
              updateSeekBar();
              updatePlayPauseButtons(true);
              if ((blinker != null) && (currentTimeView != null)) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            }
            // Paused hides the pause button and starts the blinking time label.
            case Paused: {
              updatePlayPauseButtons(false);
              if (blinker != null) {
                blinker.start();
              }
              break;
            }
            default: {
              break;
            }
          }
          // The list is redrawn after every state change, so its rows show the new playback state.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // Missing positions default to 0.
            int position = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        }
        else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
          // An empty text shows the no_track string, while a real text that arrives after a stop,
          // with a title still shown, blanks the title instead.
          if (text == null || (text.length() == 0)) {
            text = getString(R.string.no_track);
          }
          else if (audioService != null) {
            if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
              text = "";
            }
          }
          setTrackTitle(text);
        }
        else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {
        }
        else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
          // Player error messages replace the track title; a broadcast without a message leaves it
          // unchanged.
          String status = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
          if (status != null) {
            setTrackTitle(status);
          }
        }
      }
    }
  }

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
   * Maps a RingtoneManager type to its display name; any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    String typeName;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        typeName = getString(R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        typeName = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        typeName = getString(R.string.alarm_sound);
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    return typeName;
  }

  /**
   * Applies the playlist manager's results: a loaded or expanded playlist replaces the activity's
   * playlist, a failed load falls back to expansion, and an expansion error hides the progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the field is replaced: true when the service has no playlist or its
        // playlist matches the old one, meaning the service should follow the new one.
        boolean isPlaylist = audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The manager publishes its result through this static holder rather than through the
        // broadcast intent.
        Playlist loadedPlaylist = Audio162624_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Must run while the field still holds the new list and before refreshList, so the
          // service's current track and state carry over into the rows being drawn.
          showBlinkAfterPlaylist(playlist);

          refreshList();
          updateShuffleIconAndRepeat();

          // Save the loaded playlist.
          savePlaylist();

          // The new playlist is handed to the service only if it was following the old one.
          if (isPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updateSeekBar();
          // After the load, a service paused on this playlist starts the blinker again.
          if ((audioService != null) && isPlayingCurrentPlaylist()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinker != null) {
                blinker.start();
              }
            }
          }
        }
      }
      else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file, so the playlist is rebuilt from resources by expansion.
        expandPlaylist();
      }
      else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // The same takeover as for a loaded playlist, but without savePlaylist, since the manager
        // saves after expanding.
        boolean isPlaylist = audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio162624_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          showBlinkAfterPlaylist(playlist);
          refreshList();
          updateShuffleIconAndRepeat();

          if (isPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The refresh progress is hidden even when no playlist came back.
        hideRefreshAction();
      }
      else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162624.PlaylistManager.broadcast.ERROR".equals(action)) {
        // A status that is not a PlaylistStatus name makes valueOf throw; only ERROR_EXPANDING
        // changes anything here.
        String status = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus state = PlaylistStatus.valueOf(status);
          switch (state) {
            case ERROR_EXPANDING: {
              hideRefreshAction();
              break;
            }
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
   * Builds the share text from whichever of artist, album and year are set. For example, title
   * "T", artist "A" and year "Y" give "T (A, Y)". Streams append their url, and an item without a
   * title falls back to its url. A non-empty result is wrapped in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";

    if (item != null) {
      // An empty or null title falls through to the url branch below.
      text = item.title;
      if ((text != null) && (text.length() > 0)) {
        // Use the track's fields that are set.
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Examples: artist "A" with album "B" gives "T (A, B)", album "B" with year "Y" gives "T
        // (B, Y)", and none of the three leaves "T".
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
          }
          else if (hasAlbum) {
            text += album;
            if (hasYear) {
              text += ", " + year;
            }
          }
          else if (hasYear) {
            text += year;
          }
          text += ")";
        }

        if (item.type.isLiveStream()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.url;
        }
      }
      else {
        // No title, use url as last resort.
        text = item.url;
        // A null url becomes an empty string, so the method returns "" and callers use their
        // fallback text.
        if ((text == null) || (text.length() == 0)) {
          text = "";
        }
      }
    }

    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio162624_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent activity class names come from a string-array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * A swatch of -1 leaves the control bar background as it is; the primary color is always passed
   * on to applyColorScheme, where -1 means the theme color.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyColorScheme(primaryColor);
  }

  /**
   * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF. valueOf never returns
   * null, so the fallback chain below only runs when no preferences object is returned; a stored
   * name that is not a mode makes valueOf throw.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences settings = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
    if (settings != null) {
      String name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(name);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default; the same
   * fallback order and the same throw on an unknown name apply.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences settings = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
    if (settings != null) {
      String name = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(name);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Called before the playlist field is reassigned; the service always ends up holding newPlaylist
   * with startIndex 0.
   */
  private void showBlinkAfterPlaylist(Playlist newPlaylist) {
    // Carries the service's current track and playback state over to the new playlist.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        // When the service still holds the activity's own playlist object, no index is carried
        // over; only the playback state is copied.
        if (!current.equals(playlist)) {
          // A service playlist that matches neither list means the service plays something else,
          // so the method returns without changing the service.
          if (!current.matches(newPlaylist)) {
            return;
          }
          int index = current.getCurrentIndex();
          // The service playlist's own current index is trusted only if it points at the item the
          // service reports as current; otherwise the new playlist is searched for that item,
          // first by item and then by url.
          if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                index = newPlaylist.indexOfUri(item.url);
              }
            }
            else {
              index = -1;
            }
          }
          // An index that was not found, or is out of range, leaves the new playlist's current
          // index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // Preserve the Service playback state.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      // Reached both after a carry-over and when the service had no playlist at all.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }
}
