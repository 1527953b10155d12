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
 * Audio162621
 * <p/>
 * Adapters:
 * <p/>
 * PlaylistAdapter: A list adapter for the list of Tracks.
 * <p/>
 * Services:
 * <p/>
 * AudioService: Playback service for music and audio streams.
 * AudioCacheService: Audio caching service.
 * SetRingtoneService: Service for setting selected track as ringtone or other sound.
 * Audio162621_PlaylistManager: Manages saving, loading, and expansion of playlists on a service.
 */
public class Audio162621 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Context menu group ids: `onCreateContextMenu` adds items with one of these as the group id
     * and the track index as the item id, and `onContextItemSelected` switches on the group to
     * choose the action. The shown menu builder adds groups 1 to 4 and 6; the remaining groups
     * still have handlers that run when a menu item carries them.
     */
    private static final int MENU_CATEGORY_RINGTONE = 1;
    private static final int MENU_CATEGORY_NOTIFICATION = 2;
    private static final int MENU_CATEGORY_ALARM = 3;
    private static final int MENU_CATEGORY_SHARE = 4;
    private static final int MENU_CATEGORY_TRACK_INFO = 6;
    private static final int MENU_CATEGORY_GET_SAVED = 11;
    private static final int MENU_CATEGORY_SAVE_OFFLINE_COPY = 12;
    private static final int MENU_CATEGORY_REMOVE_OFFLINE_COPY = 13;
    private static final int MENU_CATEGORY_PLAY = 14;
    private static final int MENU_CATEGORY_PLAY_ALL = 15;
    private static final int MENU_CATEGORY_PAUSE = 16;
    private static final int MENU_CATEGORY_STOP = 17;
    private static final int MENU_CATEGORY_REWIND = 18;
    private static final int MENU_CATEGORY_DELETE_SAVED = 19;
    /**
     * Request codes handed to `ActivityCompat.requestPermissions` and kept in
     * `pendingPermissionRequest`; `onRequestPermissionsResult` and the already-granted branch of
     * `ensureStoragePermission` map each one back to the matching sound type.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_ALARM_SOUND = 3;
    /**
     * Sound type codes sent as the RINGTONE_TYPE extra to `SetRingtoneService`; `getSoundTypeName`
     * throws for any value other than 1, 2 or 4, so 3 is not a valid type here.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;
    /**
     * Ids for the managed-dialog API: `showDialog` with one of these makes `onCreateDialog` build
     * the dialog once and `onPrepareDialog` refill it on each show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Extra keys read by `Audio162621_PlaylistManager`: the playlist file name, the maximum file
     * age for a load, the four resource array ids used for expansion, and whether to save after
     * expanding.
     */
    private static final String EXTRA_PLAYLIST_FILENAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_MAX_AGE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RESID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCS_RESID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TYPES_RESID = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_EXPAND_SAVE = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Shared preferences file holding the shuffle and repeat mode enum names; `getShuffleMode` and
     * `getRepeatMode` read them and `setPlaylistMode` and `setRepeatMode` write them.
     */
    private static final String PREFS_NAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * File the playlist manager loads from in `loadPlaylist` and writes to in `savePlaylistToFile`
     * and after expansion.
     */
    private static final String PLAYLIST_FILENAME = "Audio162621_playlist.json";
    /**
     * Cache index file the cache service is asked to load as soon as `cacheConnection` connects.
     */
    private static final String CACHE_FILENAME = "Audio162621_cache.dat";
    /**
     * Keys in the activity's own `getPreferences` store written by `saveListPosition`;
     * `refreshList` reads back only the list position, to scroll the list to where the user left
     * it.
     */
    private static final String STATE_LIST_POSITION = "listIndex";
    private static final String STATE_PLAYLIST_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    private static boolean sFirstStart = true;
    /**
     * Shared across instances; `isParentReachable` delegates to it.
     */
    private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();

    //
    // Members
    private int toolbarColor;
    /**
     * Last text given to the track title view, kept even when the view is missing; it is saved in
     * instance state and compared against the no_track string to decide whether a stop clears the
     * title.
     */
    private String statusText;
    /**
     * Set only in `onServiceConnected` and cleared in `onDestroy`; most callers check it for null
     * because UI events can arrive before the binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Updated by `cacheConnection`; the cache service reference is reached only through
     * `cacheService`, which the context menu handlers check before calling it directly and
     * otherwise fall back to a service intent.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in `onStop` so a background sync never outlives the visible activity.
     */
    private Audio162621.CacheSyncTask cacheSyncTask;
    /**
     * Inflated in `onCreateDialog` for the track info dialog; `onPrepareDialog` fills its fields
     * and `onSaveInstanceState` reads its scroll offset.
     */
    private View trackInfoView;

    /** Showing track info */
    int trackInfoScrollY;
    /**
     * The text shown by the track info dialog; `showTrackInfo` fills these and they travel through
     * instance state so the dialog can be rebuilt after recreation without another fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null from the moment the progress dialog is requested
     * until `showTrackInfo` runs or the user cancels, and saved as a parcelable so a recreated
     * activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task; held so the progress dialog's cancel and `onDestroy` can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata came back empty; `hasNewFailedHtml` compares
     * against it so asking again for that same stream shows the dialog at once without another
     * network fetch. Written from a posted runnable and read when a dialog is prepared.
     */
    volatile String lastFailedHtml;

    /** True if the playlist is expanded from its sources by the playlist manager. */
    private boolean playlistExpandable;

    /** When true, playback starts at the first track once the list and the service are ready. */
    private boolean pendingRefresh;

    /**
     * Set when a configuration change retains the instance and cleared in `onPause`.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until `onCreateOptionsMenu` keeps the refresh item, and null when that item is removed;
     * the refresh animation methods check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation request made before the options menu existed;
     * `onCreateOptionsMenu` replays it, and it is saved in instance state so the request survives
     * recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether `onCreateOptionsMenu` keeps the refresh item; true only for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; cleared by its OK button or by cancelling it, and
     * used in `onCreate` to treat the start as a re-entry.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; replaced by the manager's broadcasts and, when the service already
     * holds a matching list, by the service's own instance so both share one object.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheHandle cacheServiceState;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; `onCreate` fills it from `ThemeHelper`, and the share fallback
     * text uses it for the theme name.
     */
    int themeColor = -1;
    /**
     * Both -1 when no permission flow is in progress; they carry the request across the permission
     * dialog and the system settings screen. Despite its name, `pendingRingtoneType` holds the
     * track index, and the sound type comes from the request code.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting values only; `applyThemeColors` overwrites both in `onCreate` and again when the
     * toolbar swatch is ready.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * `serviceStarted` is set when a bind is requested and `serviceBound` when it completes;
     * `onStop` unbinds when either is true, so a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * All true here; when one is false the matching context menu item is not added and its handler
     * does nothing.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in `onCreateOptionsMenu` whether the share action is pinned to the toolbar or
     * removed.
     */
    private boolean showShareAction = true;
    /**
     * Current phase of the blink: true means the next tick shows the time label.
     */
    private boolean blinkOn = false;
    /**
     * Created with the constructing thread's looper, which for an activity is the main thread, so
     * runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in `onCreate`; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Connection to the player service; on connect it reconciles the activity's playlist with the
     * one the service already holds before the UI is refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service instance from the binder; everything below assumes the binder is
            // this app's `ServiceBinder`.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // Runs first so the seek bar and buttons reflect the service's state before the
            // playlist is touched.
            updateSeekBar();
            // A service that is already paused stops the blink timer, the same thing the Paused
            // broadcast does.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }
            //
            // Update playlist on the first call
            if (playlist != null && audioService != null) {
                Playlist list = audioService.getPlaylist();
                if (list == null || list.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(list) == true) {
                        //
                        // Update static instance
                        playlist = list;
                        int startIndex = 0;
                        audioService.startIndex = startIndex;
                        audioService.setAutoPlay(false);

                        //
                        // Update list
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(list);
                        }
                    }
                }

                // A refresh requested before the service connected starts the first track now, and
                // clearing the flag makes it fire only once.
                if (pendingRefresh == true) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // Both indicators come from preferences, not from the service, so they show the user's
            // saved choice.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; `audioService` keeps its reference until `onDestroy`.
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service; on connect it asks the service to load this
     * activity's cache index file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            // Loading starts as soon as the reference exists so cache item states are available to
            // the list.
            cacheService.requestLoad(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clears the cached state along with the flag so nothing reads stale cache data after
            // a disconnect.
            cacheServiceBound = false;
            cacheServiceState = null;
        }
    };

    // Toggles the visibility of the current time while playback is not running.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // The view is looked up lazily elsewhere, so the timer can tick before it exists.
            if (currentTimeView != null) {
                if (Audio162621.this.blinkOn == true) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flips the phase: from false the label is hidden and the flag becomes true, so
                // the next tick shows it again.
                Audio162621.this.blinkOn = !Audio162621.this.blinkOn ? true : false;
            }
        }
    });

    /**
     * Polls the service once a second while it is playing and reposts itself only in that case, so
     * the loop ends by itself when playback stops; `updateSeekBar` starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none; the label is then reset to
                    // 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    //
    // Request Handlers
    //
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Broadcasts are ignored unless the service's playlist matches this one, so playback
         * started from another screen does not drive this player bar.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist() == false) return;

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action) == true) {
                String stateName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                // The state name must be a `PlaybackState` constant; a missing or unknown name
                // makes `valueOf` throw.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        // `onStop` clears `seekBar`, so it is looked up again here.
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
                        // A stop clears the title unless it is currently showing the no_track
                        // message, which stays visible.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;

                    // While the service prepares a track the title shows its now-playing text and
                    // the pause button is already shown, with position reset to 0:00.
                    case Preparing:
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

                    case Playing:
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
                // Rows are redrawn after any state change so the per-row playing indicator follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action) == true) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true) {
                String text = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action) == false
                    && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action) == true) {
                String message = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results and swaps the activity's playlist for the one the
     * manager holds in its static slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162621.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true) {

                // True when the service has no playlist or holds one matching the current list;
                // only then is the service switched to the loaded object, so a service playing
                // another list keeps it.
                boolean switchFromStaticPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist) == true) {
                        switchFromStaticPlaylist = true;
                    }
                }

                // Captured before the playlist is replaced so the loaded file's stored modes are
                // overwritten by the user's saved preferences.
                Playlist.RepeatMode existingRepeatMode = getRepeatMode();
                Playlist.ShuffleMode existingShuffleMode = getShuffleMode();
                // The manager publishes its loaded playlist through a static rather than through
                // the broadcast.
                Playlist p = Audio162621_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    //
                    // Preserve user's current settings
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;
                    //
                    // Assign and adjust current item
                    //
                    assignServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the playlist back at once so the saved file carries the current
                    // shuffle and repeat modes.
                    savePlaylistToFile();
                    //
                    // Update audio service
                    if (switchFromStaticPlaylist == true) {
                        // Points the service at the new object and resets its start index.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // The blink timer stops when the service is paused on this list, the same as
                    // on connect.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() == true) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.stop();
                                }
                            }
                        }
                    }
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true) {
                // No usable saved file, for example none yet or one older than the requested age,
                // so the playlist is rebuilt from its sources.
                expandPlaylist();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162621.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true) {
                // Same handling as a load, but without a save here because the expand request
                // already asked the manager to save, and the refresh animation ends afterwards.
                boolean switchFromStaticPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist) == true) {
                        switchFromStaticPlaylist = true;
                    }
                }

                Playlist.RepeatMode existingRepeatMode = getRepeatMode();
                Playlist.ShuffleMode existingShuffleMode = getShuffleMode();
                Playlist p = Audio162621_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    //
                    // Preserve user's current settings
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;
                    //
                    // Assign and adjust current item
                    //
                    assignServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (switchFromStaticPlaylist == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a playlist was published so the animation never stays on
                // after an expansion finishes.
                stopRefreshAnimation();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162621.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == false
                    && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162621.PlaylistManager.broadcast.ERROR".equals(action) == true) {
                String statusName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //----------------------------------------------------------------------
    //
    //----------------------------------------------------------------------
    /**
     * CacheSyncTask
     * <p/>
     * Syncs the states of the cached items with the playlist and the
     * currently playing track.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before `execute`; the background work reads the activity's playlist and
         * services through it from a worker thread.
         */
        Audio162621 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Tells `onPostExecute` whether any cache state changed and the list needs a redraw.
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // When caching is disabled `fileExists` stays false, so every item marked
                // downloaded is reset to not downloaded.
                boolean doDelete = CacheSettings.isCacheEnabled();
                // Queued downloads are restarted only when automatic downloading is enabled.
                boolean doRestart = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    // When the service is not playing this list, `playingItem` is the empty item,
                    // so no row counts as the playing one and every PLAYING or STREAMING state is
                    // reset.
                    boolean isCurrentSong = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playingItem = (isCurrentSong == true) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked on each item so that the cancel in `onStop` ends the loop early.
                        if (isCancelled() == true) break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String url = audioItem.url;
                        //
                        // Is this the current stream?
                        boolean isPlayingItem = audioItem.matches(playingItem);
                        CacheItem item;
                        //
                        // Fix other item states
                        if (activity.cacheService.contains(url) == true) {
                            item = activity.cacheService.getItem(url);

                            //
                            // Verify that cached files exist
                            if (item.downloaded == true) {
                                boolean fileExists = false;
                                if (doDelete == true) {
                                    if (activity.cacheService != null && url != null && url.length() > 0) {
                                        // A downloaded entry counts only if its file is still on
                                        // disk at the path the cache service reports.
                                        if (new File(activity.cacheService.getFilePath(url)).exists() == true) {
                                            fileExists = true;
                                        }
                                    }
                                }
                                if (fileExists == false) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState state = item.state;
                            //
                            // Restart queued downloads
                            if (state == CacheItem.CacheState.QUEUED && doRestart == true) {
                                if (audioItem.isCacheable() == true && audioItem.type.isLiveStream() == false) {
                                    activity.cacheService.download(audioItem.url, false, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (isCurrentSong == false || isPlayingItem == false)) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        //
                        // Sync playing cached file
                        if (isCurrentSong == true && isPlayingItem == true) {
                            if (activity.audioService.isPlaying() == true) {
                                if (activity.audioService.isStreaming() == true) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused() == true) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled() == true) break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String url = audioItem.url;
                        //
                        // Verify that cached file exists
                        if (activity.cacheService.contains(url) == true) {
                            CacheItem item = activity.cacheService.getItem(url);
                            if (item.downloaded == true) {
                                boolean fileExists = false;
                                if (doDelete == true) {
                                    if (activity.cacheService != null && url != null && url.length() > 0) {
                                        if (new File(activity.cacheService.getFilePath(url)).exists() == true) {
                                            fileExists = true;
                                        }
                                    }
                                }
                                if (fileExists == false) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw `AsyncTask` passes results as `Object`.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // `AsyncTask` calls `onCancelled` instead of this method after a cancel, so the check
            // is a second guard; the adapter is redrawn only when something changed.
            if (isCancelled() == false) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: title "T", artist "A" and year "Y" give "T (A, Y)". A track that shows its URL adds
     * " " plus the URL. With no title, the URL alone is used, or "" when there is none. A non-empty
     * result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Starts empty so an item with neither title nor URL yields an empty string, which callers
        // replace with their own fallback text.
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean useArtist = (artist != null && artist.length() > 0);
                boolean useAlbum = (album != null && album.length() > 0);
                boolean useYear = (year != null && year.length() > 0);
                // The parentheses appear only when at least one of artist, album or year is
                // present; with only album and year, "T" becomes "T (B, Y)".
                if (useArtist || useAlbum || useYear) {
                    title += " (";
                    if (useArtist) {
                        title += artist;
                        if (useAlbum) {
                            title += ", " + album;
                        }
                        if (useYear) {
                            title += ", " + year;
                        }
                    } else if (useAlbum) {
                        title += album;
                        if (useYear) {
                            title += ", " + year;
                        }
                    } else if (useYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items append the URL after a space so the shared text carries a playable
                // link.
                if (item.isRemote() == true) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                message = title;
            } else {
                if (item.url != null && item.url.length() > 0) {
                    message = item.url;
                }
            }
        }
        // A non-empty message is formatted into listening_to; an empty one stays empty so the
        // caller can tell nothing was found.
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata m)
    {
        // Clears the task and pending item on the caller's thread first, so a cancel or instance
        // save after this point no longer refers to the finished fetch.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // Callers include background task callbacks, so all dialog and field work is posted to
            // the main-thread handler.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // builds and prepares it afresh.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Metadata that is non-null and is not the value `empty()` returns (compared
                    // by reference) builds the stream block; anything else shows only the item's
                    // own title and description.
                    if (m != null && m != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A song title is appended after a blank line: title "Radio" with song
                        // "Song" gives "Radio", an empty line, then "Song".
                        if (m.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + m.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // One line each for online or offline status (any non-zero `online` counts
                        // as online), current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = ((m.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline
                                + getString(R.string.metadata_current_listeners, m.currentListeners, m.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, m.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, m.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, m.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked here, so `onPrepareDialog` hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly fetched track always opens the dialog scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream whose fetch came back empty is remembered, so asking for it
                    // again skips the fetch.
                    if (item.type.isLiveStream() && m == TrackMetadata.empty()) {
                        lastFailedHtml = item.url;
                    }
                }
            });
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view is absent so instance state and later comparisons
        // see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Reuses one `Toast` so a quick series of toggles replaces the text on screen rather than
     * queuing several toasts; empty or null text shows nothing.
     */
    private void showToast(String text) {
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

    private void applyThemeColors(int primaryColor) {

        //
        // Get colors
        if (primaryColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeTint = primaryColor;
        }
        // The inactive tint starts equal to the active one and is derived from it only when the
        // toolbar theme attribute exists.
        inactiveTint = activeTint;

        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeTint);
        }

        //
        // Set colors
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; the indicator updates recolor them for
        // the current mode.
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Even a playing service shows the play button here when it is playing a different list,
        // so this screen never offers to pause someone else's playback.
        if (isPlaying == true && isPlayingThisPlaylist() == false) isPlaying = false;
        ImageButton button;
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        button = playButton;
        if (button != null) {
            // Exactly one of play and pause is visible: pause while playing, play otherwise.
            if (isPlaying) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        button = pauseButton;
        if (button != null) {
            if (isPlaying) {
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and takes the active tint; any other mode resets to the
     * shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            ImageView view = button;
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS uses the plain icon with the active
     * tint; OFF and anything else show the plain icon inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    //
    // Actions
    //
    private Playlist.ShuffleMode getShuffleMode() {
        // The preference wins, with SEQUENTIAL as its default, so the fallbacks below run only
        // when no preferences object is returned. A stored name that is not a `ShuffleMode`
        // constant makes `valueOf` throw.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private Playlist.RepeatMode getRepeatMode() {
        // Same rule as `getShuffleMode`: the stored name, defaulting to OFF, is used whenever
        // preferences exist; the playlist and service are consulted only otherwise.
        Playlist.RepeatMode r = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            r = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (r == null) {
            if (playlist != null) {
                r = playlist.repeatMode;
            } else if (audioService != null) {
                r = audioService.getRepeatMode();
            } else {
                r = Playlist.RepeatMode.OFF;
            }
        }
        return r;
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastParam) {
        // The activity's list is reshuffled on each switch to SHUFFLE, including a repeated one.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = null;
        if (audioService != null) p = audioService.getPlaylist();
        if (p != null) {
            p.shuffleMode = mode;
            // The service's list is shuffled only when it differs in order from the activity's, or
            // there is no activity list; when both refer to one object it has just been shuffled
            // and is left as it is.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || p.hasSameOrder(playlist) == false) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_PLAYLIST_MODE, mode.name());
                // `commit` writes synchronously so an immediate `getShuffleMode` already sees the
                // new value.
                prefsEditor.commit();
            }
        }
        if (toastParam != null && toastParam.length() > 0) {
            showToast(toastParam);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastParam) {
        // Repeat goes to the service through its setter and to the activity's list directly, then
        // to the indicator and preferences, mirroring the shuffle path.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (toastParam != null && toastParam.length() > 0) {
            showToast(toastParam);
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current
     * track selected in it where possible.
     */
    private void assignServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service holds a different
        // object, that object must match the new list, or the service is left alone.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                if (current.equals(playlist) == false) {
                    if (current.matches(newPlaylist) == false) {
                        return;
                    }
                    // The service list's current index is kept when its item is the one playing;
                    // otherwise the playing item is searched in the new list, first as an item and
                    // then by URL. Example: index -1 in the service list with the playing item
                    // found at 5 in the new list makes 5 current.
                    int index = current.getCurrentIndex();
                    if (index == -1 || AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()) == false) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list, including -1, leaves the new
                    // list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state so the new list reports the same playing or paused
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void playTrackAt(int index) {
        // Moves the list's cursor before the adapter lookup; an index with no adapter item, or no
        // adapter at all, stops here without contacting the service.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item == null) return;

        if (audioService != null) {
            // The service receives this playlist with autoplay off; the TRACK_INDEX extra of the
            // play intent picks the track.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            int startIndex = index;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", startIndex);
            startService(intent);
            // Clearing the cached view makes the next `updateSeekBar` call `setTrackTitle`, which
            // looks the view up again and refreshes the title.
            trackTitleView = null;

            // Bind to the service if it is not bound yet.
            if (serviceBound == false) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void expandPlaylist() {
        //
        // Expand the playlist; it will be saved automatically when
        // it is created.
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162621.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio162621_PlaylistManager.class);
        // The expander is given only id, source, modes and class name; the track arrays travel in
        // the intent, and the built list is published through the manager's static slot before the
        // service starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio162621/playlist_593566_417767_162621";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio162621_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(EXTRA_FILES_RESID, R.array.Audio162621_track_files);
        intent.putExtra(EXTRA_TITLES_RESID, R.array.Audio162621_track_titles);
        intent.putExtra(EXTRA_DESCS_RESID, R.array.Audio162621_track_descriptions);
        intent.putExtra(EXTRA_TYPES_RESID, R.array.Audio162621_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not save again.
        intent.putExtra(EXTRA_EXPAND_SAVE, true);
        startService(intent);
        // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created on the first call and only given the new playlist after that,
            // keeping the list's scroll state.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio162621));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls to the position `saveListPosition` stored last, or 0 when none was
                // stored.
                int listPosition = prefs.getInt(STATE_LIST_POSITION, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listPosition);
                }
            }
            // Pending refresh: a stopped service plays the first track, and a paused service plays
            // it only when paused on a different list; a playing service is left alone. The flag
            // is cleared in every case.
            if (pendingRefresh == true && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                //
                // Play at top
                if (audioService.isStopped() == true) {
                    playTrackAt(0);
                } else if (audioService.isPaused() == true) {
                    if (isSamePlaylist == false) {
                        playTrackAt(0);
                    }
                }
                pendingRefresh = false;
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Save the position of the list.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible item, for example in an empty list, stores 0.
            if (listPosition == RecyclerView.NO_POSITION) listPosition = 0;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_POSITION, listPosition);
                    if (playlist != null) {
                        // The playback state and current index are stored next to the position,
                        // but only when a playlist exists.
                        editor.putString(STATE_PLAYLIST_STATE, playlist.playbackState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162621.PlaylistManager.action.SAVE", null, this, Audio162621_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // The manager reads the list to save from its static slot, so it is published before the
        // service starts; completion is broadcast as PLAYLIST_SAVED.
        Audio162621_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isPlayingThisPlaylist() {
        // Central guard: true only when both the service and the list exist and the service's list
        // matches this one.
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) == true) return true;
        return false;
    }

    private void updateSeekBar() {
        // The bar is looked up on each call because `onStop` drops the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is disabled while the service is absent or playing another list, so the user
            // cannot seek someone else's track.
            if (audioService == null || isPlayingThisPlaylist() == false) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                // With a track loaded the bar's range is its duration, and a duration of -1 shows
                // 0:00 as the total.
                if (audioService.hasTrack() == true) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when no view is cached, which `playTrackAt` and
                    // `onStop` arrange by clearing it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTotalTimeText(TimeFormatter.format(pos));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second updater; it stops itself when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this list; programmatic updates from
                        // the updater or broadcasts pass through without seeking.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist() == true) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Looked up lazily and cached; `onStop` does not clear this one, unlike the title view and
     * seek bar.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void startRefreshAnimation() {
        // Without the menu item the request is remembered in `progressPending`, and
        // `onCreateOptionsMenu` starts the animation once the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without an item, so a stopped animation is not replayed later.
        this.progressPending = false;
    }

    private boolean canWriteSystemSettings() {
        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so it counts
        // as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    private void setTrackAsSound(int itemId, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // then telephony for ringtones; each failure shows its own toast. `itemId` is the track
        // index.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemId) == true) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    if (item.type.isLiveStream() == false) {
                        // Storage subsystem is mounted
                        if (hasCellularTelephony() || ringtoneType != RINGTONE_TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The service receives the item, the playlist's asset folder and the
                            // sound type code.
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType) {
        String typeName = null;
        // Maps the type code to its display name; any other code, such as 3, throws
        // `IllegalArgumentException`.
        switch (soundType) {
            case RINGTONE_TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RINGTONE_TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }

    private boolean hasCellularTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE reports no
        // phone.
        if (manager == null) return true;
        if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    private void ensureWriteSettingsPermission(int requestCode, int itemPosition) {
        // The request and track index are stored before the dialog so they survive the trip to the
        // system settings screen.
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = itemPosition;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the write-settings screen for this package; the result
                                // arrives in `onActivityResult` under request code 50, which then
                                // continues to the storage permission.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, any other button and dismissing the dialog all clear the
                                // pending request.
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    private void ensureStoragePermission(int requestCode, int itemPosition) {
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = itemPosition;
        // Without storage permission, either a rationale dialog precedes the request or the
        // request goes out directly; either way the answer arrives in
        // `onRequestPermissionsResult`.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; after the user confirms,
                // request the permission.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the request code stored above, so the result maps
                                        // back to the same sound type.
                                        ActivityCompat.requestPermissions(Audio162621.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio162621.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission already granted the sound is set at once and the pending state
            // cleared.
            switch (requestCode) {
                case REQUEST_PERMISSION_RINGTONE:
                    setTrackAsSound(pendingRingtoneType, RINGTONE_TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                    setTrackAsSound(pendingRingtoneType, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM_SOUND:
                    setTrackAsSound(pendingRingtoneType, RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    private void showConfirmDialog (String message,
                                    DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        // Both buttons share one listener, which tells them apart by the `which` argument.
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private boolean hasNewFailedHtml(String err) {
        // True for a non-null URL other than the last failed one; null gives false, so that stream
        // shows the dialog without a fetch.
        return err != null && !err.equals(lastFailedHtml);
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**<p>Inflate layout and listen for commands.</p> */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio162621_activity_title);

        //
        // Music Controller
        //
        ViewStub stub;

        // Remove the stub layout and replace it with the actual layout.
        stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                // View was not inflated!
                stub.setVisibility(View.GONE);
            }
        }

        // Every control button routes to `onClick`, which dispatches on the view id.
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
        ImageButton b;
        b = (ImageButton)findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // Later methods such as `playTrackAt` and the state receiver call
        // `recyclerView.getAdapter()` without a null check, so the layout must supply this id.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        //
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeId(this);
        }

        // True when a recreated activity was fetching track info or showing the info dialog.
        boolean isReentrant = false;
        if (savedInstanceState != null) {

            // The track info dialog, permission flow, title and refresh flags are restored here,
            // before any playlist work, so the branches below can use them.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                isReentrant = true;
            } else if (showingTrackInfo) {
                isReentrant = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText  = savedInstanceState.getString("StatusText");
            // Restores the title shown before recreation.
            if (statusText != null) setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.pendingRefresh = false;
        // When the manager is not busy, an expandable playlist is loaded from its saved file;
        // otherwise the list is built at once from the four resource arrays without a service
        // round trip.
        if (Audio162621_PlaylistManager.isLoading(this) == false) {
            //
            // Not loading: check whether the playlist is expandable.
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio162621_track_types,
                    R.array.Audio162621_track_files);
            if (this.playlistExpandable == true) {
                this.needRefreshAction = true;
                //
                // If the activity is starting for the first time and is not being reentered.
                long maxAge = 86400000L;
                if (showingTrackInfo == true || isReentrant == true) {
                    // Reentrant call: accept the last saved playlist regardless of its age.
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                //
                // Just create the playlist here.
                Playlist.PlaylistExpander b1 = new Playlist.PlaylistExpander(this);
                b1.id = "Audio162621/playlist_593566_417767_162621";
                b1 = b1.fromResources(this, R.array.Audio162621_track_files, R.array.Audio162621_track_titles, R.array.Audio162621_track_descriptions, R.array.Audio162621_track_types);
                b1.source = Playlist.PlaylistSource.AUTOMATIC;
                b1.shuffleMode = getShuffleMode();
                b1.repeatMode = getRepeatMode();
                b1.className = this.getClass().getName();
                playlist = b1.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                //
                // The playlist is still loading in the background; turn on the
                // refresh action if the playlist is expandable.
                this.needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio162621_track_types,
                        R.array.Audio162621_track_files);
                this.playlistExpandable = this.needRefreshAction;
            }
            // An expansion in progress shows the refresh animation, or queues it until the menu
            // exists.
            if (Audio162621_PlaylistManager.isExpanding(this) == true) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentAdLayout);

        // Get the display's current rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }
        // Initial tint from the theme; `onToolbarSwatchReady` may apply a swatch color later.
        applyThemeColors(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //
        // Keep track of music preferences
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * onSaveInstanceState()
     * <p/>
     * Saves the track info dialog state, the status text and the playlist flags
     * for retrieval by onCreate().
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastFailedHtml);
        savedInstanceState.putInt("PendingPermissionRequest", this.pendingPermissionRequest);
        savedInstanceState.putInt("PendingRingtoneType", this.pendingRingtoneType);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is saved and restoration falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // `onCreate` reapplies this to the title view.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Nothing to restore
    }

    /**
     * onDestroy()
     * <p/>
     * Called when the activity finally closes after a destroy command. Should
     * free up expensive resources associated with the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The metadata task is cancelled here; unbinding and receivers are handled in `onStop`.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        // Stops the timer so it no longer ticks on a destroyed activity's views.
        if (this.blinker != null) {
            this.blinker.stop();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio162621_activity_title);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is either pinned to the toolbar with its icon or removed from the menu.
        if (this.showShareAction == true) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for an expandable playlist; keeping its reference lets a
        // queued animation start now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    //----------------------------------------------------------------------
    //
    //----------------------------------------------------------------------
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * onPrepareDialog()
     * <p/>
     * Fills the track info dialog, or starts loading the track info for the
     * pending track.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        TextView titleTextView;
        TextView textView;

        // Each section is shown with its heading and divider when its text is non-empty and hidden
        // otherwise; the title is always shown, falling back to track_has_no_title.
        if (dialogId == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo) {
                if (trackInfoView != null) {
                    titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    // This variable is reused for each section's divider, not only the artist one.
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    artistLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    artistLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    artistLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    artistLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll offset is applied after layout, since scrolling
                                // before the content is measured has no effect; it is restored
                                // only when a description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the fetch for the pending track, and each path
            // ends in `showTrackInfo`, which removes this dialog and opens the info dialog.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream() == true) {
                    String url = item.url;
                    // A live stream is fetched only when it is not the URL that last failed; the
                    // repeated one opens the dialog straight away with no metadata.
                    if (hasNewFailedHtml(url) == true) {
                        pendingTrackItem = item;
                        MetadataFetchTask t = new MetadataFetchTask(new MetadataFetchTask.DownloadListener() {
                            @Override
                            public final void onMetadataLoaded(TrackMetadata result) {
                                showTrackInfo(item, result);
                            }
                        }
                        );
                        trackInfoTask = t;
                        t.execute(new String[] { url });
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    // Both non-live paths pass empty metadata, so their dialog shows only the
                    // item's title and description.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            // The file's tags are not shown: the dialog gets no stream metadata.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    };
                    if (item.isAsset() == true) {
                        AssetMetadataTask t = new AssetMetadataTask(listener);
                        trackInfoTask = t;
                        try {
                            String path = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset path: folder "audio"
                            // with url "a.mp3" opens "audio/a.mp3"; a null or empty folder uses
                            // the url alone.
                            if (folder != null && "".equals(folder) == false) {
                                path = folder + "/" + path;
                            }
                            t.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.url });
                    }
                }
            } else {
                // With no pending track the progress dialog is removed; the removal is posted so
                // it runs after `showDialog` finishes preparing it.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                   });
                }
            }
        }
    }

    /**
     * onCreateDialog()
     * <p/>
     * Creates the track info dialog and the progress dialog shown while
     * the track info is loading.
     *
     * @param modalId
     * @return
     */
    @Override
    protected Dialog onCreateDialog(int modalId) {
        Dialog dialog = null;
        switch (modalId) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so `onPrepareDialog` and `onSaveInstanceState` can
                // reach its fields; the managed-dialog API calls this only once per id until the
                // dialog is removed.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(this.trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag so the dialog is not treated as open
                        // after recreation.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog p = new ProgressDialog(this);
                dialog = p;
                p.setMessage(getString(R.string.getting_track_info));
                p.setIndeterminate(true);
                p.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog; the cleanup runs only
                        // when a task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(modalId);
                break;
        }
        return dialog;
    }

    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when there is no file
        // younger than `maxAge`, and the receiver handles both.
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162621.PlaylistManager.action.LOAD", null, this, Audio162621_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_PLAYLIST_MAX_AGE, maxAge);
        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the saved play mode each time the activity becomes visible.
        this.playerType = PodcastPreferences.getPlayMode(this);
        // Binds only when no binding exists or is in flight; the START intent carries player type
        // 0.
        if (this.serviceBound == false && this.serviceStarted == false) {
            this.serviceStarted = true;
            Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and `onStop` unregisters it and
        // nulls the field, so each start pairs with exactly one stop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerAppReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerAppReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162621.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162621.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162621.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.registerAppReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the seek bar in line with whatever the service is doing, if it is already bound.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving one.
        if (this.playlistExpandable == true) {
            if (Audio162621_PlaylistManager.isSaving(this) == false) {
                savePlaylistToFile();
            }
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds when bound or when a bind was requested but not yet connected, then resets both
        // flags so `onStart` binds again.
        if (this.serviceBound == true || this.serviceStarted == true) {
            this.unbindService(playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            this.unregisterReceiver(playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again and the title is refreshed on the
        // next start.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.share: {
                // Share text: the service's now-playing text (unless it is no_track) plus the URL
                // for remote items; without a loaded service track, the playlist's current item;
                // failing both, listening_to with the theme name.
                String message = "";
                if (audioService != null && audioService.hasTrack() == true) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote() == true) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.themeColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                result = true;
            } break;

            case R.id.goto_current_track: {
                // Only shows a toast; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            } result = true;
            break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.refresh: {
                // Saves the position first so the rebuilt list can scroll back to it.
                saveListPosition();
                expandPlaylist();
                result = true;
                getEventName();
                getActivityTitleForAnalytics();
            } break;

            case R.id.repeat_mode_all:
                // Repeat items act only with a playlist loaded; without one they fall through to
                // the base class.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // Returns false so the base class also receives the shuffle items after the mode
                // is set.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            default:
                result = false;
                break;
        }
        // Anything not consumed here goes to the base class.
        if (result == false) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Checks the sub menu items matching the current shuffle and repeat modes.
     *
     * @param menu Menu to update
     * @return boolean indicating whether the menu will appear
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" item.
                MenuItem subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = null;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case ONE_TRACK:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case OFF:
                    default:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_off);
                }
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // A negative index, such as -1 for no row, is ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles clicks on the music control buttons.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Play hands the service this playlist, even if it was playing another one, and starts
            // at the list's current index, or 0 without a list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                //
                // Intent will reference service and start it
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", startIndex);
                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service is not on this list, previous and next only move the list's own
            // cursor and redraw the rows, without starting playback; otherwise the command goes to
            // the service.
            if (isPlayingThisPlaylist() == false) {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist() == false) {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                String toastParam = getString(R.string.audio_shuffle_is_on);
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, toastParam);
            } else {
                String toastParam = getString(R.string.audio_shuffle_is_off);
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, toastParam);
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
            Playlist.RepeatMode mode = getRepeatMode();
            String toastParam = null;
            switch (mode) {
                case OFF:
                    toastParam = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastParam);
                    break;

                case ONE_TRACK:
                    toastParam = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastParam);
                    break;
                case ALL_TRACKS:
                    toastParam = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, toastParam);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        Intent sendIntent;
        // The item id holds the track index and the group id holds the MENU_CATEGORY, as set in
        // onCreateContextMenu. An id of -1 is not a track row.
        int position = item.getItemId();
        if (position == -1) {
            result = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                // With write-settings access the flow goes straight to the storage permission;
                // otherwise write settings is requested first and `onActivityResult` continues
                // from there. Both paths end in `setTrackAsSound`.
                case MENU_CATEGORY_RINGTONE:
                    if (ringtoneMenuEnabled == true) {
                        if (canWriteSystemSettings() == true) {
                            ensureStoragePermission(REQUEST_PERMISSION_RINGTONE, position);
                        } else {
                            ensureWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_CATEGORY_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSystemSettings() == true) {
                            ensureStoragePermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, position);
                        } else {
                            ensureWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case MENU_CATEGORY_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSystemSettings() == true) {
                            ensureStoragePermission(REQUEST_PERMISSION_ALARM_SOUND, position);
                        } else {
                            ensureWriteSettingsPermission(REQUEST_PERMISSION_ALARM_SOUND, position);
                        }
                    }
                    break;

                case MENU_CATEGORY_SHARE:
                    if (shareMenuEnabled == true) {
                        // An item gets its now-playing text or the theme fallback; a missing item
                        // or playlist shows a toast and nothing is sent.
                        sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String message = buildNowPlayingText(audioItem);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.themeColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case MENU_CATEGORY_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The pending item drives the fetch, which starts when the progress
                            // dialog is prepared.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_CATEGORY_GET_SAVED:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Only cacheable, non-live items are downloaded. The direct call
                            // passes true where SAVE_OFFLINE_COPY passes false, matching the
                            // AUTOPLAY extra used when the cache service is not bound.
                            if (audioItem.isCacheable() == true && audioItem.type.isLiveStream() == false) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case MENU_CATEGORY_SAVE_OFFLINE_COPY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() == true && audioItem.type.isLiveStream() == false) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case MENU_CATEGORY_REMOVE_OFFLINE_COPY:
                    if (playlist != null) {
                        // Cancelling a download needs the bound cache service; without it nothing
                        // happens.
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.url);
                            }
                        }
                    }
                    break;
                case MENU_CATEGORY_DELETE_SAVED:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletes through the bound service or, without one, through a DELETE
                            // intent to the cache service.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_CATEGORY_PLAY:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Play all takes the same path as play.
                case MENU_CATEGORY_PLAY_ALL:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_CATEGORY_PAUSE:
                    // Pause and stop act only when the service is on this list and the chosen row
                    // is its current track.
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) == true) {
                            if (playlist.isCurrentIndex(position) == true) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_CATEGORY_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) == true) {
                            if (playlist.isCurrentIndex(position) == true) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_CATEGORY_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean isCacheChanged = false;
                        // The current track on this list seeks to 0 and resets its cached
                        // progress; any other track only has its cached progress reset, which
                        // needs the cache service. The rows are redrawn when anything changed.
                        if (playlist.matches(audioService.getPlaylist()) == true
                                && playlist.isCurrentIndex(position) == true) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            isCacheChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            isCacheChanged = true;
                        }
                        if (isCacheChanged == true) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the base result directly, skipping the consumed flag.
                    return super.onContextItemSelected(item);
            }
            result = true;
        }
        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // An invalid index leaves the menu empty.
        if (playlist == null || playlist.isValidIndex(index) == false) return;
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The track index is the item id and the group is the action; track info is offered
            // only when the item exists.
            menu.add(MENU_CATEGORY_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only on devices with a phone, matching the check in
        // `setTrackAsSound`.
        if (ringtoneMenuEnabled == true && hasCellularTelephony()) {
            menu.add(MENU_CATEGORY_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(MENU_CATEGORY_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(MENU_CATEGORY_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled == true) {
            menu.add(MENU_CATEGORY_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRingtoneType, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRingtoneType, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRingtoneType, RINGTONE_TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is cleared after any result, including codes passed to the base class.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        switch (requestCode) {
            // Returning from the write-settings screen: if access is now allowed and a request is
            // pending, the storage permission step continues; otherwise the pending state is
            // cleared.
            case 50: {
                if (canWriteSystemSettings() == true) {
                    if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                        ensureStoragePermission(pendingPermissionRequest, pendingRingtoneType);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingRingtoneType = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int resultColor, int secondaryColor) {
        // -1 means no swatch color, which leaves the control background unchanged.
        if (resultColor != -1) {
            toolbarColor = resultColor;
            LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        // The secondary color may be -1, in which case `applyThemeColors` derives the tint from
        // the toolbar theme.
        applyThemeColors(secondaryColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed: EXPANDED status expands again, SAVED reloads
        // the file with the 24-hour limit, and any other status does nothing.
        if (this.playlistExpandable == true) {
            AdManager.refresh();
            PlaylistStatus status = Audio162621_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called during a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}
