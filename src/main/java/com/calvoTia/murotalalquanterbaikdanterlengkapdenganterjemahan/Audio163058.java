/*
 * Shows a list of audio tracks with a bar of music controls, and hands the real work to other
 * components through intents, bound services and broadcasts. Playback runs in a bound
 * AudioService, playlist loading, expanding and saving run in Audio163058_PlaylistManager,
 * ringtone assignment runs in SetRingtoneService, and caching runs in AudioCacheService. onCreate
 * either builds the playlist from resource arrays or starts a load; the manager's broadcasts then
 * install the list, merge it with the service's list and refresh the RecyclerView. onStart binds
 * the service and registers the receivers, and onStop saves an expandable playlist, unbinds and
 * unregisters them, so updates arrive only between those two calls. The local playlist field and
 * the service's playlist are kept in step, and isPlayingPlaylist gates every UI update that
 * reflects playback; shuffle and repeat modes persist in shared preferences, and track details use
 * the platform's managed dialogs.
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
 * The Audio Activity
 * Activity that implements the PlaylistAdapter listeners to get notified when the user clicks an item in the list
 * or opens its context menu. Also implements the OS 6+ permission callback.
 */
public class Audio163058 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The name of the shared preferences holding the shuffle and repeat modes
     */
    private static final String SHARED_PREFERENCES_NAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity";
    /**
     * Keys for the shuffle and repeat modes in the named preferences file; each value is an enum
     * constant's name() and is read back with valueOf, so renaming a constant breaks any value
     * already stored.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in the activity's own getPreferences store, written together by saveListState;
     * refreshList reads KEY_LIST_INDEX back to restore the scroll position.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATUS = "playerState";
    private static final String KEY_LIST_POSITION = "currentTrack";

    /**
     * Every load, save and expand request names this file, so all three manager actions work on
     * the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio163058_playlist.json";
    /**
     * Used as the id of each playlist this activity builds, both on the resource path in onCreate
     * and in expandPlaylist.
     */
    private static final String PLAYLIST_PATH = "Audio163058/playlist_593566_417767_163058";
    /**
     * Handed to AudioCacheService.requestLoad as soon as the cache connection comes up.
     */
    private static final String CACHE_FILENAME = "Audio163058_cache.dat";

    /**
     * Actions that select the work Audio163058_PlaylistManager does for an intent started by
     * startPlaylistLoad, expandPlaylist or savePlaylist.
     */
    private static final String PLAYLIST_ACTION_LOAD = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163058.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_ACTION_EXPAND = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163058.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_ACTION_SAVE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163058.PlaylistManager.action.SAVE";
    /**
     * Extras for the manager intents; the resource-id extras carry array ids from R.array, not the
     * arrays themselves, and the status extra comes back on the error broadcast.
     */
    private static final String PLAYLIST_EXTRA_FILENAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_EXTRA_FILES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_EXTRA_TITLES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_EXTRA_STATUS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
    /**
     * Broadcasts from the manager that PlaylistManagerReceiver filters on; onStart registers all
     * five in one IntentFilter.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163058.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163058.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163058.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163058.PlaylistManager.broadcast.ERROR";

    /**
     * Action of the intent that onStart uses to bind AudioService.
     */
    private static final String AUDIO_ACTION_START = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START";
    /**
     * Broadcasts from the audio service that AudioServiceReceiver filters on, followed by the
     * extra keys those broadcasts and the play intents carry.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR";
    private static final String EXTRA_TRACK_INDEX = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE";

    /**
     * Broadcasts and extras shared with SetRingtoneService; setAs fills the three extras and
     * SetRingtoneReceiver listens for the two results.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR";
    private static final String RINGTONE_EXTRA_AUDIO_ITEM = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM";
    private static final String RINGTONE_EXTRA_AUDIO_FOLDER = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_EXTRA_RINGTONE_TYPE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Used only when the cache service is not bound: the activity then starts AudioCacheService
     * with one of these actions and the item URL instead of calling it directly.
     */
    private static final String CACHE_ACTION_DOWNLOAD = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD";
    private static final String CACHE_ACTION_DELETE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE";
    private static final String CACHE_EXTRA_FROM_URI = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI";
    private static final String CACHE_EXTRA_AUTOPLAY = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY";

    /**
     * The maximum age of a saved playlist before it is reloaded (one day)
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    /**
     * The request code used for the write settings screen
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    /**
     * The permission request codes for setting a ringtone, a notification sound or an alarm sound
     */
    private static final int REQUEST_RINGTONE = 1;
    /**
     * These values double as the runtime permission request codes and as the value of
     * pendingPermissionRequest, which is how onRequestPermissionsResult knows which sound type to
     * set.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * The results Dialog ID used to serve the TrackInfo results dialog
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The Progress Dialog ID used to serve the TrackInfo progress dialog
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The context menu group IDs
     */
    private static final int GROUP_ID_RINGTONE = 1;
    /**
     * onContextItemSelected uses the group id to pick the action and the item id as the playlist
     * position; onCreateContextMenu adds items in the track info, ringtone, notification, alarm
     * and share groups.
     */
    private static final int GROUP_ID_NOTIFICATION = 2;
    private static final int GROUP_ID_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_SHOW_TRACK_INFO = 6;
    private static final int GROUP_ID_QUEUE_ONLINE_PLAYBACK = 11;
    private static final int GROUP_ID_QUEUE_CACHE_DOWNLOAD = 12;
    private static final int GROUP_ID_CANCEL_CACHE_DOWNLOAD = 13;
    private static final int GROUP_ID_PLAY_TRACK = 14;
    private static final int GROUP_ID_PLAY_TRACK_OPTION_ALL = 15;
    private static final int GROUP_ID_PAUSE_TRACK = 16;
    private static final int GROUP_ID_STOP_TRACK = 17;
    private static final int GROUP_ID_STOP_AND_RESET_TRACK = 18;
    private static final int GROUP_ID_DELETE_CACHE_ITEM = 19;

    private static boolean sFirstLaunch = true;
    /**
     * Shared by all instances and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background color of the controls bar, taken from the status bar color in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; it survives recreation through the saved state and is
     * compared against the no_track string when playback stops.
     */
    private String statusText;
    /**
     * An instance of the AudioService; it may not be bound until after onStart is complete
     */
    private AudioService audioService;
    /**
     * A BroadcastReceiver to receive updates from the AudioService
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection.
     */
    private boolean cacheBound;
    /**
     * An instance of the AudioCacheService; may be null
     */
    private AudioCacheService cacheService;
    /**
     * A BroadcastReceiver to receive updates from the SetRingtoneService
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * A BroadcastReceiver to receive updates from the PlaylistManager
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop if present.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated anew each time onCreateDialog builds DIALOG_TRACK_INFO; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The track info values live in fields rather than in the dialog so onSaveInstanceState can
     * store them and onCreate can restore them; fillTrackInfo writes them and onPrepareDialog
     * renders them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; set before DIALOG_GETTING_TRACK_INFO is shown, read by
     * onPrepareDialog, and cleared when results are shown or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata came back empty; isNewHtml compares against it so
     * a repeat request for that URL shows the dialog without fetching again.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays call for the manager to build the playlist; it selects the
     * load path in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service bind or list refresh starts playback at track 0 and then clears
     * the flag.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner made before the options menu exists;
     * onCreateOptionsMenu acts on it once the menu item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true only when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * A boolean indicating if the TrackInfo dialog is showing or not
     */
    boolean showingTrackInfo;
    /**
     * The current playlist; may be null
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheHandle cacheHandle;
    /**
     * The seek bar
     */
    private SeekBar seekBar;
    /**
     * The current time ("mm:ss" format)
     */
    private TextView currentTimeView;
    /**
     * The total time ("mm:ss" format)
     */
    private TextView totalTimeView;
    /**
     * The title of the current track
     */
    private TextView trackTitleView;
    /**
     * The play button
     */
    private ImageButton playButton;
    /**
     * The pause button
     */
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the theme id; the share actions use the theme name as fallback
     * text.
     */
    int themeIndex = -1;
    /**
     * The pending permission request code
     */
    private int pendingPermissionRequest = -1;
    /**
     * The index of the track for which we need to set the ringtone, notification sound, or alarm after getting a permission
     */
    private int pendingTrackIndex = -1;
    /**
     * The type of player; read in onStart
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A toast object we can update with new messages
     */
    private Toast toast = null;
    /**
     * The primary color, used for the player controls
     */
    private int primaryColor = -536870913;
    /**
     * Both colors start with the same value and are replaced in applyColors; accentColor tints the
     * shuffle and repeat indicators when their mode is off.
     */
    private int accentColor = -536870913;
    /**
     * Whether we are bound to the AudioService
     */
    private boolean serviceBound = false;
    /**
     * Whether or not we're waiting for the AudioService to bind
     */
    private boolean serviceStarting = false;
    /**
     * Each flag gates both adding the matching context menu item and handling it in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * A boolean indicating that the share icon should be on the toolbar instead of the menu
     */
    private boolean showShareIcon = true;
    /**
     * A boolean indicating the on/off state of the blink
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; task callbacks
     * use it to change dialogs there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * A ServiceConnection used to bind to the AudioService
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the service is taken from its reference, so
            // the service must hand out that binder type.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // initialize the seekbar with anything the service might know
            updateSeekBar();

            // If the service is paused on this playlist, the time label starts blinking again,
            // since onStop stops the blink.
            if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciles the two playlists: adopt the service's list when it already plays this
            // one, or give the service the local list when it has none.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // After this branch both fields refer to the same object, so a change to the
                    // current index or shuffle order is seen by the service and the list at once.
                    if (playlist.matches(servicePlaylist)) {
                        // use the service's playlist
                        playlist = servicePlaylist;
                        // The playlist is handed over with startIndex reset to 0 and autoplay off,
                        // as the other hand-offs in this class do.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the adopted list so the rows show the
                        // service's current index and state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // the service has no playlist, so give it the local one
                    audioService.setPlaylist(playlist);
                    // Same start index and autoplay settings as the branch above.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh asked for playback before the service was bound; it is honoured here
                // now that the service exists.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Runs even when no playlist is loaded yet, so the indicators reflect the stored
            // preferences.
            applyModes();
        }   // onServiceConnected

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };  // ServiceConnection

    /**
     * A ServiceConnection used to bind to the AudioCacheService
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Same binder pattern as the audio service connection.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Asks the cache service to read this activity's cache file.
            cacheService.requestLoad(CACHE_FILENAME);
        }   // onServiceConnected

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheService itself keeps its reference; only the bound flag and handle are cleared.
            cacheHandle = null;
        }
    };  // ServiceConnection

    /**
     * A timer that blinks the current time text
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it, so the field holds the state for
            // the next tick. Starting from false, the first tick hides the label and sets true,
            // the second shows it and sets false, and so on.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runnable to update the seek bar via the seek bar's postDelayed method
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Stops the refresh chain when the service reference is gone, for example after
            // onDestroy.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getPosition();
                // The service reports -1 when it has no position; the label then shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                // Rescheduling only while playing ends the one-second chain on pause or stop;
                // updateSeekBar starts it again on the next Playing state.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    private String getNowPlayingText(AudioItem item) {
        String track;
        // Builds "title (album, year, artist)" using only the non-empty parts, then appends the
        // URL for remote items. Example: title "Intro", empty album and year, artist "Band", local
        // item gives "Intro (Band)"; the same item when remote gives "Intro (Band) " followed by
        // its URL.
        if (item != null) {
            track = item.title;
            if (track != null && track.length() > 0) {
                String album = item.album;
                String year = item.year;
                String artist = item.artist;
                boolean useAlbum = album != null && album.length() > 0;
                boolean useYear = year != null && year.length() > 0;
                boolean useArtist = artist != null && artist.length() > 0;
                // The branches keep the order album, year, artist and put a comma before each part
                // after the first.
                if (useAlbum || useYear || useArtist) {
                    track += " (";
                    if (useAlbum) {
                        track += album;
                        if (useYear) {
                            track += ", " + year;
                        }
                        if (useArtist) {
                            track += ", " + artist;
                        }
                    } else if (useYear) {
                        track += year;
                        if (useArtist) {
                            track += ", " + artist;
                        }
                    } else if (useArtist) {
                        track += artist;
                    }
                    track += ")";
                }
                // The length test is always true here because the title was non-empty.
                if (item.isRemote()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.url;
                }
            } else {
                // no title, so use the uri
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    track = item.url;
                } else {
                    track = "";
                }
            }
        } else {
            track = "";
        }

        // A non-empty track text is wrapped in the listening_to format; an empty one is returned.
        return track.length() > 0 ? getString(R.string.listening_to, track) : "";
    }

    /**
     * Request a setAs action on the specified item
     *
     * This method checks for the WRITE_EXTERNAL_STORAGE permission, requesting it
     * if it's not been granted already
     *
     * @param type the request code; one of REQUEST_RINGTONE, REQUEST_NOTIFICATION, or REQUEST_ALARM
     * @param index the index of the item to write
     */
    private void requestSetAs(int type, int index) {
        // The pending fields are stored first because the permission callback receives only the
        // request code, not the track index.
        pendingPermissionRequest = type;
        pendingTrackIndex = index;

        // WRITE_EXTERNAL_STORAGE decides the path: granted means set the sound now; not granted
        // means ask, either through an explanation dialog or directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // if the user already declined the permission, show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The dialog's positive button requests the permission with
                // pendingPermissionRequest as the code; both cancel paths clear the pending fields
                // so a later result cannot act on a stale track.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // request the permission
                                    ActivityCompat.requestPermissions(Audio163058.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            // request the permission
            else {
                // The result arrives in onRequestPermissionsResult with type as its request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the request code to the RingtoneManager type; an unknown code does nothing.
            switch (type) {
            case REQUEST_RINGTONE: setAs(index, RingtoneManager.TYPE_RINGTONE); break;
            case REQUEST_NOTIFICATION: setAs(index, RingtoneManager.TYPE_NOTIFICATION); break;
            case REQUEST_ALARM: setAs(index, RingtoneManager.TYPE_ALARM); break;
            default: break;
            }

            // clean up the state
            pendingPermissionRequest = -1;
            // Cleared after the synchronous call so a later permission result cannot repeat the
            // action.
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts the manager's load of the saved playlist with the given age limit; the outcome comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(PLAYLIST_ACTION_LOAD, null, this, Audio163058_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Metadata counts as absent when it is null or is the exact object TrackMetadata.empty()
        // returns; the check is by reference, not by content.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            // make a multi-line string to include Shoutcast data
            String newline = System.getProperty("line.separator");
            // With a stream song title, the dialog title becomes the item title, a blank line,
            // then the song title: item "Radio" and song "Tune" give "Radio", an empty line,
            // "Tune".
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            // Five lines in a fixed order: online or offline status, current and unique listeners,
            // peak, max and bitrate, each from a format string resource.
            this.trackInfoShoutcast = ((metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                    newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                    newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    newline + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    newline + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied, so onPrepareDialog hides those three rows.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }   // fillTrackInfo

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Cleared before posting so the cancel listener on the progress dialog no longer finds a
        // task to cancel.
        trackInfoTask = null;
        pendingTrackItem = null;

        // since we'll be showing the results now, make sure the getting dialog goes away
        if (handler != null) {
            // Task callbacks call this method, so the dialog work is posted to the handler to run
            // on the main thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed so a later showDialog
                    // builds a new one and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    // A fresh result opens at the top; only a restored dialog uses the saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream that returned no metadata is remembered, so the next request
                    // for the same URL skips the fetch.
                    if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())) {
                        lastBadHtml = item.url;
                    }
                }   // run
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // set the shuffle button image
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // SHUFFLE keeps the current drawable and only tints it with primaryColor; every other
            // mode resets the drawable and uses the accent color.
            switch (mode) {
            case SEQUENTIAL:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Set the shuffle mode, displaying a toast if one is passed
     *
     * @param mode the mode to use, one of SHUFFLE or SEQUENTIAL
     * @param message the message to show in a toast; if null, no toast is displayed
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // set the shuffle mode on the local list
        if (playlist != null) {
            // The local list is reordered at once when shuffle is turned on; turning it off only
            // changes the mode field here.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        boolean managesPlaylist = servicePlaylist != null;

        // set the mode on the service playlist as well
        if (managesPlaylist) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when there is no local list or its order
                // differs from the local one, so two lists already in the same order are not
                // shuffled a second time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // save the mode
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously on the main thread, so the value is in place before
                // getShuffleMode is next called.
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // if a message was provided, display it in a toast
        if (message != null && message.length() > 0) {
            // Menu callers pass null so no toast appears; the toolbar button passes a message.
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
            case OFF:
                // OFF uses the plain repeat icon in the accent color; ONE_TRACK switches to the
                // repeat-one icon in primary color.
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // Two filters are set in a row; the later one, primaryColor with SRC_IN, is the
                // one the view keeps.
                repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Set the repeat mode, displaying a toast if one is passed
     *
     * @param mode the mode to use, one of OFF, ONE_TRACK, or ALL_TRACKS
     * @param message the message to show in a toast; if null, no toast is displayed
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // Unlike shuffle, repeat is sent to the service through its setter and then mirrored
            // on the local list.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // save the mode
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Same synchronous save pattern as setShuffleMode.
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Show the permission dialog
     *
     * This dialog is used by all of the runtime permission methods
     *
     * @param message the message to display
     * @param buttonListener the listener for the dialog buttons
     * @param cancelListener the listener for the cancel event
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Both buttons share one listener, which tells them apart by the which argument; back or
        // outside touch goes to the cancel listener.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayControls(boolean isPlaying) {
        // only show the playing state if this activity's playlist is the one being played
        isPlaying = isPlaying && isPlayingPlaylist();

        // update the play and pause buttons
        if (playButton == null) {
            // Buttons are looked up lazily and cached, so the method works before and after
            // onCreate has stored them.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Exactly one of play and pause is visible: play hides while playing, pause hides
            // otherwise.
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCached(String uri) {
        // A cache record alone is not enough; the file at the service's path for this URI must
        // exist on disk.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    private boolean isNewHtml(String html) {
        // A null URL is never new, so onPrepareDialog then shows the dialog without metadata.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Ask the user to allow this app to write system settings
     *
     * @param type the pending permission request code, one of REQUEST_RINGTONE, REQUEST_NOTIFICATION, or REQUEST_ALARM
     * @param index the pending track index
     */
    private void requestWriteSettings(int type, int index) {
        // indicate the pending operation
        pendingPermissionRequest = type;
        // The pending fields carry the request across the settings screen; onActivityResult
        // resumes from them with PERMISSION_REQUEST_WRITE_SETTINGS.
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen that grants this app's package permission to
                        // modify system settings.
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                        startActivityForResult(permissionIntent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining or cancelling clears the pending request so onActivityResult
                        // has nothing to resume.
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private void mergePlaylist(Playlist newPlaylist) {
        // Without a service or a new list there is nothing to merge; the service keeps what it
        // has.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist serviceList = audioService.getPlaylist();
        // When the service already has a list, the new list inherits its position and playback
        // state; with no list the new one is handed over unchanged below.
        if (serviceList != null) {
            // If the service's list is not the local list, it is merged only when it matches the
            // new one; a service playing some other playlist is left alone.
            if (!serviceList.equals(playlist)) {
                if (!serviceList.matches(newPlaylist)) {
                    return;
                }
                // find the track the service is on and select it in the new list
                int currentIndex = serviceList.getCurrentIndex();
                // Example: service list index 3 but the service is playing a different item; that
                // item is searched in the new list, and if it sits at 5 the new list's current
                // index becomes 5.
                if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem playItem = audioService.getCurrentItem();
                    if (playItem != null) {
                        currentIndex = newPlaylist.indexOf(playItem);
                        if (currentIndex == -1) {
                            currentIndex = newPlaylist.indexOfUri(playItem.url);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                // An index of -1, or one past the new list's end, leaves the new list's current
                // index untouched.
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }
            // Copied in every case where the service has a list, so the new list shows the same
            // playing, paused or stopped state.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }   // mergePlaylist

    /**
     * Show a Toast with the specified text
     *
     * @param text the text to show, or null to not show a message
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                // One Toast is created and reused, so a new message replaces the text on screen
                // instead of queuing behind the last one.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Apply colors to the player controls
     *
     * @param primarySwatch the color to use, or -1 to take it from the toolbar theme
     */
    private void applyColors(int primarySwatch) {
        // -1 means derive the primary color from the toolbar theme; if that theme attribute
        // resolves to 0, primaryColor keeps its previous value.
        if (primarySwatch == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.primaryColor = primarySwatch;
        }
        // The accent starts equal to primary and becomes the theme's inactive variant of it when a
        // toolbar theme exists.
        accentColor = primaryColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Primary color goes to play, pause, title, times, previous and next; the accent goes to
        // the shuffle and repeat indicators, which updateShuffleIndicator and
        // updateRepeatIndicator retint per mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }   // applyColors

    /**
     * Set the specified song as type
     *
     * @param index the playlist index of the selected item
     * @param type the ringtone type
     */
    private void setAs(int index, int type) {
        // the external storage is needed
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getRingtoneTypeName throws for types other than ringtone, notification and alarm,
            // which are the only ones the callers pass.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An out-of-range index yields null and the could-not-get-item toast below.
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                // Checks run in order: live streams are refused first, then a ringtone on a device
                // without phone radio; notification and alarm sounds skip the second check.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!isCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // start the set service
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The service receives the item, the playlist's folder and the RingtoneManager
                    // type, and reports back with BROADCAST_RINGTONE_SET or
                    // BROADCAST_RINGTONE_ERROR.
                    intent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, item);
                    intent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
                    intent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }   // setAs

    private void setTotalTime(String text) {
        // Same lazy lookup as setCurrentTime and setTrackTitle.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Play the track at the specified index
     *
     * @param index the playlist index of the item to start playback
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The local index is set first so the list shows the selection even when playback
            // cannot start below.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter, so with no adapter or no bound service only the local
        // index changes.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // set the playlist on the service in case the local one has changed
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // start the service playing the item at the index
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(playIntent);

            // Clearing the cached view makes updateSeekBar take the title from the service,
            // because it sets the title only when trackTitleView is null.
            trackTitleView = null;

            // if the service isn't bound, bind it and let the connection handle the seek bar setup
            if (!serviceBound) {
                serviceStarting = true;
                // Binding with the play intent and BIND_AUTO_CREATE; onServiceConnected then runs
                // updateSeekBar.
                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }   // playTrack

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String eventName() {
        // Produces "audio_event" for analytics.
        return "Audio".toLowerCase() + "_event";
    }   // eventName

    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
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
            // setAs and the toasts depend on this throwing for unknown types rather than returning
            // a blank name.
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void setTrackTitle(String text) {
        // Stored even when the view is missing so onSaveInstanceState can keep the text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }   // setTrackTitle

    private void expandPlaylist() {
        // start the Playlist Manager
        Intent intent = new Intent(PLAYLIST_ACTION_EXPAND, null, getApplicationContext(), Audio163058_PlaylistManager.class);

        // The expander carries only identity and modes; the manager fills in tracks from the
        // resource arrays passed as extras. It receives the template through a static setter
        // before the intent starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_PATH;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio163058_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra(PLAYLIST_EXTRA_FILES_RES_ID, R.array.Audio163058_track_files);
        intent.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, R.array.Audio163058_track_titles);
        intent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio163058_track_descriptions);
        intent.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio163058_track_types);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The manager saves the expanded list, and the result arrives as PLAYLIST_EXPANDED or an
        // ERROR broadcast with ERROR_EXPANDING, both of which hide the spinner started below.
        intent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(intent);

        // If the menu does not exist yet, showRefresh records the request for onCreateOptionsMenu.
        showRefresh();
    }   // expandPlaylist

    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as both item and context menu
            // listener; later refreshes only swap its playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio163058));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // restore scroll position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Defaults to row 0 when nothing was saved; the value comes from saveListState.
                int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // see if we should start the audio service playing the new items
            if (refreshPending && playlist != null && audioService != null) {
                // playRequested is true when the service already holds a list matching this one.
                boolean playRequested = playlist.matches(audioService.getPlaylist());
                // Starts track 0 when the service is stopped, or paused on a different playlist; a
                // pause on this playlist is kept.
                if (audioService.isStopped() || (audioService.isPaused() && !playRequested)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }   // refreshList

    private Playlist.RepeatMode getRepeatMode() {
        // read the setting from the preferences; fall back on the playlist or the player
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing key yields OFF; a stored string that is not a constant name makes valueOf
            // throw IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // read the setting from the preferences; fall back on the playlist or the player
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing key yields SEQUENTIAL; the same valueOf rule applies as in getRepeatMode.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, for an empty list or no fully visible row, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        // Playback state and current index are stored alongside the scroll row
                        // only when a playlist exists.
                        editor.putString(KEY_PLAYER_STATUS, playlist.playbackState.name());
                        editor.putInt(KEY_LIST_POSITION, playlist.getCurrentIndex());
                    }

                    // commit runs synchronously, so the values are on disk before onPause returns.
                    editor.commit();
                }
            }
        }
    }   // saveListState

    private boolean isPlayingPlaylist() {
        // False until the service is bound and a playlist is loaded; the receivers and controls
        // rely on that to ignore other playlists.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Check if the device permission setting allows writing system settings
     *
     * On Marshmallow and higher, writing system settings requires an explicit permission
     *
     * @return true if we can write settings, false if not
     */
    private boolean canWriteSettings() {
        // Below Marshmallow writing system settings needs no runtime grant, so the method returns
        // true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetBlink() {
        // The timer may have left the label hidden mid-blink, so it is made visible after
        // stopping.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCellular() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as a phone; only PHONE_TYPE_NONE counts as no radio.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefresh() {
        if (refreshMenuItem != null) {
            // Expanding the action view shows the spinner; without the item the request is
            // deferred through startProgressWhenReady.
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in either case so a later onCreateOptionsMenu does not show a spinner that is no
        // longer wanted.
        startProgressWhenReady = false;
    }

    private void resetSeekBar() {
        // The field is null after onStop, so it is looked up again here.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void updateSeekBar() {
        // Looked up on each call because onStop drops the field and the controls may have been
        // re-inflated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // if the audio service is prepared, set the seekbar duration; set the progress regardless
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Max is the track duration in the same unit as getPosition, so progress
                    // values map straight to positions.
                    seekBar.setMax(audioService.getDuration());
                    // Only fills the title when no view is cached, which playTrack forces by
                    // clearing the field.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // update every 1000mS
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // add a user listener to handle seek events
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code passes fromUser false and is
                        // ignored. The label follows the drag even when another playlist is
                        // playing.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The button state is refreshed from the service whenever the bar is rewired.
                updatePlayControls(audioService.isPlaying());
            }   // if
            else {
                // the service doesn't play this playlist or doesn't exist, so disable the seekbar
                seekBar.setEnabled(false);
            }
        }   // if seek bar
    }   // updateSeekBar

    private void savePlaylist() {
        Intent intent = new Intent(PLAYLIST_ACTION_SAVE, null, this, Audio163058_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The manager receives the playlist through a static setter before the SAVE intent starts,
        // and replies with PLAYLIST_SAVED or an error.
        Audio163058_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }   // savePlaylist

    /**
     * Update the shuffle and repeat indicators from the current modes
     */
    private void applyModes() {
        // Both indicators are redrawn from the stored preferences, not from the playlist fields.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position >= 0) {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }   // onItemClick

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Items are added only for a valid position; the item id of each entry is that position,
        // which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            // the header is the item's title
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_ID_SHOW_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone radio, matching the check in
            // setAs.
            if (ringtoneEnabled && isCellular()) {
                menu.add(GROUP_ID_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_ID_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ID_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_ID_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio163058_activity_title);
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
        // Class names of parent activities, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Checked through the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request == PERMISSION_REQUEST_WRITE_SETTINGS) {
            // we only care if write settings was granted
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    // Goes back through requestSetAs so the storage permission is still checked
                    // before the sound is set.
                    requestSetAs(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(request, result, data);
    }   // onActivityResult

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        // The view id selects the control; each playback command is a startService intent with the
        // service's action for that command.
        if (id == R.id.play) {
            if (audioService != null) {
                // The local list is handed over first so the index below refers to it; with no
                // playlist the index defaults to 0.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                // start an intent to play at the current position
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(playIntent);

                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While this playlist plays, previous and next go to the service; otherwise they only
            // move the local selection and redraw the rows.
            if (isPlayingPlaylist()) {
                // playing, so use the service
                startService(new Intent(audioService.getPreviousAction(), null, this,
                    audioService.getClass()));
            } else if (playlist != null) {
                // not playing, so select the previous item but don't start playback
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                // playing, so use the service
                startService(new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass()));
            } else if (playlist != null) {
                // not playing, so select the next item but don't start playback
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes, with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with its own
            // toast.
            switch (mode) {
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
    }   // onClick

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // the item id is the position; if it is not set, the call was not from the playlist context menu
        boolean handled;

        // The item id is the playlist position set in onCreateContextMenu; -1 means the menu came
        // from elsewhere and goes to the base class.
        int pos = item.getItemId();
        if (pos != -1) {
            switch (item.getGroupId()) {
            case GROUP_ID_RINGTONE:
                // If settings can be written, requestSetAs runs and the inner break leaves the
                // switch; otherwise the write settings request runs first and its result resumes
                // the flow.
                if (ringtoneEnabled) {
                    // ensure that settings can be written
                    if (canWriteSettings()) {
                        requestSetAs(REQUEST_RINGTONE, pos);
                        break;
                    }
                    requestWriteSettings(REQUEST_RINGTONE, pos);
                }
                break;

            case GROUP_ID_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetAs(REQUEST_NOTIFICATION, pos);
                        break;
                    }
                    requestWriteSettings(REQUEST_NOTIFICATION, pos);
                }
                break;

            case GROUP_ID_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetAs(REQUEST_ALARM, pos);
                        break;
                    }
                    requestWriteSettings(REQUEST_ALARM, pos);
                }
                break;

            case GROUP_ID_SHARE:
                if (shareEnabled) {
                    Intent intent;

                    if (playlist != null) {
                        // get the selected song
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            // Share text is the same "listening to" line as the now playing text,
                            // falling back to the theme name when the item gives nothing.
                            String song = getNowPlayingText(audioItem);
                            if (song.length() == 0) {
                                song = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, song);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case GROUP_ID_SHOW_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case GROUP_ID_QUEUE_ONLINE_PLAYBACK:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    // Only cacheable, non-live items are sent; the bound service gets a direct
                    // call, otherwise an intent with autoplay true starts the download.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.url, false, true);
                        } else {
                            // send the cache service an intent that will trigger a download
                            Intent urlIntent = new Intent(CACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            urlIntent.putExtra(CACHE_EXTRA_FROM_URI, audioItem.url);
                            urlIntent.putExtra(CACHE_EXTRA_AUTOPLAY, true);
                            startService(urlIntent);
                        }

                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case GROUP_ID_QUEUE_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Direct call with autoplay false when bound; the break skips the intent
                        // fallback below.
                        if (cacheService != null) {
                            cacheService.download(audioItem.url, false, false);
                            break;
                        }
                        // send the cache service an intent that will trigger a download
                        Intent urlIntent = new Intent(CACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                        urlIntent.putExtra(CACHE_EXTRA_FROM_URI, audioItem.url);
                        urlIntent.putExtra(CACHE_EXTRA_AUTOPLAY, false);
                        startService(urlIntent);
                    }
                }
                break;

            case GROUP_ID_CANCEL_CACHE_DOWNLOAD:
                // Cancelling needs the bound service; there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            case GROUP_ID_PLAY_TRACK:
            {
                // The plain and play-all entries share the same handling.
                playTrack(pos);
                eventName();
                getActivityTitleForAnalytics();
            }
                break;

            case GROUP_ID_PLAY_TRACK_OPTION_ALL:
            {
                playTrack(pos);
                eventName();
                getActivityTitleForAnalytics();
            }
                break;

            case GROUP_ID_PAUSE_TRACK:
                // pause if the item is the current track of the playing playlist
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
                }
                break;

            case GROUP_ID_STOP_TRACK:
                // stop if the item is the current track of the playing playlist
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
                break;

            case GROUP_ID_STOP_AND_RESET_TRACK:
                if (audioService != null && playlist != null) {
                    boolean changed;
                    // For the playing track both the player position and the cached progress reset
                    // to 0; for another track only the cached progress, and only when the cache
                    // service is bound.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(pos), 0);
                        }

                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(pos), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }

                    // Rows are redrawn only if something was reset.
                    if (changed) {
                        // update the list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case GROUP_ID_DELETE_CACHE_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        // delete the item from the cache
                        if (cacheService != null) {
                            // Deletes directly when bound and breaks out of the switch; otherwise
                            // a DELETE intent carries the URL.
                            cacheService.deleteItem(audioItem.url);
                            break;
                        }
                        Intent deleteIntent = new Intent(CACHE_ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra(CACHE_EXTRA_FROM_URI, audioItem.url);
                        startService(deleteIntent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }
            // Any handled group returns true; unknown groups return the base class's answer from
            // the default branch.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set the toolbar title
        setToolbarTitle(R.string.Audio163058_activity_title);

        // inflate the music controls
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            // The controls inflate from the stub; NO_ID keeps the stub's own id, so later
            // findViewById(R.id.music_controls) in onToolbarSwatchReady finds the inflated bar.
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // set the button click listeners
        if (playButton == null) {
            // Each control gets this activity as its click listener; onClick dispatches on the
            // view id.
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

        // set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = ThemeHelper.getThemeId(this);
        }

        boolean needLoad;
        // After recreation the track info and permission state come back from the keys
        // onSaveInstanceState wrote; each key string here must match its counterpart there.
        if (savedInstanceState != null) {
            // restore the TrackInfo state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // needLoad is true when a track info fetch was running or its dialog was open.
            needLoad = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // restore the status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown at once rather than waiting for a broadcast.
                setTrackTitle(statusText);
            }

            // refresh status
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needLoad = false;
        }   // savedInstanceState

        refreshPending = false;

        // unless the manager is loading it already, load the playlist from the saved file or from
        // the resources
        if (!Audio163058_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio163058_track_types, R.array.Audio163058_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The one-day age limit applies on a normal start; when track info state is being
                // restored, 0 is passed instead.
                startPlaylistLoad(!showingTrackInfo && !needLoad ? MAX_PLAYLIST_AGE_MILLISECS : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_PATH;
                Playlist.PlaylistExpander resources = expander.fromResources(this,
                    R.array.Audio163058_track_files, R.array.Audio163058_track_titles,
                    R.array.Audio163058_track_descriptions, R.array.Audio163058_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.className = getClass().getName();
                playlist = resources.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // When no saved state restored these flags, they are recomputed from the resource
                // arrays.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio163058_track_types, R.array.Audio163058_track_files);
            }
            // An expand in progress shows the spinner; a plain load does not.
            if (Audio163058_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // make sure the user can control volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show any ad
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Reads the display rotation through the window manager.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyColors(-1);
    }   // onCreate

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Inflated without a parent because the AlertDialog builder hosts it.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Both closing paths clear the flag so onSaveInstanceState does not
                            // restore a closed dialog.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog cancels the fetch, drops the pending item and
                    // removes the dialog so a later request rebuilds it.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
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
    }   // onCreateDialog

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced onto the toolbar with its icon when showShareIcon is set,
        // otherwise removed.
        if (showShareIcon) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        // The refresh item is kept only for expandable playlists; its reference lets showRefresh
        // expand it, and a deferred spinner request is applied here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater, the menu and false to the base class's own overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel the track info task if there is one
        if (trackInfoTask != null) {
            // The task is cancelled so a late callback does not show a dialog for a destroyed
            // activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }   // onDestroy

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled = true;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.refresh:
            // The scroll position is saved first so refreshList can restore it after the expanded
            // list arrives.
            saveListState();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                wasHandled = false;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                wasHandled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                wasHandled = false;
            }
            break;

        case R.id.share:
            String song = "";
            // When the service has a track, the share text is its now-playing text in the
            // "listening to" format, unless that text is empty or equals no_track; a remote item
            // adds its URL.
            if (audioService != null && audioService.hasTrack()) {
                // get the title of the current song
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    song = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (song.length() > 0) {
                        song += " ";
                    }
                    song += audioItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // have a playlist, but not playing yet
                song = getNowPlayingText(playlist.getCurrentItem());
            }
            // With nothing to share, the theme name fills the "listening to" line so the text is
            // never empty.
            if (song.length() == 0) {
                song = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
            }

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, song);
            startActivity(i);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            wasHandled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            wasHandled = false;
            break;

        case R.id.stop:
            // stop playback on the audio service
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass()));
            }
            break;

        default:
            wasHandled = false;
            break;
        }

        // True if handled here or by the base class.
        return wasHandled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll row, current index and playback state are saved each time the activity
        // pauses.
        saveListState();
        retaining = false;
    }   // onPause

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The dialog is filled only while the flag says it is meant to be shown and its view
            // exists.
            if (showingTrackInfo && trackInfoView != null) {
                // set the title line
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }   // titleText

                // hide or show the Artist line
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (heading, divider line and text) is hidden as a group when
                // its value is null or empty and shown with the text otherwise; fillTrackInfo
                // empties artist, album and year, so those three stay hidden.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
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
                }   // artistText

                // hide or show the Album line
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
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
                }   // albumText

                // hide or show the Year line
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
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
                }   // yearText

                // hide or show the Shoutcast line
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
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
                }   // shoutcastText

                // hide or show the Description line
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // scroll to the saved position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout; scrolling before the
                            // text is measured would not move.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }   // scrollView, text
                }   // description
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // This dialog starts the fetch for the pending item, and showTrackInfo replaces it
            // with the results dialog.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is fetched only when its URL differs from the last one that
                    // gave no metadata; otherwise the dialog opens without metadata.
                    if (isNewHtml(item.url)) {
                        pendingTrackItem = item;
                        MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        // The listener hands the metadata to showTrackInfo, which posts back to
                        // the main thread.
                        task.execute(new String[]{item.url});
                    } else {
                        // show the track info without stream metadata
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // it's an asset or a remote file
                    pendingTrackItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // The file's tags are not shown: the dialog gets no stream metadata.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    };

                    // Assets are opened from the APK with the playlist folder prefixed; remote
                    // files go to a task given the URL.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;

                        try {
                            // build the asset path from the playlist folder
                            String uri = item.url;
                            String albumFolder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and url "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves the url unchanged.
                            String path = albumFolder != null && !"".equals(albumFolder) ? albumFolder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // A failed open clears the pending state and posts removal of the
                            // progress dialog plus an error toast.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio163058.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }   // asset
            } else if (handler != null) {
                // Without a pending item, for example when the dialog comes back after recreation
                // with nothing to fetch, the progress dialog is removed.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }   // id == DIALOG_GETTING_TRACK_INFO
    }   // onPrepareDialog

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // check the item of the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // The sub-menu entry for the stored shuffle mode is checked; any mode other than
                // SEQUENTIAL checks the "on" entry.
                MenuItem checkedItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // check the item of the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;

                // Any mode outside the three known ones checks the "off" entry.
                switch (mode) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;

                default:
                    id = R.id.repeat_mode_off;
                    break;
                }

                MenuItem menuItem = repeatMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }   // if repeatItem

        return super.onPrepareOptionsMenu(menu);
    }   // onPrepareOptionsMenu

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
        case REQUEST_RINGTONE:
            // The track index is the one requestSetAs stored, since the callback carries only the
            // request code; a denied or empty result does nothing.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                setAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_NOTIFICATION:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                setAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_ALARM:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                setAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, results);
            break;
        }   // switch

        // clean up any state
        pendingPermissionRequest = -1;
        // Cleared after every result, including codes handled by the base class.
        pendingTrackIndex = -1;
    }   // onRequestPermissionsResult

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            // The manager's last status decides the reload: an expanded list is expanded again, a
            // saved one is loaded with the one-day age limit.
            PlaylistStatus status = Audio163058_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(MAX_PLAYLIST_AGE_MILLISECS);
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
        // Marks that the activity is going through a configuration change; onPause clears it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // save any pending track info operation
        if (pendingTrackItem != null) {
            // The pending item is stored only when present; onCreate reads a missing key as null.
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putInt("PendingPermissionRequest", pendingPermissionRequest);
        state.putInt("PendingTrackIndex", pendingTrackIndex);

        // save the TrackInfo parts
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll offset is captured only when the dialog view exists; otherwise
                // the last stored value is not written.
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // save progress and refresh status
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The play mode preference is read on each start.
        playerType = PodcastPreferences.getPlayMode(this);

        // start the service and bind to it
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent playIntent = new Intent(AUDIO_ACTION_START, null, this, AudioService.class);
            // Player type 0 is sent with both the bind intent and the play intent in onClick.
            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

            bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        // register to receive updates from the AudioService
        if (audioServiceReceiver == null) {
            IntentFilter audioActions = new IntentFilter(BROADCAST_STATE_CHANGED);
            audioActions.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            audioActions.addAction(BROADCAST_POSITION_CHANGED);
            audioActions.addAction(BROADCAST_TRACK_CHANGED);
            audioActions.addAction(BROADCAST_ERROR);
            audioActions.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, audioActions);
            }
        }

        // register to receive updates from the SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneActions = new IntentFilter(BROADCAST_RINGTONE_SET);
            ringtoneActions.addAction(BROADCAST_RINGTONE_ERROR);
            ringtoneActions.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, ringtoneActions);
            }
        }

        // register to receive updates from the PlaylistManager
        if (playlistManagerReceiver == null) {
            IntentFilter playlistActions = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            playlistActions.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            playlistActions.addAction(BROADCAST_PLAYLIST_SAVED);
            playlistActions.addAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistActions.addAction(BROADCAST_PLAYLIST_ERROR);
            playlistActions.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, playlistActions);
            }
        }

        // update the seekbar
        updateSeekBar();
    }   // onStart

    @Override
    protected void onStop() {
        super.onStop();

        // if the playlist is expandable and no save is running, save it
        if (playlistExpandable && !Audio163058_PlaylistManager.isSavingOrExpanding(this)) {
            // An expandable list that the manager is not saving already is saved before the
            // activity goes to the background.
            savePlaylist();
        }

        // if there was a sync task running, cancel it
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind the service
        if (serviceBound || serviceStarting) {
            // Unbinding is needed also while only starting, because bindService was already
            // called.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // clean up any receivers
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
        // The blink stops while the activity is stopped; onServiceConnected starts it again when paused.
        resetBlink();
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
        }
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefresh();
    }   // onStop

    /**
     * Apply color to the music controls once the toolbar swatch is ready
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int primarySwatch) {
        // -1 means no status bar color; the bar background keeps its current color and only the
        // control colors are applied.
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;

            // color the controls
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(primarySwatch);
    }   // onToolbarSwatchReady

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A BroadcastReceiver to receive updates from the SetRingtoneService.
     *
     * @see SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither outcome of the ringtone service changes the activity's state.
            if (!BROADCAST_RINGTONE_SET.equals(action)) {
                BROADCAST_RINGTONE_ERROR.equals(action);
            }
        }
    }   // SetRingtoneReceiver

    /**
     * A BroadcastReceiver to receive updates from the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // replace the service's playlist if it has none or is playing this playlist
                boolean replacePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    replacePlaylist = false;
                }

                // The stored modes are read before the loaded list replaces the local one and are
                // applied to it, so a saved list does not override the user's choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio163058_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // mergePlaylist may already hand the list to the service; the replace step
                    // below covers the case where it returned early.
                    mergePlaylist(playlist);

                    // update the UI
                    refreshList();
                    applyModes();

                    // save the playlist for the next launch
                    savePlaylist();

                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // After the list changes, the blink resumes if the service is paused on this
                    // playlist.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else
            // playlist could not be loaded, so expand
            if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // A missing or too-old saved list leads to a full expand from the resource arrays.
                expandPlaylist();

            } else
            // playlist expanded
            if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // replace the service's playlist if it has none or is playing this playlist
                boolean replacePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    replacePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Same handling as a load, except no save here, because the expand request already
                // asked the manager to save.
                Playlist expanded = Audio163058_PlaylistManager.getPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    // update the UI
                    refreshList();
                    applyModes();

                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // hide the activity spinner
                hideRefresh();
            } else
            // error
            if (!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_PLAYLIST_ERROR.equals(action)) {
                // The status arrives as an enum name; only ERROR_EXPANDING has an effect, hiding
                // the spinner the expand request started.
                String statusName = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        // hide the activity spinner
                        hideRefresh();
                        break;
                    default:
                        break;
                    }
                }
            }   // error
        }   // onReceive
    }   // PlaylistManagerReceiver

    /**
     * A BroadcastReceiver for updates from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }   // onReceive
    }   // AudioCacheServiceReceiver

    /**
     * A BroadcastReceiver to receive updates from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // only handle messages while this activity's playlist is the one being played
            if (isPlayingPlaylist()) {
                // playback state
                if (BROADCAST_STATE_CHANGED.equals(action)) {
                    String stateName = intent.getStringExtra(EXTRA_STATE);
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                    // The state name from the broadcast is mapped back to the service's enum.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        // get the now playing text
                        if (audioService != null) {
                            // Preparing shows the new title, shows pause, and resets the time to
                            // 0:00; the total time arrives with the Playing state.
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // change the play button to pause
                        updatePlayControls(true);

                        // reset the time indicator
                        resetBlink();

                        // the actual total time will be shown when preparation is complete
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // Stopped resets the bar and shows play; the title is cleared unless it
                        // already reads no_track.
                        resetSeekBar();

                        // change the button to play
                        updatePlayControls(false);

                        resetBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing rewires the bar, which reads the duration and starts the
                        // one-second refresh.
                        updateSeekBar();

                        // change the button to pause
                        updatePlayControls(true);

                        resetBlink();
                        break;

                    case Paused:
                        // change the pause button to play button
                        updatePlayControls(false);

                        // start the blink
                        if (blinkTimer != null) {
                            // Paused starts the blink on the current time label.
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                    }

                    // update the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else
                // position
                if (BROADCAST_POSITION_CHANGED.equals(action)) {
                    if (seekBar != null) {
                        // Position updates move the bar only when it exists, that is between
                        // updateSeekBar and onStop.
                        int pos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }

                } else
                // now playing text
                if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                    // An empty text becomes no_track; while stopped, a new text blanks the title
                    // instead unless the title already reads no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // don't overwrite the status text while stopped
                        text = "";
                    }
                    setTrackTitle(text);

                } else
                // error
                if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
                    // An error message replaces the track title; a track change broadcast needs
                    // nothing here.
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            } // if playing playlist
        }   // onReceive
    }   // AudioServiceReceiver

    /**
     * CacheSyncTask
     *
     * An AsyncTask that iterates through the playlist and makes sure the cached state of each item is valid.
     * Items marked as downloaded whose file is gone are unmarked, queued items are downloaded when auto-queue
     * is on, and the state of the current item is set from the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * this reference.
         */
        Audio163058 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread and returns whether any cache record changed, so
            // onPostExecute knows whether to redraw.
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                // A downloaded flag survives only when caching is enabled and the file exists;
                // with caching off every downloaded flag is cleared.
                boolean sync = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in for the
                    // current one, so no row here counts as playing.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks for cancellation on each item, so onStop's cancel ends the
                    // pass early.
                    for (int pos = 0; pos < count && !isCancelled(); pos++) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;
                        boolean playing = item.matches(currentItem);

                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            // confirm that the track is actually downloaded
                            if (cacheItem.downloaded && !(sync && activity.isCached(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued cacheable non-live items are sent for
                            // download; otherwise a row left PLAYING or STREAMING that is not the
                            // current item is set to STOPPED.
                            if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                // queue the online item for download
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.url, false, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !playing)) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        } // if cached

                        // set the state of the current audio item
                        if (isCurrentPlaylist && playing) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    } // for
                } else {
                    // Without a service only the downloaded flags are checked, with the same rule
                    // as above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int pos = 0; pos < count && !isCancelled(); pos++) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;

                        if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
                                && !(sync && activity.isCached(uri))) {
                            activity.cacheService.setDownloaded(uri, false);
                            changed = true;
                        }
                    }
                }
            } else {
                changed = false;
            }
            // The Boolean is unboxed in onPostExecute.
            return new Boolean(changed);
        } // doInBackground

        @Override
        protected final void onCancelled() {
        }   // onCancelled

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // The adapter is redrawn only for a task that was not cancelled, reported a change,
            // and whose activity still has its list.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }   // onPostExecute
    }   // CacheSyncTask
}
