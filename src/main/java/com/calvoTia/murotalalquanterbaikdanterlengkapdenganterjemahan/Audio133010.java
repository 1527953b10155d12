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
import android.view.Gravity;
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
 * Implements the adapter's item-click and context-menu callbacks, so every row of the RecyclerView
 * reports back here with its list position, which is used directly as an index into playlist.
 */
public class Audio133010 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.ContextMenuListener
{
    // ringtone service broadcasts
    private static final String RINGTONE_SET         = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET";
    /**
     * Both ringtone actions are put into the filter that onStart registers for
     * SetRingtoneReceiver.
     */
    private static final String RINGTONE_ERROR       = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR";

    /**
     * Actions sent to Audio133010_PlaylistManager as start intents; the manager answers
     * asynchronously with one of the PLAYLIST_* broadcasts below rather than with a return value.
     */
    private static final String PLAY_PLAYLIST        = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133010.PlaylistManager.action.LOAD";
    private static final String EXPAND_PLAYLIST      = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133010.PlaylistManager.action.EXPAND";
    private static final String SAVE_PLAYLIST        = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133010.PlaylistManager.action.SAVE";

    /**
     * Broadcasts handled by PlaylistManagerReceiver; after LOADED or EXPANDED the new playlist is
     * read through the static Audio133010_PlaylistManager.getCurrentPlaylist(), and NOT_LOADED
     * makes the receiver fall back to expandPlaylist.
     */
    private static final String PLAYLIST_LOADED      = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133010.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED  = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED       = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133010.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED    = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133010.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR       = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133010.PlaylistManager.broadcast.ERROR";

    // playlist manager extras
    private static final String EXTRA_PLAYLIST_FILENAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
    /**
     * The same file name goes into load, expand and save requests, so a later load reads what the
     * last save or expand wrote.
     */
    private static final String PLAYLIST_FILE           = "Audio133010_playlist.json";
    /**
     * 86,400,000 ms = 24 × 60 × 60 × 1000, so loads from onCreate and onRestart accept a saved
     * playlist up to one day old; onCreate passes 0 instead while a track info dialog is being
     * restored.
     */
    private static final long PLAYLIST_MAX_AGE          = 86400000L;

    // audio service broadcasts and extras
    private static final String BROADCAST_STATE_CHANGED            = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED";
    /**
     * Actions registered for AudioServiceReceiver in onStart; the receiver acts on them only while
     * isPlayingCurrentPlaylist() is true.
     */
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED         = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED            = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR                    = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR";
    /**
     * EXTRA_TRACK_INDEX carries the playlist index the service should start playing; playTrack and
     * the Play button both set it.
     */
    private static final String EXTRA_TRACK_INDEX                  = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE                  = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE";

    // audio cache service actions and extras
    private static final String ACTION_CACHE_DOWNLOAD = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD";
    /**
     * Used only when cacheService is not connected: the delete and download commands then reach
     * AudioCacheService as start intents carrying the item url in EXTRA_FROM_URI.
     */
    private static final String ACTION_CACHE_DELETE   = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI        = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY        = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY";

    // context menu groups
    private static final int CONTEXT_MENU_RINGTONE                = 1;
    /**
     * Context-menu group ids; onCreateContextMenu passes the list position as each entry's item
     * id, so onContextItemSelected reads the command from getGroupId and the row from getItemId.
     * The values 1, 2 and 3 equal the literal request codes used for the ringtone, notification
     * and alarm permission flow.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND      = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND             = 3;
    private static final int CONTEXT_MENU_SHARE                   = 4;
    private static final int CONTEXT_MENU_TRACK_INFO              = 6;
    private static final int CONTEXT_MENU_DOWNLOAD                = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY       = 12;
    private static final int CONTEXT_MENU_DOWNLOAD_CANCEL         = 13;
    private static final int CONTEXT_MENU_PLAY                    = 14;
    private static final int CONTEXT_MENU_FORCE_PLAY              = 15;
    private static final int CONTEXT_MENU_PAUSE                   = 16;
    private static final int CONTEXT_MENU_STOP                    = 17;
    private static final int CONTEXT_MENU_START_FROM_BEGINNING    = 18;
    private static final int CONTEXT_MENU_DELETE_FILE             = 19;

    // dialog ids
    private static final int DIALOG_TRACK_INFO        = 2;
    /**
     * Ids for the managed dialog API: showDialog builds the dialog once through onCreateDialog and
     * runs onPrepareDialog on every show, while removeDialog discards it so the next showDialog
     * builds it again.
     */
    private static final int DIALOG_FETCHING_METADATA = 3;

    // preference file and keys
    private static final String PREFS_NAME      = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity";
    /**
     * Keys inside the PREFS_NAME file; each value is an enum constant name written by
     * setShuffleMode or setRepeatMode and read back with valueOf, so anything else stored there
     * would make valueOf throw. PREF_PLAY_MODE holds the shuffle mode.
     */
    private static final String PREF_PLAY_MODE  = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE= "REPEAT_MODE";

    // private fields
    int activeTheme = -1;

    /**
     * Set when a refresh animation is requested before the options menu exists;
     * onCreateOptionsMenu then starts it. Kept across rotation under
     * "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the Refresh item; it follows playlistExpandable
     * when onCreate decides how to load the playlist.
     */
    private boolean refreshNeeded;

    /**
     * Set in onServiceConnected and cleared in onDestroy; code that uses it checks for null first,
     * since it stays null until the asynchronous bind completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheHandle cacheSession;

    /**
     * The list shown in playlistView; PlaylistManagerReceiver replaces it, and after the service
     * connects it may be the very object the service holds.
     */
    private Playlist playlist;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * serviceBound becomes true only once onServiceConnected runs, while bindRequested is true
     * from the bindService call onward; onStart checks both so a pending bind is not repeated, and
     * onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;

    boolean showingTrackInfo;
    /**
     * True when the track resource arrays can be expanded by the manager (Playlist.isExpandable);
     * it decides whether the manager loads, refreshes and saves the playlist or onCreate builds it
     * directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0 and then clears
     * it; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;

    private MenuItem refreshMenuItem;

    private PlaylistSyncTask syncTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means no pending request; the pair holds which sound type to set and for which track
     * while a rationale dialog, the system settings screen or a permission prompt is showing, and
     * onSaveInstanceState keeps them across rotation.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private Toast toast = null;

    /**
     * Starting values only; applyThemeColors replaces both at the end of onCreate and again from
     * onToolbarSwatchReady.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;

    /**
     * These flags gate which context-menu entries onCreateContextMenu adds and which commands
     * onContextItemSelected carries out.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private int toolbarColor;
    private View infoDialogView;
    int infoScrollY; // for restoring position after screen rotation
    String trackInfoTitle; // for restoring after screen rotation
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem; // for restoring after screen rotation
    /**
     * The metadata fetch that is running, if any; it is cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url of the item whose last metadata fetch failed or returned empty data, null after a
     * successful fetch; onPrepareDialog skips a repeat network fetch for that same url. Saved
     * under "LastBad7Html".
     */
    volatile String lastErrorHtml;
    /**
     * Last text passed to setTrackTitle; restored after rotation and compared with the no_track
     * string so that info message is not blanked.
     */
    private String statusText;

    private static boolean firstRun = true;

    /**
     * Visibility the next blink tick applies to the current time view.
     */
    private boolean blinkOn = false;

    /**
     * Created while the activity is constructed on the main thread, so posting to it moves dialog
     * and Toast work from task callbacks onto the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips currentTimeView between visible and invisible, making the elapsed time
     * blink; it is started when playback is paused and stopped, with the view forced visible, on
     * Preparing, Playing and Stopped.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // blinkOn holds the state to show now and is then inverted, so successive ticks
                // alternate.
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    private int lastRotation = -1;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * This service connection allows the UI to interact with the playback service
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            // The binder carries a reference to the service object itself, so after this cast the
            // activity calls AudioService methods directly instead of sending intents.
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // The seek bar could not be enabled before this point, because updateSeekBar needs
            // audioService.
            updateSeekBar();

            // start blink timer if service is paused
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (titleBlinker != null) titleBlinker.start();
            }

            // if local playlist has no previously played tracks, use service playlist, if there is one
            if (playlist != null && audioService != null)
            {
                // Reconciles the two playlists: an empty service gets this activity's list, and a
                // matching service list replaces the local one.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // no previous tracks - use current playlist
                    audioService.setPlaylist(playlist);
                    // startIndex 0 and autoplay off let the service hold the playlist without
                    // starting playback.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // previous tracks - use service playlist if it matches
                    if (playlist.matches(servicePlaylist))
                    {
                        // Adopting the service's object makes both sides share one instance, so
                        // its current index and playback state show in the list, and
                        // syncServicePlaylist's equals check later treats them as the same.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A refresh that wanted to start playback before the service was bound is carried
                // out here.
                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators are drawn from the stored preferences, since getShuffleMode and
            // getRepeatMode read those first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; onStop still unbinds when bindRequested is set.
            serviceBound = false;
        }
    };

    /**
     * This service connection allows the UI to interact with the cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            // Same binder pattern as the audio connection; once bound, the cache service is asked
            // to load its saved state from the named data file.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.requestLoad("Audio133010_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The cache session belongs to the connection, so it is dropped with it.
            cacheSession = null;
        }
    };

    /**
     * Builds the share text for one item: title, then whichever of artist, album and year exist in
     * parentheses, then the url for remote items. For title "Song", no artist, album "Live", year
     * "2001" this gives "Song (Live, 2001)"; an untitled item yields its url alone.
     */
    private String formatNowPlaying(AudioItem item)
    {
        // Stays empty for a null item or one with neither title nor url, which makes the method
        // return "" instead of a "listening to" sentence.
        String nowPlaying = "";
        String trackTitle;

        if (item != null) trackTitle = item.title;
        else trackTitle = "";

        if (trackTitle != null && trackTitle.length() > 0)
        {
            final String separator = ", ";

            // artist, album, year
            final String artist = item.artist;
            final String album = item.album;
            final String year = item.year;
            final boolean hasArtist = (artist != null && artist.length() > 0);
            final boolean hasAlbum = (album != null && album.length() > 0);
            final boolean hasYear = (year != null && year.length() > 0);

            // Each present field is joined with ", " in the fixed order artist, album, year,
            // skipping absent ones without leaving doubled separators.
            if (hasArtist || hasAlbum || hasYear)
            {
                // some album data is present
                nowPlaying = trackTitle + " (";

                // start with first item present
                if (hasArtist)
                {
                    nowPlaying += artist;

                    if (hasAlbum)
                    {
                        nowPlaying += separator + album;

                        if (hasYear)
                        {
                            nowPlaying += separator + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlaying += separator + year;
                    }
                }
                else if (hasAlbum)
                {
                    nowPlaying += album;

                    if (hasYear)
                    {
                        nowPlaying += separator + year;
                    }
                }
                else if (hasYear)
                {
                    nowPlaying += year;
                }

                nowPlaying += ")";
            }
            else
            {
                // no album info
                nowPlaying = trackTitle;
            }

            // A remote item adds its url after a space, for example "Song (Live, 2001) " followed
            // by the url.
            if (item.isRemote())
            {
                if (nowPlaying.length() > 0) nowPlaying += " ";
                nowPlaying += item.url;
            }
        }
        else if (item != null)
        {
            // Untitled items fall back to their url; the album fields are ignored in that case.
            trackTitle = item.url;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                nowPlaying = item.url;
            }
        }

        // The text is wrapped in the listening_to string resource only when something was built.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Requests {@link android.Manifest.permission#WRITE_EXTERNAL_STORAGE} if necessary,
     * otherwise proceeds with setting a ringtone, notification sound, or alarm sound
     * @param requestCode - the type of audio to set
     * @param trackIndex - the track containing the audio
     */
    private void startSetAudioAfterPermission(int requestCode, int trackIndex)
    {
        // request permission if necessary
        pendingRequestCode = requestCode;
        // The values are stored before any dialog opens, because the rationale dialog's positive
        // button and onRequestPermissionsResult read them later instead of these parameters.
        pendingTrackIndex = trackIndex;

        // Second gate of the set-sound flow: without WRITE_EXTERNAL_STORAGE a system prompt is
        // raised with the same request code 1, 2 or 3, and onRequestPermissionsResult finishes the
        // job; with it granted the sound is set at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // external storage permission not granted - see if rationale is necessary
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // display rationale dialog
                showConfirmDialog(getString(R.string.file_save_permission_request), new
                        DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    // Uses the stored pendingRequestCode, so the later permission
                                    // result arrives with the same 1, 2 or 3.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // yes - show permission request dialog
                                        ActivityCompat.requestPermissions(Audio133010.this, new
                                                        String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    // Any other button, like Cancel or a dismissal, clears the
                                    // pending request so onActivityResult or a later result does
                                    // not resume it.
                                    default:
                                        // no - fall through
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // forget it
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // forget it
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // no rationale needed - just ask for permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // permission already granted - proceed with setting audio
            switch (requestCode)
            {
                // Codes map 1 to ringtone, 2 to notification and 3 to alarm, the same mapping as
                // onRequestPermissionsResult; any other code sets nothing but still clears the
                // pending request below.
                case 1:
                    setAudioAsType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAudioAsType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAudioAsType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared only on this direct path; on the permission paths the result handlers clear
            // them.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Sends an intent to Playlist Manager to load a saved playlist from internal storage
     * @param maxAge - the maximum acceptable age of the playlist, in milliseconds
     */
    private void loadPlaylist(long maxAge)
    {
        // request playlist load
        Intent playlistIntent = new Intent(PLAY_PLAYLIST, null, this, Audio133010_PlaylistManager.class);
        // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the MAX_AGE extra
        // bounds how old the saved file may be.
        playlistIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE);
        playlistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    /**
     * Pops up the Track Info dialog
     * @param item an {@link AudioItem}
     * @param info a {@link TrackMetadata}, or null if item is not a Shoutcast stream
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata info)
    {
        // Clearing these marks the fetch as finished, so onSaveInstanceState no longer stores a
        // pending item and a cancel of the progress dialog no longer targets a task.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            // The dialog work is posted to the main-thread handler, because this method is reached
            // from metadata task callbacks.
            handler.post(new Runnable()
            {

                @Override
                public final void run()
                {
                    removeDialog(DIALOG_FETCHING_METADATA);

                    // TrackMetadata.empty() is compared by identity, so it acts as a shared
                    // sentinel for a stream that returned no usable data; such a result gets the
                    // plain branch.
                    if (info != null && info != TrackMetadata.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a stream title the dialog title becomes the item title, a blank
                        // line, then the song, e.g. "Radio" + two line separators + "Artist -
                        // Song".
                        if (info.getSongTitle().length() > 0)
                        {
                            // append the stream's current title
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Status, listener counts, peak, maximum and bitrate each go on their own
                        // line through formatted string resources; onPrepareDialog shows this
                        // block only when it is non-empty.
                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared on every show, so onPrepareDialog hides
                    // those sections; only title, stream block and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top; only a rotation restore carries a saved
                    // scroll offset.
                    infoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.url);
                }
            });
        }
    }

    /**
     * Updates the shuffle mode indicator on the user interface
     * @param mode - the current shuffle mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // Looked up on each call rather than cached, so it keeps working after the controls stub
        // is inflated.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    // set shuffle indicator to off image
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                // The shuffle-on case keeps the current drawable and only switches the tint to the
                // active colour.
                case SHUFFLE:
                    // set shuffle indicator to on image
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    // set shuffle indicator to off image
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the current shuffle mode
     * @param mode - the shuffle mode
     * @param message - text to show in a Toast or null
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // The local list is shuffled first; the service list is then shuffled only when it does
        // not match it, so a shared or matching list is not reshuffled.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            // if shuffle is on, shuffle playlist
            if (mode == Playlist.ShuffleMode.SHUFFLE) { playlist.shuffle(); }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) { servicePlaylist = audioService.getPlaylist(); }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            // only shuffle if playlist was not just shuffled
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.matches(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // update user interface
        updateShuffleIndicator(mode);

        // save to preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so getShuffleMode read right after returns the new mode.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAY_MODE, mode.name());
                editor.commit();
            }
        }

        // notify user
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Updates the repeat mode indicator on the user interface
     * @param mode - the current repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // Repeat-one swaps to a different icon; off and repeat-all share the repeat icon and
        // differ in tint.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (mode)
            {
                case OFF:
                    // set repeat indicator to off image
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    // set repeat indicator to repeat one icon
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    // set repeat indicator to repeat all icon
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    // set repeat indicator to off image
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets audio repeat mode to repeat off, one, or all
     * @param mode - the repeat mode
     * @param message - text to show in a Toast or null
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Unlike shuffle, the service gets the mode through its setter rather than a field on its
        // playlist.
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        // save to preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // notify user
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Displays an Are You Sure dialog
     * @param message - text to display
     * @param listener - listener to handle button-presses
     * @param cancelListener - listener to handle cancel calls
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons, so callers tell them apart by the which argument;
        // cancelListener covers back-press or an outside tap.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog confirmDialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        confirmDialog.show();
    }

    /**
     * Updates user interface in response to a change in audio state
     * @param playing - true if audio is playing
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only while playing and the service holds this activity's playlist; in all
        // other cases Play shows, so the two buttons never appear together.
        final boolean isCurrentPlaylist = playing && isPlayingCurrentPlaylist();

        // show or hide Play button
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isCurrentPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // show or hide Pause button
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isCurrentPlaylist)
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
     * Determines whether the cache service has a local file for a url
     * @param url the url of a cached item
     * @return true if the cached file exists
     */
    private boolean cachedFileExists(String url)
    {
        // False without a cache service or a url; otherwise the path comes from the cache service
        // and the file system decides.
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Tests whether current html is same as last reported error html
     * @param html a string or null
     * @return true if html is non-null and differs from the last error html
     */
    private boolean isDifferentFromLastHtml(String html)
    {
        // With lastErrorHtml set to url A, passing A gives false and passing B gives true; a null
        // argument gives false, while a null lastErrorHtml makes any non-null url differ.
        boolean different = false;

        if (html != null && !html.equals(lastErrorHtml))
        {
            different = true;
        }

        return different;
    }

    /**
     * Asks the user to allow writing settings and opens the settings screen if the user agrees
     * @param requestCode - the type of audio to set
     * @param trackIndex - the file position of the {@link AudioItem} to use as a ringtone
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // First gate of the set-sound flow when the app may not write system settings; the request
        // is stored so onActivityResult can resume it after the settings screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // show confirmation dialog
        showConfirmDialog(getString(R.string.write_settings_permission_request), new
                DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // yes - show write settings screen
                                Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the settings page for this app only.
                                writeSettings.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                                // Request code 50 is what onActivityResult checks for on return
                                // from the settings screen.
                                startActivityForResult(writeSettings, 50);
                                break;

                            default:
                                // no - fall through
                            case DialogInterface.BUTTON_NEGATIVE:
                                // forget it
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // forget it
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track if the service plays it
     * @param newPlaylist - the loaded playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Called after a load or expansion; the service's position is carried over to the new list
        // so playback does not jump.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {

                // service might be playing a different playlist
                if (!servicePlaylist.equals(playlist))
                {
                    // The service is playing some other, unrelated list, so it is left alone and
                    // the new playlist is not handed over.
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // update current index
                    int newIndex = servicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only if its item still equals what the
                    // service reports as current; otherwise the current item is searched in the
                    // new list, first as an item, then by url.
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        // get currently playing item
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            // use current item to find new index
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1)
                            {
                                // item not found, so try the url
                                newIndex = newPlaylist.indexOfUri(currentItem.url);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }

                    // An index that was not found stays -1 and the new list keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(newIndex)) newPlaylist.setCurrentIndex(newIndex);
                }

                // The playback state is copied so the list rows show playing or paused right away.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // send updated playlist to service
            audioService.setPlaylist(newPlaylist);
            // Even when the service had no playlist, the new one is handed over, with startIndex
            // reset to 0.
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows a Toast with specified text
     * @param message - the text
     */
    private void showToast(String message)
    {
        // A single Toast is reused, so quick successive messages replace each other instead of
        // queueing.
        if (message != null && message.length() > 0)
        {
            // show popup message
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String timeText)
    {
        // The view is looked up lazily, because the controls come from a ViewStub inflated in
        // onCreate.
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(timeText);
    }

    /**
     * Applies colors
     * @param color - a toolbar color, or -1 to resolve it from the theme
     */
    private void applyThemeColors(int color)
    {
        // -1 means the caller has no colour: the primary colour of the toolbar theme is used, and
        // if that theme attribute is missing activeTint keeps its previous value.
        if (color == -1)
        {
            // color not specified - resolve color from toolbar theme
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            activeTint = color;
        }

        // default off-tint is the on-tint
        inactiveTint = activeTint;

        // get off-tint from theme if specified
        final int tintTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        // When the toolbar theme defines an inactive colour, it is derived from the active tint;
        // otherwise both tints are equal and the on and off states of the indicators look the
        // same.
        if (tintTheme != 0) { inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, tintTheme), activeTint); }

        // Playback buttons and time texts get the active tint; shuffle and repeat start in the
        // inactive tint until updateShuffleIndicator and updateRepeatIndicator apply the current
        // modes.
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(activeTint);

        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(activeTint);

        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(activeTint);
    }

    /**
     * Saves a file from the playlist as a ringtone, notification sound, or alarm on the user's device.
     * If the device has no cellular radio, only notification sounds and alarms can be set.
     * @param trackIndex is the file position of the {@link AudioItem} to use as a ringtone
     * @param ringtoneType is one of the RingtoneManager.TYPE_* constants
     */
    private void setAudioAsType(int trackIndex, int ringtoneType)
    {
        // check whether external storage is available and writable
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // Checks run in order: storage mounted, a playlist present, a valid index, not a live
            // stream, and for ringtones a cellular radio; each failure shows a long Toast and no
            // service is started.
            if (playlist != null)
            {
                AudioItem selectedItem = null;

                // get selected item
                if (playlist.isValidIndex(trackIndex))
                {
                    selectedItem = playlist.getItem(trackIndex);
                }

                if (selectedItem != null)
                {
                    // Live streams have no fixed file, so none of the three sound types can be set
                    // from them.
                    if (selectedItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // start service to set audio
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        // SetRingtoneService gets the item, the playlist's asset folder and the
                        // RingtoneManager type; its outcome comes back as RINGTONE_SET or
                        // RINGTONE_ERROR broadcasts.
                        serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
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
     * Updates the current time text
     * @param timeText a formatted time such as '0:00'
     */
    private void setCurrentTimeText(String timeText)
    {
        // Same lazy lookup as setTotalTimeText; the blinker also uses currentTimeView once it is
        // set here.
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeText);
    }

    /**
     * Hands this activity's playlist to the service and starts playing a track
     */
    private void playTrack(int position)
    {
        // The index is set on the local playlist before that playlist is handed to the service, so
        // the service starts from the chosen row.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // The item is taken from the adapter; if no adapter is attached yet, item stays null and
        // nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null? adapter.getItem(position) : null;

        if (item != null && audioService != null)
        {
            // Handing over the playlist with autoplay off keeps the play intent below as the only
            // thing that starts playback.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // send play command to service
            Intent startPlayingIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The position travels in EXTRA_TRACK_INDEX, which the service reads from the play
            // intent.
            startPlayingIntent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(startPlayingIntent);

            // reset track title so UI does not display old info
            trackTitleView = null;

            // If the service is not bound yet, the same intent is used to bind, and
            // onServiceConnected updates the seek bar once the binding completes.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(startPlayingIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // update seek bar
                updateSeekBar();
            }
        }
    }

    private static String getEventName()
    {
        // Returns "audio_event"; the lower-casing runs on a fixed literal, so the result never
        // changes.
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Gets the name of a ringtone type
     * @param ringtoneType one of the RingtoneManager.TYPE_* constants
     * @return the name of the file type
     * @throws IllegalArgumentException if the type is unknown
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name;

        // Maps the three RingtoneManager types to user-facing names for Toast text; setAudioAsType
        // passes only those three, and any other value throws.
        switch (ringtoneType)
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Updates currently playing text
     * @param trackTitle is the title of the currently playing track
     */
    private void setTrackTitle(String trackTitle)
    {
        // statusText is updated even when the view is missing, so the text can still be saved and
        // restored.
        statusText = trackTitle;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(statusText);
    }

    /**
     * Sends an intent to Playlist Manager to expand the playlist from its resource arrays
     */
    private void expandPlaylist()
    {
        // get playlist file info
        Intent expand = new Intent(EXPAND_PLAYLIST, null, getApplicationContext(), Audio133010_PlaylistManager.class);
        // Builds an empty playlist shell with this list's id, modes and class name, and hands it
        // to the manager through a static setter before the start intent, because the intent
        // carries only resource ids.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio133010/playlist_593566_417767_133010";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();

        // The manager fills this shell from the four resource arrays and answers with
        // PLAYLIST_EXPANDED, or PLAYLIST_ERROR with an ERROR_EXPANDING status.
        Audio133010_PlaylistManager.setCurrentPlaylist(expander.build());
        expand.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio133010_track_files);
        expand.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio133010_track_titles);
        expand.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio133010_track_descriptions);
        expand.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio133010_track_types);
        expand.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE);
        // The manager also writes the expanded playlist to PLAYLIST_FILE, so a later loadPlaylist
        // finds it.
        expand.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);

        // The refresh action view stays expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status stops it.
        startRefreshAnimation();
    }

    /**
     * Shows the playlist in the list view
     */
    private void refreshPlaylistView()
    {
        // update user interface
        if (playlistView != null)
        {
            // The adapter is created once, on the first call; later calls only swap its playlist,
            // which keeps the RecyclerView's adapter instance.
            if (playlistView.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio133010);
                playlistView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // restore previous screen position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // Restores the row saved by savePlaylistPosition in the activity's own preferences
                // file, not PREFS_NAME; without a saved value the list scrolls to row 0.
                int lastIndex= prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(lastIndex);
            }

            // play first track
            if (refreshPending && playlist != null && audioService != null)
            {
                // Track 0 starts when the service is stopped, or when it is paused on a different
                // playlist; playback of this same playlist, running or paused, is left alone.
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() == true && isSamePlaylist == false))
                {
                    // set current playlist and start playing first track
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Stored preferences win: the fallback to the playlist, the service or OFF runs only when
        // prefs is null, since valueOf returns a value or throws.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // OFF is the default when nothing is stored yet.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Gets audio shuffle mode preference
     * @return an {@link Playlist.ShuffleMode}
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same lookup order as getRepeatMode, with SEQUENTIAL as the default and as the final
        // fallback.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAY_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores list position and player status
     */
    private void savePlaylistPosition()
    {
        // get first completely visible item in the list
        if (layoutManager != null)
        {
            // The first fully visible row is saved; NO_POSITION, e.g. when no row is fully
            // visible, is stored as 0.
            int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastIndex == RecyclerView.NO_POSITION) lastIndex = 0;

            // save list position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", lastIndex);

                    // also save player status
                    if (playlist != null)
                    {
                        // Playback state is stored by enum name together with the current index,
                        // in the same getPreferences file as the list position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Determines whether audio service is playing same playlist this activity has
     * @return true if services has same playlist
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // False when either side is missing; otherwise it depends on Playlist.matches, not on
        // object identity, so an equal but separate list also counts.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Determines whether the app may write system settings
     * @return true if app can change settings
     */
    private boolean canWriteSettings()
    {
        // Before Android M apps could write settings without asking, so the result is true there;
        // from M on Settings.System.canWrite decides.
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this))
            {
                canWrite = false;
            }
        }

        return canWrite;
    }

    /**
     * Determines whether device can connect to a cellular network
     * @return true if device can connect to a cellular network
     */
    private boolean hasCellularRadio()
    {
        boolean hasCellular = false;

        // check whether device can connect to a cellular network
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager is treated as having a radio; only a reported PHONE_TYPE_NONE
        // counts as none.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            // has cellular network
            hasCellular = true;
        }

        return hasCellular;
    }

    /**
     * Starts the animation. This method is called by {@link #onCreateOptionsMenu(Menu)}
     * if the menu is being created. Otherwise, it is called by {@link #expandPlaylist()}.
     */
    private void startRefreshAnimation()
    {
        // Without a menu item yet, the request is deferred through startProgressWhenReady, which
        // onCreateOptionsMenu checks.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            // called before menu is created
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the animation. The menu item might be null if the activity is being stopped.
     */
    private void stopRefreshAnimation()
    {
        // The deferred flag is cleared too, so a menu built later does not start an animation that
        // was already stopped.
        if (refreshMenuItem != null) { MenuItemCompat.collapseActionView(refreshMenuItem); }
        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar and time texts if the service is playing this playlist,
     * otherwise disables the seek bar.
     */
    private void updateSeekBar()
    {
        // The seek bar is looked up again on each call, because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                // service is playing current playlist
                seekBar.setEnabled(true);

                // Max and progress are in the service's position units; -1 from the service means
                // unknown and is shown as 0 and "0:00".
                if (audioService.hasTrack())
                {
                    int position;

                    // update seek bar
                    seekBar.setMax(audioService.getDuration());

                    // update title
                    if (trackTitleView == null) setTrackTitle (audioService.getNowPlayingText());

                    // show current position
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // show length
                    position = audioService.getDuration();
                    // position is reused for the duration; after the texts are set, a
                    // progressUpdater run is scheduled one second later while the service is
                    // playing.
                    if (position != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // keep updating progress while playing
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    // service does not have a track
                    seekBar.setProgress(0);
                }

                // set up seek bar listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {}

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek, and only while the service plays this
                        // playlist; progress set by code, such as updater ticks, passes through
                        // without seeking.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist()) { audioService.seekTo(progress); }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {}
                });

                // The play/pause buttons are updated only in the enabled branch; in the else
                // branch they keep their previous state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // service is NOT playing current playlist
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Updates the seek bar and current time once a second while playing
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // only update progress bar if service is connected
            if (audioService != null)
            {
                // Each run reschedules itself one second later while the service is playing, so
                // the chain ends by itself once playback stops.
                if (seekBar != null)
                {
                    int position;

                    // update position
                    position = audioService.getPosition();
                    // On -1 the text shows "0:00" and the progress gets the raw -1.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // keep checking every second
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Asks the Playlist Manager to save the current playlist
     */
    private void savePlaylist()
    {
        // save playlist
        Intent playlistIntent = new Intent(SAVE_PLAYLIST, null, this, Audio133010_PlaylistManager.class);
        // The playlist goes through the static setter because the save intent carries only the
        // file name; the manager replies with PLAYLIST_SAVED.
        playlistIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE);
        Audio133010_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as clicks outside a real row, are ignored.
        if (position >= 0)
        {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Only valid rows get a menu; each entry's item id carries the position for
        // onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            // A null item still gets the generic header and the sound and share entries, but no
            // track info entry.
            if (item != null)
            {
                // set header title
                menu.setHeaderTitle(item.title);

                // show track info command for all audio items
                menu.add(CONTEXT_MENU_TRACK_INFO, position, Menu.NONE,  R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // menu item to set as ringtone is only available if phone supports cellular network and setting is true
            if (ringtoneMenuEnabled && hasCellularRadio())
            {
                // The ringtone entry is hidden on devices without a cellular radio, matching the
                // check in setAudioAsType.
                menu.add(CONTEXT_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            // menu item to set as notification sound
            if (notificationMenuEnabled)
            {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            // menu item to set as alarm sound
            if (alarmMenuEnabled)
            {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            // share menu item
            if (shareMenuEnabled)
            {
                menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Analytics title and type come from the activity title resource and the fixed "Audio".
        return getString(R.string.Audio133010_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The "material" argument is passed through to the shared parent checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // check whether user just returned from settings screen
        if (requestCode == 50)
        {
            // A return from the settings screen resumes the stored request when writing is now
            // allowed and clears it otherwise; all other request codes only reach the superclass.
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    startSetAudioAfterPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // Play hands the whole playlist to the service and starts at its current index, or 0
        // without a playlist; pause and stop are plain service intents.
        if(v!= null)
        {
            switch(v.getId())
            {
                case R.id.play:
                    // play
                    if (audioService != null)
                    {
                        // initialize playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        // send play command to service
                        Intent startPlayingIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // EXTRA_PLAYER_TYPE is sent as 0 here and in onStart, whatever playerType
                        // holds.
                        startPlayingIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null? playlist.getCurrentIndex() : 0);
                        startPlayingIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        startService(startPlayingIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    // pause
                    if (audioService != null)
                    {
                        Intent pausePlayingIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pausePlayingIntent);
                    }
                    break;

                case R.id.stop:
                    // stop
                    if (audioService != null)
                    {
                        Intent stopPlayingIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopPlayingIntent);
                    }
                    break;

                case R.id.prev:
                    // previous
                    if (isPlayingCurrentPlaylist())
                    {
                        // If the service plays this playlist, it moves the track; otherwise only
                        // the local current index moves and the list redraws to show the new
                        // highlight.
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    // next
                    if (isPlayingCurrentPlaylist())
                    {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // toggle shuffle mode
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        // Shuffle toggles between two states based on the stored preference, and
                        // the message is shown as a Toast.
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // advance repeat mode
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step showing its
                    // Toast.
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
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean success = true;
        // The item id is the row position given in onCreateContextMenu; NO_POSITION marks entries
        // that did not come from a row.
        int position = item.getItemId();

        if (position != RecyclerView.NO_POSITION)
        {
            switch (item.getGroupId())
            {
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneMenuEnabled)
                    {
                        // Sound commands check write-settings permission first; without it the
                        // request waits for the settings screen, and with it the storage
                        // permission check follows.
                        if (canWriteSettings())
                        {
                            // permission already granted
                            startSetAudioAfterPermission(1, position);
                        }
                        else
                        {
                            // request permission to write settings
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            // permission already granted
                            startSetAudioAfterPermission(2, position);
                        }
                        else
                        {
                            // request permission to write settings
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_DOWNLOAD_CANCEL:
                    if (playlist != null && cacheService != null)
                    {
                        // Cancelling a download needs a bound cache service; without one the
                        // command does nothing.
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) cacheService.cancelDownload(audioItem.url);
                    }
                    break;

                case CONTEXT_MENU_DELETE_FILE:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // A bound cache service deletes directly; otherwise AudioCacheService
                            // is started with the DELETE action and the url.
                            if (cacheService != null) cacheService.deleteItem(audioItem.url);
                            else
                            {
                                Intent serviceIntent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra(EXTRA_FROM_URI, audioItem.url);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_ALARM_SOUND:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            // permission already granted
                            startSetAudioAfterPermission(3, position);
                        }
                        else
                        {
                            // request permission to write settings
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_SHARE:
                    if (shareMenuEnabled)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                // An item that yields no text is shared as a "listening to"
                                // sentence built from the theme name.
                                String trackTitle = formatNowPlaying(audioItem);
                                if (trackTitle.length() == 0)
                                {
                                    trackTitle = getString(R.string.listening_to, ThemeHelper.getThemeName(this, activeTheme));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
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

                        if (shareIntent != null) { startActivity(shareIntent); }
                    }
                    break;

                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            // Download and download-and-play differ only in the third download
                            // argument, which matches the EXTRA_AUTOPLAY value used in the intent
                            // fallback: true here, false below.
                            if (cacheService != null) { cacheService.download(audioItem.url, false, true); }
                            else
                            {
                                Intent serviceIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra(EXTRA_FROM_URI, audioItem.url);
                                serviceIntent.putExtra(EXTRA_AUTOPLAY, true);
                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null) { cacheService.download(audioItem.url, false, false); }
                            else
                            {
                                Intent serviceIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra(EXTRA_FROM_URI, audioItem.url);
                                serviceIntent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_START_FROM_BEGINNING:
                    if (audioService != null && playlist != null)
                    {
                        boolean updateNeeded = false;

                        // The service seeks only when it plays this playlist and this row is
                        // current; the cache service's stored progress for the row is reset in
                        // either case.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            // ask audio service to start again from beginning
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            updateNeeded = true;
                        }

                        if (cacheService != null)
                        {
                            // ask cache service to start again from beginning
                            cacheService.setProgress(playlist.getUri(position), 0);
                            updateNeeded = true;
                        }

                        // update the list if appropriate
                        if (updateNeeded)
                        {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case CONTEXT_MENU_PLAY:
                    // send play command to service
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_FORCE_PLAY:
                    // send play command to service
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_STOP:
                    // stop audio
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        // ask audio service to stop playing
                        audioService.startIndex = 0;
                        // Pause and stop here act only on the row that is current in the service's
                        // matching playlist; other rows are ignored.
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case CONTEXT_MENU_PAUSE:
                    // pause audio
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        // ask audio service to pause
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null)
                    {
                        // Showing the progress dialog starts the fetch, because onPrepareDialog
                        // reads pendingTrackInfoItem and launches the matching metadata task.
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();

                            // fetch metadata while showing a progress dialog
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_FETCHING_METADATA);
                        }
                    }
                    break;

                default:
                    // Unknown groups, and entries from the header, go to the superclass.
                    success = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            // view might be header
            success = super.onContextItemSelected(item);
        }

        return success;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // setContentView is overridden below, so by the time super returns the audio_main layout
        // is in place and the lookups below find their views.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio133010_activity_title);

        // inflate playback controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            // The ViewStub is swapped for the music controls; NO_ID keeps the inflated view's own
            // id.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);

            if (controlsStub.inflate() == null)
            {
                // inflation failed
                controlsStub.setVisibility(View.GONE);
            }
        }

        // get button images
        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }

        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // initialize playlist view
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView, so adapter refreshes do not re-measure it.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // load theme
        if (activeTheme == -1) activeTheme = ThemeHelper.getThemeId(this);

        boolean savedTrackInfo = false;

        if (savedInstanceState != null)
        {
            // restore track metadata dialog
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restores what onSaveInstanceState stored under the same keys; the key strings must
            // stay identical on both sides.
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch still in progress, or a dialog that was showing, counts as saved track info
            // and makes the playlist load below demand a fresh file.
            if (pendingTrackInfoItem != null)
            {
                savedTrackInfo = true;
            }
            else if (showingTrackInfo) savedTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }

        // Set false here and not restored from the bundle, so a recreated activity never
        // auto-starts track 0.
        refreshPending = false;

        // With the manager idle, an expandable playlist is loaded from storage and a standalone
        // one is built here directly from resources; with it busy the activity waits for its
        // broadcast.
        if (Audio133010_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            // Playlist Manager is idle
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio133010_track_types, R.array.Audio133010_track_files);

            if (playlistExpandable == true)
            {
                // use playlist manager to load playlist data from internal storage
                refreshNeeded = true;

                // accept only a fresh playlist if a track info dialog is being restored
                long maxValidTime = (showingTrackInfo == true || savedTrackInfo == true? 0L : PLAYLIST_MAX_AGE);
                loadPlaylist(maxValidTime);
            }
            else
            {
                // playlist is standalone - don't use playlist manager
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id and fields as expandPlaylist, but the tracks are read from the resource
                // arrays here, synchronously.
                expander.id = "Audio133010/playlist_593566_417767_133010";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio133010_track_files,
                        R.array.Audio133010_track_titles, R.array.Audio133010_track_descriptions,
                        R.array.Audio133010_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                // The list shows at once; the service receives this playlist when it connects and
                // finds none of its own.
                playlist = resourceExpander.build();

                // update the user interface
                refreshPlaylistView();
            }
        }
        else
        {
            // passively wait for Playlist Manager to send an intent
            // user interface will update after service action completes
            if (savedInstanceState == null)
            {
                // Restored instances keep their saved flags; only a fresh start computes them
                // here.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio133010_track_types, R.array.Audio133010_track_files);
                refreshNeeded = playlistExpandable;
            }

            // show refresh progress if Playlist Manager is expanding playlist
            if (Audio133010_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // Volume keys adjust media volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // attach the content ad
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        // AdManager attaches the ad to the contentAdLayout container.
        AdManager.attach(this, adView);

        // get current screen rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        // The rotation at creation is stored; a missing display leaves -1.
        if (d != null) { lastRotation = d.getRotation(); }

        // set initial colors
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The track info dialog is built once with an inflated view kept in infoDialogView, and
        // onPrepareDialog fills it; OK and cancel both clear showingTrackInfo so it is not
        // restored after rotation.
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialog = dialogBuilder.setCancelable(true)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_FETCHING_METADATA:
                // The indeterminate progress dialog stands for a running fetch; cancelling it
                // cancels the task and discards the dialog so the next request builds a new one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {

                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // ask task to stop running
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_FETCHING_METADATA);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The options menu is inflated first, then items are removed or adjusted according to the
        // share and refresh flags.
        boolean success = false;

        // Inflate a menu XML resource
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // get Share menu item
        if (shareActionEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                // show Share item as action
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // set share menu item icon
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);

        // show Refresh item only if the playlist can be refreshed
        if (refreshNeeded)
        {
            // Keeping the Refresh item lets a deferred refresh animation start now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass receives the inflater with false as its third argument.
        success = super.onCreateOptionsMenu(inflater, menu, false);

        return success;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancelling the task keeps a late callback from showing a dialog on a destroyed activity;
        // the blinker is stopped so it stops touching the views.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        if (titleBlinker != null) titleBlinker.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean success = true;

        // Handled items set success; false sends the item to the superclass as well, as the
        // shuffle items do even after acting.
        switch(item.getItemId())
        {
            // The scroll position is saved before the expansion so the refreshed list can scroll
            // back to it.
            case R.id.refresh:
                // save position in playlist before refreshing
                savePlaylistPosition();

                // start loading new playlist
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                String nowPlaying = "";
                // With a loaded track the service's now-playing text is shared unless it is the
                // no_track placeholder, plus the url of a remote item; without one the playlist's
                // current item is formatted instead.
                if (audioService != null && audioService.hasTrack())
                {
                    // get track title
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                    {
                        // build track title string
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    // append URL
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += audioItem.url;
                    }
                }
                else
                {
                    // no track in audio service - use current playlist item
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                    }
                }

                // If nothing was found, a sentence with the theme name is shared instead.
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, ThemeHelper.getThemeName(this, activeTheme));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;

            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; without one, success stays false and the
                // superclass is asked.
                if (playlist != null) { setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); }
                else success = false;

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) { setRepeatMode(Playlist.RepeatMode.OFF, null); }
                else success = false;

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) { setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); }
                else success = false;

                break;

            case R.id.stop:
                // stop
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                success = false;
                break;
        }

        return (success || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause()
    {
        // The list position is saved on every pause, so refreshPlaylistView can restore it after
        // any return.
        super.onPause();

        // save current index
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Fills the track info view from the trackInfo* fields, or starts a metadata fetch for
        // pendingTrackInfoItem when the progress dialog is about to show.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && infoDialogView != null)
            {
                // set title
                TextView titleText = (TextView) infoDialogView.findViewById(R.id.title_text);
                // An empty or null title shows the track_has_no_title string.
                if (titleText != null) { if (trackInfoTitle != null && trackInfoTitle.length() > 0) { titleText.setText(trackInfoTitle); } else { titleText.setText(getString(R.string.track_has_no_title)); } }

                View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
                View artistLine = infoDialogView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) infoDialogView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together when its text is
                // non-empty and hidden together otherwise; the same pattern repeats for album,
                // year, stream block and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null) artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if(artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = infoDialogView.findViewById(R.id.album_heading);
                View albumLine = infoDialogView.findViewById(R.id.album_line);
                TextView albumText = (TextView) infoDialogView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null) albumLine.setVisibility(View.VISIBLE);

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if(albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = infoDialogView.findViewById(R.id.year_heading);
                View yearLine = infoDialogView.findViewById(R.id.year_line);
                TextView yearText = (TextView) infoDialogView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null) yearLine.setVisibility(View.VISIBLE);

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if(yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descHeading = infoDialogView.findViewById(R.id.description_heading);
                View descLine = infoDialogView.findViewById(R.id.description_line);
                TextView descText = (TextView) infoDialogView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descHeading != null) descHeading.setVisibility(View.VISIBLE);
                    if(descLine != null) descLine.setVisibility(View.VISIBLE);

                    if (descText != null)
                    {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);

                        // scroll to restore position after screen rotation
                        final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the view has been laid out,
                            // when the saved offset can be applied.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(descHeading != null) descHeading.setVisibility(View.GONE);
                    if(descLine != null) descLine.setVisibility(View.GONE);
                    if(descText != null) descText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_FETCHING_METADATA)
        {
            // A null pending item, e.g. after a completed fetch, shows a "not available" Toast
            // instead.
            final AudioItem audioItem = pendingTrackInfoItem;

            if (audioItem != null)
            {
                // Live streams are queried with MetadataFetchTask, unless the last fetch for the
                // same url failed; then the dialog opens with empty metadata and no network
                // request is made.
                if (audioItem.type.isLiveStream())
                {
                    // if this is a retry, only do the request if the url is different
                    if (isDifferentFromLastHtml(audioItem.url))
                    {
                        pendingTrackInfoItem = audioItem;

                        MetadataFetchTask.DownloadListener loader = new MetadataFetchTask.DownloadListener()
                        {
                            @Override
                            public final void onMetadataLoaded(TrackMetadata result)
                            {
                                // update track info dialog
                                removeDialog(DIALOG_FETCHING_METADATA);
                                pendingTrackInfoItem = null;
                                trackInfoTask = null;

                                if (result != null)
                                {
                                    // The empty sentinel records the url as failed and opens the
                                    // dialog without stream data; a real result clears the failure
                                    // record.
                                    if (result == TrackMetadata.empty())
                                    {
                                        // unable to obtain metadata for this stream
                                        lastErrorHtml = audioItem.url;
                                        showTrackInfoDialog(audioItem, null);
                                    }
                                    else
                                    {
                                        lastErrorHtml = null;
                                        showTrackInfoDialog(audioItem, result);
                                    }
                                }
                                else
                                {
                                    if (handler != null)
                                    {
                                        handler.post(new Runnable()
                                        {

                                            @Override
                                            public final void run()
                                            {
                                                // probably no internet connection
                                                Toast toast = Toast.makeText(Audio133010.this, R.string.unable_to_access_internet, Toast.LENGTH_LONG);

                                                // Before Android N the Toast is centred; from N on
                                                // it keeps the default position.
                                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                                                {
                                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                                }

                                                toast.show();
                                                // A null result also counts as a failure for this
                                                // url, so a retry skips the fetch.
                                                lastErrorHtml = audioItem.url;
                                            }
                                        });
                                    }
                                }
                            }
                        };

                        // connect to shoutcast server and get current title
                        MetadataFetchTask fetchTask = new MetadataFetchTask(loader);
                        // The task is stored so cancelling the progress dialog or onDestroy can
                        // stop it.
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{audioItem.url});
                    }
                    else
                    {
                        showTrackInfoDialog(audioItem, TrackMetadata.empty());
                    }
                }
                else
                {
                    // look for metadata
                    pendingTrackInfoItem = audioItem;

                    // Non-stream items read their tags through an asset or a remote task; this
                    // callback closes the progress dialog and opens the info dialog.
                    TrackInfoListener loader = new TrackInfoListener()
                    {
                        @Override
                        public final void onTrackInfo(TrackInfo result)
                        {
                            // update track info dialog
                            removeDialog(DIALOG_FETCHING_METADATA);
                            pendingTrackInfoItem = null;
                            trackInfoTask = null;

                            // show dialog regardless of result; the file's tags are not shown
                            showTrackInfoDialog(audioItem, TrackMetadata.empty());
                        }
                    };

                    // Asset items are opened from the APK's assets; with folder "audio" and url
                    // "a.mp3" the path becomes "audio/a.mp3".
                    if (audioItem.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(loader);
                        trackInfoTask = assetTask;

                        try
                        {
                            String path = audioItem.url;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder))
                            {
                                // playlist has an asset subdirectory
                                path = folder + "/" + path;
                            }

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which leads to the error Toast below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException ioError)
                        {
                            ioError.printStackTrace();
                            // The fields are cleared, but the progress dialog is not removed on
                            // this path.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {

                                    @Override
                                    public final void run()
                                    {
                                        Toast.makeText(Audio133010.this, R.string.err_extracting_metadata, Toast.LENGTH_LONG).show();
                                        lastErrorHtml = audioItem.url;
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Any other item is read by url through RemoteMetadataTask.
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(loader);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.url});
                    }
                }
            }
            else
            {
                // no item selected
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            Toast.makeText(Audio133010.this, R.string.track_info_not_available, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored shuffle and repeat modes, each time the
        // menu is about to show.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null)
            {
                // set shuffle mode to off or on
                boolean shuffleModeOn = (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL);
                MenuItem shuffleSubItem = shuffleModeMenu.findItem(shuffleModeOn? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
                if (shuffleSubItem != null) shuffleSubItem.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null)
            {
                // Unknown repeat modes fall back to checking the Off entry.
                int itemId = -1;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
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

                // check the current repeat mode
                MenuItem repeatSubItem = repeatModeMenu.findItem(itemId);
                if (repeatSubItem != null) repeatSubItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // Codes 1, 2 and 3 come from startSetAudioAfterPermission; an empty grantResults array, as
        // on a cancelled request, sets nothing.
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted - proceed with action
                    setAudioAsType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted - proceed with action
                    setAudioAsType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted - proceed with action
                    setAudioAsType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        // On return, an expandable playlist is refreshed from the manager's last state: expanded
        // lists are expanded again, saved lists reloaded; other statuses leave the list as is.
        super.onRestart();

        // reload or re-expand the playlist depending on the Playlist Manager status
        if (playlistExpandable == true)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio133010_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(PLAYLIST_MAX_AGE);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flags that the instance is going through a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A fetch still in progress is saved as its item, so onCreate can restart it through the
        // progress dialog.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the info dialog is showing; otherwise the earlier
        // value stays in infoScrollY and is not written.
        if (showingTrackInfo && infoDialogView != null)
        {
            // save scroll position
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Binds with a START intent, then registers the three receivers; each receiver field
        // doubles as a "registered" flag that onStop clears.
        playerType = PodcastPreferences.getPlayMode(this);

        // start audio service
        if (!serviceBound)
        {
            // bindRequested stops a second bind while an earlier one is still connecting.
            if (bindRequested == false)
            {
                bindRequested = true;
                Intent startServiceIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
                startServiceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            // The default category is added to each filter alongside the actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerAppReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(RINGTONE_SET);
            filter.addAction(RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerAppReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerAppReceiver(playlistReceiver, filter);
        }

        // update UI if service exists and is connected
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        // Order matters: the playlist is saved while still held, then tasks, binding and receivers
        // are released.
        super.onStop();

        // save playlist whenever this activity is stopped and not saving already
        if (playlistExpandable == true && Audio133010_PlaylistManager.isSavingOrExpanding(this) == false)
        {
            // The save is skipped while the manager is already saving or expanding.
            savePlaylist();
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding also covers a bind that has not connected yet, since bindRequested is set as
        // soon as bindService is called.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        // make sure activity doesn't leak
        trackTitleView = null;
        // The view references are dropped; setTrackTitle and updateSeekBar look the views up again
        // next time.
        seekBar = null;

        // stop progress bar animation
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor)
    {
        // -1 means no swatch colour, so the controls keep their background; the text colour is
        // still applied, and a -1 there makes applyThemeColors resolve it from the theme.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Supplies the layout for the base class, which onCreate relies on when it looks up the
        // controls stub and the RecyclerView.
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles ringtone service results
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (RINGTONE_SET.equals(action))
            {

            }
            else if (RINGTONE_ERROR.equals(action))
            {

            }
        }
    }

    /**
     * Turns the manager's answers into UI updates: loaded and expanded lists replace playlist and
     * go to the service, a missing file triggers an expansion, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (PLAYLIST_LOADED.equals(action))
            {
                // check whether service plays the current playlist
                boolean servicePlaylistIsCurrent = true;
                // Checked before playlist is replaced: a service with no playlist counts as
                // current, a missing service or a different playlist does not.
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
                {
                    servicePlaylistIsCurrent = false;
                }

                // The stored modes are applied to the incoming playlist, so what the manager saved
                // does not override the user's current choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // make sure playlist was returned
                Playlist newPlaylist = Audio133010_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service gets the new list with its position kept, as long as it plays a
                    // matching playlist.
                    syncServicePlaylist(playlist);

                    // update user interface
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // save playlist file
                    savePlaylist();

                    // After the file is saved, the service's list is replaced again when it
                    // matched before the load.
                    if (servicePlaylistIsCurrent)
                    {
                        // update service playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // update seek bar
                    updateSeekBar();

                    // Paused playback of this playlist starts the time blink, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist() == true &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        // blink time text if audio is paused
                        if (titleBlinker != null) { titleBlinker.start(); }
                    }
                }
            }
            else if (PLAYLIST_NOT_LOADED.equals(action))
            {
                // can't load playlist data from internal storage
                // request from external resources
                expandPlaylist();
            }
            else if (PLAYLIST_SAVED.equals(action))
            {
                // nothing to do when playlist is saved
            }
            else if (PLAYLIST_EXPANDED.equals(action))
            {
                // check whether service plays the current playlist
                boolean servicePlaylistIsCurrent = true;
                // Same flow as PLAYLIST_LOADED, except the list is not saved here, since the
                // expand request asked the manager to save it.
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
                {
                    servicePlaylistIsCurrent = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // make sure playlist was returned
                Playlist newPlaylist = Audio133010_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // update user interface
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (servicePlaylistIsCurrent)
                    {
                        // update service playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // stop refresh progress
                stopRefreshAnimation();
            }
            else if (PLAYLIST_ERROR.equals(action))
            {
                // The error broadcast names a PlaylistStatus constant; only ERROR_EXPANDING
                // changes anything here, and other statuses are ignored.
                String statusStr = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");

                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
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

    /**
     * Updates the playback controls in response to audio service broadcasts
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts are ignored while the service plays another playlist, so one activity's
            // controls are not driven by another's playback.
            String action = intent.getAction();

            // service events affect UI only if activity is playing current playlist
            if (isPlayingCurrentPlaylist() == true)
            {
                if (BROADCAST_STATE_CHANGED.equals(action))
                {
                    // get extras
                    String stateName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    // The state extra must name a PlaybackState constant; valueOf throws on any
                    // other value, including null.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title, switches to the Pause button and resets
                        // the time to zero with the blink stopped.
                        case Preparing:
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null && currentTimeView != null)
                            {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped resets progress and time, shows Play, and blanks the title
                        // unless it shows the no_track message.
                        case Stopped:
                            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null && currentTimeView != null)
                            {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // clear track title (but preserve info messages)
                            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                            {
                                // The comparison uses the saved statusText, so the no_track
                                // message stays visible.
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            // update title, total time, and time slider
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null && currentTimeView != null)
                            {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused keeps the position and starts blinking the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null) { titleBlinker.start(); }
                            break;
                    }

                    // update the list
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    // Every state change redraws the list so row indicators follow the service.
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else if (BROADCAST_POSITION_CHANGED.equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position extra defaults to 0 and is shown as both seek bar progress
                        // and formatted time.
                        int seekPos = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                }
                else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
                {
                    // update track title
                    final String extraText = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    String trackTitle;

                    // An empty text shows the no_track message; a text that arrives after playback
                    // stopped is blanked, unless no_track is already showing.
                    if (extraText == null || extraText.length() == 0)
                    {
                        trackTitle = getString(R.string.no_track);
                    }
                    else
                    {
                        trackTitle = extraText;

                        // clear title if audio service is stopped (but preserve info messages)
                        if (audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            trackTitle = "";
                        }
                    }

                    // update view
                    setTrackTitle(trackTitle);
                }
                else if (BROADCAST_TRACK_CHANGED.equals(action))
                {
                    // do not update UI until service buffers audio or track title changes
                }
                else if (BROADCAST_ERROR.equals(action))
                {
                    // Error messages replace the track title text.
                    final String errorStatus = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");

                    if (errorStatus != null)
                    {
                        setTrackTitle(errorStatus);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache service item states in line with the playlist and the audio service
     */
    final class PlaylistSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * All playlist, service and view access in the task goes through this reference.
         */
        Audio133010 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            // Compares the cache service's records with the playlist and the audio service, and
            // returns true if any record was changed so onPostExecute redraws the list.
            boolean changesFound = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // fileExists below is deleteMissing && the file check, so with the cache setting
                // off every downloaded record is marked not downloaded.
                boolean deleteMissing = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // audio service exists
                    boolean serviceHasPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in for "no current item" when the service plays
                    // another list, so matchesItem stays false for every row.
                    AudioItem currentItem = serviceHasPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int cacheSize = activity.playlist.size();

                    // The loop checks isCancelled on each row, so onStop's cancel ends it early.
                    for (int i = 0; i < cacheSize && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String fileUri = item.url;
                            boolean matchesItem = item.matches(currentItem);

                            if (activity.cacheService.contains(fileUri))
                            {
                                // file is in cache
                                CacheItem cacheItem = activity.cacheService.getItem(fileUri);

                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = deleteMissing && activity.cachedFileExists(fileUri);

                                    if (!fileExists)
                                    {
                                        activity.cacheService.setDownloaded(fileUri, false);
                                        changesFound = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // With auto-download on, queued cacheable, non-live items are
                                // requested; a PLAYING or STREAMING record that is not the
                                // service's current item is reset to STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED)
                                {
                                    // request queued download
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!serviceHasPlaylist || !matchesItem))
                                {
                                    // reset status of non-active item
                                    activity.cacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
                                    changesFound = true;
                                }
                            }

                            // The row the service is on gets STREAMING, PLAYING or PAUSED from the
                            // service's state; a stopped service leaves its record unchanged.
                            if (serviceHasPlaylist && matchesItem)
                            {
                                // current item is playing or streaming
                                if (activity.audioService.isPlaying())
                                {
                                    // service is playing the item
                                    if (activity.audioService.isStreaming())
                                    {
                                        // item is streaming
                                        activity.cacheService.setStatus(fileUri, CacheItem.CacheState.STREAMING);
                                        changesFound = true;
                                    }
                                    else
                                    {
                                        // item is playing but not streaming
                                        activity.cacheService.setStatus(fileUri, CacheItem.CacheState.PLAYING);
                                        changesFound = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
                                    changesFound = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // no audio service - change downloaded status if file was deleted
                    int cacheSize = activity.playlist.size();

                    for (int i = 0; i < cacheSize && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String fileUri = item.url;

                            // Without an audio service only the downloaded flags are checked, by
                            // the same rule as above.
                            if (activity.cacheService.contains(fileUri) &&
                                    activity.cacheService.getItem(fileUri).downloaded &&
                                    !(deleteMissing && activity.cachedFileExists(fileUri)))
                            {
                                activity.cacheService.setDownloaded(fileUri, false);
                                changesFound = true;
                            }
                        }
                    }
                }
            }

            return changesFound;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean changesFound)
        {
            // A cancelled task or one that changed nothing leaves the list as it is.
            if (!isCancelled() && changesFound && activity.playlistView != null)
            {
                // refresh the user interface if there were changes
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
