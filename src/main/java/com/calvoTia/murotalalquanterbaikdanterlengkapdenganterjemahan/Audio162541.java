/*
 * Drives an audio playlist screen: a RecyclerView of tracks plus a bottom player bar whose
 * buttons, seek bar and labels mirror a bound AudioService. The playlist is either built straight
 * from resource arrays or loaded and expanded by Audio162541_PlaylistManager, which answers
 * through broadcasts that PlaylistManagerReceiver reconciles with the service's own list. State is
 * shared through the playlist and audioService fields, through SharedPreferences holding the
 * repeat and shuffle modes and the list position, and through the saved-instance Bundle for dialog
 * and permission flows. onStart binds the service and registers the receivers; onStop saves,
 * unbinds and unregisters them. AudioServiceReceiver ignores every broadcast unless the service's
 * list matches this one.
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
 * The activity is its own click listener for the player-bar buttons wired in onCreate, and
 * refreshTrackList passes it into PlaylistAdapter's constructor so row taps and long presses
 * arrive here as playlist indexes. Most methods depend on two fields: playlist, and audioService,
 * which is non-null only after playerConnection has connected and is set back to null in
 * onDestroy.
 */
public class Audio162541 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about this activity with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the last swatch color other than -1 passed to onToolbarSwatchReady, which paints the
     * music_controls bar with it.
     */
    private int toolbarColor;

    /**
     * Copy of the text last passed to setTrackTitle. It survives recreation through
     * onSaveInstanceState, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with
     * the no_track string to decide whether to blank the label.
     */
    private String statusText;

    // Audio service
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack reads it to
     * choose between binding now and only refreshing the seek bar.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so onStart does not bind a second time while a connection
     * is still pending. onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioStateReceiver;  // Receives broadcasts back from AudioService
    private SetRingtoneReceiver ringtoneReceiver;  // Receives broadcasts back from SetRingtoneService
    private PlaylistManagerReceiver playlistReceiver;  // Receives broadcasts back from the playlist manager

    // Audio cache
    private AudioCacheService cacheService;
    /**
     * Follows the cacheConnection binding; its onServiceDisconnected clears this flag together
     * with pendingLoader.
     */
    private boolean cacheBound;
    /**
     * The CacheSyncTask in flight. onStop cancels it with interruption and drops the reference,
     * and the task's loop and onPostExecute both check isCancelled.
     */
    private CacheSyncTask cacheTask;

    // Playback
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshTrackList starts track 0 and clears the
     * flag. onCreate sets it to false, so only a later assignment can trigger that restart.
     */
    private boolean restorePending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which resets it.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item taken from the inflated options menu. It is null before the menu exists
     * or when refreshRequested was false at menu creation; startRefreshAnimation then only records
     * the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for while refreshMenuItem was still null;
     * onCreateOptionsMenu starts it once the item is found. The flag is saved and restored with
     * the instance state.
     */
    private boolean refreshAnimationPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it only on the
     * expandable-playlist paths, and recreation restores the saved value.
     */
    private boolean refreshRequested;
    /**
     * The activity's own list. onServiceConnected may swap in the service's object when the two
     * match, PlaylistManagerReceiver replaces it with the manager's loaded or expanded list, and
     * onCreate may build it directly from resources; many methods treat null as nothing loaded
     * yet.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHandle pendingLoader;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // UI
    private SeekBar seekBar;
    /**
     * These views are found lazily: each setter calls findViewById only while its field is null.
     * onStop nulls trackTitleView and seekBar, so they are looked up again after the activity
     * returns.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Track info dialog
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState reads it from the dialog's
     * ScrollView, and onPrepareDialog reapplies it after recreation. The text fields below are
     * written by showTrackInfo, shown by onPrepareDialog and carried through the saved-instance
     * Bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of the track info dialog, inflated by onCreateDialog. onPrepareDialog fills its
     * rows, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    // 'Get track info' task
    AudioItem pendingTrackItem;
    /**
     * The lookup currently running, whether a MetadataFetchTask, AssetMetadataTask or
     * RemoteMetadataTask. Cancelling the progress dialog or destroying the activity cancels it,
     * and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask infoTask;

    /**
     * URL of the last live stream whose info was shown without stream metadata. It is written
     * inside a Runnable posted to handler and read by hasNewHtml, so a second request for the same
     * stream opens the dialog at once without fetching again.
     */
    volatile String lastHtml;

    /**
     * Theme-based station index used for fallback share text; it stays -1 until onCreate reads
     * ThemeHelper.getThemeId.
     */
    int stationIndex = -1;

    // Permission request codes
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * The REQUEST_SET_* values are both runtime-permission request codes and pendingPermissionCode
     * values, so requestStoragePermission and onRequestPermissionsResult switch on them.
     * REQUEST_SYSTEM_SETTINGS is the startActivityForResult code for the write-settings screen,
     * and onActivityResult handles it.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_SYSTEM_SETTINGS = 50;
    /**
     * A value of -1 means no request is pending. requestStoragePermission and
     * requestSettingsPermission set both fields together, and every end or refusal of a flow
     * clears both. They are saved in instance state, so a flow that leaves the app for the
     * settings screen comes back knowing which track it was for.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    // Context menu groups
    private static final int SET_RINGTONE_MENU_ITEM = 1;
    /**
     * Context menu items use these values as group ids to name the action, while the item id
     * carries the playlist index; onContextItemSelected reads both. onCreateContextMenu adds only
     * TRACK_INFO, the three sound types and SHARE, but onContextItemSelected also has branches for
     * DOWNLOAD through DELETE.
     */
    private static final int SET_NOTIFICATION_MENU_ITEM = 2;
    private static final int SET_ALARM_MENU_ITEM = 3;
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;
    private static final int DOWNLOAD = 11;
    private static final int QUEUE = 12;
    private static final int CANCEL = 13;
    private static final int STREAM = 14;
    private static final int PLAY = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int RESET = 18;
    private static final int DELETE = 19;

    // Dialog resources
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog. They are a separate namespace from
     * the request codes, so DIALOG_TRACK_INFO sharing a value with REQUEST_SET_NOTIFICATION causes
     * no clash.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Other
    private Toast toast = null;
    /**
     * Starting icon colors. applyThemeColors replaces activeIconColor with the swatch color, or
     * with the toolbar theme's primary color when that theme attribute resolves, and then derives
     * inactiveIconColor from it.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;

    // Menu state
    private boolean ringtoneMenuEnabled = true;
    /**
     * Gate the context-menu entries (the ringtone entry also needs telephony) and the matching
     * branches of onContextItemSelected. shareActionEnabled instead decides whether the toolbar
     * Share item is shown as an action or removed.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // Track duration and current time
    private boolean blinkOn = false;
    /**
     * A no-argument Handler binds to the Looper of the thread that creates the activity, which is
     * the main thread. showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation as read in onCreate.
     */
    private int lastRotation = -1;

    // Service connection for player
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is the app's ServiceBinder, and its serviceReference yields the
            // AudioService instance used by everything else in the activity.
            final ServiceBinder musicBinder = (ServiceBinder) binder;
            audioService = (AudioService) musicBinder.serviceReference.get();
            serviceBound = true;

            // This runs before the playlist reconciliation below, so the seek bar and blink
            // reflect whether the current list already matches the service's.
            updateSeekBar();
            if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Assign current playlist
            if (playlist != null && audioService != null) {
                // Three outcomes follow. If the service has no list or an empty one, it receives
                // ours. If the lists match, the activity switches to the service's object so row
                // icons follow live state. Otherwise both keep their own lists, and
                // AudioServiceReceiver ignores status broadcasts until a track is played from
                // here.
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no playlist yet -- give it ours
                    audioService.setPlaylist(playlist);
                    // Each hand-over in this class resets startIndex to 0, and this one also turns
                    // autoplay off, so binding never starts playback by itself.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Check if same playlist
                    if (playlist.matches(servicePlaylist)) {
                        // Same playlist -- use the service's copy
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Update RecyclerView with latest "now playing" icons and other status changes
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter is still null if refreshTrackList has not run yet, for
                        // example while the playlist manager is loading; the list is then drawn
                        // from the adopted object later.
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Play first track if requested
                if (restorePending) {
                    // onCreate resets restorePending, so this only fires if the flag was set again
                    // before the connection arrived.
                    playTrack(0);
                    restorePending = false;
                }
            }

            // Update shuffle and repeat buttons
            updateShuffleIcon(getShuffleMode());
            // The icons are redrawn from getShuffleMode and getRepeatMode, which read the saved
            // preferences first.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    // Service connection for cache
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            final ServiceBinder cacheServiceBinder = (ServiceBinder) service;
            cacheService = (AudioCacheService) cacheServiceBinder.serviceReference.get();
            cacheBound = true;
            // As soon as the cache service is bound, it is asked to load its records from this
            // activity's own cache file.
            cacheService.requestLoad("Audio162541_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    // Blinks the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips visibility. blinkOn starts false, so the first tick hides the time and
        // the next shows it again. Callers that stop the timer set the view VISIBLE themselves,
        // because it may have stopped while hidden.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reposts itself through the seek bar every 1000 ms while the service reports playing, and
     * stops rescheduling on the first run after playback ends. A position of -1 is treated as
     * unknown and labelled 0:00. updateSeekBar starts the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reacts to the playlist manager's broadcasts. PLAYLIST_SAVED is in the filter registered in
     * onStart but has no branch below, so it changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // LOADED path, in order: note whether the service still plays our old list, keep the
            // current repeat and shuffle modes, swap in the loaded list, reconcile it with the
            // service, redraw, save, then refresh the seek bar.
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162541.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Service keeps our playlist unless it is playing a different one
                final boolean sameAsService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Save repeat/shuffle mode
                final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                // Both modes are read before the list is swapped, and then written over the loaded
                // list's own fields, so the modes in effect on screen carry over to the new list.
                final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // Get latest playlist
                final Playlist newPlaylist = Audio162541_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager leaves the list, the service and the UI exactly
                // as they were.
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Set repeat and shuffle mode
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Apply new playlist
                    applyPlaylist(playlist);
                    // refreshTrackList creates the adapter on first use, restores the saved scroll
                    // row and may start track 0 if restorePending is set.
                    refreshTrackList();

                    // Update shuffle and repeat buttons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save playlist
                    savePlaylistState();

                    // Assign new playlist
                    if (sameAsService) {
                        // This hand-over also covers the case where applyPlaylist returned early
                        // because the service's list matched the old list but not the new one.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update seek bar and UI
                    updateSeekBar();
                    // The time starts blinking again when the service is paused on this list,
                    // matching the state shown before the swap.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // On PLAYLIST_NOT_LOADED the list is rebuilt from resources through
                // expandPlaylist, which also starts the refresh animation; the answer comes back
                // as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162541.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Service keeps our playlist unless it is playing a different one
                final boolean sameAsService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Save repeat/shuffle mode
                final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                // The EXPANDED path mirrors LOADED but sends no save request, because
                // expandPlaylist already passes SAVE_AFTER_EXPANDING true. It ends the refresh
                // animation even when the manager returns no playlist.
                final Playlist newPlaylist = Audio162541_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Set repeat and shuffle mode
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Apply new playlist
                    applyPlaylist(playlist);
                    refreshTrackList();

                    // Update shuffle and repeat buttons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Assign new playlist
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162541.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Get status enum
                final String statusCode = intent.getStringExtra(
                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                // A null status extra is ignored, and an unknown name makes valueOf throw
                // IllegalArgumentException. Only ERROR_EXPANDING has an effect: it ends the
                // refresh animation that expandPlaylist started.
                if (statusCode != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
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

        // Apply loaded playlist to audio service
        private void applyPlaylist(final Playlist playlist) {
            // Nothing happens unless both the service and the list are non-null. When the service
            // has no list, the new one is simply assigned at the end.
            if (audioService != null && playlist != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    // At this point Audio162541.this.playlist already holds the freshly loaded
                    // list, because the receiver assigns it before calling, so this compares the
                    // service's copy with the new one. When they differ, the new list is handed
                    // over only if it matches the service's list, and the current track is then
                    // carried across.
                    if (!servicePlaylist.equals(Audio162541.this.playlist)) {
                        // Leave the service alone if it is playing another playlist
                        if (!servicePlaylist.matches(playlist)) {
                            // Returning here skips the final setPlaylist, so a service playing a
                            // different list is left untouched.
                            return;
                        }

                        // Restore current index
                        int index = servicePlaylist.getCurrentIndex();
                        // Worked case: the service's list says index 3, but the service's current
                        // item sits at index 5 of the new list. areSame fails, indexOf (or
                        // indexOfUri, by URL) gives 5, and the new list's current index becomes 5.
                        // If neither lookup finds it, index stays -1 and isValidIndex rejects it.
                        if (index == -1 ||
                                !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            final AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                index = playlist.indexOf(item);
                                if (index == -1) {
                                    index = playlist.indexOfUri(item.url);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }

                    // Keep same play/pause state
                    playlist.playbackState = audioService.getPlaybackState();
                }

                // Assign new playlist to service
                audioService.setPlaylist(playlist);
                // The new list always starts from startIndex 0 in the service, as in every other
                // hand-over in this activity.
                audioService.startIndex = 0;
            }
        }
    }

    /**
     * onReceive has an empty body, so any broadcast delivered to this receiver changes nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Every broadcast is dropped unless isPlayingPlaylist() is true, so playback of a list that
     * does not match this activity's never touches this player bar. TRACK_CHANGED is in the filter
     * registered in onStart but has no branch here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            // Get service broadcast action
            final String action = intent.getAction();

            // Update from player service
            if (isPlayingPlaylist()) {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                    // Update player UI
                    final String stateCode = intent.getStringExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    // The state arrives as the enum's name in a string extra and is turned back
                    // into the enum with valueOf.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateCode);
                    switch (state) {
                        // Preparing shows the pause button early, stops the blink with the time
                        // left visible, and resets the display to 0:00 so a new track never shows
                        // the previous position.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }

                        case Stopped: {
                            // seekBar may have been nulled by onStop, so it is looked up again
                            // before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            // Clear seek bar and timer
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            // Reset time
                            setCurrentTime("0:00");

                            // Set play button and stop blinking
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clear label
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // Guarded so that a no_track message stays on screen; any other
                                // title is cleared once playback stops.
                                setTrackTitle("");
                            }
                            break;
                        }

                        // Playing calls updateSeekBar, which reloads the duration, restarts the
                        // one-second progressUpdater chain and attaches the drag listener.
                        case Playing: {
                            // Update seek time
                            updateSeekBar();

                            // Set pause button and stop blinking
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }

                        // Paused brings back the play button and starts blinking the current time,
                        // which Preparing, Stopped and Playing stop again.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }

                        default: {
                            break;
                        }
                    }

                    // Update list view
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Every row is redrawn after a state change so the now-playing indicators
                    // follow the service. recyclerView is assigned in onCreate, which runs before
                    // onStart registers this receiver.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    // Update seek bar
                    if (seekBar != null) {
                        // The position comes from the broadcast extra, defaulting to 0 when
                        // absent.
                        final int position = intent.getIntExtra(
                                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    // Update track title
                    String text = intent.getStringExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    // A null or empty text shows no_track. Example: the service is stopped,
                    // statusText is "Track A" and "Track B" arrives; the label becomes blank
                    // instead of naming a track that is not playing.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        // Clear label
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
                    // Update track title
                    final String text = intent.getStringExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    // A null error message leaves the current title as it is.
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    // Broadcast receiver for ringtone settings
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Both RINGTONE_SET and ERROR arrive here, but neither branch does anything, so
         * SetRingtoneService's results do not change the UI.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR"
                    .equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with files on disk and, when a
     * player service is bound, with what it is playing. Callers must assign activity before
     * execute, because doInBackground dereferences it without a check. The Boolean result reports
     * whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio162541 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            // Turns true on any setDownloaded or setStatus call, which tells onPostExecute to
            // redraw the list.
            boolean mutated = false;

            if (activity.playlist != null && activity.cacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                // Both cache settings are read once per run, not per item.
                final boolean restoreQueue = CacheSettings.isAutoDownloadEnabled();

                // Sync playlist UI with player
                if (activity.audioService != null) {
                    // When the service plays another list, each clip is compared with
                    // AudioItem.empty() instead of the service's current item.
                    final boolean playingTheList = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem statusItem = playingTheList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    // isCancelled is checked on each iteration, so the cancel issued in onStop
                    // ends the loop between items.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        final AudioItem clip = activity.playlist.getItem(index);
                        if (clip != null) {
                            final String key = clip.url;
                            final boolean isCurrentTrack = clip.matches(statusItem);

                            // Sync cache internal status with file system
                            if (activity.cacheService.contains(key)) {
                                final CacheItem item = activity.cacheService.getItem(key);
                                // Example: with cacheEnabled false, fileExists stays false, so
                                // every record marked downloaded is reset to not downloaded; with
                                // it true, only records whose file is absent at getFilePath are
                                // reset.
                                if (item.downloaded) {
                                    // Check if download file exists
                                    boolean fileExists = false;
                                    if (cacheEnabled && activity.cacheService != null && key != null && key.length() > 0) {
                                        final String filePath = activity.cacheService.getFilePath(key);
                                        final File file = new File(filePath);
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(key, false);
                                        mutated = true;
                                    }
                                }

                                // Restore download queue by reloading queued items
                                final CacheItem.CacheState state = item.state;
                                // Queued records are resubmitted only when auto-download is on,
                                // and only for cacheable items that are not live streams, with the
                                // same arguments the QUEUE context action uses.
                                if (restoreQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (clip.isCacheable()) {
                                        if (!clip.type.isLiveStream()) {
                                            activity.cacheService.download(clip.url, false, false);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A record left in PLAYING or STREAMING is set to STOPPED
                                    // unless it belongs to the service's current item in this same
                                    // list.
                                    if (!playingTheList || !isCurrentTrack) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        mutated = true;
                                    }
                                }
                            }

                            // Check if current track is streaming and sync cache status if so
                            if (playingTheList && isCurrentTrack) {
                                // The current item's record then takes the service's live state:
                                // STREAMING or PLAYING while playing, PAUSED while paused. When
                                // neither holds, it keeps whatever the earlier steps left.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        mutated = true;
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        mutated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    mutated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the file check runs; playback states in the
                    // cache are left as they are.
                    final int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        final AudioItem clip = activity.playlist.getItem(index);
                        if (clip != null) {
                            // Sync cache internal status with file system
                            final String key = clip.url;
                            if (activity.cacheService.contains(key)) {
                                final CacheItem item = activity.cacheService.getItem(key);
                                if (item.downloaded) {
                                    // Check if downloaded file exists
                                    boolean fileExists = false;
                                    if (cacheEnabled && activity.cacheService != null && key != null && key.length() > 0) {
                                        final String filePath = activity.cacheService.getFilePath(key);
                                        final File file = new File(filePath);
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(key, false);
                                        mutated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(mutated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object object) {
            final Boolean isMutated = (Boolean) object;
            if (!isCancelled()) {
                // isMutated is unboxed here. The list is redrawn only when doInBackground changed
                // something and the task was not cancelled.
                if (isMutated && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Build the "listening to" text for a track
    private String buildNowPlayingText(final AudioItem item) {
        // Builds the now-playing or share phrase. Trace: title "T", artist "A", album "B" and no
        // year give "T (A, B)"; title "T" with only year "Y" gives "T (Y)"; a remote item then
        // appends a space and its URL. With no title, the URL alone is used, and with neither the
        // result is empty.
        String text = "";
        if (item != null) {
            // Get track title
            text = item.title;
            if (text != null && text.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    // Append artist
                    if (hasArtist) {
                        text += artist;

                        // Append album
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        // Append album
                        text += album;

                        // Append year
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                }
                // The URL suffix is added only in the titled branch, because the untitled branch
                // already uses the URL as the whole text.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                if (item.url != null && item.url.length() > 0) {
                    // Use the track URI
                    text = item.url;
                } else {
                    text = "";
                }
            }
        }
        // Empty text returns "" rather than a formatted phrase, so callers can test length() and
        // pick their own fallback, as both share paths do with the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * The pending code and index are stored first, because the answer may come later through the
     * rationale dialog, onRequestPermissionsResult, or a restore from saved state. When
     * WRITE_EXTERNAL_STORAGE is already granted, the sound is set at once and the pending pair is
     * cleared.
     */
    private void requestStoragePermission(final int requestCode, final int index) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                // OK and Cancel share one listener (see showPermissionRationale), so the button id
                // decides. The request reads pendingPermissionCode at click time, not the
                // requestCode argument.
                showPermissionRationale(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio162541.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Drop the pending request
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                // Drop the pending request
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Request the permission directly
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps each request code to its RingtoneManager type. An unknown code sets nothing but
            // still clears the pending pair.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE: {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_SET_NOTIFICATION: {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_SET_ALARM: {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file; the reply comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass 86400000 ms (24 × 60 × 60 × 1000, one
     * day), or 0 from onCreate when track info is being shown or fetched.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162541.PlaylistManager.action.LOAD",
                null, this, Audio162541_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio162541_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Every metadata lookup ends here. It clears the task fields at once, then posts the dialog
     * work to handler so removeDialog and showDialog run on the main thread, whichever thread the
     * listener called from.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clear info task
        infoTask = null;
        pendingTrackItem = null;

        // Show metadata dialog
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismiss progress dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // IceCast and ShoutCast
                    final String lineSep = System.getProperty("line.separator");
                    // Metadata counts only when it is non-null and not the same object
                    // TrackMetadata.empty() returns. Example: song title "S" for item "T" gives
                    // title "T", two line separators, then "S". The stream block lists status,
                    // current and unique listeners, peak, maximum and bitrate, one per line.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                ((metadata.online != 0) ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + lineSep +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners) + lineSep +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Show dialog
                    trackInfoArtist = "";
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those rows for freshly fetched info.
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Only a live stream shown without metadata is remembered. hasNewHtml then
                    // returns false for that URL, and the next request skips the fetch.
                    if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())) {
                        lastHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, then redraws the icon,
     * stores the choice under PLAYLIST_MODE and shows the toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With SHUFFLE, the service's list is shuffled here only when it does not match
                // ours or ours is null; when the two match, only the activity's list is shuffled
                // above.
                if (playlist != null ? !currentPlaylist.matches(playlist) : true) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // Set preference
        final SharedPreferences preferences = getSharedPreferences(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously. getShuffleMode reads this key first, so the
                // stored mode wins over any list's own field.
                editor.commit();
            }
        }

        // Show toast message
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE only recolors the button with activeIconColor and keeps the drawable already set.
     * SEQUENTIAL and any other value restore the shuffle drawable in inactiveIconColor.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        // Set shuffle mode icon that toggles shuffle on and off
        final ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    shuffleView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * active color, and ALL_TRACKS the plain icon in the active color. A null ImageView skips
     * everything.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        // Set repeat mode icon
        final ImageView repeatIconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIconView != null) {
            switch (mode) {
                case OFF: {
                    repeatIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIconView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIconView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeatIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIconView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Unlike setShuffleMode, the service gets the mode through its own setRepeatMode call rather
     * than through its list's field. The activity's list, the icon, the REPEAT_MODE preference and
     * the toast follow.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage) {
        // Set player repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update repeat mode icon
        updateRepeatIcon(mode);

        // Save preference
        final SharedPreferences preferences = getSharedPreferences(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show toast message
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One click listener serves both OK and Cancel, so callers tell them apart by button id. A
     * dialog cancel, for example from Back, goes to cancelListener instead.
     */
    private void showPermissionRationale(final String rationale, final DialogInterface.OnClickListener clickListener,
                                         final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Update play and pause buttons
    private void updatePlayPauseButtons(boolean playing) {
        // Only show pause while this playlist is playing
        playing = playing && isPlayingPlaylist();

        // Set play button visibility
        if (playButton == null) {
            // The requested state is first ANDed with isPlayingPlaylist(). Example: playing is
            // true but the service's list differs from ours; play stays visible and pause is
            // hidden.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Set pause button visibility
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Whether the uri differs from the last checked metadata page
    private boolean hasNewHtml(final String uri) {
        // A null URI counts as not new. While lastHtml is null, any non-null URI counts as new.
        return uri != null && !uri.equals(lastHtml);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other row goes straight to playTrack.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, int index) {
        // Each add uses the action as group id and the row index as item id, which
        // onContextItemSelected reads back. An index outside the playlist produces an empty menu.
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row actually has an item; otherwise a
                // generic header is used.
                menu.add(TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Set ringtone
            if (ringtoneMenuEnabled && hasTelephony()) {
                // The ringtone entry also requires a phone radio, as reported by hasTelephony.
                menu.add(SET_RINGTONE_MENU_ITEM, index, 0, R.string.audio_context_menu_ringtone);
            }

            // Set notification sound
            if (notificationMenuEnabled) {
                menu.add(SET_NOTIFICATION_MENU_ITEM, index, 0, R.string.audio_context_menu_notification_sound);
            }

            // Set alarm sound
            if (alarmMenuEnabled) {
                menu.add(SET_ALARM_MENU_ITEM, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Share item
            if (shareMenuEnabled) {
                menu.add(SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio162541_activity_title);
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
        // Parent class names come from a string-array resource rather than code.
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
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Return from the write-settings screen. If writing is now allowed, the saved request
        // continues into the storage-permission step; otherwise the pending pair is dropped. Other
        // request codes go straight to super.
        switch (requestCode) {
            case REQUEST_SYSTEM_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingPermissionCode, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Start the playlist playback
                    audioService.setPlaylist(playlist);
                    // Play first hands this activity's list to the service, so pressing play here
                    // takes over playback from any other list. The play action then carries the
                    // list's current index, or 0 with no list.
                    audioService.startIndex = 0;

                    // Send intent to the service to play the current track
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause the service
                    final Intent intent = new Intent(audioService.getPauseAction(), null, Audio162541.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Stop the service
                    final Intent intent = new Intent(audioService.getStopAction(), null, Audio162541.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When this list is playing, previous and next go to the service. Otherwise only
                // the list's current index moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                final Playlist.ShuffleMode mode = getShuffleMode();
                // Shuffle toggles between two modes; any value other than SEQUENTIAL switches to
                // SEQUENTIAL.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle repeat mode
                final Playlist.RepeatMode mode = getRepeatMode();

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with
                // its own toast.
                switch (mode) {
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
    public boolean onContextItemSelected(final MenuItem item) {
        // Track was selected for context menu action
        boolean handled = true;
        // The item id is the playlist index set in onCreateContextMenu, and the group id is the
        // action. An id of -1 goes straight to super.
        final int index = item.getItemId();
        final int groupId = item.getGroupId();
        if (index != -1) {
            // default is listed first, but switch matching is unaffected: any group without a case
            // below goes to super.
            switch (groupId) {
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }

                // Set ringtone through service
                case SET_RINGTONE_MENU_ITEM: {
                    if (ringtoneMenuEnabled) {
                        // Setting a sound first needs permission to write system settings
                        // (canWriteSettings, API level M and later). Without it, the
                        // settings-screen flow runs, and onActivityResult resumes into the
                        // storage-permission step.
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_RINGTONE, index);
                        } else {
                            requestSettingsPermission(REQUEST_SET_RINGTONE, index);
                        }
                    }
                    break;
                }

                // Set notification sound through service
                case SET_NOTIFICATION_MENU_ITEM: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_NOTIFICATION, index);
                        } else {
                            requestSettingsPermission(REQUEST_SET_NOTIFICATION, index);
                        }
                    }
                    break;
                }

                // Set alarm sound through service
                case SET_ALARM_MENU_ITEM: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_ALARM, index);
                        } else {
                            requestSettingsPermission(REQUEST_SET_ALARM, index);
                        }
                    }
                    break;
                }

                // Share item with track title or station name
                case SHARE: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                // Format artist, album and year
                                String shareText = buildNowPlayingText(selectedItem);
                                // When the item yields no text, the share falls back to the
                                // station name for stationIndex.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, stationIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // Send intent
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Track info
                case TRACK_INFO: {
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // The item is stored and the progress dialog opened; onPrepareDialog
                            // for DIALOG_GETTING_TRACK_INFO then picks and starts the right lookup
                            // task.
                            pendingTrackItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Download
                case DOWNLOAD: {
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(index);
                        // Download and queue differ only in the last download argument or AUTOPLAY
                        // extra, true here and false for QUEUE. Without a bound cache service, the
                        // same request goes as an intent to AudioCacheService.
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            // Download item if cacheable
                            if (cacheService != null) {
                                cacheService.download(selectedItem.url, false, true);
                            } else {
                                // Send download intent to cache service
                                final Intent intent = new Intent(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                        selectedItem.url);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                // Queue
                case QUEUE: {
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            // Queue item if cacheable
                            if (cacheService != null) {
                                cacheService.download(selectedItem.url, false, false);
                            } else {
                                // Send queue intent to cache service
                                final Intent intent = new Intent(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                        selectedItem.url);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancel
                case CANCEL: {
                    // Cancel needs a bound cache service; without one the selection does nothing.
                    if (playlist != null && cacheService != null) {
                        final AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.url);
                        }
                    }
                    break;
                }

                // Stream
                case STREAM: {
                    // STREAM and PLAY both go through playTrack, which hands this list to the
                    // service.
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Play
                case PLAY: {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause
                case PAUSE: {
                    if (audioService != null && playlist != null) {
                        // Pause acts only on the row that is current in the service's matching
                        // list; other rows are ignored. STOP below follows the same rule.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }

                // Stop
                case STOP: {
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }

                // Reset playback position
                case RESET: {
                    if (audioService != null && playlist != null) {
                        boolean progressReset;
                        // Reset rewinds the service when the row is current, and also zeroes the
                        // stored progress in the cache service. The list is redrawn if either
                        // happened.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            // Rewind the current track
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            progressReset = true;
                        } else {
                            progressReset = false;
                        }
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            progressReset = true;
                        }
                        if (progressReset) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Delete
                case DELETE: {
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // With a bound cache service the cached file is deleted directly;
                            // otherwise a DELETE intent names the item's URL.
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.url);
                            } else {
                                // Send delete intent to cache service to delete downloaded track
                                final Intent intent = new Intent(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                        selectedItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set activity title
        setToolbarTitle(R.string.Audio162541_activity_title);

        // Inflate bottom bar
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout. With NO_ID the inflated view keeps
        // the id from its own layout file. If inflation yields nothing, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Add player listeners
        if (playButton == null) {
            // Player buttons are bound here and also cached for updatePlayPauseButtons.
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

        // Bind previous button
        ImageButton buttonView = (ImageButton) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        // Bind next button
        buttonView = (ImageButton) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        // Bind shuffle indicator
        buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        // Bind repeat indicator
        buttonView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        // Build the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when only row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get default station index
        if (stationIndex == -1) {
            // Set once; recreation keeps -1 and reads the theme again.
            stationIndex = ThemeHelper.getThemeId(this);
        }

        // Restore instance state
        boolean trackInfoPending;
        // Restores the fields written by onSaveInstanceState. trackInfoPending is true when a
        // lookup was in flight or the info dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved title is shown again right away, before the service reconnects.
                setTrackTitle(statusText);
            }
            refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshRequested = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionCode = savedInstanceState.getInt("PendingPermissionCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        } else {
            trackInfoPending = false;
        }
        restorePending = false;

        // Get playlist
        if (!Audio162541_PlaylistManager.isLoading(this)) {
            // Three start paths: manager idle and list expandable, load the saved file; manager
            // idle and not expandable, build straight from the four resource arrays and show it;
            // manager busy, wait for its broadcast and start the animation if it is expanding.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio162541_track_types, R.array.Audio162541_track_files);
            if (playlistExpandable) {
                // Load the saved playlist, at most a day old unless track info is pending
                refreshRequested = true;
                // Example: no track info shown or pending, so the saved file may be up to 86400000
                // ms (one day) old; otherwise 0 is passed.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio162541/playlist_593566_417767_162541";
                final Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this,
                        R.array.Audio162541_track_files, R.array.Audio162541_track_titles,
                        R.array.Audio162541_track_descriptions, R.array.Audio162541_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = getClass().getName();
                // This list is built synchronously and shown at once, without any broadcast from
                // the manager.
                playlist = trackExpander.build();

                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is loading, expandability is computed here;
                // after recreation the restored value is kept.
                refreshRequested = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio162541_track_types,
                        R.array.Audio162541_track_files);
            }

            // Check if manager service is expanding playlist in background
            if (Audio162541_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set hardware volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load content ad
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad goes into contentAdLayout.
        AdManager.attach(this, adLayout);

        // Capture the display rotation
        final WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            // Rotation is captured only when a default display is available.
            lastRotation = display.getRotation();
        }

        // Apply theme colors
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            // Both OK and cancel clear showingTrackInfo, so onSaveInstanceState stops asking for
            // the dialog to reopen. The contents are filled in onPrepareDialog each time it is
            // shown.
            case DIALOG_TRACK_INFO: {
                // Build track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // Show progress dialog while track info loads
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, but
                // only when a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is shown as an always-visible action with a share icon when enabled; otherwise it
        // is taken out of the menu.
        if (shareActionEnabled) {
            // Show Share as action
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Remove Share menu item
            menu.removeItem(R.id.share);
        }

        // Add or remove refresh button
        if (refreshRequested) {
            // The refresh item is kept only when requested, and a pending animation starts now
            // that the item exists.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimationPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The menu is passed on to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancel any pending info task
        if (infoTask != null) {
            // The lookup is cancelled with interruption so its listener does not reach a destroyed
            // activity's dialogs.
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        // audioService is dropped so later callbacks that check it see no service; onStop has
        // already unbound.
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This entry always reports no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // Scroll position and playback state are saved before the list is rebuilt.
                savePlaybackState();

                // Reload the playlist
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    // The repeat items are handled only when a list exists; otherwise they fall
                    // through to super.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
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

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.share: {
                // Format artist, album and year and send intent
                String message = "";
                // Example: the service has a track whose now-playing text is "X", giving the
                // listening_to phrase with X, and a remote item appends its URL. Without a service
                // track, the list's current item is used, and an empty result falls back to the
                // station name.
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeHelper.getThemeName(this, stationIndex));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop: {
                // Stop is marked handled even when no service is bound.
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            default: {
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save playback state
        savePlaybackState();
        // Saves scroll and playback state, then resets retainingInstance.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        if (id == DIALOG_TRACK_INFO) {
            // Each row group (heading, divider, text) shows only when its string is non-empty. The
            // title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide artist item
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Album
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide album item
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Year
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide year item
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide shoutcast item
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Description
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description has been laid
                            // out, when the new text's height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    // Hide description item
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks a lookup. Live streams fetch stream metadata unless the URL equals lastHtml;
            // assets read tags from the packaged file; anything else goes through
            // RemoteMetadataTask. Every route ends in showTrackInfo.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.url)) {
                        // Fetch stream metadata
                        pendingTrackItem = item;
                        // pendingTrackItem stays set while the fetch runs, so onSaveInstanceState
                        // can save it and onCreate can restart the lookup after recreation.
                        final MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public final void onMetadataLoaded(final TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        final MetadataFetchTask task = new MetadataFetchTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        // No new metadata
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Create metadata listener
                    pendingTrackItem = item;
                    final TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(final TrackInfo info) {
                            // The file's tags are not shown: the dialog gets no stream metadata.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    };

                    // Start ID3 task depending on item type
                    if (item.isAsset()) {
                        final AssetMetadataTask task = new AssetMetadataTask(listener);
                        infoTask = task;
                        try {
                            final String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and URL "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the dialog still resolves:
                            // showTrackInfo is posted with empty metadata.
                            e.printStackTrace();
                            infoTask = null;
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
                        final RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no pending item, the progress dialog is removed on a later pass of the
                // message loop.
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

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Update shuffle submenu
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Checks the shuffle submenu entry that matches the mode read from preferences.
                menuItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Update repeat submenu
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            final SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Any repeat value other than the three known ones checks the off entry.
                final Playlist.RepeatMode mode = getRepeatMode();
                int setting;
                switch (mode) {
                    case OFF:
                        setting = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        setting = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        setting = R.id.repeat_mode_all;
                        break;
                    default:
                        setting = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(setting);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // Empty grantResults mean the request was cancelled. The track comes from
                // pendingTrackIndex, and the pair is cleared at the end for every code, including
                // those passed to super.
                if (grantResults.length > 0 && // If request is cancelled, the result arrays are empty.
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set item as ringtone
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0 && // If request is cancelled, the result arrays are empty.
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set item as notification sound
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_SET_ALARM: {
                if (grantResults.length > 0 && // If request is cancelled, the result arrays are empty.
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set item as alarm sound
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Check if playlist needs to be reloaded
        if (playlistExpandable) {
            // Only expandable lists are reconsidered: status EXPANDED re-expands, SAVED reloads a
            // file up to one day old, and any other status leaves the list alone.
            AdManager.refresh();
            final PlaylistStatus status = Audio162541_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before deferring to the base class.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Preserve pending track info call
        if (pendingTrackItem != null) {
            // The item is saved only while a lookup is running; onCreate treats its presence as a
            // pending info request.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // Preserve track info state for orientations and pauses
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // The scroll is read only while the dialog is shown. Otherwise no value is
                // written, and onCreate's getInt restores 0.
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Preserve refresh animation and pending refresh
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
        outState.putBoolean("NeedRefreshAction", refreshRequested);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Preserve status text
        outState.putString("StatusText", statusText);
        // The pending permission pair is saved so a flow interrupted by recreation still knows its
        // track.
        outState.putInt("PendingPermissionCode", pendingPermissionCode);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The play mode is re-read on every start.
        playerType = PodcastPreferences.getPlayMode(this);

        // Bind to player service
        if (!serviceBound && !serviceBindRequested) {
            // Binding with BIND_AUTO_CREATE creates the service if needed. The result arrives in
            // playerConnection, and the flag stops a second bind in the meantime.
            serviceBindRequested = true;
            final Intent playIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Register audio player service broadcast receiver
        if (audioStateReceiver == null) {
            // Each receiver is registered only while its field is null, and onStop unregisters and
            // nulls it, so there is one registration per start.
            final IntentFilter filter = new IntentFilter(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                registerAppReceiver(audioStateReceiver, filter);
            }
        }

        // Register ringtone broadcast receiver
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }

        // Register playlist broadcast receiver
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162541.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162541.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162541.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }

        // Update seek bar and UI
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save current playlist if expandable
        if (playlistExpandable && !Audio162541_PlaylistManager.isSaving(this)) {
            // The list is saved only when it is expandable and the manager is not already saving.
            savePlaylistState();
        }

        // Stop any pending cache tasks
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the service but don't stop it
        if (serviceBound || serviceBindRequested) {
            // Unbinding when only a request was made still pairs with the earlier bindService
            // call.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregister service broadcast receiver
        if (audioStateReceiver != null) {
            unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }

        // Unregister ringtone broadcast receiver
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist broadcast receiver
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Null out views
        trackTitleView = null;
        // View references are dropped so the next start looks them up again.
        seekBar = null;

        // Stop refresh animation
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int vibrantColor) {
        // -1 means no swatch: the player bar keeps its background, but applyThemeColors still runs
        // with the vibrant color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout playerBar = (LinearLayout) findViewById(R.id.music_controls);
            if (playerBar != null) {
                playerBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(vibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyThemeColors(final int swatchColor) {
        // Pick the active icon color
        if (swatchColor == -1) {
            // Without a swatch, the active color comes from the toolbar theme's primary color when
            // that attribute resolves to non-zero. The inactive color starts equal to the active
            // one and is derived from it when the theme is available.
            final int prefTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (prefTheme != 0) {
                activeIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, prefTheme));
            }
        } else {
            activeIconColor = swatchColor;
        }
        inactiveIconColor = activeIconColor;
        final int prefTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (prefTheme != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, prefTheme), activeIconColor);
        }

        // Set player bar button colors
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // Play, pause, previous, next, the title and the time labels use the active color. Shuffle
        // and repeat start inactive until updateShuffleIcon and updateRepeatIcon recolor them.
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Playlist mode icons
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    // Playlist modes
    private Playlist.RepeatMode getRepeatMode() {
        // The stored REPEAT_MODE name is read first, defaulting to OFF; valueOf throws on a stored
        // name it does not know. Only a null result falls back to the list, then the service, then
        // OFF.
        Playlist.RepeatMode repeatMode = null;

        // Get saved value from preferences
        final SharedPreferences preferences = getSharedPreferences(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // Try playlist if not set
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                // Try audio service if no playlist
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    // Default to no repeat if no audioService
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup order as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the
        // default.
        Playlist.ShuffleMode shuffleMode = null;

        // Get saved value from preferences
        final SharedPreferences preferences = getSharedPreferences(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Try playlist if not set
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                // Try audioService if no playlist
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    // Default to sequential if no audioService
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    // Save list scroll position and playback state
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is, plus the list's playback state
            // and current index. These go into this activity's own preferences, which
            // refreshTrackList reads back.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            // Save scroll position
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // The central gate for player UI: true only when a service is bound and its list matches
        // this activity's.
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    // Whether system settings may be written (needed to set ringtones)
    private boolean canWriteSettings() {
        // Below API level M no runtime grant exists, so this returns true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) :
                true;
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // absent.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Expands the refresh item's action view and clears the pending flag; without the
            // item, the request waits for onCreateOptionsMenu.
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimationPending = false;
        } else {
            // Delay starting animation until action button is created
            refreshAnimationPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The pending flag is cleared even without a menu item, so a later menu does not restart
        // the animation.
        refreshAnimationPending = false;
    }

    private void updateSeekBar() {
        // Update seek bar progress and total duration
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // seekBar is always looked up again here. The bar is enabled only while the service plays
        // this list. Example: duration 185000 and position 61000 set max 185000 and progress
        // 61000, with both labels formatted by TimeFormatter.
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (!audioService.hasTrack()) {
                    seekBar.setProgress(0);
                } else {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                // The listener is replaced on every call. User drags seek the service only while
                // this list is still playing, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int position, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // Play and pause visibility follow the service's current playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // Save playlist
    private void savePlaylistState() {
        final Intent intent = new Intent(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162541.PlaylistManager.action.SAVE",
                null, this, Audio162541_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio162541_playlist.json");
        // The list reaches the manager through the static setCurrentPlaylist before the SAVE
        // intent, since the intent carries only the file name.
        Audio162541_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Set total time
    private void setTotalTime(final String totalTimeLabel) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeLabel);
        }
    }

    // Send play track intent to service
    private void playTrack(final int position) {
        if (playlist != null) {
            // The list index moves first, so the row is marked current even when no service is
            // bound. The item is looked up through the adapter, so nothing plays before
            // refreshTrackList has created it.
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // Assign this playlist to the player
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", position);
            // The service receives the row index in TRACK_INDEX, while startIndex is reset to 0.
            startService(intent);

            // Clear track title view to force UI update
            trackTitleView = null;

            // When not bound, the same play intent is used to bind; otherwise the seek bar is
            // refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    // Set current time
    private void setCurrentTime(final String currentTimeLabel) {
        // The label is updated only once the time view exists in the layout.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeLabel);
        }
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    private String getRingtoneTypeName(final int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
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
                // Only the three RingtoneManager types are accepted; setRingtone's callers pass
                // only those.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return typeName;
    }

    // Sets and remembers the current track title
    private void setTrackTitle(String title) {
        // statusText is updated even when the view is absent, so saved state still carries the
        // title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Ask the playlist manager to rebuild the playlist from resources
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162541.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio162541_PlaylistManager.class);

        // Set current playlist in preparation
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // A new list with the same id and the current modes is published to the manager before the
        // EXPAND intent. The intent carries the file, title, description and type resource ids,
        // and the manager replies with PLAYLIST_EXPANDED or ERROR.
        playlistExpander.id = "Audio162541/playlist_593566_417767_162541";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio162541_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio162541_track_files);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio162541_track_titles);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio162541_track_descriptions);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio162541_track_types);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio162541_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The animation starts right away; both the EXPANDED and ERROR_EXPANDING replies stop it.
        startRefreshAnimation();
    }

    private void refreshTrackList() {
        if (recyclerView != null) {
            // Update adapter
            if (recyclerView.getAdapter() == null) {
                // The adapter is created on first use and given the new list afterwards.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio162541));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore vertical scroll position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Restores the row saved by savePlaybackState, or row 0 when nothing was saved.
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Continue with pending track
            if (restorePending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // With restorePending set, track 0 starts when the service is stopped, or when it
                // is paused on a different list.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    // Start from the first track
                    playTrack(0);
                }
                restorePending = false;
            }
        }
    }

    private void setRingtone(final int position, final int ringtoneType) {
        String message;
        // Checks run in order: external storage mounted, a list, a valid index, not a live stream,
        // and telephony for the ringtone type. Each failure shows its own toast, and only an item
        // passing all of them is sent to SetRingtoneService with its folder and type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        } else {
                            // Launch service
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    // Ask the user to allow writing system settings
    private void requestSettingsPermission(final int requestCode, final int index) {
        // The pair is recorded before asking. OK opens the system write-settings page for this app
        // with startActivityForResult, and onActivityResult continues the flow.
        pendingPermissionCode = requestCode;
        pendingTrackIndex = index;
        final String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Open system settings screen
                                final Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package: URI opens the settings page for this app only.
                                writeSettingsIntent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                                startActivityForResult(writeSettingsIntent, REQUEST_SYSTEM_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Drop the pending request
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Drop the pending request
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily with empty text and reused, so each message replaces the
            // text of the same toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
