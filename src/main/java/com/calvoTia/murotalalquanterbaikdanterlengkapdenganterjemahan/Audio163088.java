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

public class Audio163088 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {
   private static boolean firstRun = true;
   /**
    * Shared by every instance of this activity; isParentReachable asks it whether the parent
    * screen can be reached under the "material" key.
    */
   private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

   private int toolbarColor;
   /**
    * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
    * the instance state, reapplied in onCreate, and compared with R.string.no_track to decide
    * whether a stop or a new now-playing text should blank the title.
    */
   private String statusText;
   /**
    * Set from the ServiceBinder in onServiceConnected and cleared in onDestroy. Callers check it
    * for null, directly or through isPlaylistPlaying, before using it.
    */
   private AudioService playerService;
   private AudioServiceReceiver playerReceiver;
   /**
    * Track the optional connection to AudioCacheService. When cacheService is null, the download
    * and delete actions of onContextItemSelected send intents to that service instead of calling
    * it.
    */
   private boolean cacheBound;
   private AudioCacheService cacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Background sweep over the cache state of the playlist; onStop cancels it and drops the
    * reference.
    */
   private Audio163088.CacheStatusTask cacheStatusTask;
   /**
    * Content view of track-info dialog 2, inflated in onCreateDialog, filled in onPrepareDialog
    * and read in onSaveInstanceState for its scroll offset.
    */
   private View trackInfoView;
   /**
    * Scroll offset of the dialog's scroll view. It is saved only while the dialog shows and
    * reapplied by a posted scrollTo once the description text is set.
    */
   int trackInfoScrollY;
   /**
    * Texts shown by the track-info dialog. setTrackInfo fills them and they survive recreation
    * through the instance state; an empty or null value hides its section in onPrepareDialog.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose info is being fetched while progress dialog 3 shows. It is saved under
    * "GettingTrackInfo" when non-null so the fetch state survives recreation; showTrackInfo and a
    * cancelled progress dialog clear it.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * The running metadata fetch, kept so that cancelling the progress dialog or destroying the
    * activity can cancel it.
    */
   TrackInfoTask metadataTask;
   /**
    * URL of the last live stream whose info was shown without metadata. isNewMetadataHtml compares
    * against it, so asking again for the same stream skips the network fetch and shows the plain
    * item info directly.
    */
   volatile String lastMetadataHtml;
   /**
    * True when the track arrays must be expanded by the playlist manager instead of read directly.
    * It selects loadPlaylist in onCreate and enables the reload in onRestart and the file save in
    * onStop.
    */
   private boolean playlistExpandable;
   /**
    * When set, the next chance to play, in onServiceConnected or showPlaylist, may start track 0
    * and then clears the flag.
    */
   private boolean pendingPlaylistRefresh;
   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
    */
   private boolean retainingConfig;
   protected RecyclerView trackList;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh menu item whose action view is expanded as a progress indicator while the manager
    * expands the playlist. Null before the menu is built or when the menu drops the refresh item.
    */
   private MenuItem refreshItem;
   /**
    * Remembers a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
    * show the indicator then; saved in the instance state.
    */
   private boolean refreshProgressPending;
   /**
    * Whether the options menu keeps its refresh item. It is set from the expandable check in
    * onCreate or restored from the saved state.
    */
   private boolean needRefreshAction;
   /**
    * True while track-info dialog 2 is meant to be visible; its OK button and a cancel clear it.
    */
   boolean showingTrackInfo;
   /**
    * The playlist this screen shows. onServiceConnected can swap it for the service's own copy and
    * PlaylistManagerReceiver replaces it, so code must not keep an older instance.
    */
   private Playlist playlist;
   private CacheHandle trackLoader;
   /**
    * Views looked up lazily through findViewById and cached. onStop drops seekBar and
    * trackTitleView, and a null trackTitleView tells updateSeekBar to restore the title from the
    * service.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 until onCreate resolves it through ThemeHelper.getThemeId; the share actions pass it to
    * ThemeHelper.getThemeName for their fallback text.
    */
   int accentColor = -1;
   /**
    * Ringtone type 1 to 3 and list index of a set-sound request that waits for a permission, or -1
    * for none. Both are saved in the instance state so the request survives the trip to the
    * settings screen or the permission prompt.
    */
   private int pendingRequestCode = -1;
   private int pendingRequestExtra = -1;
   /**
    * Refreshed from PodcastPreferences in each onStart.
    */
   private PlayerType playMode = PlayerType.STREAM;
   private Toast toast = null;
   /**
    * Both start with the same placeholder value; applyColorTheme sets the real active colour and
    * derives the inactive one from it.
    */
   private int activeTint = -536870913;
   private int inactiveTint = -536870913;
   /**
    * serviceBinding covers the gap between bindService and onServiceConnected so onStart does not
    * bind a second time. onStop unbinds when either flag is set and clears both.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * Gate the matching context-menu entries and, for shareInMenu, the share item of the options
    * menu.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareInMenu = true;
   /**
    * Visibility applied on the next blink tick; flipped after each tick.
    */
   private boolean blinkVisible = false;
   /**
    * Created with the activity on the main thread. Fetch callbacks post through it so dialog and
    * field changes run on the UI thread.
    */
   private final Handler mainHandler = new Handler();
   /**
    * Display rotation read in onCreate.
    */
   private int displayRotation = -1;

   /**
    * On connect, points playerService at the bound service and reconciles playlists. A non-empty
    * service playlist that matches this one is adopted, since it carries the live position and
    * state. An empty or missing one is replaced by this playlist. A different non-empty playlist
    * is left alone, which keeps isPlaylistPlaying false.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // The binder is expected to be this app's ServiceBinder; any other binder type throws
         // ClassCastException here.
         Audio163088.this.playerService = (AudioService)((ServiceBinder) service).serviceReference.get();
         Audio163088.this.serviceBound = true;

         // enable the progress updater for the seekBar
         Audio163088.this.updateSeekBar();

         // Shows the paused state as a blinking clock as soon as the connection exists.
         if (Audio163088.this.isPlaylistPlaying() && Audio163088.this.playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            Audio163088.this.startBlinking();
         }

         if (Audio163088.this.playlist != null && Audio163088.this.playerService != null) {
            final Playlist servicePlaylist = Audio163088.this.playerService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (Audio163088.this.playlist.matches(servicePlaylist)) {
                  // the service already holds this playlist, so use its copy
                  Audio163088.this.playlist = servicePlaylist;
                  // Resets the service's start index and turns off auto-play, as playTrack does
                  // when it hands over the playlist.
                  Audio163088.this.playerService.startIndex = 0;
                  Audio163088.this.playerService.setAutoPlay(false);
                  final PlaylistAdapter adapter = (PlaylistAdapter)Audio163088.this.trackList.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else {
               // The service has no usable playlist yet, so this one becomes the service's.
               Audio163088.this.playerService.setPlaylist(Audio163088.this.playlist);
               Audio163088.this.playerService.startIndex = 0;
               Audio163088.this.playerService.setAutoPlay(false);
            }
            // A refresh that waited for the service starts the first track now that playback is
            // possible.
            if (Audio163088.this.pendingPlaylistRefresh) {
               Audio163088.this.playTrack(0);
               Audio163088.this.pendingPlaylistRefresh = false;
            }
         }
         // The icons follow the stored modes rather than either playlist's fields.
         Audio163088.this.updateModeIcons();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; playerService keeps its reference until onDestroy.
         Audio163088.this.serviceBound = false;
      }
   };

   /**
    * Connection to AudioCacheService. On connect it keeps the service and asks it to load this
    * screen's cache info file in the background.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         Audio163088.this.cacheService = (AudioCacheService)((ServiceBinder) service).serviceReference.get();
         Audio163088.this.cacheBound = true;

         // queue a load of cache file info to happen in the background
         Audio163088.this.cacheService.requestLoad("Audio163088_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         Audio163088.this.cacheBound = false;
         // trackLoader belongs with the cache service, so it is dropped with the connection.
         Audio163088.this.trackLoader = null;
      }
   };

   /**
    * Flips currentTimeView between visible and invisible on each tick. startBlinking runs it when
    * the player pauses, and stopBlinking stops it and forces the view visible so the clock is not
    * left hidden. Starting with blinkVisible false, the first tick hides the clock and the second
    * shows it.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (Audio163088.this.currentTimeView != null) {
            if (Audio163088.this.blinkVisible) {
               Audio163088.this.currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
               Audio163088.this.currentTimeView.setVisibility(View.INVISIBLE);
            }
            Audio163088.this.blinkVisible = !Audio163088.this.blinkVisible;
         }
      }
   });

   /**
    * Moves the seek bar and clock to the service's position and reposts itself every 1000 ms while
    * the service reports playing. Once playback stops the chain ends, and updateSeekBar starts a
    * new one on the next Playing state.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (Audio163088.this.playerService != null) {
            if (Audio163088.this.seekBar != null) {
               final int currentPosition = Audio163088.this.playerService.getPosition();
               // -1 means the service has no position; the clock then shows 0:00.
               if (currentPosition != -1) {
                  Audio163088.this.seekBar.setProgress(currentPosition);
                  Audio163088.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
               }
               else {
                  Audio163088.this.seekBar.setProgress(currentPosition);
                  Audio163088.this.setCurrentTimeText("0:00");
               }

               // if still playing, update again in a second
               if (Audio163088.this.playerService.isPlaying()) {
                  Audio163088.this.seekBar.postDelayed(Audio163088.this.progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Builds the "listening to" text for one item. Example: title "T", artist "A", no album, year
    * "Y" gives "T (A, Y)"; with showsUri() the URI follows after a space. An empty title falls
    * back to the URI alone, and a null item or one with neither title nor URI gives an empty text.
    * A non-empty result is passed through R.string.listening_to.
    */
   private String buildNowPlayingText(AudioItem audioItem) {
      String text;

      // start with the track info - either the title or the uri
      if (audioItem != null) {
         // A non-empty title is the base; artist, album and year follow in that order inside
         // parentheses, joined by commas.
         text = audioItem.title;
         if (text != null && text.length() > 0) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            // build the metadata text by listing only fields that have a value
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

            // list the URI if requested
            if (audioItem.isRemote()) {
               if (text.length() > 0) {
                  text += " ";
               }
               text += audioItem.url;
            }
         }
         else if (audioItem.url != null && audioItem.url.length() > 0) {
            text = audioItem.url;
         }
         else {
            text = "";
         }
      }
      else {
         text = "";
      }
      // Empty text is returned unwrapped so callers can detect it and substitute their default
      // share text.
      return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
   }

   /**
    * Records the request in pendingRequestCode and pendingRequestExtra, then requires
    * WRITE_EXTERNAL_STORAGE. If it is already granted, the sound is set at once and the record
    * cleared. Otherwise the permission is requested, after an explanation dialog when the platform
    * asks for one. The answer arrives in onRequestPermissionsResult with the ringtone type as
    * request code, and a refusal or cancel in the dialog clears the record.
    */
   private void requestRingtonePermission(final int ringtoneType, final int listIndex) {
      this.pendingRequestCode = ringtoneType;
      this.pendingRequestExtra = listIndex;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            final String message = this.getString(R.string.file_save_permission_request);
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_NEGATIVE: {
                        Audio163088.this.pendingRequestCode = -1;
                        Audio163088.this.pendingRequestExtra = -1;
                        break;
                     }
                     case DialogInterface.BUTTON_POSITIVE: {
                        // pendingRequestCode was set from ringtoneType above, so this is the same
                        // request code the direct branch uses.
                        ActivityCompat.requestPermissions(Audio163088.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio163088.this.pendingRequestCode);
                        break;
                     }
                     default: {
                        Audio163088.this.pendingRequestCode = -1;
                        Audio163088.this.pendingRequestExtra = -1;
                        break;
                     }
                  }
               }
            };
            final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  Audio163088.this.pendingRequestCode = -1;
                  Audio163088.this.pendingRequestExtra = -1;
               }
            };
            this.showPermissionDialog(message, listener, cancelListener);
         }
         else {
            // the ringtone type doubles as the request code
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
         }
      }
      else {
         // Maps this class's type codes to RingtoneManager types, e.g. 2 becomes
         // TYPE_NOTIFICATION; any other code does nothing.
         switch (ringtoneType) {
            case 1: {
               this.setRingtoneForItem(listIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case 2: {
               this.setRingtoneForItem(listIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case 3: {
               this.setRingtoneForItem(listIndex, RingtoneManager.TYPE_ALARM);
               break;
            }
            default: {
               break;
            }
         }

         // reset to invalid values to show that no action requested
         this.pendingRequestCode = -1;
         this.pendingRequestExtra = -1;
      }
   }

   /**
    * Asks the playlist manager to load the saved playlist file, passing maxAge in milliseconds.
    * The result returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
    * leads to expandPlaylist.
    */
   private void loadPlaylist(long maxAge) {
      final Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163088.PlaylistManager.action.LOAD", null, this, Audio163088_PlaylistManager.class);
      intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163088_playlist.json");
      intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      this.startService(intent);
   }

   /**
    * Fills the dialog texts for one item. With metadata, a non-empty song title is added below the
    * item title after a blank line, so "Radio" and "Song" give "Radio", an empty line, then
    * "Song". The status block has five lines: online or offline, listeners, peak, maximum and
    * bitrate. Without metadata that block is empty. Artist, album and year are always cleared, so
    * those sections stay hidden.
    */
   private void setTrackInfo(AudioItem trackInfoItem, TrackMetadata metadata) {
      // TrackMetadata.empty() is compared by reference, so only the object it returns counts as
      // empty here.
      if (metadata != null && metadata != TrackMetadata.empty()) {
         final String lineSeparator = System.getProperty("line.separator");
         if (metadata.getSongTitle().length() > 0) {
            this.trackInfoTitle = trackInfoItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
         }
         else {
            this.trackInfoTitle = trackInfoItem.title;
         }
         this.trackInfoShoutcast = new StringBuilder()
                 .append(metadata.online != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline))
                 .append(lineSeparator)
                 .append(this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                 .append(lineSeparator)
                 .append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                 .append(lineSeparator)
                 .append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners))
                 .append(lineSeparator)
                 .append(this.getString(R.string.metadata_bitrate, metadata.bitrate))
                 .toString();
      }
      else {
         this.trackInfoTitle = trackInfoItem.title;
         this.trackInfoShoutcast = "";
      }
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = trackInfoItem.description;
   }

   /**
    * Finishes a fetch. It clears the task and pending item at once, so a state save from then on
    * no longer records a running fetch. Then, on the main thread, it closes progress dialog 3,
    * fills the texts, resets the scroll and opens dialog 2. It is called from fetch callbacks as
    * well as directly from onPrepareDialog.
    */
   void showTrackInfo(final AudioItem trackInfoItem, final TrackMetadata metadata) {
      // the item is no longer pending
      this.metadataTask = null;
      this.pendingTrackInfoItem = null;

      if (this.mainHandler != null) {
         this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
               Audio163088.this.removeDialog(3);
               Audio163088.this.setTrackInfo(trackInfoItem, metadata);
               Audio163088.this.trackInfoScrollY = 0;
               Audio163088.this.showingTrackInfo = true;
               Audio163088.this.showDialog(2);
               // A live stream that yielded no metadata is remembered so the next request for it
               // skips the fetch.
               if (trackInfoItem.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())) {
                  Audio163088.this.lastMetadataHtml = trackInfoItem.url;
               }
            }
         });
      }
   }

   /**
    * Tints the shuffle button by mode. SHUFFLE only changes the tint and keeps whatever drawable
    * is set, while the other modes also reset the drawable.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      final ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
         switch (mode) {
            case SEQUENTIAL: {
               shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffle.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
               break;
            }
            case SHUFFLE: {
               shuffle.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
               break;
            }
            default: {
               shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffle.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   /**
    * Applies the mode to this playlist and to the service's playlist, which can be the same object
    * or a separate copy, then updates the icon, stores the mode under PLAYLIST_MODE and shows the
    * message. The stored value is what onClick, the menus and each new playlist read back.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      // set the shuffle mode on the actual playlist
      if (this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      // get the player service playlist; this might be a copy of the actual playlist
      Playlist serviceCopy;
      if (this.playerService != null) {
         serviceCopy = this.playerService.getPlaylist();
      }
      else {
         serviceCopy = null;
      }

      if (serviceCopy != null) {
         serviceCopy.shuffleMode = mode;

         // shuffle the service copy unless it holds the same tracks as the playlist
         if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !serviceCopy.hasSameOrder(this.playlist) : true)) {
            serviceCopy.shuffle();
         }
      }

      // update indicator
      this.updateShuffleIcon(mode);

      // always save shuffle mode to preferences
      final SharedPreferences prefs = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
      if (prefs != null) {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      // display the message if specified
      if (message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * Chooses drawable and tint by repeat mode. ONE_TRACK gets the repeat-one icon, ALL_TRACKS the
    * plain repeat icon in the active tint, and OFF or any other value the plain icon in the
    * inactive tint.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      final ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         switch (mode) {
            case OFF: {
               repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeat.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
               break;
            }
            case ONE_TRACK: {
               repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeat.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
               break;
            }
            case ALL_TRACKS: {
               repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               repeat.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
               break;
            }
            default: {
               repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeat.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   /**
    * Pushes the mode to the service through its setter and to this playlist's field, then updates
    * the icon and stores the mode under REPEAT_MODE, which loadRepeatMode reads back.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      // set the repeat mode on the service
      if (this.playerService != null) {
         this.playerService.setRepeatMode(mode);
      }

      // set the repeat mode on the actual playlist
      if (this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      // update indicator
      this.updateRepeatIcon(mode);

      // always save repeat mode to preferences
      final SharedPreferences prefs = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
      if (prefs != null) {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      // display the message if specified
      if (message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * Both buttons share one click listener, which tells them apart by its which argument;
    * dismissing the dialog goes to cancelListener.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Shows the pause button only when enabled is true and the service holds this playlist;
    * otherwise it shows the play button. Example: a Paused broadcast passes false, so play shows
    * even though a track is loaded.
    */
   private void updatePlayPauseButtons(boolean enabled) {
      // update the play/pause buttons
      if (!enabled || !this.isPlaylistPlaying()) {
         if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
         }
         if (this.playButton != null) {
            this.playButton.setVisibility(View.VISIBLE);
         }
         if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
         }
         if (this.pauseButton != null) {
            this.pauseButton.setVisibility(View.GONE);
         }
      }
      else {
         if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
         }
         if (this.playButton != null) {
            this.playButton.setVisibility(View.GONE);
         }
         if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
         }
         if (this.pauseButton != null) {
            this.pauseButton.setVisibility(View.VISIBLE);
         }
      }
   }

   /**
    * True only when the cache service is bound, the URI is non-empty and a file exists at the
    * cache path the service gives for it.
    */
   private boolean cacheFileExists(String uri) {
      return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
   }

   /**
    * Determines if the given stream is different from the last time metadata was checked.
    */
   private boolean isNewMetadataHtml(String uri) {
      // A null URI never counts as new; while lastMetadataHtml is null, any non-null URI does.
      return uri != null && !uri.equals(this.lastMetadataHtml);
   }

   /**
    * First step of setting a sound when system settings cannot be written yet. It records the
    * request, explains why, and on OK opens the system write-settings screen for this package with
    * request code 50. onActivityResult then continues with requestRingtonePermission if writing is
    * now allowed, or clears the record.
    */
   private void requestWriteSettingsPermission(final int ringtoneType, final int listIndex) {
      this.pendingRequestCode = ringtoneType;
      this.pendingRequestExtra = listIndex;
      final String message = this.getString(R.string.write_settings_permission_request);
      final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_NEGATIVE: {
                  Audio163088.this.pendingRequestCode = -1;
                  Audio163088.this.pendingRequestExtra = -1;
                  break;
               }
               case DialogInterface.BUTTON_POSITIVE: {
                  final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                  Audio163088.this.startActivityForResult(intent, 50);
                  break;
               }
               default: {
                  Audio163088.this.pendingRequestCode = -1;
                  Audio163088.this.pendingRequestExtra = -1;
                  break;
               }
            }
         }
      };
      final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            Audio163088.this.pendingRequestCode = -1;
            Audio163088.this.pendingRequestExtra = -1;
         }
      };
      this.showPermissionDialog(message, listener, cancelListener);
   }

   /**
    * Hands newPlaylist to the service while keeping the service's current track. If the service
    * has no playlist, newPlaylist simply replaces it. If the service's playlist is neither
    * this.playlist nor a match of newPlaylist, the service is left alone. Otherwise the current
    * index is carried over: the service's index is kept while it still points at the service's
    * current item, else that item is looked up in newPlaylist, first as an item and then by URL. A
    * current item found at position 5 makes 5 current.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (this.playerService != null && newPlaylist != null) {
         final Playlist servicePlaylist = this.playerService.getPlaylist();
         if (servicePlaylist != null) {
            // Both callers store newPlaylist in this.playlist before calling, so this compares the
            // service's playlist with the new one.
            if (!servicePlaylist.equals(this.playlist)) {
               if (!servicePlaylist.matches(newPlaylist)) {
                  return;
               }

               // carry the current track of the service over to the new playlist
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.playerService.getCurrentItem())) {
                  final AudioItem currentItem = this.playerService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.url);
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The new list takes over the service's playback state, which savePlaylistState later
            // stores.
            newPlaylist.playbackState = this.playerService.getPlaybackState();
         }
         this.playerService.setPlaylist(newPlaylist);
         this.playerService.startIndex = 0;
      }
   }

   /**
    * One Toast is reused, so quick repeated toggles replace its text instead of queueing several
    * toasts.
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
    * defaultColor -1 means take the primary colour of the toolbar theme; if no theme attribute
    * resolves, activeTint keeps its earlier value. The inactive tint is derived from the active
    * one when the theme exists. Controls and times get the active tint, and shuffle and repeat the
    * inactive one until the mode icons are next updated. Called from onCreate with -1 and from
    * onToolbarSwatchReady with the body colour.
    */
   private void applyColorTheme(int defaultColor) {
      if (defaultColor == -1) {
         // derive the color from the toolbar theme
         final int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (theme != 0) {
            this.activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
         }
      }
      else {
         this.activeTint = defaultColor;
      }
      this.inactiveTint = this.activeTint;

      // make the inactive color
      final int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
         this.inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), this.activeTint);
      }

      // set the active and inactive tints
      ImageView imageView = (ImageView)this.findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
      }

      final TextView textView = (TextView)this.findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(this.activeTint);
      }

      final TextView currentTime = (TextView)this.findViewById(R.id.time_current);
      if (currentTime != null) {
         currentTime.setTextColor(this.activeTint);
      }

      imageView = (ImageView)this.findViewById(R.id.prev);
      if (imageView != null) {
         imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.next);
      if (imageView != null) {
         imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
         imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
      }

      final TextView totalTime = (TextView)this.findViewById(R.id.time_total);
      if (totalTime != null) {
         totalTime.setTextColor(this.activeTint);
      }
   }

   /**
    * The checks run in order: external storage must be mounted, a playlist must exist, the index
    * must be valid, the track must not be a live stream, and a ringtone needs telephony. Only then
    * is SetRingtoneService started with the item, the playlist folder and the RingtoneManager
    * type; each failure shows a long toast instead.
    */
   private void setRingtoneForItem(int listIndex, int ringtoneType) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (this.playlist != null) {
            final AudioItem audioItem;
            if (this.playlist.isValidIndex(listIndex)) {
               audioItem = this.playlist.getItem(listIndex);
            }
            else {
               audioItem = null;
            }
            if (audioItem != null) {
               // a live stream cannot be used as a ringtone
               if (audioItem.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               }

               // restrict ringtone to devices with telephony
               else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               else {
                  final Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", audioItem);
                  intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  this.startService(intent);
               }
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   private void setTotalTimeText(String text) {
      if (this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }
      if (this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }
   }

   /**
    * Marks index as current even when nothing can be played, then plays only if the adapter has an
    * item there and the service is known. The service first receives this playlist, then a play
    * intent with TRACK_INDEX. Clearing trackTitleView makes updateSeekBar take the title from the
    * service. When not yet bound, the same intent also binds.
    */
   private void playTrack(int index) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }
      final PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
      if ((adapter != null ? adapter.getItem(index) : null) != null && this.playerService != null) {
         this.playerService.setPlaylist(this.playlist);
         this.playerService.startIndex = 0;
         this.playerService.setAutoPlay(false);

         final Intent intent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
         intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);
         this.startService(intent);

         this.trackTitleView = null;
         if (!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
         }
         else {
            this.updateSeekBar();
         }
      }
   }

   private void setCurrentTimeText(String text) {
      if (this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }
      if (this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }
   }

   /**
    * Returns "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps RingtoneManager types to display names. Any other value throws IllegalArgumentException,
    * so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      String title;
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE: {
            title = this.getString(R.string.ringtone);
            break;
         }
         case RingtoneManager.TYPE_NOTIFICATION: {
            title = this.getString(R.string.notification_sound);
            break;
         }
         case RingtoneManager.TYPE_ALARM: {
            title = this.getString(R.string.alarm_sound);
            break;
         }
         default: {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
         }
      }
      return title;
   }

   /**
    * statusText is stored before the view lookup, so the text is kept for the instance state even
    * when the title view is absent.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if (this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }
      if (this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }
   }

   /**
    * Asks the playlist manager to build the playlist from the four track arrays. A builder with
    * this playlist's id, the stored modes and this class name goes into the manager's static
    * current-playlist slot before the intent is sent. The manager is told to save after expanding
    * and announces PLAYLIST_EXPANDED; the refresh indicator shows until then.
    */
   private void expandPlaylist() {
      final Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163088.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio163088_PlaylistManager.class);
      final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.id = "Audio163088/playlist_593566_417767_163088";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = this.loadShuffleMode();
      builder.repeatMode = this.loadRepeatMode();
      builder.className = this.getClass().getName();
      Audio163088_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163088_track_files);
      intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163088_track_titles);
      intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163088_track_descriptions);
      intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163088_track_types);
      intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163088_playlist.json");
      intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.showRefreshAction();
   }

   /**
    * Creates the list adapter on first use and later only swaps its playlist, then scrolls to the
    * position saved by savePlaylistState. That position comes from getPreferences, a file private
    * to this activity and separate from the shared mode file.
    */
   private void showPlaylist() {
      if (this.trackList != null) {
         if (this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio163088));
         }
         else {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         // restore the saved list position
         final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
               this.layoutManager.scrollToPosition(listIndex);
            }
         }

         // A pending refresh starts track 0 when the player is stopped, or when it is paused on a
         // different playlist. Since && binds tighter than ||, a stopped player qualifies whatever
         // its playlist.
         if (this.pendingPlaylistRefresh && this.playlist != null && this.playerService != null) {
            final boolean playlistIsSame = this.playlist.matches(this.playerService.getPlaylist());
            if (this.playerService.isStopped() || this.playerService.isPaused() && !playlistIsSame) {
               this.playTrack(0);
            }
            this.pendingPlaylistRefresh = false;
         }
      }
   }

   /**
    * Reads REPEAT_MODE, with OFF when nothing is stored. valueOf throws IllegalArgumentException
    * for a stored name that is not a RepeatMode. The null branch below is reached only if
    * getSharedPreferences returns null, and then tries the playlist, then the service, then OFF.
    */
   private Playlist.RepeatMode loadRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      final SharedPreferences prefs = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
      if (prefs != null) {
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      // default if no preferences saved yet
      if (repeatMode == null) {
         if (this.playlist != null) {
            repeatMode = this.playlist.repeatMode;
         }
         else if (this.playerService != null) {
            repeatMode = this.playerService.getRepeatMode();
         }
         else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }
      return repeatMode;
   }

   /**
    * Same as loadRepeatMode for PLAYLIST_MODE, with SEQUENTIAL when nothing is stored.
    */
   private Playlist.ShuffleMode loadShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      final SharedPreferences prefs = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
      if (prefs != null) {
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      // default if no preferences saved yet
      if (shuffleMode == null) {
         if (this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
         }
         else if (this.playerService != null) {
            shuffleMode = this.playerService.getShuffleMode();
         }
         else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   /**
    * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
    * playback state name and current index, in this activity's preferences. Nothing is saved
    * before onCreate has set layoutManager.
    */
   private void savePlaylistState() {
      if (this.layoutManager != null) {
         // save the list position so it can be restored
         int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
         }
         final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", listIndex);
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
    * True whenever the service holds a playlist matching this one, whatever its playback state; a
    * paused or stopped match also counts.
    */
   private boolean isPlaylistPlaying() {
      return this.playerService != null && this.playlist != null && this.playlist.matches(this.playerService.getPlaylist());
   }

   /**
    * Below API 23 apps may write system settings without a grant, so the result there is true.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   /**
    * Ends blinking with the clock visible. Nothing happens before currentTimeView has been looked
    * up.
    */
   private void stopBlinking() {
      if (this.blinkTimer != null && this.currentTimeView != null) {
         this.blinkTimer.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it out.
    */
   private boolean hasTelephony() {
      final TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Before onCreateOptionsMenu has found the refresh item, the request is stored in
    * refreshProgressPending and replayed there.
    */
   private void showRefreshAction() {
      if (this.refreshItem != null) {
         MenuItemCompat.expandActionView(this.refreshItem);
         this.refreshProgressPending = false;
      }
      else {
         // show it once the menu has been created
         this.refreshProgressPending = true;
      }
   }

   /**
    * Also drops any stored request, so a deferred indicator does not appear later.
    */
   private void hideRefreshAction() {
      if (this.refreshItem != null) {
         MenuItemCompat.collapseActionView(this.refreshItem);
      }
      this.refreshProgressPending = false;
   }

   private void resetSeekBar() {
      if (this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }
      if (this.seekBar != null) {
         this.seekBar.setProgress(0);
      }
      this.setCurrentTimeText("0:00");
   }

   /**
    * Re-finds the seek bar on each call because onStop drops it. The bar is enabled only while the
    * service holds this playlist. Then max becomes the duration, position and both clocks are set,
    * the one-second updater restarts if playing, a seek listener is installed, and the play/pause
    * buttons follow the service. Otherwise the bar is disabled.
    */
   private void updateSeekBar() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         if (this.playerService != null && this.isPlaylistPlaying()) {
            this.seekBar.setEnabled(true);

            // if there is media, sync the position
            if (this.playerService.hasTrack()) {
               this.seekBar.setMax(this.playerService.getDuration());

               // restore the track title if it is not available
               if (this.trackTitleView == null) {
                  this.setTrackTitle(this.playerService.getNowPlayingText());
               }

               final int currentPosition = this.playerService.getPosition();
               if (currentPosition != -1) {
                  this.seekBar.setProgress(currentPosition);
                  this.setCurrentTimeText(TimeFormatter.format(currentPosition));
               }
               else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTimeText("0:00");
               }
               final int duration = this.playerService.getDuration();
               if (duration != -1) {
                  this.setTotalTimeText(TimeFormatter.format(duration));
               }
               else {
                  this.setTotalTimeText("0:00");
               }

               if (this.playerService.isPlaying()) {
                  // update the seek bar later
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            }
            else {
               this.seekBar.setProgress(0);
            }

            // add a listener so we can seek to another position
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only user drags seek, and only while the service holds this playlist; the
                  // clock follows the thumb either way.
                  if (fromUser && Audio163088.this.playerService != null) {
                     if (Audio163088.this.isPlaylistPlaying()) {
                        Audio163088.this.playerService.seekTo(progress);
                     }
                     Audio163088.this.setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });

            this.updatePlayPauseButtons(this.playerService.isPlaying());
         }
         else {
            this.seekBar.setEnabled(false);
         }
      }
   }

   private void savePlaylistFile() {
      // the playlist is handed over in memory and saved by the PlaylistManager
      final Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163088.PlaylistManager.action.SAVE", null, this, Audio163088_PlaylistManager.class);
      intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163088_playlist.json");
      Audio163088_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   private void startBlinking() {
      if (this.blinkTimer != null) {
         this.blinkTimer.start();
      }
   }

   private void updateModeIcons() {
      this.updateShuffleIcon(this.loadShuffleMode());
      this.updateRepeatIcon(this.loadRepeatMode());
   }

   /**
    * Negative indices from the adapter are ignored.
    */
   @Override
   public void onItemClick(int index) {
      if (index >= 0) {
         this.playTrack(index);
         getEventName();
         this.getActivityTitleForAnalytics();
      }
   }

   /**
    * The group id of each entry encodes the action and the item id carries the list index, which
    * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
    * Track info is offered only for a non-null item, and the ringtone entry only on devices with
    * telephony.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, int itemIndex) {
      if (this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
         final AudioItem audioItem = this.playlist.getItem(itemIndex);
         if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (this.ringtoneEnabled && this.hasTelephony()) {
            menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
         }
         if (this.notificationEnabled) {
            menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
         }
         if (this.alarmEnabled) {
            menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (this.shareEnabled) {
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio163088_activity_title);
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
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return navigationHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
    * stored request resumes only if both pending values are still set.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // returning from the write settings screen
      if (requestCode == 50) {
         if (this.canWriteSettings()) {
            if (this.pendingRequestCode != -1 && this.pendingRequestExtra != -1) {
               this.requestRingtonePermission(this.pendingRequestCode, this.pendingRequestExtra);
            }
         }
         else {
            this.pendingRequestCode = -1;
            this.pendingRequestExtra = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Play hands this playlist to the service and starts its current index, or 0 without a
    * playlist. Pause and stop go to the service as intents. Previous and next command the service
    * when it holds this playlist; otherwise they only move the selection in this playlist and
    * redraw the list. Shuffle and repeat toggle the stored modes.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int viewId = view.getId();

         // start or unpause the player
         if (viewId == R.id.play) {
            if (this.playerService != null) {
               this.playerService.setPlaylist(this.playlist);
               this.playerService.startIndex = 0;

               final Intent playIntent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
               playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
               this.startService(playIntent);

               getEventName();
               this.getActivityTitleForAnalytics();
            }
         }

         // pause the player
         else if (viewId == R.id.pause) {
            if (this.playerService != null) {
               this.startService(new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass()));
            }
         }

         // stop the player
         else if (viewId == R.id.stop) {
            if (this.playerService != null) {
               this.startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
            }
         }

         // play the previous track if playing, otherwise just select it
         else if (viewId == R.id.prev) {
            if (this.isPlaylistPlaying()) {
               this.startService(new Intent(this.playerService.getPreviousAction(), null, this, this.playerService.getClass()));
            }
            else if (this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.trackList.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }

         // play the next track if playing, otherwise just select it
         else if (viewId == R.id.next) {
            if (this.isPlaylistPlaying()) {
               this.startService(new Intent(this.playerService.getNextAction(), null, this, this.playerService.getClass()));
            }
            else if (this.playlist != null) {
               this.playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.trackList.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (viewId == R.id.indicator_shuffle) {
            // The toggle starts from the stored mode rather than from this playlist's field.
            if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
            final Playlist.RepeatMode mode = this.loadRepeatMode();
            switch (mode) {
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
                  break;
               }
               default: {
                  break;
               }
            }
         }
      }
   }

   /**
    * The item id is the list index and the group id the action, as set up in onCreateContextMenu;
    * groups without a case go to the superclass. Setting a sound first asks for write-settings
    * access when it is missing, then goes through requestRingtonePermission.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      boolean handled;
      final int index = item.getItemId();
      // -1 means the menu item carries no row index.
      if (index != RecyclerView.NO_POSITION) {
         switch (item.getGroupId()) {
            case 1: {
               if (this.ringtoneEnabled) {
                  if (this.canWriteSettings()) {
                     this.requestRingtonePermission(1, index);
                  }
                  else {
                     this.requestWriteSettingsPermission(1, index);
                  }
               }
               break;
            }
            case 2: {
               if (this.notificationEnabled) {
                  if (this.canWriteSettings()) {
                     this.requestRingtonePermission(2, index);
                  }
                  else {
                     this.requestWriteSettingsPermission(2, index);
                  }
               }
               break;
            }
            case 3: {
               if (this.alarmEnabled) {
                  if (this.canWriteSettings()) {
                     this.requestRingtonePermission(3, index);
                  }
                  else {
                     this.requestWriteSettingsPermission(3, index);
                  }
               }
               break;
            }
            case 4: {
               if (this.shareEnabled) {
                  Intent shareIntent;
                  if (this.playlist != null) {
                     final AudioItem audioItem = this.playlist.getItem(index);
                     if (audioItem != null) {
                        String text = this.buildNowPlayingText(audioItem);
                        if (text.length() == 0) {
                           // buildNowPlayingText gives an empty string for an item with neither
                           // title nor URL. The share text then falls back to a default built from
                           // the accent colour's theme name.
                           text = getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.accentColor));
                        }

                        // share the text via an intent
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                     }
                     else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     shareIntent = null;
                  }
                  if (shareIntent != null) {
                     this.startActivity(shareIntent);
                  }
               }
               break;
            }
            // Only records the item; showing progress dialog 3 runs onPrepareDialog, which starts
            // the fetch.
            case 6: {
               if (this.playlist != null) {
                  final AudioItem trackItem = this.playlist.getItem(index);
                  if (trackItem != null) {
                     trackItem.type.isLiveStream();
                     this.pendingTrackInfoItem = trackItem;
                     this.showDialog(3);
                  }
               }
               break;
            }
            // Downloads a cacheable, non-live track through the bound cache service or, when none
            // is bound, through a DOWNLOAD intent with AUTOPLAY true. Group 12 below does the same
            // with AUTOPLAY false.
            case 11: {
               if (this.playlist != null) {
                  final AudioItem trackItem = this.playlist.getItem(index);
                  if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                     if (this.cacheService != null) {
                        this.cacheService.download(trackItem.url, false, true);
                     }
                     else {
                        // let the cache service download the track and play it when done
                        final Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", trackItem.url);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                        this.startService(intent);
                     }
                     getEventName();
                     this.getActivityTitleForAnalytics();
                  }
               }
               break;
            }
            case 12: {
               if (this.playlist != null) {
                  final AudioItem trackItem = this.playlist.getItem(index);
                  if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                     if (this.cacheService != null) {
                        this.cacheService.download(trackItem.url, false, false);
                     }
                     else {
                        // download only, the track is not played when done
                        final Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", trackItem.url);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                        this.startService(intent);
                     }
                  }
               }
               break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
               if (this.playlist != null && this.cacheService != null) {
                  final AudioItem trackItem = this.playlist.getItem(index);
                  if (trackItem != null) {
                     this.cacheService.cancelDownload(trackItem.url);
                  }
               }
               break;
            }
            // Groups 14 and 15 both play the row.
            case 14: {
               this.playTrack(index);
               getEventName();
               this.getActivityTitleForAnalytics();
               break;
            }
            case 15: {
               this.playTrack(index);
               getEventName();
               this.getActivityTitleForAnalytics();
               break;
            }
            // Pauses only when the row is the current track of this playlist in the service; group
            // 17 does the same for stop.
            case 16: {
               if (this.playerService != null && this.playlist != null && this.playlist.matches(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                  this.playerService.startIndex = 0;
                  this.playerService.setAutoPlay(false);
                  this.startService(new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass()));
               }
               break;
            }
            case 17: {
               if (this.playerService != null && this.playlist != null && this.playlist.matches(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                  this.playerService.startIndex = 0;
                  this.playerService.setAutoPlay(false);
                  this.startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
               }
               break;
            }
            // Rewinds a track. For the current track in the service it also seeks to 0, and the
            // cached progress is reset whenever the cache service is bound. The list is redrawn
            // only when something changed; for a non-current row without a cache service nothing
            // happens.
            case 18: {
               if (this.playerService != null && this.playlist != null) {
                  boolean changed;

                  // reset the position of the track to the start
                  if (this.playlist.matches(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                     this.playerService.startIndex = 0;
                     this.playerService.setAutoPlay(false);
                     this.playerService.seekTo(0);
                     if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(index), 0);
                     }
                     changed = true;
                  }
                  else if (this.cacheService != null) {
                     this.cacheService.setProgress(this.playlist.getUri(index), 0);
                     changed = true;
                  }
                  else {
                     changed = false;
                  }

                  if (changed) {
                     final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            }
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19: {
               if (this.playlist != null) {
                  final AudioItem audioItem = this.playlist.getItem(index);
                  if (audioItem != null) {
                     if (this.cacheService != null) {
                        this.cacheService.deleteItem(audioItem.url);
                     }
                     else {
                        // let the cache service delete the track
                        final Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                        this.startService(intent);
                     }
                  }
               }
               break;
            }
            default:
               return super.onContextItemSelected(item);
         }
         // Every matched group reports the item as handled, even when its action was skipped.
         handled = true;
      }
      else {
         handled = super.onContextItemSelected(item);
      }
      return handled;
   }

   /**
    * Order matters here. The control stub is inflated before the buttons are looked up, and the
    * list view and layout manager exist before showPlaylist can fill them. Saved state is restored
    * next, then the playlist source is chosen, and the colour theme is applied last once all views
    * exist.
    */
   @Override
   public void onCreate(Bundle state) {
      super.onCreate(state);
      this.setToolbarTitle(R.string.Audio163088_activity_title);

      // inflate the music controls
      final ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // View.NO_ID leaves the inflated root's own id in place instead of replacing it.
         stub.setInflatedId(View.NO_ID);
         // If inflation yields no view, the stub is hidden.
         if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }
      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }
      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }
      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }
      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }
      final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }
      final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }
      final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
      // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size, so
      // it need not re-measure itself for them.
      this.trackList.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.trackList.setLayoutManager(this.layoutManager);

      if (this.accentColor == -1) {
         this.accentColor = ThemeHelper.getThemeId(this);
      }

      boolean trackInfoPending;
      if (state != null) {
         // trackInfoPending is true when a fetch was running or the dialog was open at save time.
         boolean showing = this.showingTrackInfo = state.getBoolean("ShowingTrackInfo");
         this.lastMetadataHtml = state.getString("LastBad7Html");
         this.pendingTrackInfoItem = state.getParcelable("GettingTrackInfo");
         trackInfoPending = this.pendingTrackInfoItem != null ? true : showing;
         this.trackInfoTitle = state.getString("TrackInfoTitle");
         this.trackInfoAlbum = state.getString("TrackInfoAlbum");
         this.trackInfoArtist = state.getString("TrackInfoArtist");
         this.trackInfoYear = state.getString("TrackInfoYear");
         this.trackInfoShoutcast = state.getString("TrackInfoShoutcast");
         this.trackInfoDescription = state.getString("TrackInfoDescription");
         this.trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
         this.statusText = state.getString("StatusText");
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }
         this.refreshProgressPending = state.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = state.getBoolean("NeedRefreshAction");
         this.playlistExpandable = state.getBoolean("PlaylistIsExpandable");
         this.pendingRequestCode = state.getInt("PendingRequestCode", -1);
         this.pendingRequestExtra = state.getInt("PendingTrackIndex", -1);
      }
      else {
         trackInfoPending = false;
      }
      // Cleared on each creation, restored state included.
      this.pendingPlaylistRefresh = false;

      // While the manager is not loading or expanding, an expandable list is requested from it. A
      // fixed list is built right here from the four resource arrays.
      if (!Audio163088_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio163088_track_types, R.array.Audio163088_track_files);
         if (this.playlistExpandable) {
            // Expandable lists get the refresh menu item.
            this.needRefreshAction = true;

            // reload at most once a day unless track info is being restored
            this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
         }
         else {
            // Fixed lists are built here with the stored modes and shown at once.
            final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.id = "Audio163088/playlist_593566_417767_163088";
            final Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio163088_track_files, R.array.Audio163088_track_titles, R.array.Audio163088_track_descriptions, R.array.Audio163088_track_types);
            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceBuilder.shuffleMode = this.loadShuffleMode();
            resourceBuilder.repeatMode = this.loadRepeatMode();
            resourceBuilder.className = this.getClass().getName();
            this.playlist = resourceBuilder.build();
            this.showPlaylist();
         }
      }
      else {
         // While the manager is busy, a fresh start works out whether the list is expandable, and
         // a recreated one keeps its saved value. The playlist itself then arrives through
         // PlaylistManagerReceiver.
         if (state == null) {
            this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio163088_track_types, R.array.Audio163088_track_files);
         }
         // An expansion in progress shows the refresh indicator, deferred until the menu exists.
         if (Audio163088_PlaylistManager.isExpanding(this)) {
            this.showRefreshAction();
         }
      }

      // Volume keys adjust the music stream while this screen is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      final Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         this.displayRotation = display.getRotation();
      }
      this.applyColorTheme(-1);
   }

   /**
    * Two managed dialogs: 2 shows track info in an inflated view, and 3 is an indeterminate
    * progress dialog shown while info is fetched. Dismissing 2 by OK or cancel clears
    * showingTrackInfo, so the next saved state no longer marks it open.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case 2: {
            // the track info view is populated in onPrepareDialog
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  Audio163088.this.showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  Audio163088.this.showingTrackInfo = false;
               }
            }).create();
            break;
         }
         case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the fetch and removes the dialog, so the next showDialog(3) builds
            // a fresh one. With no task running, nothing is done.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (Audio163088.this.metadataTask != null) {
                     Audio163088.this.metadataTask.cancel(true);
                     Audio163088.this.metadataTask = null;
                     Audio163088.this.pendingTrackInfoItem = null;
                     Audio163088.this.removeDialog(3);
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
    * With shareInMenu set, the share item is shown as an action; otherwise it is removed. The
    * refresh item stays only when needRefreshAction is set, and a refresh requested earlier is
    * shown now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      final MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // configure the share menu
      if (this.shareInMenu) {
         final MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // configure the refresh menu
      if (this.needRefreshAction) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if (this.refreshProgressPending) {
            this.showRefreshAction();
         }
      }
      else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Cancels any fetch, drops the service reference and stops blinking; unbinding is done in
    * onStop.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();
      if (this.metadataTask != null) {
         this.metadataTask.cancel(true);
         this.metadataTask = null;
      }
      this.pendingTrackInfoItem = null;
      this.playerService = null;
      this.blinkTimer.stop();
   }

   /**
    * Share builds its text from the service when it has a track: the now-playing text wrapped in
    * R.string.listening_to unless it is the no_track text, plus the URL of a remote item. Title
    * "X" with a remote URL gives the wrapped "X", a space and the URL. Without a service track it
    * uses the playlist's current item, and empty text falls back to the theme-name default.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean processed;
      switch (item.getItemId()) {
         // Answers with the no_current_track toast.
         case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
            break;
         }
         case R.id.refresh: {
            this.savePlaylistState();
            this.expandPlaylist();
            getEventName();
            this.getActivityTitleForAnalytics();
            processed = true;
            break;
         }
         case R.id.repeat_mode_all: {
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               processed = true;
               break;
            }
            processed = false;
            break;
         }
         case R.id.repeat_mode_off: {
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.OFF, null);
               processed = true;
               break;
            }
            processed = false;
            break;
         }
         case R.id.repeat_mode_single: {
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               processed = true;
               break;
            }
            processed = false;
            break;
         }
         case R.id.share: {
            // construct the share text
            String text = "";
            if (this.playerService != null && this.playerService.hasTrack()) {
               final String title = this.playerService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                  text = this.getString(R.string.listening_to, title);
               }
               final AudioItem audioItem = this.playerService.getCurrentItem();
               if (audioItem != null && audioItem.isRemote()) {
                  if (text.length() > 0) {
                     text += " ";
                  }
                  text += audioItem.url;
               }
            }
            else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               text = this.buildNowPlayingText(this.playlist.getCurrentItem());
            }

            // use the default if no description specified
            final String shareText = text.length() == 0 ? getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.accentColor)) : text;

            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            this.startActivity(intent);
            processed = true;
            break;
         }
         // These two leave processed false, so super.onOptionsItemSelected also sees the item.
         case R.id.shuffle_mode_off: {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            processed = false;
            break;
         }
         case R.id.shuffle_mode_on: {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            processed = false;
            break;
         }
         case R.id.stop: {
            if (this.playerService != null) {
               this.startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
            }
            processed = true;
            break;
         }
         default: {
            processed = false;
            break;
         }
      }
      return processed || super.onOptionsItemSelected(item);
   }

   /**
    * Saving on each pause keeps the list position that showPlaylist restores up to date.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.savePlaylistState();
      this.retainingConfig = false;
   }

   /**
    * Dialog 2 is filled each time it is shown. The title falls back to track_has_no_title, and
    * each of the artist, album, year, status and description sections shows its heading, divider
    * and text only when its text is non-empty. For dialog 3 this is where the fetch starts, chosen
    * by track type.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      if (id == 2) {
         if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
               if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  textView.setText(this.trackInfoTitle);
               }
               else {
                  textView.setText(this.getString(R.string.track_has_no_title));
               }
            }

            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if (heading != null) heading.setVisibility(View.VISIBLE);
               if (line != null) line.setVisibility(View.VISIBLE);
               if (textView != null) {
                  textView.setText(this.trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (heading != null) heading.setVisibility(View.GONE);
               if (line != null) line.setVisibility(View.GONE);
               if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if (heading != null) heading.setVisibility(View.VISIBLE);
               if (line != null) line.setVisibility(View.VISIBLE);
               if (textView != null) {
                  textView.setText(this.trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (heading != null) heading.setVisibility(View.GONE);
               if (line != null) line.setVisibility(View.GONE);
               if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if (heading != null) heading.setVisibility(View.VISIBLE);
               if (line != null) line.setVisibility(View.VISIBLE);
               if (textView != null) {
                  textView.setText(this.trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (heading != null) heading.setVisibility(View.GONE);
               if (line != null) line.setVisibility(View.GONE);
               if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if (heading != null) heading.setVisibility(View.VISIBLE);
               if (line != null) line.setVisibility(View.VISIBLE);
               if (textView != null) {
                  textView.setText(this.trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (heading != null) heading.setVisibility(View.GONE);
               if (line != null) line.setVisibility(View.GONE);
               if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if (heading != null) heading.setVisibility(View.VISIBLE);
               if (line != null) line.setVisibility(View.VISIBLE);
               if (textView != null) {
                  textView.setText(this.trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);

                  // restore the scroll position, e.g. after a rotation
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, Audio163088.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else {
               if (heading != null) heading.setVisibility(View.GONE);
               if (line != null) line.setVisibility(View.GONE);
               if (textView != null) textView.setVisibility(View.GONE);
            }
         }
      }

      // the progress dialog starts retrieving the track info
      else if (id == 3) {
         final AudioItem trackInfoItem = this.pendingTrackInfoItem;
         if (trackInfoItem != null) {
            // Live streams fetch stream metadata, unless this same URL last yielded none, in which
            // case the plain item info is shown directly.
            if (trackInfoItem.type.isLiveStream()) {
               // only retrieve the stream metadata again if it changed
               if (this.isNewMetadataHtml(trackInfoItem.url)) {
                  this.pendingTrackInfoItem = trackInfoItem;
                  final MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
                     @Override
                     public void onMetadataLoaded(TrackMetadata result) {
                        Audio163088.this.showTrackInfo(trackInfoItem, result);
                     }
                  };
                  final MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                  this.metadataTask = fetchTask;
                  fetchTask.execute(new String[]{trackInfoItem.url});
               }
               else {
                  this.showTrackInfo(trackInfoItem, TrackMetadata.empty());
               }
            }
            else {
               this.pendingTrackInfoItem = trackInfoItem;
               // For non-live tracks the TrackInfo result is not passed on; showTrackInfo gets
               // null metadata and shows the item's own title and description.
               final TrackInfoListener listener = new TrackInfoListener() {
                  @Override
                  public void onTrackInfo(TrackInfo result) {
                     Audio163088.this.showTrackInfo(trackInfoItem, null);
                  }
               };
               // Asset paths are prefixed with the playlist folder when there is one: folder "f"
               // and URL "a.mp3" give "f/a.mp3", and a null or empty folder leaves "a.mp3".
               if (trackInfoItem.isAsset()) {
                  final AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                  this.metadataTask = assetTask;
                  try {
                     // assets are packaged by playlist folder
                     final String uri = trackInfoItem.url;
                     final String folder = this.playlist != null ? this.playlist.folder : null;
                     final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                     assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                  }
                  catch (IOException e) {
                     e.printStackTrace();
                     this.metadataTask = null;
                     this.pendingTrackInfoItem = null;
                     if (this.mainHandler != null) {
                        this.mainHandler.post(new Runnable() {
                           @Override
                           public void run() {
                              Audio163088.this.showTrackInfo(trackInfoItem, null);
                           }
                        });
                     }
                  }
               }
               else {
                  final RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                  this.metadataTask = remoteTask;
                  remoteTask.execute(new String[]{trackInfoItem.url});
               }
            }
         }
         else if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
               @Override
               public void run() {
                  Audio163088.this.removeDialog(3);
               }
            });
         }
      }
   }

   /**
    * Checks the shuffle and repeat submenu entries matching the stored modes, not the playlist's
    * fields.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // check the items matching the shuffle and repeat mode
      final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleModeItem != null) {
         final SubMenu shuffleModeGroup = shuffleModeItem.getSubMenu();
         if (shuffleModeGroup != null) {
            final MenuItem shuffleModeSetting = shuffleModeGroup.findItem(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (shuffleModeSetting != null) {
               shuffleModeSetting.setChecked(true);
            }
         }
      }
      final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
      if (repeatModeItem != null) {
         final SubMenu repeatModeGroup = repeatModeItem.getSubMenu();
         if (repeatModeGroup != null) {
            final Playlist.RepeatMode repeatMode = this.loadRepeatMode();
            int itemId;
            switch (repeatMode) {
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
                  break;
               }
            }
            final MenuItem repeatModeSetting = repeatModeGroup.findItem(itemId);
            if (repeatModeSetting != null) {
               repeatModeSetting.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 are the ringtone types from requestRingtonePermission; a grant sets the
    * sound for the stored list index. The pending record is cleared afterwards in each case:
    * granted, denied or another code.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setRingtoneForItem(this.pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setRingtoneForItem(this.pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setRingtoneForItem(this.pendingRequestExtra, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }

      this.pendingRequestCode = -1;
      this.pendingRequestExtra = -1;
   }

   /**
    * Expandable lists are refreshed on return. An EXPANDED manager status expands again, and a
    * SAVED one reloads the file with a maximum age of one day (86,400,000 ms); other statuses do
    * nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         AdManager.refresh();
         final PlaylistStatus status = Audio163088_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle state) {
      super.onRestoreInstanceState(state);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Writes the keys onCreate reads back. The scroll offset is read from the dialog only while it
    * shows; otherwise TrackInfoScrollY is not written and onCreate falls back to 0.
    */
   @Override
   public void onSaveInstanceState(Bundle state) {
      super.onSaveInstanceState(state);

      // save any showing or pending track info data
      if (this.pendingTrackInfoItem != null) {
         state.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
      }
      state.putString("LastBad7Html", this.lastMetadataHtml);
      state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

      // save track info scroll position
      if (this.showingTrackInfo && this.trackInfoView != null) {
         final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      state.putString("TrackInfoTitle", this.trackInfoTitle);
      state.putString("TrackInfoAlbum", this.trackInfoAlbum);
      state.putString("TrackInfoArtist", this.trackInfoArtist);
      state.putString("TrackInfoYear", this.trackInfoYear);
      state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      state.putString("TrackInfoDescription", this.trackInfoDescription);
      state.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
      state.putBoolean("NeedRefreshAction", this.needRefreshAction);
      state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      state.putString("StatusText", this.statusText);
      state.putInt("PendingRequestCode", this.pendingRequestCode);
      state.putInt("PendingTrackIndex", this.pendingRequestExtra);
   }

   /**
    * Binds the player with a START intent unless bound or binding, registers the three receivers,
    * and syncs the seek bar. onStop undoes this and nulls the receiver fields, so each start and
    * stop pair registers and unregisters each receiver once.
    */
   @Override
   protected void onStart() {
      super.onStart();

      // read the preferred play mode
      this.playMode = PodcastPreferences.getPlayMode(this);

      if (!this.serviceBound && !this.serviceBinding) {
         // bind to the player to follow its state
         this.serviceBinding = true;
         final Intent playerIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
         playerIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
         this.bindService(playerIntent, this.playerConnection, BIND_AUTO_CREATE);
      }

      if (this.playerReceiver == null) {
         final IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
         filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
         filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
         filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playerReceiver = new AudioServiceReceiver();
         if (this.playerReceiver != null) {
            this.registerAppReceiver(this.playerReceiver, filter);
         }
      }
      if (this.ringtoneReceiver == null) {
         final IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if (this.ringtoneReceiver != null) {
            this.registerAppReceiver(this.ringtoneReceiver, filter);
         }
      }
      if (this.playlistReceiver == null) {
         final IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163088.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163088.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163088.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistReceiver = new PlaylistManagerReceiver();
         if (this.playlistReceiver != null) {
            this.registerAppReceiver(this.playlistReceiver, filter);
         }
      }

      this.updateSeekBar();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
    * cache sweep, unbinds the player, unregisters the receivers and drops cached views.
    * hideRefreshAction also clears any deferred indicator.
    */
   @Override
   protected void onStop() {
      super.onStop();

      // save the playlist file if it has been expanded
      if (this.playlistExpandable && !Audio163088_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylistFile();
      }

      // stop the cache status task
      if (this.cacheStatusTask != null) {
         this.cacheStatusTask.cancel(true);
         this.cacheStatusTask = null;
      }

      // unbind from the player
      if (this.serviceBound || this.serviceBinding) {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
      }

      // unregister the receivers
      if (this.playerReceiver != null) {
         this.unregisterReceiver(this.playerReceiver);
         this.playerReceiver = null;
      }
      if (this.ringtoneReceiver != null) {
         this.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }
      if (this.playlistReceiver != null) {
         this.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // prevent leaks
      this.trackTitleView = null;
      this.seekBar = null;

      this.hideRefreshAction();
   }

   /**
    * color -1 leaves the controls background unchanged; bodyColor goes to applyColorTheme, where
    * -1 means take the theme colour.
    */
   @Override
   protected void onToolbarSwatchReady(int color, int bodyColor) {
      // match the music controls background to the toolbar color
      if (color != -1) {
         this.toolbarColor = color;
         final LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyColorTheme(bodyColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
    * unregistered in onStop.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Applies playlist manager results. LOADED and EXPANDED install the manager's current playlist
    * with the stored modes, reconcile it with the service, show it and update the icons; LOADED
    * also saves the file and syncs the seek bar, and EXPANDED ends the refresh indicator.
    * NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING ends the indicator.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         boolean updateService = true;

         final String action = intent.getAction();
         if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163088.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // only hand the playlist to the service if it is not playing another playlist
            if (Audio163088.this.playerService == null || Audio163088.this.playerService.getPlaylist() != null && !Audio163088.this.playerService.getPlaylist().matches(Audio163088.this.playlist)) {
               updateService = false;
            }

            // shuffle and repeat mode are kept in preferences, not in the saved playlist
            final Playlist.RepeatMode repeatMode = Audio163088.this.loadRepeatMode();
            final Playlist.ShuffleMode shuffleMode = Audio163088.this.loadShuffleMode();
            final Playlist newList = Audio163088_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
               Audio163088.this.playlist = newList;
               Audio163088.this.playlist.repeatMode = repeatMode;
               Audio163088.this.playlist.shuffleMode = shuffleMode;
               Audio163088.this.syncServicePlaylist(Audio163088.this.playlist);
               Audio163088.this.showPlaylist();
               Audio163088.this.updateModeIcons();
               Audio163088.this.savePlaylistFile();
               if (updateService) {
                  Audio163088.this.playerService.setPlaylist(Audio163088.this.playlist);
                  Audio163088.this.playerService.startIndex = 0;
               }
               Audio163088.this.updateSeekBar();

               // blink the clock if the player is paused
               if (Audio163088.this.playerService != null && Audio163088.this.isPlaylistPlaying() && Audio163088.this.playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  Audio163088.this.startBlinking();
               }
            }
         }
         else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio163088.this.expandPlaylist();
         }
         else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163088.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // only hand the playlist to the service if it is not playing another playlist
            if (Audio163088.this.playerService == null || Audio163088.this.playerService.getPlaylist() != null && !Audio163088.this.playerService.getPlaylist().matches(Audio163088.this.playlist)) {
               updateService = false;
            }

            final Playlist.RepeatMode repeatMode = Audio163088.this.loadRepeatMode();
            final Playlist.ShuffleMode shuffleMode = Audio163088.this.loadShuffleMode();
            final Playlist newList = Audio163088_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
               Audio163088.this.playlist = newList;
               Audio163088.this.playlist.repeatMode = repeatMode;
               Audio163088.this.playlist.shuffleMode = shuffleMode;
               Audio163088.this.syncServicePlaylist(Audio163088.this.playlist);
               Audio163088.this.showPlaylist();
               Audio163088.this.updateModeIcons();
               if (updateService) {
                  Audio163088.this.playerService.setPlaylist(Audio163088.this.playlist);
                  Audio163088.this.playerService.startIndex = 0;
               }
            }

            // the refresh is done
            Audio163088.this.hideRefreshAction();
         }
         else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163088.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                 && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163088.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String status = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
            if (status != null) {
               // valueOf throws IllegalArgumentException for a status name that is not a
               // PlaylistStatus.
               final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus) {
                  case ERROR_EXPANDING: {
                     Audio163088.this.hideRefreshAction();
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

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Follows the player only while the service holds this playlist; broadcasts about another
    * playlist are dropped. After a state change the list is redrawn so its rows can show the new
    * state.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();

         // ignore updates from the service if it is playing another playlist
         if (Audio163088.this.isPlaylistPlaying()) {
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
               final String playbackState = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
               intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
               // Preparing: new title, pause button, steady clock at 0:00. Stopped: bar reset,
               // play button, title blanked unless it already shows no_track. Playing:
               // updateSeekBar restarts the one-second updater. Paused: play button and blinking
               // clock.
               switch (AudioService.PlaybackState.valueOf(playbackState)) {
                  case Preparing: {
                     if (Audio163088.this.playerService != null) {
                        Audio163088.this.setTrackTitle(Audio163088.this.playerService.getNowPlayingText());
                     }
                     Audio163088.this.updatePlayPauseButtons(true);
                     Audio163088.this.stopBlinking();
                     if (Audio163088.this.seekBar != null) {
                        Audio163088.this.seekBar.setProgress(0);
                     }
                     Audio163088.this.setCurrentTimeText("0:00");
                     break;
                  }
                  case Stopped: {
                     Audio163088.this.resetSeekBar();
                     Audio163088.this.updatePlayPauseButtons(false);
                     Audio163088.this.stopBlinking();
                     if (Audio163088.this.statusText != null && !Audio163088.this.statusText.equals(Audio163088.this.getString(R.string.no_track))) {
                        Audio163088.this.setTrackTitle("");
                     }
                     break;
                  }
                  case Playing: {
                     Audio163088.this.updateSeekBar();
                     Audio163088.this.updatePlayPauseButtons(true);
                     Audio163088.this.stopBlinking();
                     break;
                  }
                  case Paused: {
                     Audio163088.this.updatePlayPauseButtons(false);

                     // blink the timer to indicate that it is paused
                     Audio163088.this.startBlinking();
                     break;
                  }
                  default: {
                     break;
                  }
               }

               final RecyclerView.Adapter adapter = Audio163088.this.trackList.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
               if (Audio163088.this.seekBar != null) {
                  final int position = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                  Audio163088.this.seekBar.setProgress(position);
                  Audio163088.this.setCurrentTimeText(TimeFormatter.format(position));
               }
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               // An empty text becomes no_track. A non-empty text is blanked while the service is
               // stopped unless the title currently shows no_track; when stopped with title "A", a
               // new text results in an empty title.
               String text = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
               if (text != null && text.length() != 0) {
                  if (Audio163088.this.playerService != null && Audio163088.this.playerService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio163088.this.statusText != null && !Audio163088.this.statusText.equals(Audio163088.this.getString(R.string.no_track))) {
                     // the player stopped, so the text is not shown
                     text = "";
                  }
               }
               else {
                  text = Audio163088.this.getString(R.string.no_track);
               }
               Audio163088.this.setTrackTitle(text);
            }
            else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)
                    && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
               // A reported error replaces the track title.
               final String errorMessage = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
               if (errorMessage != null) {
                  Audio163088.this.setTrackTitle(errorMessage);
               }
            }
         }
      }
   }

   /**
    * Background sweep that brings the cache records of the playlist in line with the files and the
    * player. The activity field must be set before execute, since doInBackground reads the
    * activity's playlist and services without checking it. The result says whether anything
    * changed, and onPostExecute then redraws the list unless the task was cancelled.
    */
   final class CacheStatusTask extends AsyncTask {
      Audio163088 activity;

      @Override
      protected Object doInBackground(Object[] params) {
         boolean playlistChanged;

         if (this.activity.playlist != null && this.activity.cacheService != null) {
            // With autoDelete false, each downloaded record is marked not downloaded; with it
            // true, only records whose file is gone are.
            final boolean autoDelete = CacheSettings.isCacheEnabled();
            final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (this.activity.playerService != null) {
               final boolean playlistMatches = this.activity.playlist.matches(this.activity.playerService.getPlaylist());
               final AudioItem currentTrackItem = playlistMatches ? this.activity.playerService.getCurrentItem() : AudioItem.empty();
               final int length = this.activity.playlist.size();
               playlistChanged = false;
               for (int i = 0; i < length && !this.isCancelled(); i++) {
                  final AudioItem item = this.activity.playlist.getItem(i);
                  if (item != null) {
                     final String uri = item.url;
                     final boolean isCurrent = item.matches(currentTrackItem);
                     if (this.activity.cacheService.contains(uri)) {
                        final CacheItem cacheItem = this.activity.cacheService.getItem(uri);

                        // the cached file is gone, so it is no longer downloaded
                        if (cacheItem.downloaded && !(autoDelete && this.activity.cacheFileExists(uri))) {
                           this.activity.cacheService.setDownloaded(uri, false);
                           playlistChanged = true;
                        }

                        final CacheItem.CacheState state = cacheItem.state;
                        // A queued track is downloaded when auto-download is on. A PLAYING or
                        // STREAMING record on a track that is not the service's current one is set
                        // to STOPPED.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if (item.isCacheable() && !item.type.isLiveStream()) {
                              this.activity.cacheService.download(item.url, false, false);
                           }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistMatches || !isCurrent)) {
                           // only the current track can be playing
                           this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           playlistChanged = true;
                        }
                     }

                     // set the state of the current track
                     if (playlistMatches && isCurrent) {
                        // The current track's record takes the player's state: STREAMING or
                        // PLAYING while playing, PAUSED while paused.
                        if (this.activity.playerService.isPlaying()) {
                           if (this.activity.playerService.isStreaming()) {
                              this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                              playlistChanged = true;
                           }
                           else {
                              this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                              playlistChanged = true;
                           }
                        }
                        else if (this.activity.playerService.isPaused()) {
                           this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                           playlistChanged = true;
                        }
                     }
                  }
               }
            }
            else {
               // Without the player, only the downloaded flags are checked.
               final int length = this.activity.playlist.size();
               playlistChanged = false;
               for (int i = 0; i < length && !this.isCancelled(); i++) {
                  final AudioItem item = this.activity.playlist.getItem(i);
                  if (item != null) {
                     final String uri = item.url;
                     if (this.activity.cacheService.contains(uri) && this.activity.cacheService.getItem(uri).downloaded && !(autoDelete && this.activity.cacheFileExists(uri))) {
                        this.activity.cacheService.setDownloaded(uri, false);
                        playlistChanged = true;
                     }
                  }
               }
            }
         }
         else {
            if (this.activity.playlist != null) {
               AudioCacheService service = this.activity.cacheService;
            }
            playlistChanged = false;
         }

         // tells onPostExecute whether the list needs to be refreshed
         return new Boolean(playlistChanged);
      }

      @Override
      protected void onCancelled() {
      }

      @Override
      protected void onPostExecute(Object result) {
         final Boolean playlistChanged = (Boolean)result;
         // A cancelled task leaves the list as it is.
         if (!this.isCancelled() && playlistChanged && this.activity.trackList != null) {
            final RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
