/*
 * Shows one playlist of audio tracks in a list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. A fixed playlist is built
 * straight from resource arrays; an expandable one is loaded or expanded by the
 * Audio162626_PlaylistManager service, whose broadcasts hand the result back through
 * PlaylistManagerReceiver. AudioServiceReceiver copies playback state, position and status text
 * into the controls, but only while isPlaylistActive reports that the service holds this screen's
 * playlist. Per-track context menu entries set ringtone, notification or alarm sounds through
 * SetRingtoneService after a write-settings step and a storage-permission step, share a track, or
 * open a track-information dialog that background metadata tasks fill. The service binding and the
 * receivers are set up in onStart and torn down in onStop, and the playlist field is shared by the
 * adapter, the service and the receivers.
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
import android.content.res.AssetManager;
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
 * Acts as its own list-item, click and context-menu listener: refreshList passes this instance to
 * PlaylistAdapter three times, and onClick dispatches on the view id of each control button.
 */
public class Audio162626 extends AndromoActivity
        implements PlaylistAdapter.PlaylistItemListener, View.OnClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and used as the background of the music
     * controls bar; it stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;

    //-----------------------------------------------------------------------------------------------------
    // Status
    //-----------------------------------------------------------------------------------------------------
    private static boolean initialized = true;

    /**
     * One checker shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Starts at -1, the not-yet-resolved marker that onCreate checks before asking ThemeHelper.
     */
    int themeColor = -1;

    //-----------------------------------------------------------------------------------------------------
    // Support code for ringtones
    //-----------------------------------------------------------------------------------------------------
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    /**
     * These three codes serve both as permission request codes and as the selector that
     * setSoundWithPermission and onRequestPermissionsResult map to a RingtoneManager type: 1
     * ringtone, 2 notification, 3 alarm.
     */
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Remembers which sound request is waiting on a permission answer or on the write-settings
     * screen; -1 means none. It is saved in onSaveInstanceState, so a request survives recreation
     * while the system screen is open.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position of the chosen track. onContextItemSelected passes the position
     * as setSoundWithPermission's second argument, which stores it here, and the later setSound
     * calls read it back as the position; -1 means none.
     */
    private int pendingRingtoneType = -1;

    //-----------------------------------------------------------------------------------------------------
    // Audio playback support code
    //-----------------------------------------------------------------------------------------------------
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created on first use by showToast and then reused with new text for later
     * messages.
     */
    private Toast toast = null;

    // VARIABLES ----------------------------------------------------------------------------------------
    private int accentColor = -536870913;
    /**
     * Both colors start from the same constant and are replaced by applyThemeColors. accentColor
     * tints the playback controls and the active shuffle and repeat states; iconColor tints the
     * inactive states.
     */
    private int iconColor = -536870913;
    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing. It is saved
     * across recreation and compared with R.string.no_track to decide whether a stopped state
     * blanks the title.
     */
    private String statusText;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. Together with
     * serviceBound it keeps onStart from binding twice and tells onStop that unbindService is
     * needed.
     */
    private boolean bindRequested = false;
    /**
     * Tracks the cache service connection the same way serviceBound tracks the playback one.
     */
    private boolean cacheBound;

    /**
     * Set in onServiceConnected and cleared in onDestroy. Code that uses it either null-checks it
     * or relies on isPlaylistActive, which is false while it is null.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects; isCachedFilePresent, CacheSyncTask and the cache
     * context actions skip their work or fall back to intents when it is null.
     */
    private AudioCacheService cacheService;

    /**
     * Per-action switches consulted both when the context menu is built and again when an entry is
     * chosen. shareAllowed gates only the per-track share; showShareAction gates the toolbar share
     * item.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so a null field marks a receiver that is not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and dropped in onStop; its loops check isCancelled, so cancellation stops the scan
     * between items.
     */
    private CacheSyncTask cacheSyncTask;

    // VIEWS --------------------------------------------------------------------------------------------
    protected RecyclerView recyclerView;
    /**
     * Also read by savePosition and refreshList to store and restore the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up again in updateSeekBar and nulled in onStop; the Stopped branch of
     * AudioServiceReceiver looks it up if it is null.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cached lookup, nulled in onStop and in playTrack; updateSeekBar treats a null value as the
     * cue to copy the service's now-playing text into the title.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // ACTION BAR ---------------------------------------------------------------------------------------
    private MenuItem refreshItem;

    // STATE FOR CONFIGURATION CHANGE -------------------------------------------------------------------
    private boolean startProgressWhenReady;
    /**
     * needRefreshAction is true only for expandable playlists: onCreateOptionsMenu keeps the
     * refresh item when it is set and removes it otherwise. startProgressWhenReady records a
     * spinner request made before the menu existed.
     */
    private boolean needRefreshAction;
    /**
     * Decides whether the playlist goes through the manager service (load in onCreate, status
     * check in onRestart, save in onStop) or is built directly from resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Phase of the pause blink; the blink timer flips it on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * When true, the next service connection plays track 0, and refreshList may play track 0 as
     * well; both clear it afterwards. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * The list this screen shows. It is replaced when the manager broadcasts a loaded or expanded
     * list, and handed to the service by handPlaylistToService, playTrack and the play button.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHandle cacheHandle;

    //-----------------------------------------------------------------------------------------------------
    // Blinks the current time while playback is paused
    //-----------------------------------------------------------------------------------------------------
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick shows the current-time view when blinkVisible is true and hides it otherwise,
        // then flips the flag, so two ticks make one full blink. While the view has not been
        // looked up, the tick does nothing and the phase stays unchanged.
        @Override
        public void run() {
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = ! blinkVisible;
            }
        }
    });

    //-----------------------------------------------------------------------------------------------------
    // Dialog state for configuration change
    //-----------------------------------------------------------------------------------------------------
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. It is saved across recreation, reapplied by
     * a posted scrollTo once a description is set, and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track-info dialog. processTrackInfo fills these fields, and a null or
     * empty value hides the matching heading, line and text view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched. It is set before the progress dialog is shown,
     * read by onPrepareDialog, and cleared when a result arrives, when the asset can't be opened,
     * or on cancel. A non-null value restored in onCreate makes the playlist load use max age 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch, kept so that the progress dialog's cancel listener and onDestroy
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose lookup returned the empty metadata. differsFromLastHtml
     * compares against it so the same stream is not queried again; it is saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Ids of the two managed dialogs created in onCreateDialog and filled in onPrepareDialog: one
     * shows the collected track information, the other is the spinner shown while that information
     * is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    //--Layout management
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display recorded in onCreate; it stays -1 if no display was
     * returned.
     */
    private int displayRotation = -1;

    //--ServiceConnection objects for binding
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Wires the newly bound service to this screen: it refreshes the seek bar, restarts the
        // pause blink, then reconciles playlists. If the service already holds a non-empty list
        // that matches ours, that instance replaces our field so both share one object. If the
        // service holds no list, ours is installed with autoplay off. A different non-empty list
        // is left alone. A pending refresh then plays track 0, and the shuffle and repeat icons
        // are redrawn.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;

            // Update UI to reflect current state
            updateSeekBar();

            // Only a paused service that holds this screen's playlist starts the time blinking;
            // pauses of other playlists leave the time steady.
            if (isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist activeList = audioService.getPlaylist();

                if (activeList != null && activeList.size() != 0) {
                    if (playlist.matches(activeList)) {
                        // The service already holds this playlist, so use its instance.
                        playlist = activeList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter exists only after refreshList has run; until then the shared
                        // instance reaches it on the next refreshList.
                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());

                        if (adapter != null) {
                            adapter.setPlaylist(activeList);
                        }
                    }
                } else {
                    // No active playlist, so set it
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Clearing refreshPending after playTrack keeps refreshList from starting track 0
                // a second time.
                if (playlist != null && refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // getShuffleMode and getRepeatMode read the saved preferences first, so the icons show
            // the user's last choice rather than the service's.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Unwraps the binder the same way as the playback connection, then calls loadCache with
        // this screen's cache file name as soon as the service is available.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            cacheService = (AudioCacheService) binder.serviceReference.get();

            cacheBound = true;

            cacheService.loadCache("Audio162626_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    // Receives playback updates from the audio service and updates the UI.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the broadcast action. Every action is dropped unless isPlaylistActive, so
         * a service playing another screen's list cannot change these controls. STATE_CHANGED maps
         * the service state to the buttons, blink timer, seek bar and title and then redraws the
         * list; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED rewrites the title;
         * ERROR shows its message in the title area.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlaylistActive()) {
                // Ignore updates that belong to another playlist
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                // Update UI to reflect current state
                String stateString = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");

                intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

                // valueOf throws if the extra is missing (null) or is not the name of a
                // PlaybackState constant, so the service must send one of those names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // A preparing track counts as playing for the buttons, so pause shows while it
                    // buffers. The seek bar and time restart at zero, and the blink stops with the
                    // time forced visible.
                    case Preparing :
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        if(blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop nulls the seek bar, so it is looked up again before being reset.
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);

                        if(blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked only when it shows something other than the
                        // no-track message; a null statusText also leaves it untouched.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // updateSeekBar reloads duration and position and, while the service plays,
                    // schedules progressUpdater.
                    case Playing :
                        updateSeekBar();
                        updatePlayButtons(true);

                        if(blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // The blink keeps running until a Preparing, Stopped or Playing state arrives
                    // or the activity is destroyed.
                    case Paused:
                        updatePlayButtons(false);

                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;

                    default:
                        break;
                }

                // Update the list display while we're at it
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // Rows are redrawn after every state broadcast, whichever state it carried.
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
                // Update SeekBar position
                if (seekBar != null) {
                    // The same value drives both the bar and the time text, so it must be in the
                    // same units as the duration that updateSeekBar sets as the bar's maximum.
                    final int seekPosition = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The Now Playing Text changed,
                // update the text displayed in the status area.
                String nowPlayingText = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");

                // A null or empty text falls back to the no-track message. A real text is replaced
                // by "" when the service is stopped and the title shows something other than the
                // no-track message, which matches the blanking done for the Stopped state.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignored
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
                // Show the error message in the status area
                String errorMessage = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");

                // A broadcast without a message leaves the current title in place.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Gives the ringtone service's result and error broadcasts a receiver; both actions are
     * accepted without any change to the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action needed
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action)) {
                // No action needed
            }
        }
    }

    /**
     * Its onReceive ignores every broadcast it is given.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager service. LOADED and EXPANDED adopt the manager's current
     * playlist while keeping this screen's shuffle and repeat modes. NOT_LOADED starts an
     * expansion instead, and an ERROR whose status is ERROR_EXPANDING stops the refresh spinner.
     * LOADED additionally saves the list back, refreshes the seek bar and restores the pause
     * blink.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162626.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decide this before the playlist field is replaced. After the swap,
                // matches would compare the service with the new list instead of the one it
                // was given earlier.
                boolean syncServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // The incoming list carries its own modes; these two values overwrite them, so a
                // reload keeps the user's choice.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // The list arrives through the manager's static slot rather than in the intent; a
                // null slot leaves the screen as it was.
                Playlist temp = Audio162626_PlaylistManager.getCurrentPlaylist();

                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Runs after the field has been assigned, which the equals check inside
                    // handPlaylistToService relies on.
                    handPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // savePlaylistState puts the same list back into the static slot and asks the
                    // manager service to save it.
                    savePlaylistState();

                    // When the service held no list or a matching one, it is given the new list
                    // again, which by now carries the index and playback state that
                    // handPlaylistToService copied in.
                    if (syncServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlaylistActive() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When loading fails, an expansion from the resource arrays is started instead,
                // which also shows the refresh spinner.
                expandPlaylist();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162626.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED, minus the save, the seek bar refresh and the blink
                // restart; the spinner stops even when no list was handed over.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Keep these stateful items while the new playlist loads
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist temp = Audio162626_PlaylistManager.getCurrentPlaylist();

                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    handPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshIndicator();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162626.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist is saved
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162626.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // Throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING :
                            stopRefreshIndicator();

                            break;

                        default :
                            break;
                    }
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------
    // Track information
    //-----------------------------------------------------------------------------------------------------
    void processTrackInfo(AudioItem itemToProcess, TrackMetadata metadata) {
        // Clears the task bookkeeping at once and posts the dialog work to the handler, which was
        // created with the activity and so runs on its thread.
        trackInfoTask = null;
        trackInfoItem = null;
        if(handler != null) {
            final AudioItem item = itemToProcess;
            final TrackMetadata itemMetadata = metadata;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Clear any existing query dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Populate the dialog with the new track information,
                    // or insert something else to say that there isn't any
                    String newLine = System.getProperty("line.separator");

                    // A real result fills the title and a stream status block.
                    // TrackMetadata.empty() is compared by identity, so only that exact instance,
                    // like null, falls back to the bare item title.
                    if(itemMetadata != null && itemMetadata != TrackMetadata.empty()) {
                        String songTitle = itemMetadata.getSongTitle();

                        // The song title goes into its own paragraph under the item title: item
                        // "Station" with song "Track" gives "Station", a blank line, then "Track".
                        if(songTitle.length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + itemMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // online is read as a flag: any non-zero value counts as online.
                        String status = itemMetadata.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        String listeners = getString(
                                R.string.metadata_current_listeners,
                                itemMetadata.currentListeners,
                                itemMetadata.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, itemMetadata.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, itemMetadata.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, itemMetadata.bitrate);

                        // Five lines joined with the platform line separator: status, listeners,
                        // peak, maximum and bitrate.
                        trackInfoShoutcast = status + newLine +
                                listeners + newLine +
                                peak + newLine +
                                max + newLine +
                                bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked on every path, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Each new lookup opens the dialog scrolled to the top.
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog because onPrepareDialog fills the view
                    // only while it is true.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    // Remembering the URL makes differsFromLastHtml false for it, so the next
                    // request for the same stream skips the fetch and goes straight to the empty
                    // result.
                    if(item.type.isLiveStream() && itemMetadata == TrackMetadata.empty()) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    //-----------------------------------------------------------------------------------------------------
    // AndromoActivity overrides
    //-----------------------------------------------------------------------------------------------------
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio162626_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Called by the base activity with a swatch. A color of -1 keeps the controls bar background
     * as it is. The text color becomes the accent color unless it is -1, in which case
     * applyThemeColors takes the colors from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    //-----------------------------------------------------------------------------------------------------
    // Activity methods
    //-----------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and the list, restores dialog and permission state, then chooses how
        // to obtain the playlist. If the manager service is already loading, it only decides on
        // the refresh action and spinner; otherwise expandable playlists are requested from the
        // manager, and fixed ones are built at once from the four resource arrays.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio162626_activity_title);

        // The controls bar is a ViewStub given the music_controls layout. With NO_ID, the inflated
        // root keeps whatever id its own layout gives it when it takes the stub's place.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // Inflate ViewStub before get view reference.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and cached, and each of them routes to onClick.
        if (playButton == null) {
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);

        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);

        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The list is used without a null check, so the audio_main layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet resolved. The resolved value is later passed to ThemeHelper.getThemeName as
        // the fallback share text.
        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeId(this);
        }

        // Only dialog, permission, title and menu state comes from the bundle; the playlist itself
        // comes from the manager or the resources below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must stay identical to the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Reapplying the saved title fills the view before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A newly created screen does not inherit a pending refresh, so it never starts track 0 on
        // its own.
        refreshPending = false;

        // While the manager is loading, its result will arrive as a broadcast, so no second
        // request is made.
        if (! Audio162626_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio162626_track_types, R.array.Audio162626_track_files);

            if(playlistExpandable) {
                needRefreshAction = true;

                long maxAge;

                // With a track-info dialog open or pending, the request uses max age 0; otherwise
                // it uses 86,400,000 ms, which is 24 hours.
                if (showingTrackInfo || trackInfoItem != null) {
                    maxAge = 0;
                } else {
                    maxAge = 86400000L;
                }

                requestPlaylistLoad(maxAge);
            } else {
                // Fixed playlists never go through the manager: the expander reads the file,
                // title, description and type arrays, and refreshList shows the result at once.
                // The id is the same one expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio162626/playlist_593566_417767_162626";

                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio162626_track_files,
                        R.array.Audio162626_track_titles,
                        R.array.Audio162626_track_descriptions,
                        R.array.Audio162626_track_types);

                // Source, modes and class name are set before build(), so the built list carries
                // the saved shuffle and repeat choice.
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();

                refreshList();
            }
        } else {
            // After recreation the restored flags are kept; only a first launch recomputes them
            // while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio162626_track_types, R.array.Audio162626_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner shows only when the busy manager is expanding, not when it is just
            // loading.
            if (Audio162626_PlaylistManager.isExpanding(this)){
                startRefreshIndicator();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme; the swatch callback
        // may recolor the controls later.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestart() {
        // When the screen comes back from the background, an expandable playlist follows the
        // manager's stored status: EXPANDED starts another expansion, SAVED a load with the
        // 24-hour max age, and any other status does nothing.
        super.onRestart();

        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio162626_PlaylistManager.readStatus(this);

            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // If our service isn't currently bound, bind it
        if (! serviceBound && ! bindRequested) {
            // The flag is set before bindService, so a second onStart that comes before the
            // connection does not bind again.
            bindRequested = true;

            // Naming the class makes the intent explicit, and BIND_AUTO_CREATE creates the service
            // if it is not running.
            Intent serviceIntent = new Intent(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
                    null, this, AudioService.class);

            // Set the player type.
            serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register our receivers
        if (audioReceiver == null) {
            // All five service actions share one filter and one receiver; registerAppReceiver
            // registers it, and onStop removes it with unregisterReceiver.
            IntentFilter audioServiceFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver= new AudioServiceReceiver();

            if(audioReceiver != null) {
                registerAppReceiver(audioReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneServiceFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if(ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, ringtoneServiceFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162626.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162626.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162626.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if(playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, playlistFilter);
            }
        }

        // The service reference survives onStop, so the bar is refreshed in case playback moved
        // while the screen was hidden.
        updateSeekBar();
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
        // Marks that the instance is being retained across a configuration change; the next
        // onPause clears the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        // The list position and playback state are written on every pause, so refreshList can
        // scroll back after recreation.
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The in-flight track-info item is stored only when present, so a restored bundle
        // otherwise yields null for it.
        if(trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingRingtoneType", pendingRingtoneType);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the key is not written and onCreate restores 0.
        if(showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null) {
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
    }

    //-----------------------------------------------------------------------------------------------------
    private void savePlaylistState() {
        // Create an intent, then set the action and extras and start the service
        Intent serviceIntent = new Intent(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162626.PlaylistManager.action.SAVE",
                null,
                Audio162626.this,
                Audio162626_PlaylistManager.class);

        serviceIntent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio162626_playlist.json");

        // The list travels through the manager's static slot, not through the intent; only the
        // file name goes in as an extra.
        Audio162626_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Asks the manager service to load the saved playlist file, accepting one no older than the
     * given age. PlaylistManagerReceiver handles the LOADED broadcast by adopting the list and
     * NOT_LOADED by expanding.
     */
    private void requestPlaylistLoad(long maxAgeMilliseconds) {
        Intent serviceIntent = new Intent(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162626.PlaylistManager.action.LOAD",
                null,
                Audio162626.this,
                Audio162626_PlaylistManager.class);

        serviceIntent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio162626_playlist.json");
        serviceIntent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);

        startService(serviceIntent);
    }

    /**
     * Lower-cases the type name and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts a new expansion. A list built with only this screen's id, source, modes and class
     * name goes into the manager's static slot, and the intent carries the four resource array
     * ids, the save file name and the save-after-expanding flag. The spinner starts at once, or
     * waits for onCreateOptionsMenu if the menu is not built yet.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162626.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio162626_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio162626.this);

        expander.id = "Audio162626/playlist_593566_417767_162626";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio162626_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio162626_track_files);
        serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio162626_track_titles);
        serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio162626_track_descriptions);
        serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio162626_track_types);
        serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162626_playlist.json");
        serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the playlist expansion
        startService(serviceIntent);

        // Add the refresh action
        startRefreshIndicator();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        // Tears down in a fixed order: save an expandable playlist unless a save is already
        // running, cancel the cache scan, unbind, unregister all three receivers, drop two cached
        // views and stop the spinner. Unbinding also covers a bind that was requested but never
        // connected.
        super.onStop();

        if (playlistExpandable && !Audio162626_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);

            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        // These two views are looked up again on next use; the other cached views are kept.
        trackTitleView = null;
        seekBar = null;

        stopRefreshIndicator();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running metadata fetch and drops the service reference; stopping the timer
        // here ends a blink that a Paused state left running.
        super.onDestroy();

        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);

            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //-----------------------------------------------------------------------------------------------------
    // Set the states of the image buttons based on the player's state
    //-----------------------------------------------------------------------------------------------------
    private void updatePlayButtons(boolean playing) {
        // Pause shows only while the service plays and holds this screen's playlist; in every
        // other case the play button shows. When both buttons exist, exactly one is visible after
        // the call.
        boolean showPause = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------
    private void updateSeekBar() {
        // The bar is always looked up again because onStop nulled it. With no service, or another
        // playlist active, the bar is disabled; otherwise it gets the track's duration as its
        // maximum, the current position, both time texts, a drag listener and, while playing, a
        // progress poll one second later.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);

                // Without a track the bar only resets to 0, and the time texts keep their old
                // values.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // A null title view means no title has been shown since onStop or playTrack,
                    // so the service's now-playing text is copied in.
                    if(trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();

                    // A position of -1 is treated as no position and shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if(duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // progressUpdater then reposts itself every 1000 ms for as long as the service
                    // plays.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. Only user drags seek, and they move the
                // service only while this playlist is active, though the time text follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser) {
                            if(audioService != null) {
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // No-op
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // No-op
                    }
                });

                // The buttons are synced last, so they reflect isPlaying after the bar has been
                // filled.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the service once a second while it plays, moving the bar and time text and then
     * reposting itself. The chain ends when the service stops playing, or when the bar or the
     * service reference is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();

                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }


                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    //-----------------------------------------------------------------------------------------------------
    private boolean isPlaylistActive() {
        // The screen's list counts as active when playlist.matches accepts the service's list; a
        // null service or a null field gives false.
        boolean active = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            active = playlist.matches(servicePlaylist);
        }

        return active;
    }

    //-----------------------------------------------------------------------------------------------------
    // Hands the playlist to the audio service, keeping the service's current track when it is the same list
    //-----------------------------------------------------------------------------------------------------
    private void handPlaylistToService(Playlist newPlaylist) {
        // Acts only with a bound service and a non-null list. When the service holds a different
        // object that still matches, the new list inherits the service's current track: first the
        // service list's own index, and if that index doesn't point at the service's current item,
        // a search of the new list by item and then by URL. A service list that doesn't match at
        // all makes the method return without replacing it; in the other cases the new list takes
        // the service's playback state and is installed.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {

                // Both callers assign the playlist field to newPlaylist before calling, so this
                // equals check compares the service's list with the new list, not with the one
                // being replaced.
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }

                    // For example, a service list at index 4 whose item 4 is the service's current
                    // item keeps 4. If item 4 differs, the current item is searched for; a miss on
                    // both searches leaves -1, which is applied only if isValidIndex accepts it.
                    int index = serviceList.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copied whenever the service had a list, including when that list is the same
                // object.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    //-----------------------------------------------------------------------------------------------------
    private boolean isCachedFilePresent(String id) {
        // True only with a cache service, a non-empty id and an existing file at the path the
        // service gives for that id; the short-circuit keeps getFilePath from being called
        // otherwise.
        return cacheService != null && id != null && id.length() > 0
                && new File(cacheService.getFilePath(id)).exists();
    }

    //-----------------------------------------------------------------------------------------------------
    private void startRefreshIndicator() {
        // When the menu item does not exist yet, the request is kept in startProgressWhenReady and
        // replayed from onCreateOptionsMenu.
        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);

            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    //-----------------------------------------------------------------------------------------------------
    private void stopRefreshIndicator() {
        // The pending flag is cleared whether or not the item exists, so a spinner stopped before
        // the menu was built never appears.
        if(refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    //-----------------------------------------------------------------------------------------------------
    private void savePosition() {
        // Stores the first fully visible row in this activity's private preferences, or 0 when
        // none is fully visible (reported as -1), together with the playlist's state name and
        // current index. commit writes synchronously.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // playbackState must be non-null here, because name() is called on it.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------
    private Playlist.ShuffleMode getShuffleMode() {
        // The preference file decides: the stored name, or SEQUENTIAL when absent, is parsed with
        // valueOf, which throws on an unknown name. Because valueOf never returns null, the
        // playlist, service and SEQUENTIAL fallbacks apply only when getSharedPreferences returns
        // null.
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    //-----------------------------------------------------------------------------------------------------
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE only retints the current drawable with the accent color; any other mode resets
        // the shuffle drawable and uses the inactive icon color.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            // A switch on null throws, so callers must pass a resolved mode.
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // Applies the mode to the screen's list and to the service's list, shuffling each when
        // SHUFFLE is chosen, then redraws the icon, stores the mode name in preferences and shows
        // the optional message.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
              servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The flag is true when the service's list is a different object from the screen's
                // list, or when the screen has none, so an object shared by both is shuffled only
                // once.
                boolean samePlaylist;

                if (playlist != null) {
                    samePlaylist = !servicePlaylist.equals(playlist);
                } else {
                    samePlaylist = true;
                }

                if (samePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // mode.name() throws for a null mode; the stored name is what getShuffleMode
                // parses later.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    //-----------------------------------------------------------------------------------------------------
    private Playlist.RepeatMode getRepeatMode() {
        // Same resolution as getShuffleMode, with the key REPEAT_MODE and the default OFF.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    //-----------------------------------------------------------------------------------------------------
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the normal one, both ending with
        // the accent tint; OFF and any other mode get the normal drawable in the inactive color.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);

                    indicator.setColorFilter(color);
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // Unlike shuffle, repeat is pushed to the service through setRepeatMode rather than by
        // editing the service's list, then mirrored on the screen's list, the icon and the
        // preferences.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    //-----------------------------------------------------------------------------------------------------
    private void refreshList() {
        // Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to
        // the row saved by savePosition (default 0). A pending refresh plays track 0 only if the
        // service is stopped, or paused on a different playlist; whenever a service and a playlist
        // exist, the pending flag is cleared here.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                int layoutId = R.layout.audio_list_row_audio162626;

                // This activity serves as item, click and context-menu listener, and the row
                // layout is the one made for this screen.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, layoutId));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // If we're refreshing a playlist because the current one isn't active, start
            //  playing immediately
            if (refreshPending && playlist != null && audioService != null) {
                boolean playlistsMatch =
                        playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------
    private void showToast(String msg) {
        // A null or empty message shows nothing.
        if (msg != null && msg.length() != 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------
    private void playTrack(int index) {
        // Plays a row: marks it current on the screen's list, takes the item from the adapter,
        // installs the list in the service and sends the play action with the index. With no
        // adapter item or no service nothing else happens. If the connection is gone it binds
        // again with the same intent; otherwise the seek bar is refreshed at once.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if(adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent startIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                // The index extra tells the service which row to start; it is the same position
                // that setCurrentIndex received above.
                startIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);

                startService(startIntent);

                // Nulling the cached title view makes updateSeekBar copy in the new now-playing
                // text.
                trackTitleView = null;

                if (! serviceBound) {
                    bindRequested = true;
                    bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------
    private void setTrackTitle(String text) {
        // The text is stored even when the view is missing, so it can be saved and restored later.
        statusText = text;

        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    //-----------------------------------------------------------------------------------------------------
    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    //-----------------------------------------------------------------------------------------------------
    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    //-----------------------------------------------------------------------------------------------------
    private void setSound(int position, int type) {
        // Checks in order that external storage is mounted, that a playlist exists with an item at
        // the position, that the item is not a live stream, and that a ringtone has a
        // telephony-capable device. Each failure shows a long toast; success starts
        // SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        // getTypeLabel throws for types other than the three RingtoneManager ones,
                        // and the callers here pass only those three.
                        String typeString = getTypeLabel(type);
                        Toast.makeText(
                                Audio162626.this,
                                getString(R.string.unable_to_set_live_stream, typeString),
                                Toast.LENGTH_LONG).show();
                    } else if(! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                Audio162626.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Get a new instance of the ringtone service
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                        ringtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(
                            Audio162626.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        Audio162626.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeString = getTypeLabel(type);

            Toast.makeText(
                    Audio162626.this,
                    getString(R.string.unable_to_set_no_external_storage, typeString),
                    Toast.LENGTH_LONG).show();

        }
    }

    //-----------------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the return from the write-settings screen opened by
        // requestWriteSettingsAndSet. If writing is now allowed, the pending request moves on to
        // the storage-permission step; otherwise the pending pair is cleared.
        switch (requestCode) {
            case 50:
                if(canWriteSettings()) {
                    if(pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    //-----------------------------------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each grant continues the pending sound request with its type. The pending pair is
        // cleared afterwards whatever the answer, including for codes that the base class handles.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // pendingRingtoneType goes in as the position argument, because it holds
                        // the chosen row.
                        setSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    //-----------------------------------------------------------------------------------------------------
    private boolean canWriteSettings() {
        // Write-settings needs no grant below API level M, so older devices always pass.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    //-----------------------------------------------------------------------------------------------------
    private boolean hasTelephony() {
        // True for any phone type other than NONE, and also when no TelephonyManager is available.
        boolean hasTelephony = false;

        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (manager != null) {
            int phoneType = manager.getPhoneType();

            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = true;
            }
        } else {
            // Be permissive if the system can't tell us if it has telephony.
            hasTelephony = true;
        }

        return hasTelephony;
    }

    //-----------------------------------------------------------------------------------------------------
    private String getTypeLabel(int type) {
        // Maps the three RingtoneManager types to their label strings; for example TYPE_ALARM
        // gives R.string.alarm_sound. Any other value throws IllegalArgumentException.
        String typeString;

        switch(type) {
            case RingtoneManager.TYPE_RINGTONE :
                typeString = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION :
                typeString = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM :
                typeString = getString(R.string.alarm_sound);
                break;

            default :
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeString;
    }

    //-----------------------------------------------------------------------------------------------------
    private void setSoundWithPermission(int requestCode, int type) {
        // Second step of setting a sound: records the pending request, then checks the
        // external-storage write permission. If it is missing, a rationale dialog or the system
        // prompt follows, and the answer arrives in onRequestPermissionsResult under the same
        // request code. If it is granted, setSound runs now and the pending pair is cleared. The
        // type parameter carries the row position from onContextItemSelected.
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        
        final String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, writePermission) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, writePermission)) {
                // Show the rationale for the permission request
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK requests the permission with the stored pendingRequestCode; Cancel or
                        // any other button drops the pending request.
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE :
                                ActivityCompat.requestPermissions(
                                        Audio162626.this,
                                        new String[]{writePermission},
                                        pendingRequestCode);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE :
                            default :
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;

                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                // Ask for the permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{writePermission},
                        requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 select ringtone, notification and alarm; any other code
            // sets nothing but still clears the pending pair.
            switch(requestCode) {
                case PERMISSIONS_REQUEST_SET_RINGTONE :
                    setSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                    setSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_REQUEST_SET_ALARM_SOUND :
                    setSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    //-----------------------------------------------------------------------------------------------------
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that tells them apart by its which argument; dismissing
        // the dialog goes to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    //-----------------------------------------------------------------------------------------------------
    // PlaylistItemListener
    //-----------------------------------------------------------------------------------------------------
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other position goes straight to playTrack.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    //-----------------------------------------------------------------------------------------------------
    private boolean differsFromLastHtml(String candidateUrl) {
        // True for a non-null URL other than the last stream that gave empty metadata; a null URL
        // never qualifies.
        return (candidateUrl != null && ! candidateUrl.equals(lastBadHtml));
    }
    
    //-----------------------------------------------------------------------------------------------------
    // ContextMenuListener
    //-----------------------------------------------------------------------------------------------------
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Builds a track's context menu with the group id as the action and the item id as the row
        // position, which onContextItemSelected reads back. An invalid position gets no entries at
        // all; a missing item at a valid position gets the generic title and no track-info entry.
        // The ringtone entry also requires telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if(item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(
                        6,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(
                        1,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(
                        2,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(
                        3,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(
                        4,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------
    // Action bar
    //-----------------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the list menu, keeps or removes the share and refresh items, and replays a
        // spinner request made before the menu existed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if(startProgressWhenReady) {
                startRefreshIndicator();
            }
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    //-----------------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled actions return true. The shuffle items return false even though they change the
        // mode, so the base class also sees them; the repeat items count as handled only when a
        // playlist exists.
        boolean handled = false;

        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;


            case R.id.refresh:
                // The list position is saved before expanding, so refreshList can scroll back to
                // it.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.share:
                String subject = "";

                // Share text in order of preference: the service's now-playing text (unless it is
                // the no-track message) plus the URL of a remote current item; else a description
                // of the screen's current item; else the theme label. For example, title "Intro"
                // with remote URL U gives the listening_to string for "Intro", then a space and U.
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if(currentItem != null && currentItem.isRemote()) {
                        if(subject.length() > 0) {
                            subject = subject + " ";
                        }

                        subject = subject + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    subject = describeItem(currentItem);
                }

                if (subject.length() == 0) {
                    String label = ThemeHelper.getThemeName(Audio162626.this, themeColor);

                    subject = getString(R.string.listening_to, label);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                   startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }

                handled = true;

                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    //-----------------------------------------------------------------------------------------------------
    private String describeItem(AudioItem item) {
        // Builds "title (artist, album, year)" from the parts that are present, appends the URL
        // for remote items, and uses the bare URL when there is no title. The result is wrapped in
        // the listening_to string, or "" is returned when nothing was found. For example, title
        // "T" with only album "A" gives "T (A)", and a bare title gives "T".
        String subject = "";

        if(item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                subject = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    subject = subject + " (";

                    if(hasArtist) {
                        subject = subject + artist;

                        if(hasAlbum) {
                            subject = subject + ", " + album;
                        }

                        if(hasYear) {
                            subject = subject + ", " + year;
                        }
                    } else if(hasAlbum) {
                        subject = subject + album;

                        if(hasYear) {
                            subject = subject + ", " + year;
                        }
                    } else if(hasYear) {
                        subject = subject + year;
                    }

                    subject = subject + ")";
                }

                if(item.isRemote()) {
                    if(subject.length() > 0) {
                        subject = subject + " ";
                    }

                    subject = subject + item.url;
                }
            } else {
                String url = item.url;

                if (url != null && url.length() > 0) {
                    subject = item.url;
                }
            }
        }

        return subject.length() > 0 ? getString(R.string.listening_to, subject) : "";
    }

    //-----------------------------------------------------------------------------------------------------
    // Context menu
    //-----------------------------------------------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position and the group id the action, as set by
        // onCreateContextMenu. Unknown groups go straight to the base class; known ones return
        // true.
        boolean handled = false;

        int position = item.getItemId();

        if (position != -1) {                                      // If there's no index, don't try to get the title or start playing
            AudioItem audioItem = null;

            switch (item.getGroupId()) {
                case 6:     // Track information
                    // Only records the item and shows the progress dialog; onPrepareDialog starts
                    // the actual fetch.
                    if(playlist != null) {
                        audioItem = playlist.getItem(position);

                        if(audioItem != null) {
                            audioItem.type.isLiveStream();

                            trackInfoItem = audioItem;

                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    handled = true;
                    break;

                case 1:     // Ringtone
                    if (ringtoneAllowed) {
                        // Without write-settings permission the user is first sent to the system
                        // screen, and the request continues from onActivityResult; the row
                        // position travels as the second argument either way.
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSIONS_REQUEST_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsAndSet(PERMISSIONS_REQUEST_SET_RINGTONE, position);
                        }
                    }

                    handled = true;
                    break;

                case 2:     // Notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsAndSet(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                    }

                    handled = true;
                    break;

                case 3:     // Alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsAndSet(PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
                        }
                    }

                    handled = true;
                    break;

                // Builds the same text as the toolbar share, but for this row, falling back to the
                // theme label when the row describes to nothing.
                case 4:     // Share
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                String subject = describeItem(audioItem);

                                if (subject.length() == 0) {
                                    String label = ThemeHelper.getThemeName(
                                            Audio162626.this,
                                            themeColor);

                                    subject = getString(R.string.listening_to, label);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast.makeText(
                                        Audio162626.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    Audio162626.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    handled = true;
                    break;

                // Queues a download of a cacheable, non-stream item, through the bound cache
                // service if there is one, otherwise by starting the cache service with a DOWNLOAD
                // intent and autoplay false.
                case 12:    // Cache
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if(audioItem.isCacheable() && (! audioItem.type.isLiveStream())) {
                                if(cacheService != null) {
                                    cacheService.download(audioItem.url, false, false);
                                } else {
                                    Intent intent = new Intent(
                                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }
                    }

                    handled = true;
                    break;

                // Same as the plain cache action, but with autoplay true on both paths.
                case 11:    // Cache and autoplay
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if(audioItem.isCacheable() && (! audioItem.type.isLiveStream())) {
                                if(cacheService != null) {
                                    cacheService.download(audioItem.url, false, true);
                                } else {
                                    Intent intent = new Intent(
                                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);

                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }

                    handled = true;
                    break;

                // Cancelling needs the bound cache service; this action has no intent fallback.
                case 13:    // Cancel download
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }

                    handled = true;
                    break;

                case 19:    // Delete
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if(audioItem != null) {
                            if(cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                Intent intent = new Intent(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);

                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;

                // Both play groups start the row directly.
                case 14:    // Play
                case 15:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();

                    handled = true;

                    break;

                // Stop and pause act only when the service holds this playlist and the row is its
                // current one; otherwise the choice has no effect.
                case 17:    // Stop
                    if(audioService != null && playlist != null) {
                        boolean resetPlaylistState = playlist.matches(audioService.getPlaylist());

                        if(resetPlaylistState) {
                            resetPlaylistState = playlist.isCurrentIndex(position);
                        }

                        if(resetPlaylistState) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    Audio162626.this,
                                    audioService.getClass()));
                        }
                    }

                    handled = true;

                    break;

                case 16:    // Pause
                    if(audioService != null && playlist != null) {
                        boolean pauseService = playlist.matches(audioService.getPlaylist());

                        if(pauseService) {
                            pauseService = playlist.isCurrentIndex(position);
                        }

                        if(pauseService) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    Audio162626.this,
                                    audioService.getClass()));
                        }
                    }

                    handled = true;
                    break;

                // Resets a row's position to 0. For the service's current row of this playlist,
                // the service seeks to 0 and the cache progress is reset if a cache service
                // exists; for any other row only the cache progress is reset, which needs the
                // cache service. The list redraws when something changed.
                case 18:    // Pause and reset position
                    if(audioService != null && playlist != null) {
                        boolean updateUi = false;
                        boolean playNewTrackIfResetting = playlist.matches(audioService.getPlaylist());

                        if(playNewTrackIfResetting) {
                            playNewTrackIfResetting = playlist.isCurrentIndex(position);
                        }

                        if(playNewTrackIfResetting) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            updateUi = true;

                            if(cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getUri(position),
                                        0);
                            }
                        } else {
                            if(cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getUri(position),
                                        0);

                                updateUi = true;
                            }
                        }

                        if(updateUi) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handled = true;
                    break;

                default:
                    // Returning here skips the handled check below.
                    return super.onContextItemSelected(item);
            }
        }

        return handled || super.onContextItemSelected(item);
    }

    //-----------------------------------------------------------------------------------------------------
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown. The info dialog is filled from the trackInfo
        // fields. The progress dialog starts the fetch for trackInfoItem: live streams query
        // stream metadata unless the URL is the last empty one, assets are opened from the app's
        // assets under the playlist folder, and other items go through RemoteMetadataTask.
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO:
                if(showingTrackInfo && trackInfoView != null) {
                    // Add the title to the dialog
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if(titleText != null) {
                        // An empty or null title falls back to R.string.track_has_no_title.
                        if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Add the artist to the dialog, if there is one
                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section shows its heading, underline and text together, or hides all
                    // three when the value is null or empty; the album, year, stream and
                    // description blocks below follow the same pattern.
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }

                        if(artistUnderline != null) {
                            artistUnderline.setVisibility(View.VISIBLE);
                        }

                        if(artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }

                        if(artistUnderline != null) {
                            artistUnderline.setVisibility(View.GONE);
                        }

                        if(artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // Add the album to the dialog, if there is one
                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumUnderline = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }

                        if(albumUnderline != null) {
                            albumUnderline.setVisibility(View.VISIBLE);
                        }

                        if(albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }

                        if(albumUnderline != null) {
                            albumUnderline.setVisibility(View.GONE);
                        }

                        if(albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // Add the year to the dialog, if there is one
                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearUnderline = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }

                        if(yearUnderline != null) {
                            yearUnderline.setVisibility(View.VISIBLE);
                        }

                        if(yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }

                        if(yearUnderline != null) {
                            yearUnderline.setVisibility(View.GONE);
                        }

                        if(yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Add the SHOUTcast data to the dialog, if there is any
                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastUnderline != null) {
                            shoutcastUnderline.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }

                        if(shoutcastUnderline != null) {
                            shoutcastUnderline.setVisibility(View.GONE);
                        }

                        if(shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // Add the description item to the dialog, if there is one
                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }

                        if(descriptionUnderline != null) {
                            descriptionUnderline.setVisibility(View.VISIBLE);
                        }

                        if(descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out; the saved offset is reapplied only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }

                        if(descriptionUnderline != null) {
                            descriptionUnderline.setVisibility(View.GONE);
                        }

                        if(descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Start retrieving the track info for the queued item
                final AudioItem trackInfoSourceItem = trackInfoItem;

                if(trackInfoSourceItem != null) {
                    if(trackInfoSourceItem.type.isLiveStream()) {
                        if(differsFromLastHtml(trackInfoSourceItem.url)) {
                            trackInfoItem = trackInfoSourceItem;

                            // The result, possibly the empty one, goes to processTrackInfo, which
                            // closes the progress dialog.
                            MetadataFetchTask.DownloadListener callback = new MetadataFetchTask.DownloadListener() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata result) {
                                    processTrackInfo(trackInfoSourceItem, result);
                                }
                            };

                            MetadataFetchTask task = new MetadataFetchTask(callback);

                            trackInfoTask = task;

                            task.execute(new String[]{trackInfoSourceItem.url});
                        } else {
                            // A stream already known to give empty metadata skips the network and
                            // shows the dialog with just its title and description.
                            processTrackInfo(trackInfoSourceItem, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = trackInfoSourceItem;

                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // The file's tags are not shown: the dialog gets no stream metadata.
                                processTrackInfo(trackInfoSourceItem, TrackMetadata.empty());
                            }
                        };

                        if(trackInfoSourceItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);

                            trackInfoTask = task;

                            try {
                                String filename = trackInfoSourceItem.url;
                                String folder = playlist != null ? playlist.folder : null;
                                StringBuilder builder = new StringBuilder();

                                // Folder "audio" and file "a.mp3" open "audio/a.mp3"; a null or
                                // empty folder uses the file name alone.
                                if(folder != null && ! "".equals(folder)) {
                                    builder.append(folder);
                                    builder.append("/");
                                    builder.append(filename);
                                } else {
                                    builder.append(filename);
                                }

                                AssetManager am = getAssets();
                                // openFd throws IOException for a missing asset, and the catch
                                // turns that into a toast.
                                AssetFileDescriptor afd = am.openFd(builder.toString());

                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch(IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                // The progress dialog is removed on the handler, as
                                // processTrackInfo does.
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showToast("Can't find file: " + trackInfoSourceItem.url);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(callback);

                            trackInfoTask = task;

                            task.execute(new String[]{trackInfoSourceItem.url});
                        }
                    }
                } else {
                    // There's no track
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showToast(getString(R.string.no_current_track));
                            }
                        });
                    }
                }

                break;

            default:
                break;
        }
    }

    //-----------------------------------------------------------------------------------------------------
    // Dialogs
    //-----------------------------------------------------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates each of the two managed dialogs; their content is filled later in
        // onPrepareDialog. Closing the info dialog by OK or by cancelling clears showingTrackInfo,
        // so a later save records it as not showing.
        Dialog d;

        AlertDialog.Builder builder;

        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                int layoutId = R.layout.audio_track_info;

                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = inflater.inflate(layoutId, null);

                builder = new AlertDialog.Builder(this);
                d = builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                // Cancelling stops the fetch and drops the item, and removeDialog makes the next
                // request create a fresh dialog; a cancel with no task running leaves that state
                // alone.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                d = dialog;

                break;

            default:
                d = super.onCreateDialog(id);
                break;
        }

        return d;
    }

    //-----------------------------------------------------------------------------------------------------
    private void applyThemeColors(int swatchColor) {
        // A swatch color of -1 means none: the accent then comes from the toolbar theme's primary
        // color when that theme attribute is set, and otherwise keeps its previous value. The icon
        // color is the theme's inactive variant of the accent, or the accent itself without a
        // toolbar theme. Playback controls and texts get the accent, and the shuffle and repeat
        // icons get the icon color.
        if(swatchColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(
                    this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = swatchColor;
        }

        // Shuffle and repeat icons use a color derived from the accent color
        iconColor = accentColor;

        int primary = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (primary != 0) {
            iconColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, primary),
                    accentColor);
        }

        // Play button
        ImageView playImageView = (ImageView) findViewById(R.id.play);

        if(playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);

        if(pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title
        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if(trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        // Current time
        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if(currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        // Previous button
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);

        if(prevImageView != null) {
            prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Next button
        ImageView nextImageView = (ImageView) findViewById(R.id.next);

        if(nextImageView != null) {
            nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

        if(shuffleView != null) {
            // The icons start in the inactive tint; updateShuffleIndicator and
            // updateRepeatIndicator recolor them for active modes.
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if(repeatView != null) {
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // This local variable shadows the totalTimeView field, so the field's cached view is not
        // touched here.
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);

        if(totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    //-----------------------------------------------------------------------------------------------------
    // View.OnClickListener
    //-----------------------------------------------------------------------------------------------------
    @Override
    public void onClick(View view) {
        // Dispatches by view id. Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles
        // OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast. Play installs this
        // playlist in the service and starts from its current index. Previous and next go through
        // the service when this list is active; otherwise they only move the selection on the
        // screen's list.
        if(view != null) {
            switch(view.getId()) {
                case R.id.indicator_shuffle:
                    if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(
                                Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(
                                Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }

                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = getRepeatMode();

                    switch(mode) {
                        case ONE_TRACK:
                            setRepeatMode(
                                    Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(
                              Playlist.RepeatMode.OFF,
                              getString(R.string.repeat_is_off));

                            break;

                        case OFF:
                            setRepeatMode(
                                    Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        default:
                            break;
                    }

                    break;

                case R.id.play:
                    // Play replaces the service's list with this screen's list even when another
                    // list was playing.
                    if(audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());

                        // With no playlist, index 0 is sent.
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE",
                                0);

                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;

                case R.id.pause:
                    if(audioService != null) {
                        startService(new Intent(
                                audioService.getPauseAction(),
                                null,
                                Audio162626.this,
                                audioService.getClass()));
                    }

                    break;

                case R.id.stop:
                    if(audioService != null) {
                        startService(new Intent(
                                audioService.getStopAction(),
                                null,
                                Audio162626.this,
                                audioService.getClass()));
                    }

                    break;

                case R.id.prev:
                    if (isPlaylistActive()) {
                        startService(new Intent(
                                audioService.getPreviousAction(),
                                null,
                                Audio162626.this,
                                audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    break;

                case R.id.next:
                    if (isPlaylistActive()) {
                        startService(new Intent(
                                audioService.getNextAction(),
                                null,
                                Audio162626.this,
                                audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------
    // Menus
    //-----------------------------------------------------------------------------------------------------
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        // Each time the menu opens, the submenu entry that matches the stored mode is checked: any
        // shuffle mode other than SEQUENTIAL checks the on entry, and an unknown repeat mode falls
        // back to off.
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubmenu != null) {
                MenuItem item;
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = shuffleSubmenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = shuffleSubmenu.findItem(R.id.shuffle_mode_on);
                }

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Repeat mode
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();

            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                MenuItem item;

                switch (repeatMode) {
                    case ONE_TRACK:
                        item = repeatSubmenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        item = repeatSubmenu.findItem(R.id.repeat_mode_all);
                        break;

                    case OFF:
                    default:
                        item = repeatSubmenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    //-----------------------------------------------------------------------------------------------------
    // Utility methods
    //-----------------------------------------------------------------------------------------------------
    private void requestWriteSettingsAndSet(final int requestCode, final int type) {
        // First step for setting a sound on devices that need write-settings: stores the pending
        // pair, explains why, and on OK opens the system write-settings page for this package with
        // request code 50, which onActivityResult handles. Cancel or dismiss clears the pending
        // pair.
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE :
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));

                        startActivityForResult(
                                intent,
                                50);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE :
                    default :
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    //-----------------------------------------------------------------------------------------------------
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * Must be assigned before execute, because doInBackground reads it at once.
         */
        Audio162626 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean cacheStatusChanged;

            if(activity.playlist != null && activity.cacheService != null) {
                // With caching disabled, deleteMissing is false, so every downloaded item fails
                // the file check below and is marked not downloaded.
                boolean deleteMissing = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if(activity.audioService != null) {
                    boolean matchesActivePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;

                    if(matchesActivePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int itemCount = activity.playlist.size();
                    cacheStatusChanged = false;

                    // The loop stops between items once the task is cancelled, and onPostExecute
                    // then skips the redraw.
                    for(int i = 0; (i < itemCount) && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if(item != null) {
                            String id = item.url;
                            boolean isCurrentItem = item.matches(currentItem);

                            // Check whether the item is in the cache
                            if(activity.cacheService.contains(id)) {
                                CacheItem cacheItem = activity.cacheService.getItem(id);

                                // A downloaded item whose file can't be confirmed is marked as not downloaded
                                if(cacheItem.downloaded && ! (deleteMissing && activity.isCachedFilePresent(id))) {
                                    activity.cacheService.setDownloaded(id, false);
                                    cacheStatusChanged = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Resume downloads that got interrupted
                                if(downloadQueued && (status == CacheItem.CacheState.QUEUED)) {
                                    if(item.isCacheable() && ! item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                // Items left in playing or streaming state are reset to stopped
                                } else if((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    // The service's current item of this playlist keeps its state;
                                    // every other item left playing or streaming becomes stopped.
                                    if(! matchesActivePlaylist || ! isCurrentItem) {
                                        activity.cacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                                        cacheStatusChanged = true;
                                    }
                                }
                            }

                            // Check status of the current item
                            if(matchesActivePlaylist && isCurrentItem) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(id, CacheItem.CacheState.STREAMING);
                                        cacheStatusChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(id, CacheItem.CacheState.PLAYING);
                                        cacheStatusChanged = true;
                                    }
                                } else if(activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(id, CacheItem.CacheState.PAUSED);
                                    cacheStatusChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only confirm that downloaded items are present.
                    int itemCount = activity.playlist.size();
                    cacheStatusChanged = false;

                    for(int i = 0; (i < itemCount) && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if(item != null) {
                            String id = item.url;

                            if(activity.cacheService.contains(id)
                                    && activity.cacheService.getItem(id).downloaded
                                    && ! (deleteMissing && activity.isCachedFilePresent(id))) {
                                activity.cacheService.setDownloaded(id, false);
                                cacheStatusChanged = true;
                            }
                        }
                    }
                }
            } else {
                if(activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }

                cacheStatusChanged = false;
            }

            // The flag is boxed into the Object result that onPostExecute casts back.
            return new Boolean(cacheStatusChanged);
        }

        @Override
        protected void onCancelled() {
            // Do nothing.
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean cacheInfoChanged = (Boolean) result;

            // Redraws only after a pass that was not cancelled, changed something, and finds the
            // list view still present.
            if(! isCancelled() && cacheInfoChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
