/*
 * Runs an audio playlist screen: it lists tracks, sends play, pause, stop, previous, next, seek,
 * shuffle and repeat requests to a bound AudioService, and mirrors the service's broadcasts back
 * into the play/pause buttons, seek bar, title and blinking elapsed time. The playlist is built
 * directly from four resource arrays, or, when those arrays mark it expandable, comes from
 * Audio163053_PlaylistManager. That manager is started with LOAD, EXPAND or SAVE intents, answers
 * through PlaylistManagerReceiver, and passes lists both ways through its static current-playlist
 * slot. Most actions first compare the local playlist with the service's through matches(), and
 * only on a match is the service's playback state reflected here. Shuffle and repeat modes persist
 * in a named shared preferences file; list scroll position lives in activity preferences; the
 * track info dialog and pending permission requests survive recreation through the saved instance
 * bundle.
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
 * Acts as click listener for the control bar and as the playlist adapter's item and context-menu
 * listener, so row taps reach onItemClick and long presses reach onCreateContextMenu with the row
 * index.
 */
public class Audio163053
      extends AndromoActivity
      implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener
{
   private static boolean sEnabled = true;

   /**
    * Each of the three receivers is created and registered in onStart only while its field is
    * null, and unregistered and nulled in onStop, so a non-null field means the receiver is
    * currently registered.
    */
   private AudioServiceReceiver stateReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Background color last received in onToolbarSwatchReady and painted onto the music controls
    * bar.
    */
   private int toolbarColor;
   /**
    * -1 means not yet resolved; onCreate fills it from ThemeHelper, and the share actions pass it
    * to ThemeHelper.getThemeName for their fallback text.
    */
   int themeColor = -1;
   /**
    * Last text passed to setTitleText, kept even when the title view is missing, saved in the
    * bundle and compared against the no_track string before the title is blanked on stop.
    */
   private String statusText;
   /**
    * Decided in onCreate from the track type and file arrays; when true the list comes from the
    * playlist manager, is saved in onStop and is reloaded or re-expanded in onRestart.
    */
   private boolean playlistExpandable;
   private boolean retaining;
   /**
    * When true, the next service connection or refreshList call starts track 0 and clears the
    * flag; onCreate always resets it to false.
    */
   private boolean resumePending;
   /**
    * Keeps the refresh item in the options menu; set for expandable playlists and carried through
    * the saved bundle.
    */
   private boolean needRefresh;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   private Playlist playlist;
   private TextView titleView;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private SeekBar seekBar;
   /**
    * Refresh menu item whose action view shows progress; null while the menu is not built or when
    * no refresh is needed.
    */
   private MenuItem refreshItem;
   /**
    * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
    * start it once refreshItem is found.
    */
   private boolean progressWhenReady;

   /**
    * Request code (1 ringtone, 2 notification, 3 alarm) of a ringtone flow still in progress; -1
    * means none. It survives the rationale dialog, the system settings screen and recreation.
    */
   private int pendingRequest = -1;
   /**
    * Playlist row index for the pending ringtone request, handed to setRingtone once permission is
    * granted; -1 when nothing is pending.
    */
   private int pendingType = -1;

   /**
    * Reloaded from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * One Toast reused by showMessage, so a new message replaces the text of the one on screen
    * rather than queuing behind it.
    */
   private Toast toast = null;
   /**
    * Both colors are replaced by applyColors, which onCreate calls before any indicator is tinted.
    */
   private int activeColor = 0xDFFFFFFF;
   private int inactiveColor = 0xDFFFFFFF;
   /**
    * serviceBound is set only once onServiceConnected runs; bindRequested is set as soon as
    * bindService is called, so onStart does not bind twice while a connection is still pending,
    * and onStop unbinds if either flag is set.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   /**
    * Player service obtained in onServiceConnected; it stays set after disconnection or unbinding
    * and is only cleared in onDestroy, so null checks alone do not prove a live binding.
    */
   private AudioService audioService;
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareOption = true;
   /**
    * Flipped on each blink tick; the view takes the old value first, so a tick with false hides
    * the elapsed time and the next shows it.
    */
   private boolean blinkVisible = false;
   /**
    * Created with the activity, so posted runnables run on the thread that built the activity, the
    * one that owns the dialogs.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation captured at the end of onCreate.
    */
   private int displayRotation = -1;
   /**
    * Cache service and its bound flag are set by cacheConnection; cacheService stays set after
    * disconnection, and cacheHandle is cleared on disconnect.
    */
   private AudioCacheService cacheService;
   private boolean cacheBound;
   /**
    * Background reconciliation of cache entries; onStop cancels it and drops the reference.
    */
   private CacheSyncTask cacheSyncTask;
   private CacheHandle cacheHandle;

   /**
    * Looked up lazily by onCreate and updatePlayPauseButtons; exactly one of the two is visible at
    * a time.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * Content view of dialog 2, inflated in onCreateDialog and read in onSaveInstanceState for the
    * scroll offset.
    */
   private View trackInfoView;
   /**
    * Scroll offset of the track info text, saved while the dialog shows, reset to 0 for each new
    * dialog and reapplied by onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * Text shown in the track info dialog: showTrackInfo fills these, the bundle preserves them
    * across recreation, and onPrepareDialog hides each section whose value is null or empty.
    */
   String trackTitle;
   String trackAlbum;
   String trackArtist;
   String trackYear;
   String trackShoutcast;
   String trackDescription;
   /**
    * True from the moment dialog 2 is shown until its OK button or cancel clears it; a restored
    * true value also forces a fresh playlist load.
    */
   boolean showingTrackInfo;
   /**
    * Item whose info is being fetched for dialog 3; onContextItemSelected sets it, onPrepareDialog
    * reads it, and showTrackInfoDialog or a cancel clears it.
    */
   AudioItem pendingItem;
   /**
    * Running fetch task for the track info, kept so the progress dialog's cancel and onDestroy can
    * cancel it.
    */
   TrackInfoTask trackInfoTask;

   /**
    * Shared by all instances and asked in isParentReachable.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   /**
    * URL of the last live stream whose metadata came back missing; isNewHtml compares against it
    * so the same URL shows the dialog immediately instead of fetching again. Declared volatile and
    * saved in the bundle.
    */
   volatile String lastBadHtml;

   /**
    * Builds the share sentence for one item by passing a composed title to the listening_to
    * string. An empty title falls back to the URL alone with no subtitle; a null item or an item
    * with neither title nor URL yields an empty string, which the callers replace with a
    * theme-name fallback.
    */
   private String describeItem(AudioItem item)
   {
      String title ="";
      if(item != null)
      {
         title = item.title;
         if(title == null || title.length() <= 0)
         {
            if(item.url != null && item.url.length() > 0)
               title = item.url;
            else
               title = "";
         }
         else
         {
            // See if we have a "subtitle" for our item, made
            // up of any additional metadata
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // If we've got any special info then add the title and sub-title
            if(hasArtist || hasAlbum || hasYear)
            {
               // Example: title "Surah", artist "Reciter", no album, year "2001" gives "Surah
               // (Reciter, 2001)"; with only an album "Vol 1" it gives "Surah (Vol 1)". Parts are
               // joined with ", " in artist, album, year order.
               String subTitle = " (";
               if(hasArtist)
               {
                  subTitle += artist;
                  if(hasAlbum)
                     subTitle += ", " + album;
                  if(hasYear)
                     subTitle += ", " + year;
               }
               else if(hasAlbum)
               {
                  subTitle += album;
                  if(hasYear)
                     subTitle += ", " + year;
               }
               else if(hasYear)
               {
                  subTitle += year;
               }
               subTitle += ")";
               title += subTitle;
            }

            // Remote items also carry their URL after a space, so the shared text points at the
            // stream; local items end after the subtitle.
            if(item.isRemote())
            {
               if(title.length() > 0)
                  title += " ";
               title += item.url;
            }
         }
      }

      // Compose the share text
      return title.length() > 0 ? getString(R.string.listening_to, title) : "";
   }

   /**
    * Records the request first because the dialog callbacks and onRequestPermissionsResult read
    * pendingRequest and pendingType later. If storage writing is already granted, the ringtone is
    * set at once and the pending fields are cleared; otherwise the system prompt is raised, after
    * a rationale dialog when the platform says one should be shown.
    */
   private void requestStoragePermission(int requestCode, int type)
   {
      pendingRequest = requestCode;
      pendingType = type;
      if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // The rationale dialog only asks the system on OK; Cancel, any other button and back all
         // clear the pending request.
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showPermissionDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialog, int which)
                  {
                     switch(which)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                           // Uses pendingRequest as read at click time, which still equals
                           // requestCode unless another request replaced it while the dialog was
                           // open.
                           ActivityCompat.requestPermissions(Audio163053.this, new
                                 String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                           break;

                        // default sits before BUTTON_NEGATIVE, so any button other than OK falls
                        // into the clearing branch.
                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                           pendingRequest = -1;
                           pendingType = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  public void onCancel(DialogInterface dialogInterface)
                  {
                     pendingRequest = -1;
                     pendingType = -1;
                  }
               });
         }
         else
         {
            ActivityCompat.requestPermissions(Audio163053.this,
               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
               requestCode);
         }
      }
      else
      {
         // Maps request code to ringtone type: 1 ringtone, 2 notification, 3 alarm; type here
         // holds the playlist row, not a RingtoneManager type.
         switch(requestCode)
         {
            case 1:
               setRingtone(type, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setRingtone(type, RingtoneManager.TYPE_ALARM);
               break;
         }
         pendingRequest = -1;
         pendingType = -1;
      }
   }

   /**
    * Starts the playlist manager's LOAD action for the saved JSON file with a maximum age; the
    * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, the latter triggering
    * expandPlaylist. onCreate and onRestart pass one day, 60 * 60 * 24 * 1000 = 86,400,000 ms, and
    * onCreate passes 0 when restoring dialog state.
    */
   private void loadPlaylist(long maxAgeMillis)
   {
      Intent manageIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163053.PlaylistManager.action.LOAD",
         null, this, Audio163053_PlaylistManager.class);
      manageIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163053_playlist.json");
      manageIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(manageIntent);
   }

   /**
    * Fills the dialog fields from the item and optional stream metadata. With metadata whose song
    * title is "Song", trackTitle becomes item.title, two line separators, then "Song"; the stream
    * block lists status, listeners, peak, maximum and bitrate on separate lines. Artist, album and
    * year are always cleared, so only title, stream block and description can appear.
    */
   void showTrackInfo(AudioItem item, TrackMetadata metadata)
   {
      // The empty check uses ==, so only the exact object returned by TrackMetadata.empty() counts
      // as no metadata.
      if(metadata != null && metadata != TrackMetadata.empty())
      {
         String delim = System.getProperty("line.separator");
         if(metadata.getSongTitle().length() > 0)
            trackTitle = item.title + delim + delim + metadata.getSongTitle();
         else
            trackTitle = item.title;

         trackShoutcast = "";
         // A non-zero online value selects the online text; zero selects offline.
         trackShoutcast += metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
         trackShoutcast += delim;
         trackShoutcast += getString(R.string.metadata_current_listeners,
            metadata.currentListeners, metadata.uniqueListeners) + delim;
         trackShoutcast += getString(R.string.metadata_peak_listeners,
            metadata.peakListeners) + delim;
         trackShoutcast += getString(R.string.metadata_max_listeners,
            metadata.maxListeners) + delim;
         trackShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
      }
      else
      {
         trackTitle = item.title;
         trackShoutcast = "";
      }

      trackArtist = "";
      trackAlbum = "";
      trackYear = "";
      trackDescription = item.description;
   }

   /**
    * Clears the running task and pending item before posting, so a later progress-dialog cancel
    * finds nothing to cancel. The posted runnable removes progress dialog 3, fills the fields,
    * resets the scroll offset and shows dialog 2 through the activity's managed dialogs.
    */
   private void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata)
   {
      trackInfoTask = null;
      pendingItem = null;
      if(handler != null)
      {
         handler.post(new Runnable()
         {
            public void run()
            {
               removeDialog(3);
               showTrackInfo(item, metadata);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               // A live stream that yields no metadata has its URL remembered, so the next info
               // request for that URL skips the fetch in onPrepareDialog.
               if(item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty()))
                  lastBadHtml = item.url;
            }
         });
      }
   }

   /**
    * Tints the shuffle button active or inactive; any mode other than SHUFFLE also resets the icon
    * drawable.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
   {
      ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
      if(indicator != null)
      {
         switch(shuffleMode)
         {
            case SEQUENTIAL:
            {
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case SHUFFLE:
            {
               indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            default:
            {
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
         }
      }
   }

   /**
    * Applies the mode to the local list and the service's list, updates the button, persists the
    * mode and shows the optional toast. The persisted value is what onClick and the menus read
    * back, so it decides the next toggle.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
   {
      // Set the new shuffle mode local to our own active playlist instance
      if(playlist != null)
      {
         playlist.shuffleMode = shuffleMode;
         if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }

      // Set the shuffle mode on the service too
      Playlist servicePlaylist = audioService != null? audioService.getPlaylist() : null;
      if(servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = shuffleMode;
         if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            // We need to shuffle if our active playlist is not the one used by the service
            boolean shuffleNeeded = playlist != null ? !servicePlaylist.matches(playlist) : true;
            if(shuffleNeeded)
               servicePlaylist.shuffle();
         }
      }

      // Update the shuffle mode indicator
      updateShuffleIndicator(shuffleMode);

      // Save the new shuffle mode
      SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
      if(prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null)
         {
            editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
            editor.commit();
         }
      }

      // If we need to show a toast then show it
      if(toast != null && toast.length() > 0)
         showMessage(toast);
   }

   /**
    * Chooses icon and tint per mode: OFF shows the repeat icon inactive, ONE_TRACK the repeat-one
    * icon active, ALL_TRACKS the repeat icon active.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
   {
      ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
      if(indicator != null)
      {
         switch(repeatMode)
         {
            case OFF:
            {
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case ONE_TRACK:
            {
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case ALL_TRACKS:
            {
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            default:
            {
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
         }
      }
   }

   /**
    * Pushes the mode to the service, the local list and the indicator, then persists it so
    * loadRepeatMode, the button cycle and the menu radio buttons agree.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
   {
      // Set the repeat mode on the service
      if(audioService != null)
         audioService.setRepeatMode(repeatMode);

      // Set the repeat mode local to our own active playlist instance
      if(playlist != null)
         playlist.repeatMode = repeatMode;

      // Update the repeat mode indicator
      updateRepeatIndicator(repeatMode);

      // Save the new repeat mode
      SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
      if(prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null)
         {
            editor.putString(PREF_REPEAT_MODE, repeatMode.name());
            editor.commit();
         }
      }

      // If we need to show a toast then show it
      if(toast != null && toast.length() > 0)
         showMessage(toast);
   }

   /**
    * OK and Cancel share one click listener, which tells them apart by the which argument;
    * dismissing with back or outside touch goes to the cancel listener instead.
    */
   private void showPermissionDialog(String text, DialogInterface.OnClickListener onOKListener,
                                     DialogInterface.OnCancelListener onCancelListener)
   {
      new AlertDialog.Builder(this)
         .setMessage(text)
         .setPositiveButton(android.R.string.ok, onOKListener)
         .setNegativeButton(android.R.string.cancel, onOKListener)
         .setOnCancelListener(onCancelListener)
         .create()
         .show();
   }

   /**
    * A playing service only counts when it plays the local playlist, so while another list plays
    * this screen still offers Play. The two buttons are always set to opposite visibility.
    */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      boolean playing = isPlaying && isPlaylistActive();

      if(playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);

      if(playButton != null)
      {
         if(playing)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      if(pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);

      if(pauseButton != null)
      {
         if(playing)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * True only with a bound cache service, a non-empty path, and a file existing at the path the
    * cache service maps it to.
    */
   private boolean isCachedLocally(String path)
   {
      return cacheService != null && path != null && path.length() > 0 &&
         new File(cacheService.getFilePath(path)).exists();
   }

   /**
    * False for null and for the URL stored in lastBadHtml; any other URL is fetched.
    */
   private boolean isNewHtml(String uri)
   {
      return uri != null && !uri.equals(lastBadHtml);
   }

   /**
    * Explains the need, then on OK opens the system screen for this package's write-settings
    * permission with request code 50; onActivityResult resumes with the storage step if the
    * permission was granted.
    */
   private void requestWriteSettings(int requestCode, int type)
   {
      pendingRequest = requestCode;
      pendingType = type;
      showPermissionDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
         {
            public void onClick(DialogInterface dialog, int which)
            {
               switch(which)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                     startActivityForResult(intent, 50);
                     break;

                  default:
                  case DialogInterface.BUTTON_NEGATIVE:
                     pendingRequest = -1;
                     pendingType = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            public void onCancel(DialogInterface dialogInterface)
            {
               pendingRequest = -1;
               pendingType = -1;
            }
         });
   }

   /**
    * Hands a freshly loaded list to the service while keeping playback on the same track. The
    * service's current index is kept when it still points at the service's current item; otherwise
    * the current item is looked up in the new list by item, then by URL. Example: the service
    * plays URL u at index 4 but its index is stale, and u sits at index 2 in the new list, so the
    * new list's current index becomes 2.
    */
   private void syncPlaylist(Playlist list)
   {
      if(audioService != null && list != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if(servicePlaylist != null)
         {
            // When the service holds a different playlist, it is replaced only if that list
            // matches the new one. Otherwise the method returns before setPlaylist and the
            // service keeps its own list. When the service has no playlist at all, the new list is
            // handed over without any index matching.

            if(!servicePlaylist.equals(playlist))
            {
               // Only update the playlist if the service playlist is the same
               // as the argument.
               if(!servicePlaylist.matches(list))
                  return;

               // Find the index in the new list of the service's current item,
               // first by item and then by uri.
               int matchingIndex = servicePlaylist.getCurrentIndex();
               // A valid service index is reused unchanged on the new list, which assumes both
               // lists share their ordering; matches() returning true is what permits this.
               if(matchingIndex == -1 ||
                  !AudioItem.areSame(servicePlaylist.getItem(matchingIndex), audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if(currentItem != null)
                  {
                     matchingIndex = list.indexOf(currentItem);
                     if(matchingIndex == -1)
                        matchingIndex = list.indexOfUri(currentItem.url);
                  }
                  else
                     matchingIndex = -1;
               }

               // Make the found index the current index of the new list.
               if(list.isValidIndex(matchingIndex))
                  list.setCurrentIndex(matchingIndex);
            }

            // Update the new playlist's playback state from the service.
            list.playbackState = audioService.getPlaybackState();
         }

         // Replace the service playlist
         audioService.setPlaylist(list);
         // Every hand-over to the service in this activity resets startIndex to 0.
         audioService.startIndex = 0;
      }
   }

   /**
    * Null or empty messages are ignored; the Toast is created once with empty text and then only
    * has its text changed.
    */
   private void showMessage(String msg)
   {
      if(msg != null && msg.length() > 0)
      {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (toast != null)
         {
            toast.setText(msg);
            toast.show();
         }
      }
   }

   /**
    * Passing -1 takes the active color from the toolbar theme's primary color; any other value is
    * used directly, so an opaque white color, which equals -1, also takes the theme path. The
    * inactive color is derived from the theme and active color, and stays equal to the active
    * color when the theme attribute is missing.
    */
   private void applyColors(int customColor)
   {
      // Without a custom color take the active color from the toolbar theme
      if(customColor == -1)
      {
         int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if(resId != 0)
            activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
      }
      else
      {
         activeColor = customColor;
      }

      // Derive the inactive color from the toolbar theme and the active color
      inactiveColor = activeColor;
      int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if(resId != 0)
         inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);

      // Update the play button color
      ImageView image = (ImageView)findViewById(R.id.play);
      if(image != null)
         image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

      // Update the pause button color
      image = (ImageView)findViewById(R.id.pause);
      if(image != null)
         image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

      // Update the track title color
      TextView textView = (TextView)findViewById(R.id.track_title);
      if(textView != null)
         textView.setTextColor(activeColor);

      // Update the time current color
      textView = (TextView)findViewById(R.id.time_current);
      if(textView != null)
         textView.setTextColor(activeColor);

      // Update the prev button color
      image = (ImageView)findViewById(R.id.prev);
      if(image != null)
         image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

      // Update the next button color
      image = (ImageView)findViewById(R.id.next);
      if(image != null)
         image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

      // Update the shuffle indicator color
      ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
      if(indicator != null)
         indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

      // Update the repeat indicator color
      indicator = (ImageView)findViewById(R.id.indicator_repeat);
      if(indicator != null)
         indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

      // Update the total time color
      TextView view = (TextView)findViewById(R.id.time_total);
      if(view != null)
         view.setTextColor(activeColor);
   }

   /**
    * Checks, in order, that external storage is mounted, a playlist exists, the index names an
    * item, the item is not a live stream, and ringtones are only set on devices with phone
    * capability; each failure shows a long toast. On success SetRingtoneService receives the item,
    * the playlist folder and the RingtoneManager type.
    */
   private void setRingtone(int index, int type)
   {
      String state = Environment.getExternalStorageState();
      if(Environment.MEDIA_MOUNTED.equals(state))
      {
         if(playlist != null)
         {
            // Get the selected item
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if(item != null)
            {
               if(!item.type.isLiveStream())
               {
                  // Notification and alarm sounds are allowed on any device; only TYPE_RINGTONE
                  // needs isPhoneDevice.
                  if(isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE)
                  {
                     // Fire off the service that will set the ringtone
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", type);
                     startService(intent);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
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
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
            getTypeName(type)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Localized name for the three RingtoneManager types used by setRingtone; any other value
    * throws IllegalArgumentException.
    */
   private String getTypeName(int type)
   {
      String name;
      switch(type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return name;
   }

   private void setTotalTimeText(String text)
   {
      if(totalTimeView == null)
         totalTimeView = (TextView) findViewById(R.id.time_total);

      if(totalTimeView != null)
         totalTimeView.setText(text);
   }

   /**
    * Marks the row current, gives the service the local playlist with autoplay off, and starts the
    * play action with the track index. Nothing is sent when the adapter or service is missing. If
    * the service is not bound yet, the same intent is used to bind; the seek bar is then set up
    * when the connection arrives.
    */
   private void playTrack(int i)
   {
      // Update the current item on our active playlist instance
      if(playlist != null)
         playlist.setCurrentIndex(i);

      // Call the player to play the item
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem(i) : null;
      if(item != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
         intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", i);
         startService(intent);

         // Null the title view so that setupSeekBar() sets it
         titleView = null;
         if(!serviceBound)
         {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            setupSeekBar();
         }
      }
   }

   private void setCurrentTimeText(String text)
   {
      if(currentTimeView == null)
         currentTimeView = (TextView) findViewById(R.id.time_current);

      if(currentTimeView != null)
         currentTimeView.setText(text);
   }

   /**
    * statusText is updated even when the title view cannot be found, so the text survives into the
    * saved bundle.
    */
   private void setTitleText(String text)
   {
      statusText = text;
      if(titleView == null)
         titleView = (TextView) findViewById(R.id.track_title);

      if(titleView != null)
         titleView.setText(text);
   }

   /**
    * Always yields "audio_event".
    */
   private static String analyticsEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Binding callbacks for the player service; the service object is taken from the binder's
    * serviceReference.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder boundService)
      {
         audioService = (AudioService)((ServiceBinder)boundService).serviceReference.get();
         serviceBound = true;

         // Setup the seek bar as soon as the service connects
         setupSeekBar();
         // Checked before the playlist hand-over below, so a service that had an empty list is not
         // yet considered active here and no blink starts.
         if(isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            startBlink();

         // Give the service our local playlist, or adopt the service's
         // playlist if it is the same as ours.
         if(playlist != null && audioService != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            // An empty or missing service list receives the local one without starting playback.
            if(servicePlaylist == null || servicePlaylist.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }
            else
            {
               // A matching service list replaces the local object, so both sides share one
               // instance and the adapter shows the service's list with its current index.
               if(playlist.matches(servicePlaylist))
               {
                  playlist = servicePlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  // Update the displayed list
                  PlaylistAdapter adapter =
                     (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.setPlaylist(servicePlaylist);
               }
            }
            if(resumePending)
            {
               playTrack(0);
               resumePending = false;
            }
         }

         refreshShuffleAndRepeat();
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // Only the flag is cleared; audioService keeps its last reference.
         serviceBound = false;
      }
   };

   /**
    * Binding callbacks for the cache service; on connect the cache data for this screen is
    * requested from its own file.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder boundService)
      {
         cacheService = (AudioCacheService)((ServiceBinder)boundService).serviceReference.get();
         cacheBound = true;

         // Load the cache data for this activity
         cacheService.requestLoad("Audio163053_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         cacheBound = false;
         cacheHandle = null;
      }
   };

   /**
    * Blink tick used while playback is paused: it alternates the elapsed-time view between visible
    * and invisible; stopBlinkAndShow and onStop leave it visible.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
   {
      public void run()
      {
         if(currentTimeView != null)
         {
            if(blinkVisible)
               currentTimeView.setVisibility(View.VISIBLE);
            else
               currentTimeView.setVisibility(View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Refreshes seek bar and elapsed time from the service and reposts itself every 1000 ms while
    * the service reports playing, so the chain ends by itself after pause or stop. A position of
    * -1 is shown as 0:00.
    */
   private Runnable progressRunnable = new Runnable()
   {
      public void run()
      {
         if(audioService != null)
         {
            if(seekBar != null)
            {
               int milliseconds = audioService.getPosition();
               if(milliseconds != -1)
               {
                  seekBar.setProgress(milliseconds);
                  setCurrentTimeText(TimeFormatter.format(milliseconds));
               }
               else
               {
                  seekBar.setProgress(milliseconds);
                  setCurrentTimeText("0:00");
               }

               if(audioService.isPlaying())
                  seekBar.postDelayed(progressRunnable, 1000);
            }
         }
      }
   };

   /**
    * Negative positions are ignored; any other row starts playback of that row.
    */
   @Override
   public void onItemClick(int i)
   {
      if(i >= 0)
      {
         playTrack(i);
         analyticsEventName();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Adds actions only for a valid row; every entry carries the row index as its item id and the
    * action as its group id, which onContextItemSelected decodes. The track info entry needs a
    * retrievable item, the ringtone entry a phone-capable device, and the others their enabled
    * flags.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, int i)
   {
      if(playlist != null && playlist.isValidIndex(i))
      {
         AudioItem item = playlist.getItem(i);
         if(item != null)
         {
            // Add the track info menu item at the top
            menu.setHeaderTitle(item.title);
            menu.add(CM_TRACK_INFO, i, Menu.NONE, R.string.audio_context_menu_track_info);
         }
         else
         {
            // If we can't retrieve the item then set the header as a generic string
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if(ringtoneEnabled && isPhoneDevice())
            menu.add(CM_RINGTONE_GROUP, i, Menu.NONE, R.string.audio_context_menu_ringtone);
         if(notificationEnabled)
            menu.add(CM_NOTIFICATION_GROUP, i, Menu.NONE, R.string.audio_context_menu_notification_sound);
         if(alarmEnabled)
            menu.add(CM_ALARM_GROUP, i, Menu.NONE, R.string.audio_context_menu_alarm_sound);
         if(shareEnabled)
            menu.add(CM_SHARE_GROUP, i, Menu.NONE, R.string.audio_context_menu_share);
      }
   }

   /**
    * Result of the write-settings screen (code 50): with permission, a pending ringtone request
    * continues to the storage permission step; without it, the request is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      switch(requestCode)
      {
         case 50:
         {
            // If we are allowed to write settings and we're in the middle of a request then
            // restart the storage request, otherwise clear the pending request.
            if(canWriteSettings())
            {
               if(pendingRequest != -1 && pendingType != -1)
                  requestStoragePermission(pendingRequest, pendingType);
            }
            else
            {
               pendingRequest = -1;
               pendingType = -1;
            }
            break;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Dispatches the control bar. Play hands the local list to the service and starts at its
    * current index, or 0 without a list. Previous and next go through the service only when it
    * plays this list; otherwise they move the local current index and redraw the list. Shuffle
    * toggles from the saved mode; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
    */
   @Override
   public void onClick(View view)
   {
      if(view != null)
      {
         int id = view.getId();
         if(id == R.id.play)
         {
            if(audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
                  playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
               startService(intent);
               analyticsEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if(id == R.id.pause)
         {
            if(audioService != null)
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
         else if(id == R.id.stop)
         {
            if(audioService != null)
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
         else if(id == R.id.prev)
         {
            if(isPlaylistActive())
            {
               startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if(playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if(adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if(id == R.id.next)
         {
            if(isPlaylistActive())
            {
               startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if(playlist != null)
            {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if(adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if(id == R.id.indicator_shuffle)
         {
            // The toggle reads the persisted mode, not the playlist's, so it stays consistent with
            // what setShuffleMode stored.
            if(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
         else if(id == R.id.indicator_repeat)
         {
            Playlist.RepeatMode mode = loadRepeatMode();
            switch(mode)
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
   }

   private boolean isPlaylistActive()
   {
      // Returns true if the player service's playlist
      // is the same as the local playlist.
      return audioService != null && playlist != null &&
         playlist.matches(audioService.getPlaylist());
   }

   /**
    * Below API 23 the permission is treated as granted, so ringtone actions go straight to the
    * storage permission step.
    */
   private boolean canWriteSettings()
   {
      // We cannot query API 23's write permission on older devices
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M? Settings.System.canWrite(this) : true;
   }

   private void startBlink()
   {
      if(blinkTimer != null)
         blinkTimer.start();
   }

   /**
    * The timer is only stopped when the elapsed-time view is known, so the view is never left
    * hidden by a stop.
    */
   private void stopBlinkAndShow()
   {
      if(blinkTimer != null)
      {
         if(currentTimeView != null)
         {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
         }
      }
   }

   /**
    * Both indicators are driven from the persisted modes.
    */
   private void refreshShuffleAndRepeat()
   {
      updateShuffleIndicator(loadShuffleMode());
      updateRepeatIndicator(loadRepeatMode());
   }

   /**
    * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE returns false.
    */
   private boolean isPhoneDevice()
   {
      // Returns true unless the device reports no phone capabilities
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Without a menu item yet, the request is recorded in progressWhenReady and replayed from
    * onCreateOptionsMenu.
    */
   private void startRefreshAnimation()
   {
      if(refreshItem != null)
      {
         MenuItemCompat.expandActionView(refreshItem);
         progressWhenReady = false;
      }
      else
      {
         progressWhenReady = true;
      }
   }

   /**
    * Always clears the deferred flag, so a stop that arrives before the menu exists cancels a
    * pending start.
    */
   private void stopRefreshAnimation()
   {
      if(refreshItem != null)
         MenuItemCompat.collapseActionView(refreshItem);
      progressWhenReady = false;
   }

   /**
    * Shows progress 0 and "0:00", looking up the seek bar if needed.
    */
   private void resetProgress()
   {
      if(seekBar == null)
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      if(seekBar != null)
         seekBar.setProgress(0);
      setCurrentTimeText("0:00");
   }

   /**
    * Re-finds the seek bar each time because onStop nulls it. The bar is disabled unless the
    * service plays the local list; otherwise max, progress, elapsed and total time come from the
    * service, and the once-a-second refresh starts when it is playing. The listener seeks only on
    * user drags while the list is active.
    */
   private void setupSeekBar()
   {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if(seekBar != null)
      {
         // Disable the seek bar if it's not for the active playlist
         if(audioService == null || !isPlaylistActive())
         {
            seekBar.setEnabled(false);
         }
         else
         {
            seekBar.setEnabled(true);

            if(audioService.hasTrack())
            {
               // Set the length to match the audio's duration
               seekBar.setMax(audioService.getDuration());

               // Set the title text to show the track title
               if(titleView == null)
                  setTitleText(audioService.getNowPlayingText());

               int milliseconds = audioService.getPosition();
               if(milliseconds != -1)
               {
                  seekBar.setProgress(milliseconds);
                  setCurrentTimeText(TimeFormatter.format(milliseconds));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }

               // Show and format the total time string
               int len = audioService.getDuration();
               if(len != -1)
                  setTotalTimeText(TimeFormatter.format(len));
               else
                  setTotalTimeText("0:00");

               // If we are playing then start the progress updater
               if(audioService.isPlaying())
                  seekBar.postDelayed(progressRunnable, 1000);
            }
            else
            {
               // Set the progress to zero
               seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  if(fromUser && audioService != null)
                  {
                     if(isPlaylistActive())
                        audioService.seekTo(progress);
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar)
               {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar)
               {
               }
            });

            // Set our play/pause button visibility depending on the service state
            updatePlayPauseButtons(audioService.isPlaying());
         }
      }
   }

   /**
    * The list must be placed in the manager's static slot before the SAVE intent starts, since the
    * manager reads the list from there rather than from the intent.
    */
   private void savePlaylist()
   {
      Intent savePlaylistIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163053.PlaylistManager.action.SAVE",
         null, this, Audio163053_PlaylistManager.class);
      savePlaylistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
         "Audio163053_playlist.json");
      Audio163053_PlaylistManager.setCurrentPlaylist(playlist);
      startService(savePlaylistIntent);
   }

   /**
    * Seeds the manager's slot with an empty list carrying id, source, saved modes and activity
    * class, then sends the resource array ids, file name and save-after-expanding flag. The result
    * comes back as PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, both of which stop the
    * refresh animation started here.
    */
   private void expandPlaylist()
   {
      Intent expandIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163053.PlaylistManager.action.EXPAND",
         null, getApplicationContext(), Audio163053_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = "Audio163053/playlist_593566_417767_163053";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = loadShuffleMode();
      expander.repeatMode = loadRepeatMode();
      expander.className = getClass().getName();
      Audio163053_PlaylistManager.setCurrentPlaylist(expander.build());
      expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
         R.array.Audio163053_track_files);
      expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Audio163053_track_titles);
      expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Audio163053_track_descriptions);
      expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Audio163053_track_types);
      expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
         "Audio163053_playlist.json");
      expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
         true);
      startService(expandIntent);
      startRefreshAnimation();
   }

   /**
    * Creates the adapter on first use or swaps in the current list, then scrolls to the row stored
    * by saveListState. A pending resume plays track 0 when the service is stopped, or when it is
    * paused on a different list; && binds tighter, so a paused service on this list keeps its
    * state.
    */
   private void refreshList()
   {
      if(recyclerView != null)
      {
         if(recyclerView.getAdapter() == null)
         {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
               R.layout.audio_list_row_audio163053));
         }
         else
         {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
               adapter.setPlaylist(playlist);
         }

         // Restore the saved list position
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if(prefs != null)
         {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
               layoutManager.scrollToPosition(listIndex);
         }

         if(resumePending && playlist != null && audioService != null)
         {
            boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
            if(audioService.isStopped() || audioService.isPaused() && !playlistsMatch)
               playTrack(0);
            resumePending = false;
         }
      }
   }

   /**
    * Reads the persisted repeat mode, defaulting to OFF; the stored string must be an enum
    * constant name, which setRepeatMode guarantees, or valueOf throws IllegalArgumentException.
    * The playlist and service fallbacks apply only if the read yields null.
    */
   private Playlist.RepeatMode loadRepeatMode()
   {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
      if(prefs != null)
         mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
      if(mode == null)
      {
         if(playlist != null)
            mode = playlist.repeatMode;
         else if(audioService != null)
            mode = audioService.getRepeatMode();
         else
            mode = Playlist.RepeatMode.OFF;
      }
      return mode;
   }

   /**
    * Same scheme as loadRepeatMode for shuffle, defaulting to SEQUENTIAL.
    */
   private Playlist.ShuffleMode loadShuffleMode()
   {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
      if(prefs != null)
         mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
      if(mode == null)
      {
         if(playlist != null)
            mode = playlist.shuffleMode;
         else if(audioService != null)
            mode = audioService.getShuffleMode();
         else
            mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return mode;
   }

   /**
    * Stores the first fully visible row, 0 when none is fully visible, in activity preferences for
    * refreshList, plus the playlist's playback state name and current index.
    */
   private void saveListState()
   {
      if(layoutManager != null)
      {
         int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
         if(firstVisible == -1)
            firstVisible = 0;
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if(prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
               editor.putInt("listIndex", firstVisible);
               if(playlist != null)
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
    * Background pass that brings cache entries in line with the playlist and player. With a
    * service present it clears stale downloaded flags, restarts queued downloads, marks stale
    * PLAYING or STREAMING entries STOPPED, and sets the current item's state. Without a service
    * only the downloaded flags are checked. It returns whether anything changed so onPostExecute
    * redraws.
    */
   final class CacheSyncTask
      extends AsyncTask<Void, Void, Boolean>
   {
      Audio163053 activity;

      @Override
      protected final Boolean doInBackground(Void... voids)
      {
         boolean contentChanged;
         if(activity.playlist != null && activity.cacheService != null)
         {
            boolean autodeleteEnabled = CacheSettings.isCacheEnabled();
            boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
            if(activity.audioService != null)
            {
               // Does the activity's playlist match the service's?
               boolean playlistsMatch = activity.playlist.matches(activity.audioService.getPlaylist());
               // When the lists differ, isSame is only ever used together with playlistsMatch, so
               // no item is treated as the service's current one.
               AudioItem cur = playlistsMatch? activity.audioService.getCurrentItem() : AudioItem.empty();

               // Check each playlist item against the cache service's data
               // and update it if necessary.
               int len = activity.playlist.size();
               contentChanged = false;
               // isCancelled is tested before each item, so the cancel in onStop stops the loop
               // between items.
               for(int i = 0; i < len && !isCancelled(); ++i)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if(item != null)
                  {
                     String uri = item.url;
                     boolean isSame = item.matches(cur);
                     boolean contains = activity.cacheService.contains(uri);
                     if(contains)
                     {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        if(cacheItem.downloaded)
                        {
                           // Unmark the downloaded item unless the setting is on
                           // and its file still exists.
                           if(!(autodeleteEnabled && activity.isCachedLocally(uri)))
                           {
                              activity.cacheService.setDownloaded(uri, false);
                              contentChanged = true;
                           }
                        }

                        // If downloading of queued files is enabled then restart
                        // the download of queued items.
                        CacheItem.CacheState state = cacheItem.state;
                        if(downloadQueued && state == CacheItem.CacheState.QUEUED)
                        {
                           if(item.isCacheable() && !item.type.isLiveStream())
                              activity.cacheService.download(item.url, false, false);
                        }
                        // Set playing or streaming items to stopped unless they
                        // are the service's current item.
                        else if(state == CacheItem.CacheState.PLAYING ||
                           state == CacheItem.CacheState.STREAMING)
                        {
                           // An entry left PLAYING or STREAMING is reset to STOPPED unless it is
                           // the service's current item on the same list.
                           if(!playlistsMatch ||
                              !isSame)
                           {
                              activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                              contentChanged = true;
                           }
                        }
                     }

                     // If the item is the same item as the player service's current item
                     // then update its current state.
                     if(playlistsMatch && isSame)
                     {
                        // The current item is marked STREAMING or PLAYING by the service's
                        // isStreaming, or PAUSED; contentChanged is set each time even if the
                        // state was already that value.
                        if(activity.audioService.isPlaying())
                        {
                           if(activity.audioService.isStreaming())
                           {
                              activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                              contentChanged = true;
                           }
                           else
                           {
                              activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                              contentChanged = true;
                           }
                        }
                        else if(activity.audioService.isPaused())
                        {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                           contentChanged = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // When no player service is available then iterate over the
               // playlist items and only change downloaded values as needed.
               int len = activity.playlist.size();
               contentChanged = false;
               for(int i = 0; i < len && !isCancelled(); ++i)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if(item != null)
                  {
                     String uri = item.url;
                     if(activity.cacheService.contains(uri))
                     {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        if(cacheItem.downloaded)
                        {
                           if(!(autodeleteEnabled && activity.isCachedLocally(uri)))
                           {
                              activity.cacheService.setDownloaded(uri, false);
                              contentChanged = true;
                           }
                        }
                     }
                  }
               }
            }
         }
         else
         {
            if(activity.playlist != null)
            {
               AudioCacheService cacheService = activity.cacheService;
            }
            contentChanged = false;
         }
         return contentChanged;
      }

      @Override
      protected final void onCancelled()
      {
      }

      /**
       * Redraws only for a pass that finished uncancelled and reported a change.
       */
      @Override
      protected void onPostExecute(Boolean contentChanged)
      {
         // If we aren't externally cancelled and we changed the content
         // then call notifyDataSetChanged() on the list's adapter.
         if(!isCancelled() && contentChanged && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if(adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Ignores every broadcast unless the service plays the local list. STATE_CHANGED drives
    * buttons, blink and progress, then redraws the list; the state extra must be a PlaybackState
    * name. POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED updates the title and
    * ERROR shows its message as the title.
    */
   public class AudioServiceReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // We only care about updating if the active playlist is the one used by the service
         if(isPlaylistActive())
         {
            if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action))
            {
               String value = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
               intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
               AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
               switch(state)
               {
                  case Preparing:
                  {
                     if(audioService != null)
                        setTitleText(audioService.getNowPlayingText());
                     updatePlayPauseButtons(true);
                     stopBlinkAndShow();
                     if(seekBar != null)
                        seekBar.setProgress(0);
                     setCurrentTimeText("0:00");
                     break;
                  }
                  case Stopped:
                  {
                     // Reset the title and related components
                     resetProgress();
                     updatePlayPauseButtons(false);
                     stopBlinkAndShow();
                     // The title is blanked on stop unless it already shows the no_track text,
                     // which is kept.
                     if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                     {
                        setTitleText("");
                     }
                     break;
                  }
                  case Playing:
                  {
                     // setupSeekBar refreshes max and times and restarts the once-a-second
                     // refresh.
                     setupSeekBar();
                     updatePlayPauseButtons(true);
                     stopBlinkAndShow();
                     break;
                  }
                  case Paused:
                  {
                     updatePlayPauseButtons(false);
                     startBlink();
                     break;
                  }
                  default:
                     break;
               }
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if(adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action))
            {
               if(seekBar != null)
               {
                  // Update the seek bar display with the new position
                  int pos = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(pos);
                  setCurrentTimeText(TimeFormatter.format(pos));
               }
            }
            else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
               String text = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
               // Empty text becomes no_track; while stopped, any new text is blanked unless the
               // title currently shows no_track.
               if(text == null || text.length() == 0)
                  text = getString(R.string.no_track);
               else if(audioService != null &&
                  audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                  statusText != null && !statusText.equals(getString(R.string.no_track)))
                  text = "";
               setTitleText(text);
            }
            else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action))
            {
               // Nothing to do here
            }
            else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action))
            {
               String error = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
               if(error != null)
                  setTitleText(error);
            }
         }
      }
   }

   /**
    * Handles the playlist manager's answers. LOADED and EXPANDED swap in the manager's list,
    * reapply the persisted modes, sync the service's current track, redraw, and refresh
    * indicators. NOT_LOADED falls back to expansion; ERROR with ERROR_EXPANDING stops the refresh
    * animation. The status extra must be a PlaylistStatus name.
    */
   public class PlaylistManagerReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163053.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // See if the service uses the same playlist before bringing in the new one
            boolean playlistsMatch = true;
            // Computed against the old local list before it is replaced: false when no service
            // exists or when the service has a list that does not match; a service with no list
            // counts as matching.
            if(audioService == null ||
               audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
               playlistsMatch = false;
            // Save the current playback modes so that
            // we can restore them into the new playlist.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            // Load the new playlist
            Playlist newPlaylist = Audio163053_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // Sync the currently playing item's index to the new list
               syncPlaylist(playlist);
               // Display the new list
               refreshList();
               // Set the modes on the UI
               refreshShuffleAndRepeat();
               // The loaded list is written back through the manager; the expanded branch below
               // skips this because expandPlaylist asked the manager to save after expanding.
               savePlaylist();
               // Set the playlist to the service for subsequent playback
               if(playlistsMatch)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               // Update the seek bar and playing state
               setupSeekBar();
               if(audioService != null && isPlaylistActive() &&
                  audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                  startBlink();
            }
         }
         else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // Expand the playlist if we couldn't load it
            expandPlaylist();
         }
         else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163053.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // See if the service uses the same playlist before bringing in the new one
            boolean playlistsMatch = true;
            if(audioService == null ||
               audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
               playlistsMatch = false;
            // Save the current playback modes so that
            // we can restore them into the new playlist.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            // Load the new playlist
            Playlist newPlaylist = Audio163053_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // Sync currently playing item's index to the new list
               syncPlaylist(playlist);
               // Display the new list
               refreshList();
               // Set the modes on the UI
               refreshShuffleAndRepeat();
               // Set the playlist to the service for subsequent playback
               if(playlistsMatch)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            // Stop the refresh animation
            stopRefreshAnimation();
         }
         else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163053.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
            // Nothing to do here
         }
         else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163053.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String status = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
            if(status != null)
            {
               switch(PlaylistStatus.valueOf(status))
               {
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

   public class SetRingtoneReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   public class AudioCacheServiceReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   // OVERRIDDEN METHODS

   @Override
   protected boolean isDetailActivity()
   {
      return false;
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
   protected boolean isParentReachable()
   {
      // Delegated to the shared static checker with the "material" key.
      return parentChecker.isReachable(this, "material");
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

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio163053_activity_title);
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * Builds the screen: inflates the control bar, wires button listeners, sets up the
    * RecyclerView, restores saved state, then obtains the playlist. Finally it sets volume keys to
    * the music stream, attaches ads, records display rotation and applies theme colors.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Set the title of the window to something more descriptive
      setToolbarTitle(R.string.Audio163053_activity_title);

      // Inflate the bottom bar view stub
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if(stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         // NO_ID leaves the inflated layout's own root id in place instead of replacing it.
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if(inflated == null)
            stub.setVisibility(View.GONE);
      }

      // Setup listeners
      if(playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if(playButton != null)
         playButton.setOnClickListener(this);
      if(pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if(pauseButton != null)
         pauseButton.setOnClickListener(this);
      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if(prevButton != null)
         prevButton.setOnClickListener(this);
      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if(nextButton != null)
         nextButton.setOnClickListener(this);
      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null)
         shuffleButton.setOnClickListener(this);
      ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if(repeatButton != null)
         repeatButton.setOnClickListener(this);

      // Get a handle to the RecyclerView.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // Improve performance by indicating the list is fixed size.
      recyclerView.setHasFixedSize(true);
      // Setup the layout manager (this handles the list's scrolling behavior)
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if(themeColor == -1)
         themeColor = ThemeHelper.getThemeId(this);

      // Update from retained state
      boolean explicitPlaylistRequest;
      if(savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingRequest = savedInstanceState.getInt("PendingRequest", -1);
         pendingType = savedInstanceState.getInt("PendingType", -1);
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         // A pending info fetch or an open info dialog counts as an explicit request, which makes
         // the playlist load below pass a maximum age of 0.
         explicitPlaylistRequest = pendingItem != null ? true : showingTrackInfo;
         trackTitle = savedInstanceState.getString("TrackInfoTitle");
         trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackArtist = savedInstanceState.getString("TrackInfoArtist");
         trackYear = savedInstanceState.getString("TrackInfoYear");
         trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if(statusText != null)
            setTitleText(statusText);
         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
      {
         explicitPlaylistRequest = false;
      }

      resumePending = false;

      // When the manager is idle, an expandable list is loaded asynchronously and arrives
      // through PlaylistManagerReceiver. A non-expandable list is built right here from the four
      // resource arrays and shown immediately.
      if(!Audio163053_PlaylistManager.isLoading(this))
      {
         playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio163053_track_types, R.array.Audio163053_track_files);
         if(playlistExpandable)
         {
            // Show the refresh action and start loading the saved playlist
            needRefresh = true;
            // On a plain start this passes 86,400,000 ms (one day); with restored dialog state it
            // passes 0.
            loadPlaylist((!showingTrackInfo && !explicitPlaylistRequest)? (60 * 60 * 24 * 1000) : 0);
         }
         else
         {
            // Build the playlist directly from the resources
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.id = "Audio163053/playlist_593566_417767_163053";
            Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
               R.array.Audio163053_track_files,
               R.array.Audio163053_track_titles,
               R.array.Audio163053_track_descriptions,
               R.array.Audio163053_track_types);
            resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceExpander.shuffleMode = loadShuffleMode();
            resourceExpander.repeatMode = loadRepeatMode();
            resourceExpander.className = getClass().getName();
            // A non-expandable list is complete at this point, so refreshList can show it at once.
            playlist = resourceExpander.build();
            // Now show the list
            refreshList();
         }
      }
      else
      {
         // Only a fresh start recomputes the flags; a recreated activity keeps the restored
         // needRefresh and playlistExpandable.
         if(savedInstanceState == null)
         {
            needRefresh = playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio163053_track_types,
               R.array.Audio163053_track_files);
         }

         // Start the refresh animation if a playlist operation is in progress
         if(Audio163053_PlaylistManager.isExpanding(this))
            startRefreshAnimation();
      }

      // Set the volume buttons to control streams
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Load ads
      AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      // Remember the current display rotation
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null)
         displayRotation = display.getRotation();

      // Apply custom colors for buttons and other controls that aren't styled
      // through a theme
      applyColors(-1);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Keys must match those read in onCreate. The scroll offset is taken from the live dialog only
    * while it shows; otherwise the last stored offset is written, or nothing when the dialog view
    * is absent. pendingItem is written only when non-null.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      if(pendingItem != null)
         outState.putParcelable("GettingTrackInfo", pendingItem);
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putInt("PendingRequest", pendingRequest);
      outState.putInt("PendingType", pendingType);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if(showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackTitle);
      outState.putString("TrackInfoAlbum", trackAlbum);
      outState.putString("TrackInfoArtist", trackArtist);
      outState.putString("TrackInfoYear", trackYear);
      outState.putString("TrackInfoShoutcast", trackShoutcast);
      outState.putString("TrackInfoDescription", trackDescription);
      outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retaining = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the list position each time the activity leaves the foreground.
    */
   @Override
   protected void onPause()
   {
      super.onPause();
      saveListState();
      retaining = false;
   }

   /**
    * Binds the player with the START action unless a bind is bound or pending, then registers the
    * three receivers. The closing setupSeekBar usually finds no service yet and disables the bar
    * until onServiceConnected sets it up again.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayMode(this);

      // Bind the service
      if(!serviceBound && !bindRequested)
      {
         bindRequested = true;
         Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null,
            this, AudioService.class);
         intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
         bindService(intent, playerConnection,
            Context.BIND_AUTO_CREATE);
      }

      // Register the receiver for the audio service broadcasts
      if(stateReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
         filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
         filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
         filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         stateReceiver = new AudioServiceReceiver();
         if(stateReceiver != null)
            registerAppReceiver(stateReceiver, filter);
      }

      // Register our Ringtone change receiver
      if(ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if(ringtoneReceiver != null)
            registerAppReceiver(ringtoneReceiver, filter);
      }

      // Register the playlist manager receiver
      if(playlistReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163053.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163053.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163053.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163053.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if(playlistReceiver != null)
            registerAppReceiver(playlistReceiver, filter);
      }

      setupSeekBar();
   }

   /**
    * Saves an expandable list unless the manager is already saving, cancels the cache pass,
    * unbinds, stops blinking, unregisters receivers and drops view references so the next start
    * finds them again.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      // Save an expandable playlist unless the manager is already saving it
      if(playlistExpandable && !Audio163053_PlaylistManager.isSaving(this))
         savePlaylist();

      // Stop the cache sync task
      if(cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbind from the player service
      if(serviceBound || bindRequested)
      {
         unbindService(playerConnection);
         serviceBound = false;
         bindRequested = false;
      }
      // onServiceConnected starts the blink again when paused
      if(blinkTimer != null)
         blinkTimer.stop();
         // Runs regardless of the timer, so the elapsed time is never left hidden after a stop
         // mid-blink.
         if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

      // Unregister the receivers
      if(stateReceiver != null)
      {
         unregisterReceiver(stateReceiver);
         stateReceiver = null;
      }
      if(ringtoneReceiver != null)
      {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if(playlistReceiver != null)
      {
         unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Null controls we don't want to live after stopped
      titleView = null;
      seekBar = null;

      stopRefreshAnimation();
   }

   /**
    * Only expandable lists are refreshed: after an EXPANDED status the list is expanded again,
    * after SAVED it is reloaded with one day maximum age; other statuses leave it alone.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if(playlistExpandable)
      {
         AdManager.refresh();

         // Expand again or reload the saved playlist depending on the last status
         PlaylistStatus oldStatus = Audio163053_PlaylistManager.getStatus(this);
         if(oldStatus == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if(oldStatus == PlaylistStatus.SAVED)
         {
            loadPlaylist(60 * 60 * 24 * 1000);
         }
      }
   }

   /**
    * Cancels a running track info fetch and drops the pending item and service reference.
    */
   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      // Cancel any running track info task
      if(trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingItem = null;
      audioService = null;
   }

   @Override
   protected void onToolbarSwatchReady(int color, int textColor)
   {
      // -1 leaves the bar background unchanged; the text color still passes through applyColors,
      // where -1 means the theme color.
      if(color != -1)
      {
         toolbarColor = color;
         LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
         if(controls != null)
            controls.setBackgroundColor(toolbarColor);
      }
      applyColors(textColor);
   }

   /**
    * Dialog 2 is the track info view and dialog 3 an indeterminate progress dialog shown while
    * info is fetched; other ids go to the superclass.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;
      switch(id)
      {
         case 2:
         {
            LayoutInflater inflater = LayoutInflater.from(Audio163053.this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(Audio163053.this)
               .setCancelable(true)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                     // OK and cancel both clear showingTrackInfo, so a later recreation does not
                     // treat the dialog as open.
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  public void onCancel(DialogInterface dialogInterface)
                  {
                     showingTrackInfo = false;
                  }
               })
               .create();
            break;
         }
         case 3:
         {
            dialog = new ProgressDialog(this);
            ProgressDialog progressDialog = (ProgressDialog)dialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               // Cancelling the progress dialog stops the fetch and removes the dialog only when a
               // task is running.
               public void onCancel(DialogInterface dialog)
               {
                  if(trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }
            });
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
    * For dialog 2 each section's heading, divider and text are shown only when its value is
    * non-empty. For dialog 3 the pending item's fetch is started: live streams use stream metadata
    * unless the URL last failed, assets are opened from the assets folder, and other items are
    * fetched remotely.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      if(id == 2)
      {
         // Initialize the track info dialog
         if(showingTrackInfo && trackInfoView != null)
         {
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if(textView != null)
            {
               if(trackTitle != null && trackTitle.length() > 0)
                  textView.setText(trackTitle);
               else
                  textView.setText(getString(R.string.track_has_no_title));
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView body = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if(trackArtist != null && trackArtist.length() > 0)
            {
               if(heading != null)
                  heading.setVisibility(View.VISIBLE);
               if(line != null)
                  line.setVisibility(View.VISIBLE);
               if(body != null)
               {
                  body.setText(trackArtist);
                  body.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if(heading != null)
                  heading.setVisibility(View.GONE);
               if(line != null)
                  line.setVisibility(View.GONE);
               if(body != null)
               {
                  body.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            body = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackAlbum != null && trackAlbum.length() > 0)
            {
               if(heading != null)
                  heading.setVisibility(View.VISIBLE);
               if(line != null)
                  line.setVisibility(View.VISIBLE);
               if(body != null)
               {
                  body.setText(trackAlbum);
                  body.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if(heading != null)
                  heading.setVisibility(View.GONE);
               if(line != null)
                  line.setVisibility(View.GONE);
               if(body != null)
               {
                  body.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            body = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackYear != null && trackYear.length() > 0)
            {
               if(heading != null)
                  heading.setVisibility(View.VISIBLE);
               if(line != null)
                  line.setVisibility(View.VISIBLE);
               if(body != null)
               {
                  body.setText(trackYear);
                  body.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if(heading != null)
                  heading.setVisibility(View.GONE);
               if(line != null)
                  line.setVisibility(View.GONE);
               if(body != null)
                  body.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            body = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackShoutcast != null && trackShoutcast.length() > 0)
            {
               if(heading != null)
                  heading.setVisibility(View.VISIBLE);
               if(line != null)
                  line.setVisibility(View.VISIBLE);
               if(body != null)
               {
                  body.setText(trackShoutcast);
                  body.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if(heading != null)
                  heading.setVisibility(View.GONE);
               if(line != null)
                  line.setVisibility(View.GONE);
               if(body != null)
                  body.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            body = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackDescription != null && trackDescription.length() > 0)
            {
               if(heading != null)
                  heading.setVisibility(View.VISIBLE);
               if(line != null)
                  line.setVisibility(View.VISIBLE);
               if(body != null)
               {
                  body.setText(trackDescription);
                  body.setVisibility(View.VISIBLE);
                  final ScrollView  scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null)
                  {
                     // Posted so the saved offset is applied after layout; it is only restored
                     // when a description is present.
                     scrollView.post(new Runnable()
                     {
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
               if(heading != null)
                  heading.setVisibility(View.GONE);
               if(line != null)
                  line.setVisibility(View.GONE);
               if(body != null)
                  body.setVisibility(View.GONE);
            }
         }
      }
      else if(id == 3)
      {
         final AudioItem item = pendingItem;
         if(item != null)
         {
            if(item.type.isLiveStream())
            {
               // Live streams get their info from the stream's metadata
               if(isNewHtml(item.url))
               {
                  pendingItem = item;
                  MetadataFetchTask.DownloadListener callback = new MetadataFetchTask.DownloadListener()
                  {
                     public void onMetadataLoaded(TrackMetadata metadata)
                     {
                        showTrackInfoDialog(item, metadata);
                     }
                  };
                  MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                  trackInfoTask = fetchTask;
                  fetchTask.execute(new String[]{item.url});
               }
               else
               {
                  showTrackInfoDialog(item, TrackMetadata.empty());
               }
            }
            else
            {
               // Other items get their info from the file itself
               pendingItem = item;
               TrackInfoListener callback = new TrackInfoListener()
               {
                  public void onTrackInfo(TrackInfo info)
                  {
                     // The file's tags are not shown: the dialog gets no stream metadata.
                     showTrackInfoDialog(item, TrackMetadata.empty());
                  }
               };
               if(item.isAsset())
               {
                  AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                  trackInfoTask = assetTask;
                  try
                  {
                     // Prefix the asset path with the playlist folder
                     String path = item.url;
                     String parentFolder = playlist != null ? playlist.folder : null;
                     // A non-empty playlist folder prefixes the asset path; for folder "audio" and
                     // url "a.mp3" the opened path is "audio/a.mp3".
                     if(parentFolder != null && !"".equals(parentFolder))
                        path = parentFolder + "/" + path;
                     assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  }
                  catch(IOException e)
                  {
                     // A missing asset clears the task and pending item and still shows the
                     // dialog, posted so it runs after the current prepare call returns.
                     e.printStackTrace();
                     trackInfoTask = null;
                     pendingItem = null;
                     if(handler != null)
                     {
                        handler.post(new Runnable()
                        {
                           public void run()
                           {
                              showTrackInfoDialog(item, TrackMetadata.empty());
                           }
                        });
                     }
                  }
               }
               else
               {
                  RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                  trackInfoTask = remoteTask;
                  remoteTask.execute(new String[]{item.url});
               }
            }
         }
         else
         {
            // Without an item just remove the progress dialog
            if(handler != null)
            {
               // With no pending item the progress dialog is removed on a later pass of the
               // handler rather than from inside its own prepare call.
               handler.post(new Runnable()
               {
                  public void run()
                  {
                     removeDialog(3);
                  }
               });
            }
         }
      }
   }

   /**
    * Inflates the menu, keeps the share action when enabled, keeps the refresh item only when
    * needRefresh is set and replays a deferred refresh animation, then hands the menu to the base
    * class.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // Create the base menu before we do our own custom stuff
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // Set the share menu item up in case it is visible.
      if(shareOption)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else
      {
         // Remove the share menu item if not used
         menu.removeItem(R.id.share);
      }

      // Keep the refresh item only when a refresh can be needed
      if(needRefresh)
      {
         refreshItem = menu.findItem(R.id.refresh);
         if(progressWhenReady)
            startRefreshAnimation();
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Checks the radio items for the persisted shuffle and repeat modes each time the menu opens.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Check the radio button of the current shuffle mode
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if(shuffleItem != null)
      {
         SubMenu shuffleMenu = shuffleItem.getSubMenu();
         if(shuffleMenu != null)
         {
            Playlist.ShuffleMode mode = loadShuffleMode();
            MenuItem menuItem = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL?
               R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if(menuItem != null)
               menuItem.setChecked(true);
         }
      }
      // Check the radio button of the current repeat mode
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null)
      {
         SubMenu repeatMenu = repeatItem.getSubMenu();
         if(repeatMenu != null)
         {
            Playlist.RepeatMode mode = loadRepeatMode();
            int repeatResId;
            switch(mode)
            {
               case OFF:
                  repeatResId = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  repeatResId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  repeatResId = R.id.repeat_mode_all;
                  break;
               default:
                  repeatResId = R.id.repeat_mode_off;
                  break;
            }
            MenuItem menuItem = repeatMenu.findItem(repeatResId);
            if(menuItem != null)
               menuItem.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      switch(item.getItemId())
      {
         case R.id.stop:
         {
            // Stop the service
            if(audioService != null)
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            return true;
         }
         // Share text comes first from the service's now-playing text, excluding no_track, plus
         // the URL for a remote current item. Without a service track it comes from the local
         // current item through describeItem, and when still empty from the theme name.
         case R.id.share:
         {
            String shareText = "";

            // Build the share text from the service's current track
            if(audioService != null && audioService.hasTrack())
            {
               String title = audioService.getNowPlayingText();
               if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                  shareText = getString(R.string.listening_to, title);

               AudioItem audioItem = audioService.getCurrentItem();
               if(audioItem != null && audioItem.isRemote())
               {
                  if(shareText.length() > 0)
                     shareText += " ";
                  shareText += audioItem.url;
               }
            }
            else if(playlist != null && playlist.getCurrentIndex() != -1)
            {
               AudioItem audioItem = playlist.getCurrentItem();
               shareText = describeItem(audioItem);
            }

            if(shareText.length() == 0)
               shareText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
            return true;
         }
         case R.id.repeat_mode_all:
         {
            // Repeat choices are consumed only with a playlist; without one, control falls through
            // to the superclass.
            if(playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               return true;
            }
            break;
         }
         case R.id.repeat_mode_off:
         {
            if(playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               return true;
            }
            break;
         }
         case R.id.repeat_mode_single:
         {
            if(playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               return true;
            }
            break;
         }
         case R.id.goto_current_track:
         {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            return true;
         }
         case R.id.shuffle_mode_off:
         {
            // Shuffle choices break out of the switch, so they finish through the superclass call
            // below instead of returning true.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         }
         case R.id.shuffle_mode_on:
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         }
         case R.id.refresh:
         {
            // Save the list state before we refresh
            saveListState();
            // Start the expand process
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            return true;
         }
      }
      return super.onOptionsItemSelected(item);
   }

   /**
    * The item id carries the row position and the group id selects the action; a position of -1 or
    * an unknown group goes to the superclass, and every handled group returns true.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int position = item.getItemId();
      if(position != -1)
      {
         switch(item.getGroupId())
         {
            case CM_RINGTONE_GROUP:
            {
               // Without the WRITE_SETTINGS permission ask for it first
               if(ringtoneEnabled)
               {
                  if(canWriteSettings())
                     requestStoragePermission(1, position);
                  else
                     requestWriteSettings(1, position);
               }
               break;
            }
            case CM_NOTIFICATION_GROUP:
            {
               if(notificationEnabled)
               {
                  if(canWriteSettings())
                     requestStoragePermission(2, position);
                  else
                     requestWriteSettings(2, position);
               }
               break;
            }
            case CM_ALARM_GROUP:
            {
               if(alarmEnabled)
               {
                  if(canWriteSettings())
                     requestStoragePermission(3, position);
                  else
                     requestWriteSettings(3, position);
               }
               break;
            }
            case CM_SHARE_GROUP:
            {
               if(shareEnabled)
               {
                  // Use the position to get the selected item
                  Intent intent = null;
                  Playlist list = playlist;
                  if(list != null)
                  {
                     AudioItem audioItem = list.getItem(position);
                     if(audioItem != null)
                     {
                        String text = describeItem(audioItem);
                        if(text.length() == 0)
                           text = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));

                        intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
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

                  if(intent != null)
                     startActivity(intent);
               }
               break;
            }
            case CM_TRACK_INFO:
            {
               if(playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(position);
                  if(audioItem != null)
                  {
                     audioItem.type.isLiveStream();
                     // Setting pendingItem before showDialog is required: onPrepareDialog for
                     // dialog 3 reads it to start the fetch.
                     pendingItem = audioItem;
                     showDialog(3);
                  }
               }
               break;
            }
            case CM_MENU_ITEM_CACHE_DOWNLOAD_AND_PLAY:
            {
               if(playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(position);
                  if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                  {
                     // A bound cache service is called directly; otherwise the cache service is
                     // started with a DOWNLOAD intent carrying the URL and autoplay flag.
                     if(cacheService != null)
                     {
                        cacheService.download(audioItem.url, false, true);
                     }
                     else
                     {
                        Intent cacheIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                           null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                        cacheIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                        startService(cacheIntent);
                     }

                     analyticsEventName();
                     getActivityTitleForAnalytics();
                  }
               }
               break;
            }
            case CM_MENU_ITEM_CACHE_DOWNLOAD:
            {
               if(playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(position);
                  if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                  {
                     if(cacheService != null)
                     {
                        cacheService.download(audioItem.url, false, false);
                     }
                     else
                     {
                        Intent downloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                           null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                     }
                  }
               }
               break;
            }
            case CM_MENU_ITEM_CACHE_CANCEL:
            {
               if(playlist != null && cacheService != null)
               {
                  AudioItem audioItem = playlist.getItem(position);
                  if(audioItem != null)
                     cacheService.cancelDownload(audioItem.url);
               }
               break;
            }
            case CM_MENU_ITEM_CACHE_PLAY:
            {
               playTrack(position);
               analyticsEventName();
               getActivityTitleForAnalytics();
               break;
            }
            case CM_MENU_ITEM_PLAY:
            {
               playTrack(position);
               analyticsEventName();
               getActivityTitleForAnalytics();
               break;
            }
            case CM_MENU_ITEM_PAUSE:
            {
               // Pause and stop act only on the row the service is currently playing from this
               // list.
               if(audioService != null && playlist != null &&
                  playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  Intent intent = new Intent(audioService.getPauseAction(), null,
                     this, audioService.getClass());
                  startService(intent);
               }
               break;
            }
            case CM_MENU_ITEM_STOP:
            {
               if(audioService != null && playlist != null &&
                  playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  Intent intent = new Intent(audioService.getStopAction(), null,
                     this, audioService.getClass());
                  startService(intent);
               }
               break;
            }
            case CM_MENU_ITEM_RESET_PROGRESS:
            {
               if(audioService != null && playlist != null)
               {
                  int itemIndex = position;
                  // For the playing row the player also seeks to 0; the stored cache progress is
                  // reset whenever a cache service is bound, and the list redraws when either
                  // happened.
                  boolean isPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                  if(isPlaying)
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);
                     if(cacheService != null)
                        cacheService.setProgress(playlist.getUri(itemIndex), 0);
                  }
                  else if(cacheService != null)
                  {
                     cacheService.setProgress(playlist.getUri(itemIndex), 0);
                  }

                  if(isPlaying || cacheService != null)
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if(adapter != null)
                        adapter.notifyDataSetChanged();
                  }
               }
               break;
            }
            case CM_MENU_ITEM_CACHE_DELETE:
            {
               if(playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(position);
                  if(audioItem != null)
                  {
                     if(cacheService != null)
                     {
                        cacheService.deleteItem(audioItem.url);
                     }
                     else
                     {
                        Intent deleteIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
                           null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                        startService(deleteIntent);
                     }
                  }
               }
               break;
            }
            default:
            {
               return super.onContextItemSelected(item);
            }
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }

   /**
    * A grant sets the ringtone for the stored row with the type matching the code; denial or an
    * empty result does nothing. Pending fields are cleared in every case.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch(requestCode)
      {
         case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setRingtone(pendingType, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setRingtone(pendingType, RingtoneManager.TYPE_ALARM);
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingRequest = -1;
      pendingType = -1;
   }


   /**
    * Preference key for the saved shuffle mode.
    */
   protected static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
   /**
    * Preference key for the saved repeat mode.
    */
   protected static final String PREF_REPEAT_MODE = "REPEAT_MODE";
   /**
    * Context menu group ids read by onContextItemSelected; onCreateContextMenu assigns them, and
    * ringtone, notification and alarm share the numbers 1 to 3 with the permission request codes.
    */
   protected static final int CM_RINGTONE_GROUP = 1;
   protected static final int CM_NOTIFICATION_GROUP = 2;
   protected static final int CM_ALARM_GROUP = 3;
   protected static final int CM_SHARE_GROUP = 4;
   protected static final int CM_TRACK_INFO = 6;
   protected static final int CM_MENU_ITEM_CACHE_DOWNLOAD_AND_PLAY = 11;
   protected static final int CM_MENU_ITEM_CACHE_DOWNLOAD = 12;
   protected static final int CM_MENU_ITEM_CACHE_CANCEL = 13;
   protected static final int CM_MENU_ITEM_CACHE_PLAY = 14;
   protected static final int CM_MENU_ITEM_PLAY = 15;
   protected static final int CM_MENU_ITEM_PAUSE = 16;
   protected static final int CM_MENU_ITEM_STOP = 17;
   protected static final int CM_MENU_ITEM_RESET_PROGRESS = 18;
   protected static final int CM_MENU_ITEM_CACHE_DELETE = 19;
}
