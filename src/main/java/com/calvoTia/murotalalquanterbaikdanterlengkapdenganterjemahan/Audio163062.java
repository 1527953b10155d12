/*
 * An Android activity that lists a fixed set of audio tracks and drives their playback through a
 * bound AudioService. It shows transport buttons, a seek bar and shuffle and repeat indicators.
 * The playlist is built in place from resource arrays, or, when Playlist.isExpandable says so, it
 * is loaded, expanded and saved by the Audio163062_PlaylistManager service, whose results come
 * back as broadcasts to PlaylistManagerReceiver. Service state reaches the screen through
 * onServiceConnected, the AudioServiceReceiver broadcasts and a one-second progress loop, while
 * commands go out as intents that use actions supplied by the service. Shuffle and repeat modes
 * live in one shared preferences file and are pushed to both the local playlist and the service's
 * copy. Per-row context menu choices lead to a track info dialog, sharing, cache and playback
 * commands, and setting a track as a ringtone, notification or alarm sound behind a two-step
 * permission flow.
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
 * Implements three listener roles. onClick serves the control bar buttons by view ID, onItemClick
 * starts a tapped row, and onCreateContextMenu builds the long-press menu whose choices arrive in
 * onContextItemSelected. Most screen state is kept in fields so onSaveInstanceState can write it
 * to the bundle and onCreate can read it back.
 */
public class Audio163062 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {

    //region Static fields
    private static boolean sFirstLaunch = true;

    //region Parent activity checker
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    //endregion
    //endregion

    //region Constants
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * IDs for the managed showDialog mechanism: 2 is the filled-in info dialog and 3 is the
     * spinner shown while metadata is fetched. onPrepareDialog starts the fetch for 3, and
     * showTrackInfo later swaps it for 2.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * A group ID names the action of a context menu entry, while the item ID carries the row's
     * track index. onContextItemSelected switches on the group, so each value must stay distinct.
     * Groups that the switch does not list are passed to the superclass.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_AUDIO = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_AUDIO_WITH = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_CACHE_PURGE = 19;

    /**
     * Request codes handed to ActivityCompat.requestPermissions and reported back to
     * onRequestPermissionsResult, where each one maps to a single RingtoneManager type. The same
     * value is also kept in permissionRequestCode, so the chosen sound type survives the detour
     * through the write-settings screen.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen, started with startActivityForResult and
     * matched in onActivityResult. It stays apart from 1 to 3, which belong to the runtime
     * permission callback.
     */
    private static final int PERMISSION_ACTIVITY_WRITE_SETTINGS = 50;

    /**
     * 86,400,000 ms is 24 hours (86,400 seconds times 1000). It is sent as the maximum age with
     * each load of the saved playlist, but onCreate sends 0 instead while track info is being
     * shown or restored.
     */
    private static final long MAX_PLAYLIST_SAVE_AGE = 86400000L;
    //endregion

    //region Member variables
    //region UI
    int langIndex = -1;
    /**
     * Its adapter is a PlaylistAdapter set in refreshPlaylistAdapter. Until a playlist exists
     * getAdapter() returns null, so callers check the adapter before using it.
     */
    protected RecyclerView recyclerView;
    /**
     * Also read by savePlaybackPosition and refreshPlaylistAdapter to store and restore the first
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Cleared in onStop and looked up again by updateSeekBar. Its max is the track duration and
     * its progress the position, both in the units AudioService reports.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Also serves as a flag: updateSeekBar reloads the now-playing text only while this is null.
     * That is why onStop and playTrackAt clear it, to force a fresh title.
     */
    private TextView trackTitleView;

    /**
     * Play and pause share one spot, and updatePlayPauseButtons keeps exactly one of them visible.
     * Both are held in fields because they are toggled again and again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Root of the inflated info dialog layout. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Set by showTrackInfo and cleared by the dialog's OK button or by cancelling it. It is saved
     * in the bundle so the dialog content is refilled after recreation, and in onCreate it makes
     * the playlist load use a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog. It is captured in onSaveInstanceState, reapplied with a
     * posted scrollTo, and reset to 0 by showTrackInfo for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * Values shown in the info dialog, written by fillTrackInfo and read in onPrepareDialog. A
     * null or empty value hides that section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line block of listener statistics that fillTrackInfo builds from live-stream metadata.
     * It is empty when no metadata came back.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Background colour taken from the toolbar swatch and also painted onto the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Display rotation recorded in onCreate; it stays -1 when no default display is available.
     */
    private int lastRotation = -1;
    //endregion

    //region Permissions
    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode, this remembers which sound type and which row a
     * permission flow is for, and -1 in both means nothing is pending. Both are saved in the
     * bundle so the flow can still finish in onActivityResult if the activity is recreated while
     * the settings screen is open.
     */
    private int permissionTrackIndex = -1;
    //endregion

    //region Player
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast reused by showToast, which replaces its text and shows it again. Rapid mode
     * toggles therefore update one message instead of stacking several.
     */
    private Toast toast = null;
    /**
     * Starting colours that applyThemeColors replaces. accentColor tints the active controls, and
     * mutedColor tints the shuffle and repeat indicators when they are off.
     */
    private int accentColor = -536870913;
    private int mutedColor = -536870913;

    /**
     * Taken from the binder's serviceReference in onServiceConnected and dropped in onDestroy. It
     * is null before the first connection, so each use checks it.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart and
     * playTrackAt do not bind twice. onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBindRequested = false;
    //endregion

    //region Playlist
    private Playlist playlist;
    /**
     * When true, the next service connection, or the next adapter refresh while a service is
     * present, starts track 0 and clears the flag. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * The refresh entry of the options menu. Its action view is expanded as a progress indicator
     * while the playlist is being expanded. It is null before the menu exists or when the entry
     * was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh progress should show but the menu was not built yet;
     * onCreateOptionsMenu replays it. It is kept in the bundle.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh entry. It is set from playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable on the track types and files. It decides whether the
     * playlist goes through the manager service (load, expand, save) or is built in place from
     * resources.
     */
    private boolean playlistExpandable;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Phase of the paused-time blink, flipped on each tick of blinkTimer.
     */
    private boolean blinkVisible = false;
    /**
     * Feature switches for the context menu and the share action. All start enabled and are
     * checked both when the menu is built and when a choice is handled.
     */
    private boolean ringtoneOptionEnabled = true;
    private boolean notificationOptionEnabled = true;
    private boolean alarmOptionEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean shareMenuEnabled = true;
    //endregion

    //region Caching
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheHandle cacheHelper;
    /**
     * Cancelled and dropped in onStop, so the walk over the playlist stops once the activity is no
     * longer visible.
     */
    private CacheSyncTask cacheSyncTask;
    //endregion

    //region Metadata
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. It is saved as a parcelable so a recreated activity can
     * show the progress dialog again and restart the fetch in onPrepareDialog. It is cleared when
     * the fetch ends, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    //endregion

    //region Handler
    private final Handler handler = new Handler();
    //endregion

    //region Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receivers are created and registered in onStart only while their field is null, then
     * unregistered and nulled in onStop. Each start therefore registers each receiver once.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    //endregion

    //region Service connections
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs on every bind, including the rebind after each onStart. After storing the service
        // it refreshes the seek bar, resumes the blink if our list is paused, and reconciles the
        // two playlists. An empty service list is replaced by ours with autoplay off, and a
        // matching one is adopted so activity and service share one Playlist object and its
        // current index. Any other list keeps playing untouched.
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            Audio163062.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio163062.this.serviceBound = true;
            Audio163062.this.updateSeekBar();
            // onStop stopped the blink, so a paused track has to restart it here.
            if (Audio163062.this.isPlayingCurrentPlaylist() && Audio163062.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio163062.this.blinkTimer != null) {
                    Audio163062.this.blinkTimer.start();
                }
            }
            if (!(Audio163062.this.playlist == null || Audio163062.this.audioService == null)) {
                Playlist servicePlaylist = Audio163062.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio163062.this.audioService.setPlaylist(Audio163062.this.playlist);
                    Audio163062.this.audioService.startIndex = 0;
                    Audio163062.this.audioService.setAutoPlay(false);
                } else if (Audio163062.this.playlist.matches(servicePlaylist)) {
                    Audio163062.this.playlist = servicePlaylist;
                    Audio163062.this.audioService.startIndex = 0;
                    Audio163062.this.audioService.setAutoPlay(false);

                    // The adapter is null until refreshPlaylistAdapter has run.
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio163062.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A refresh that finished before the service connected is completed here by
                // starting the first track.
                if (Audio163062.this.refreshPending) {
                    Audio163062.this.playTrackAt(0);
                    Audio163062.this.refreshPending = false;
                }
            }
            // The indicators follow the stored modes, because loadShuffleMode and loadRepeatMode
            // read preferences first.
            Audio163062.this.updateShuffleIndicator(Audio163062.this.loadShuffleMode());
            Audio163062.this.updateRepeatIndicator(Audio163062.this.loadRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio163062.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // On connection, asks the cache service to load its state from this activity's own cache
        // file name.
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            Audio163062.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio163062.this.cacheServiceBound = true;
            Audio163062.this.audioCacheService.requestLoad("Audio163062_cache.dat");
        }

        // cacheHelper is dropped together with the connection.
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio163062.this.cacheServiceBound = false;
            Audio163062.this.cacheHelper = null;
        }
    };
    //endregion

    //region Timers
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick toggles the current-time label. With blinkVisible false the label is hidden
        // and the flag becomes true, so the next tick shows it again. The timer is started when
        // playback is paused and stopped on preparing, playing, stopped and onStop.
        public final void run() {
            if (Audio163062.this.currentTimeView != null) {
                if (Audio163062.this.blinkVisible) {
                    Audio163062.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio163062.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio163062.this.blinkVisible = !Audio163062.this.blinkVisible;
            }
        }
    });

    /**
     * Progress loop that copies the service position to the seek bar and time label, then reposts
     * itself 1000 ms later while the service is playing. It ends once playback stops or the seek
     * bar is cleared in onStop. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (Audio163062.this.audioService != null && Audio163062.this.seekBar != null) {
                int currentTime = Audio163062.this.audioService.getPosition();
                if (currentTime != -1) {
                    Audio163062.this.seekBar.setProgress(currentTime);
                    Audio163062.this.setCurrentTimeText(TimeFormatter.format(currentTime));
                } else {
                    Audio163062.this.seekBar.setProgress(currentTime);
                    Audio163062.this.setCurrentTimeText("0:00");
                }
                if (Audio163062.this.audioService.isPlaying()) {
                    Audio163062.this.seekBar.postDelayed(Audio163062.this.progressUpdater, 1000);
                }
            }
        }
    };
    //endregion

    //region State
    private String statusText;

    /**
     * URL of the last live stream whose metadata came back empty. hasNewHtml compares against it
     * so that stream is not fetched again, and it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    //endregion
    //endregion

    //region Methods
    //region Protected
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen in this order: title, music controls, button listeners, list, saved
        // state and then the playlist. The list must exist before the playlist step, because the
        // non-expandable branch fills its adapter at once.
        super.onCreate(savedInstanceState);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio163062_activity_title);

        // Inflate the music controls
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);

            // With View.NO_ID the inflated layout keeps the ID declared in its own file instead of
            // taking a new one.
            musicControlsStub.setInflatedId(View.NO_ID);
            View view = musicControlsStub.inflate();
            // If inflation yields nothing, the stub is hidden so it takes no space.
            if (view == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Wire up the UI
        if (playButton == null) {
            // Play and pause are cached in fields because updatePlayPauseButtons swaps their
            // visibility. The other buttons only need the click listener, and onClick tells them
            // apart by view ID.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Prepare the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so adapter changes need not re-measure
        // the view.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once and then passed to ThemeHelper.getThemeName for the fallback share
        // text.
        if (langIndex == -1) {
            langIndex = ThemeHelper.getThemeId(this);
        }

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            permissionRequestCode = savedInstanceState.getInt("PendingPermissionRequestCode", -1);
            permissionTrackIndex = savedInstanceState.getInt("PendingPermissionTrackIndex", -1);
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // restoringTrackInfo becomes true when a fetch was in progress or the info dialog was
            // showing. Either case makes the load below use a maximum age of 0.
            restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title line before the service has connected.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // When the manager is already loading or expanding, nothing new is started. Otherwise an
        // expandable list is loaded from the saved JSON file, and a plain list is built in place.
        if (!Audio163062_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio163062_track_types, R.array.Audio163062_track_files);
            if (playlistExpandable) {
                // An expandable list gets the refresh entry in the options menu.
                needRefreshAction = true;

                long maxAge = MAX_PLAYLIST_SAVE_AGE;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                // The loaded list arrives later through PlaylistManagerReceiver.
                startPlaylistLoad(maxAge);
            } else {
                // A plain list is built at once from the four resource arrays with the stored
                // modes, under the same playlist ID string that expandPlaylist uses, and is shown
                // right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio163062/playlist_593566_417767_163062";
                expander = expander.fromResources(this, R.array.Audio163062_track_files, R.array.Audio163062_track_titles, R.array.Audio163062_track_descriptions, R.array.Audio163062_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is still busy with an earlier request, so its broadcast will deliver the
            // playlist. The flags are recomputed only on a fresh start; after recreation they came
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio163062_track_types, R.array.Audio163062_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh progress again if an expansion is still running.
            if (Audio163062_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply colors
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs on first use; any other ID goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear showingTrackInfo, so the dialog is not refilled
                        // after a later recreation.
                        Audio163062.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio163062.this.showingTrackInfo = false;
                    }
                });
                return builder.create();
            }

            // An indeterminate spinner. The fetch itself starts in onPrepareDialog, so it runs
            // each time the dialog is shown, including after recreation.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog ret = new ProgressDialog(this);
                ret.setMessage(this.getString(R.string.getting_track_info));
                ret.setIndeterminate(true);
                ret.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and forgets the item. removeDialog
                        // discards the managed dialog so a later showDialog builds a fresh one.
                        if (Audio163062.this.trackInfoTask != null) {
                            Audio163062.this.trackInfoTask.cancel(true);
                            Audio163062.this.trackInfoTask = null;
                            Audio163062.this.pendingTrackInfoItem = null;
                            Audio163062.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return ret;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs before each display of a managed dialog. For the info dialog it copies the stored
     * strings into the view; for the spinner it starts the metadata fetch for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Skipped when there is no stored content to show or the view does not exist yet.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A missing title is replaced by the track_has_no_title string, so the title
                    // row is never hidden.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        text.setText(this.getString(R.string.track_has_no_title));
                    } else {
                        text.setText(this.trackInfoTitle);
                    }
                }

                // Each optional section has a heading, a divider line and a text view. All three
                // are shown for a non-empty value and set to GONE otherwise, and the same pattern
                // repeats for album, year, the statistics block and the description.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading  = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out the new
                        // text. Before layout there is no content height to scroll within.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Live streams are queried for stream metadata unless their URL matches the last
                // one that returned nothing. Other items are read by a tag task instead.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.url)) {
                        this.pendingTrackInfoItem = item;

                        MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };

                        // Kept in trackInfoTask so cancelling the spinner, or onDestroy, can
                        // cancel it.
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[] {item.url});
                    } else {
                        // A stream known to return nothing skips the network, and the dialog opens
                        // with empty metadata straight away.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;

                    TrackInfoListener listener = new TrackInfoListener() {
                        public void onTrackInfo(TrackInfo info) {
                            // The file's tags are not shown: the dialog gets no stream metadata.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    };

                    // Asset tracks are read through a file descriptor, with a non-empty playlist
                    // folder used as a prefix. For example, folder "audio" and url "a.mp3" give
                    // "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        this.trackInfoTask = task;
                        try {
                            String assetPath = item.url;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            task.execute(new AssetFileDescriptor[] {this.getAssets().openFd(assetPath)});
                        } catch(IOException ioe) {
                            ioe.printStackTrace();

                            // If the asset cannot be opened, the task is dropped and the dialog
                            // still switches to the info view with empty metadata. The switch is
                            // posted so it runs after this prepare call returns.
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other non-live item is fetched by its URL.
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[] {item.url});
                    }
                }
            } else if (this.handler != null) {
                // With no item to fetch, the spinner is removed on the next loop turn rather than
                // from inside its own prepare call.
                this.handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a running metadata fetch so its listener does not post dialogs for a destroyed
        // activity. Unbinding already happened in onStop; here only the reference is dropped.
        super.onDestroy();

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read again each time the activity starts.
        this.playerType = PodcastPreferences.getPlayMode(this);
        // Binds once per start, and BIND_AUTO_CREATE creates the service if it is not running. The
        // intent carries the START action and player type 0.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;

            Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // AudioServiceReceiver handles the state, now-playing text, position, track and error
            // broadcasts.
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
            // Results from the ringtone service.
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerAppReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Manager results for load, save, expand and errors; PlaylistManagerReceiver acts on
            // the playlist ones.
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163062.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163062.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163062.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.registerAppReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service connects this finds no service and leaves the seek bar disabled;
        // onServiceConnected runs it again later.
        this.updateSeekBar();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here mirror the ones onCreate reads back.
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is pending, so onCreate reads null otherwise.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putInt("PendingPermissionRequestCode", this.permissionRequestCode);
        outState.putInt("PendingPermissionTrackIndex", this.permissionTrackIndex);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is written only while the info dialog shows; otherwise onCreate falls
        // back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop() {
        // Teardown runs in this order: save the playlist, stop the cache sync, unbind, stop the
        // blink, unregister the receivers, then drop the cached views and hide the refresh
        // progress.
        super.onStop();

        // No save is started while the manager reports it is already saving or expanding.
        if (this.playlistExpandable && !Audio163062_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when the connection has not arrived yet, because bindService was already
        // called.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        // onServiceConnected starts the blinking again when paused.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
            // The label is forced visible, so a stopped blink does not leave it hidden.
            if (this.currentTimeView != null) this.currentTimeView.setVisibility(View.VISIBLE);
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Clearing these makes the next updateSeekBar look the views up again and reload the
        // now-playing title.
        this.trackTitleView = null;
        this.seekBar = null;

        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background colour of -1 means the swatch has none, so only the tint colours are
        // reapplied. A foregroundColor of -1 likewise makes applyThemeColors fall back to the
        // toolbar theme.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(foregroundColor);
    }

    /**
     * Empty body with no super call, so any parent handling of this hook is skipped here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio163062_activity_title);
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
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected void onPause() {
        // Stores the list position, player state and current track each time the activity is
        // paused.
        super.onPause();

        this.savePlaybackPosition();

        this.retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        // Applies only to expandable lists. The manager status read here decides whether to expand
        // again (EXPANDED) or reload the saved file with the one-day limit (SAVED); any other
        // status starts nothing.
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio163062_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(MAX_PLAYLIST_SAVE_AGE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark again.
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu and then trims it. The share entry is either forced into the toolbar
        // with its icon or removed, and the refresh entry is kept only for expandable playlists.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        // Keeping the item lets showRefreshAction and hideRefreshAction expand and collapse it
        // later.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed is replayed now.
            if (this.startProgressPending) {
                this.showRefreshAction();
            }
        } else {
            // With refreshMenuItem cleared, showRefreshAction stores the request instead of
            // showing it.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, checks the radio entry in each submenu that matches the stored
        // modes. Any shuffle mode other than SEQUENTIAL checks the "on" entry.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                int defaultMenuId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    defaultMenuId = R.id.shuffle_mode_on;
                }

                MenuItem item = subMenu.findItem(defaultMenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                int defaultMenuId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // OFF, ONE_TRACK and ALL_TRACKS map to the off, single and all entries.
                switch (repeatMode) {
                    case OFF:
                        defaultMenuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        defaultMenuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        defaultMenuId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = subMenu.findItem(defaultMenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here go to the superclass.
        boolean handled = false;

        switch (item.getItemId()) {
            // Only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh: {
                // Saves the position first so the refreshed list can scroll back to it through
                // refreshPlaylistAdapter. The analytics strings computed next are discarded.
                this.savePlaybackPosition();
                this.expandPlaylist();
                getEventPrefix();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
                // Without a playlist, handled stays false, the item goes to the superclass and the
                // mode is not stored.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                // handled stays false for both shuffle entries, so the superclass also receives
                // them after the mode changes.
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // When the service has a track, the share text comes from its now-playing text,
            // skipping empty or no_track text, plus the URL for remote items. For example,
            // now-playing "T" on a remote item with url U gives the listening_to string formatted
            // with T, then a space and U. Without a service track the local current item is
            // formatted instead.
            case R.id.share: {
                String shareText = "";
                String title = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    String url = null;
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        url = audioItem.url;

                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    shareText = this.formatTrackTitle(audioItem);
                }

                // When nothing else produced text, the theme name is shared instead.
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.langIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            // The stop is sent as an intent using the service's own stop action.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent sintent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(sintent);
                }

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands our playlist to the service and asks it to play the playlist's current
            // index, or 0 without a playlist. The analytics strings computed afterwards are
            // discarded.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;

                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventPrefix();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Works like previous, but advances with reason MANUAL.
                if (this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Flips between SEQUENTIAL and SHUFFLE, and any non-sequential mode turns shuffle
                // off.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles from OFF to ONE_TRACK, then to ALL_TRACKS and back to OFF, each step with
                // its own toast.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateContextMenu stores the track index as the item ID and the action as the group
        // ID. An ID of -1 means the item did not come from that menu.
        int trackIndex = item.getItemId();
        boolean handled = false;
        if (trackIndex != -1) {
            // Unknown groups are passed to the superclass, whose result is returned directly.
            switch (item.getGroupId()) {
                // Both play entries start the row in this activity through playTrackAt.
                case CONTEXT_MENU_GROUP_PLAY_AUDIO:
                    handled = true;
                    this.playTrackAt(trackIndex);
                    getEventPrefix();
                    this.getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_GROUP_PLAY_AUDIO_WITH:
                    handled = true;
                    this.playTrackAt(trackIndex);
                    getEventPrefix();
                    this.getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_GROUP_RINGTONE:
                    // If settings are writable (always so before Android M), the flow goes
                    // straight to the storage permission step. Otherwise it asks for
                    // write-settings access first and continues in onActivityResult. The code and
                    // row are stored in fields for the later steps.
                    if (this.ringtoneOptionEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionForSound(PERMISSION_REQUEST_RINGTONE, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    if (this.notificationOptionEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionForSound(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_ALARM:
                    if (this.alarmOptionEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionForSound(PERMISSION_REQUEST_ALARM, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, trackIndex);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_SHARE:
                    Intent shareIntent = null;
                    // Each failure shows a toast, and the share activity starts only when an
                    // intent was built.
                    if (this.shareOptionEnabled) {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String shareText = formatTrackTitle(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.langIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_TRACK_INFO: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The spinner's onPrepareDialog reads pendingTrackInfoItem to start
                            // the fetch, so it must be set before showDialog.
                            this.pendingTrackInfoItem = audioItem;
                            this.showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    handled = true;
                    break;
                }

                case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_PLAY: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        // Only cacheable, non-live items are downloaded. A bound cache service is
                        // called directly; without it, the DOWNLOAD action is sent as an intent
                        // with AUTOPLAY true, so no binding is needed.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            getEventPrefix();
                            this.getActivityTitleForAnalytics();
                        }
                    }

                    handled = true;
                    break;
                }

                case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Same as download-and-play, but with AUTOPLAY false.
                                audioCacheService.download(audioItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;
                }

                case CONTEXT_MENU_GROUP_CACHE_CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound cache service, because there is no intent path
                    // for it.
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }

                    handled = true;
                    break;
                }

                case CONTEXT_MENU_GROUP_CACHE_PURGE: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deletes the cached copy through the bound service, or without it
                            // through the DELETE action.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                this.startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;
                }

                case CONTEXT_MENU_GROUP_PAUSE: {
                    // Acts only when the row is the current track of the list the service holds.
                    // Autoplay is switched off before the pause intent goes out.
                    if (this.audioService != null && (this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex))) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    }
                    handled = true;
                    break;
                }

                case CONTEXT_MENU_GROUP_STOP: {
                    // Uses the same guard as pause.
                    if (this.audioService != null && (this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex))) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    }
                    handled = true;
                    break;
                }

                case CONTEXT_MENU_GROUP_RESET: {
                    boolean updateList = false;
                    // For the service's current track, playback seeks to 0 and the cached progress
                    // is zeroed. For any other row only the cached progress is zeroed, which needs
                    // the bound cache service. Rows are redrawn only when something changed.
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            updateList = true;
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                            }
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                            updateList = true;
                        }
                    }

                    if (updateList) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    handled = true;
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            // An item ID of -1 is not one of this activity's row entries.
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Grant results arrive for the codes used by requestStoragePermissionForSound, and a grant
        // sends the sound request for the row in permissionTrackIndex. The pending pair is cleared
        // after every result, including codes passed to the superclass.
        switch(requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                // An empty grant array, as when the request is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.sendSetRingtoneIntent(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.sendSetRingtoneIntent(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.sendSetRingtoneIntent(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored and write access is checked again directly. With access and a
        // pending request the flow moves on to the storage step; without access the pending pair
        // is cleared.
        if (requestCode == PERMISSION_ACTIVITY_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    this.requestStoragePermissionForSound(this.permissionRequestCode, this.permissionTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    //endregion

    //region Public
    //region PlaylistItemListener Interface
    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex >= 0) {
            this.playTrackAt(trackIndex);
            getEventPrefix();
            this.getActivityTitleForAnalytics();
        }
    }
    //endregion

    //region PlaylistAdapter.ContextMenuListener Interface
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // Entries are added only for a valid row. Each uses the action as group ID and the row's
        // index as item ID, so onContextItemSelected knows which track was pressed. The ringtone
        // entry needs telephony, and the info entry needs an item at that index.
        AudioItem item = null;

        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            item = this.playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneOptionEnabled && this.hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationOptionEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmOptionEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareOptionEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }
    //endregion

    //region Helpers
    private static String getEventPrefix() {
        // Always yields "audio_event"; the callers here discard the result.
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Builds "title (artist, album, year)" from the fields present, then adds the URL when the
     * item shows it. For example, title "T", artist "A", year "Y" gives "T (A, Y)". With no title,
     * the URL alone is used and no metadata is added. A non-empty result is wrapped in the
     * listening_to string.
     */
    private String formatTrackTitle(AudioItem item) {
        String metadata = "";
        String title = "";
        if (item != null) {
            title = item.title;
            if (title == null || title.length() <= 0) {
                if (item.url != null && item.url.length() > 0) {
                    title = item.url;
                } else {
                    title = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Other combinations follow the same rule: album "B" alone gives " (B)", and album
                // "B" with year "Y" gives " (B, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    metadata = " (";
                    if (hasArtist) {
                        metadata += artist;
                        if (hasAlbum) {
                            metadata += ", " + album;
                        }
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasAlbum) {
                        metadata += album;
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasYear) {
                        metadata += year;
                    }
                    metadata += ")";

                    title += metadata;
                }
                // Only remote items get their URL appended, and only on this branch, where a title
                // exists.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
            }
        }

        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }
    //endregion

    //region Track info
    private boolean hasNewHtml(String url) {
        // A null URL counts as not new, so a live stream without a URL is shown with empty
        // metadata and no fetch. For example, after stream U returned nothing, hasNewHtml(U) stays
        // false until another stream's failure replaces lastBadHtml.
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Metadata that is the TrackMetadata.empty() object is treated like no metadata. With real
     * metadata, the song title is appended to the item title after a blank line.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            // Five lines: online status (any nonzero online value counts as online), current and
            // unique listeners, peak, maximum and bitrate.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                            ? this.getString(R.string.metadata_status_online)
                            : this.getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared on each fill, so those sections are hidden; the
        // description comes from the item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then posts the dialog swap through handler, which was
     * created with the activity. The swap therefore runs on the activity's thread after the
     * current call returns, even when called from inside onPrepareDialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream that produced no metadata is remembered, so the next request
                    // for it skips the fetch.
                    if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }
    //endregion

    //region Playlist
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        // Asks the manager to load the saved playlist file, passing the age limit in milliseconds.
        // PlaylistManagerReceiver reacts to the LOADED or NOT_LOADED result, and NOT_LOADED starts
        // an expansion.
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163062.PlaylistManager.action.LOAD", null, this, Audio163062_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163062_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }
    //endregion

    //region Handle permissions
    private void requestStoragePermissionForSound(final int requestCode, final int trackIndex) {
        // Stores the pending pair first, so the permission callback and the rationale dialog can
        // find it. If storage access is already granted, the sound request goes out immediately
        // and the pair is cleared.
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        int writeExternalStorage = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeExternalStorage != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the explanation dialog comes first. OK sends the
            // request with the stored code, while the negative button, any other button or a
            // cancel clears the pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio163062.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;

                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the request goes out straight away; the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    this.sendSetRingtoneIntent(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION:
                    this.sendSetRingtoneIntent(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM:
                    this.sendSetRingtoneIntent(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings;

        // Before Android M (API 23) write access is treated as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = android.provider.Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    /**
     * Explains the need, then opens the system write-settings page for this package; the answer
     * arrives in onActivityResult with PERMISSION_ACTIVITY_WRITE_SETTINGS. Any other button or a
     * cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;

        this.showPermissionDialog(
            this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                            startActivityForResult(intent, PERMISSION_ACTIVITY_WRITE_SETTINGS);
                            // After this the onActivityResult() is called
                            break;

                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    //endregion

    //region Playlist
    private void expandPlaylist() {
        // Registers a playlist built without the resource arrays as the manager's current one,
        // with the fixed ID, the stored modes and this class name. It then sends the EXPAND action
        // with the four resource array IDs, the file name and SAVE_AFTER_EXPANDING set. The
        // refresh progress stays up until PLAYLIST_EXPANDED or an expansion error arrives.
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163062.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio163062_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio163062/playlist_593566_417767_163062";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.loadShuffleMode();
        expander.repeatMode = this.loadRepeatMode();
        expander.className = getClass().getName();
        Audio163062_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163062_track_files);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163062_track_titles);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163062_track_descriptions);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163062_track_types);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163062_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);

        this.showRefreshAction();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163062.PlaylistManager.action.SAVE", null, this, Audio163062_PlaylistManager.class);
        // Uses the same file name as load and expand, so the list saved here is the one later
        // loads read back.
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163062_playlist.json");
        Audio163062_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void refreshPlaylistAdapter() {
        // The first call creates the adapter, with this activity as the click and menu listener;
        // later calls only swap its playlist. The row stored by savePlaybackPosition under
        // "listIndex" is then scrolled to, or 0 when none was stored.
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio163062));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // With a refresh pending, track 0 is started only while the service is stopped, or
            // is paused on a different list. The flag is then cleared.
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }

                this.refreshPending = false;
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            // If the service already holds a list equal to ours, only its playback state is
            // copied. A different but matching list passes its current track on to newPlaylist.
            // The service's index is kept while it still points at the service's current item;
            // otherwise the item is looked up in newPlaylist, first as an item and then by URL.
            // For example, a track at index 3 that sits at index 5 in a reordered list is found at
            // 5.
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own selection in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied in every case where the service had a list,
                // including when the lists are equal.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Also reached when the service has no list, which then simply receives newPlaylist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }
    //endregion

    //region Audio Service
    private void sendSetRingtoneIntent(int trackIndex, int ringtoneType) {
        // Checks in order that external storage is mounted, a playlist exists, the row is valid,
        // the item is not a live stream and, for ringtones, that the device has telephony. Each
        // failure shows a toast, naming the sound type where relevant. Only then is
        // SetRingtoneService started with the item, the playlist folder and the RingtoneManager
        // type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        boolean hasTelephony;

        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives
        // false.
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        } else {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    private String getSoundTypeName(int type) {
        String name = null;
        // Only the three RingtoneManager types used in this activity are accepted; any other value
        // throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Stores the first fully visible row (0 when there is none), plus the playlist's playback
     * state name and current index, in the activity's private preferences. commit writes them
     * synchronously, and refreshPlaylistAdapter reads "listIndex" back.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // Save the current list scroll position, player state, and current track
            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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
    //endregion

    //region Tracks
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlayingCurrentPlaylist;
        // True whenever the service holds a list matching ours, whether it is playing, paused or
        // stopped.
        if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist())) {
            isPlayingCurrentPlaylist = true;
        } else {
            isPlayingCurrentPlaylist = false;
        }

        return isPlayingCurrentPlaylist;
    }
    //endregion

    //region Repeat mode
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // Repeat and shuffle are both kept in this one preferences file, and a missing REPEAT_MODE
        // reads as OFF. If no mode was obtained, the fallbacks take the playlist's mode, then the
        // service's, then OFF.
        SharedPreferences settings = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF shows the plain icon in the muted colour, ONE_TRACK shows the single-track icon
            // in the accent colour, and ALL_TRACKS shows the plain icon in the accent colour.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);

                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator and stores it
     * under REPEAT_MODE. A toast is shown only when text is given, so menu changes pass null and
     * stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences settings = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }
    //endregion

    //region Shuffle mode
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // Shuffle is stored under the key PLAYLIST_MODE in the same file, and a missing value
        // reads as SEQUENTIAL.
        SharedPreferences settings = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE only recolours the button with the accent and keeps whatever icon is already
            // set. The other cases reset the icon and use the muted colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local list is reshuffled each time shuffle is turned on. The service's list is shuffled
     * separately only when hasSameOrder reports it differs from the local one, or when there is no
     * local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);

        // Persisted so later loads and expansions apply the same mode.
        SharedPreferences settings = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }
    //endregion

    //region Text
    private void setTrackTitleText(String titleText) {
        // statusText is stored even when the view is absent, so it can be saved in the bundle and
        // restored later.
        this.statusText = titleText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(titleText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        // The view is looked up on first use and then cached.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }
    //endregion

    //region Track
    private void playTrackAt(int trackIndex) {
        // Selects the row, then plays it only when the adapter has an item there and the service
        // is connected. The service gets our playlist with autoplay off and a play intent carrying
        // the index. If the activity is not bound, the same intent is used to bind again;
        // otherwise the seek bar is refreshed.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);

                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", trackIndex);
                this.startService(intent);

                // Clearing the view makes updateSeekBar load the new track's title.
                this.trackTitleView = null;
                if (!this.serviceBound) {
                    this.serviceBindRequested = true;
                    this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.updateSeekBar();
                }
            }
        }
    }
    //endregion

    //region SeekBar
    private void updateSeekBar() {
        // Looks the seek bar up again on each call and enables it only while the service holds our
        // list. With a track, max and progress come from the service, a position of -1 shows 0:00,
        // and the progress loop starts if the track is playing. The change listener is replaced on
        // every call.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    if (this.trackTitleView == null) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }

                    int currentTime = this.audioService.getPosition();
                    if (currentTime != -1) {
                        this.seekBar.setProgress(currentTime);
                        this.setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int totalTime = this.audioService.getDuration();
                    if (totalTime != -1) {
                        this.setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        // Starts the one-second progress loop, which keeps reposting itself while
                        // the service plays.
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    // Only user drags seek; updates made by the progress loop arrive with fromUser
                    // false.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }
    //endregion

    //region Play/Pause
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing our list; otherwise the play
        // button shows. Exactly one of the two is visible.
        boolean _isPlaying = false;
        if (isPlaying && this.isPlayingCurrentPlaylist()) {
            _isPlaying = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (_isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (_isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    //endregion

    //region Colors
    private void applyThemeColors(int svgColor) {
        // An svgColor of -1 takes the accent from the toolbar theme's primary colour, and with no
        // toolbar theme attribute the previous accent stays. The muted colour is then derived from
        // the accent through the theme's inactive colour.
        if (svgColor == -1) {
            // Get color from the toolbar theme, if any
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.accentColor = svgColor;
        }

        this.mutedColor = this.accentColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.mutedColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }

        ImageView image = (ImageView) this.findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) this.findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) this.findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }
        tv = (TextView) this.findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }
        image = (ImageView) this.findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) this.findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start muted; updateShuffleIndicator and updateRepeatIndicator recolour
        // them by mode.
        image = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) this.findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.accentColor);
        }
    }
    //endregion

    //region Toast
    private void showToast(String toast) {
        // Empty or null text is ignored.
        if (toast != null && toast.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toast);
                this.toast.show();
            }
        }
    }
    //endregion

    //region Refresh
    private void showRefreshAction() {
        // When the menu exists, expands the refresh entry's action view as progress; otherwise
        // records the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            this.startProgressPending = false;
        } else {
            this.startProgressPending = true;
        }
    }

    private void hideRefreshAction() {
        // Also clears a request recorded before the menu existed.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressPending = false;
    }
    //endregion
    //endregion
    //endregion

    //region Inner classes
    //region Broadcast Receivers
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service holds our list. STATE_CHANGED updates the
         * controls for the new state and then redraws the rows, POSITION_CHANGED moves the seek
         * bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
         */
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String stateName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows pause, stops the blink, resets the progress to 0:00 and
                        // takes the new title.
                        case Preparing: {
                            if (Audio163062.this.audioService != null) {
                                Audio163062.this.setTrackTitleText(Audio163062.this.audioService.getNowPlayingText());
                            }
                            Audio163062.this.updatePlayPauseButtons(true);

                            if (Audio163062.this.currentTimeView != null) {
                                if (Audio163062.this.blinkTimer != null) {
                                    Audio163062.this.blinkTimer.stop();
                                    Audio163062.this.currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (Audio163062.this.seekBar != null) {
                                Audio163062.this.seekBar.setProgress(0);
                            }
                            Audio163062.this.setCurrentTimeText("0:00");
                            break;
                        }

                        case Playing: {
                            // updateSeekBar sets max for the new track and restarts the progress
                            // loop.
                            Audio163062.this.updateSeekBar();
                            Audio163062.this.updatePlayPauseButtons(true);
                            if (Audio163062.this.currentTimeView != null) {
                                if (Audio163062.this.blinkTimer != null) {
                                    Audio163062.this.blinkTimer.stop();
                                    Audio163062.this.currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        }

                        case Paused: {
                            // Paused shows the play button and starts the blink on the time label.
                            Audio163062.this.updatePlayPauseButtons(false);
                            if (Audio163062.this.blinkTimer != null) {
                                Audio163062.this.blinkTimer.start();
                            }
                            break;
                        }

                        case Stopped: {
                            // The seek bar may have been cleared in onStop, so it is looked up
                            // again.
                            if (Audio163062.this.seekBar == null) {
                                Audio163062.this.seekBar = (SeekBar)Audio163062.this.findViewById(R.id.seekbar);
                            }
                            if (Audio163062.this.seekBar != null) {
                                Audio163062.this.seekBar.setProgress(0);
                            }
                            Audio163062.this.setCurrentTimeText("0:00");
                            Audio163062.this.updatePlayPauseButtons(false);

                            if (Audio163062.this.currentTimeView != null) {
                                if (Audio163062.this.blinkTimer != null) {
                                    Audio163062.this.blinkTimer.stop();
                                    Audio163062.this.currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // After a stop the title is blanked, unless it already reads no_track.
                            if (Audio163062.this.statusText != null && !Audio163062.this.statusText.equals(Audio163062.this.getString(R.string.no_track))) {
                                Audio163062.this.setTrackTitleText("");
                            }
                            break;
                        }
                    }

                    RecyclerView.Adapter adapter = Audio163062.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    if (Audio163062.this.seekBar != null) {
                        // A missing position extra reads as 0.
                        int currentTime = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);

                        Audio163062.this.seekBar.setProgress(currentTime);
                        Audio163062.this.setCurrentTimeText(TimeFormatter.format(currentTime));
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    String text = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Otherwise, while the service is stopped and the
                    // title is something other than no_track, the text is blanked, so a stopped
                    // service does not bring back an old title.
                    if (text == null || text.length() == 0) {
                        text = Audio163062.this.getString(R.string.no_track);
                    } else {
                        if (Audio163062.this.audioService != null) {
                            if (Audio163062.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                    Audio163062.this.statusText != null && !Audio163062.this.statusText.equals(Audio163062.this.getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    Audio163062.this.setTrackTitleText(text);
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(intentAction)) {
                    ;
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(intentAction)) {
                    String errorMessage = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio163062.this.setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action)) {
                ;
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163062.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service's list
                // with the previous local list. The result is 1 when the service has no list or a
                // matching one.
                int restorePlayer = Audio163062.this.audioService != null && (Audio163062.this.audioService.getPlaylist() == null || Audio163062.this.audioService.getPlaylist().matches(Audio163062.this.playlist)) ? 1 : 0;
                Playlist.RepeatMode repeatMode = Audio163062.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio163062.this.loadShuffleMode();
                Playlist currentPlaylist = Audio163062_PlaylistManager.getCurrentPlaylist();

                // Adopts the manager's list, applies the stored modes, syncs the service,
                // refreshes the list and indicators, and then saves the loaded list back through
                // the manager.
                if (currentPlaylist != null) {
                    Audio163062.this.playlist = currentPlaylist;
                    Audio163062.this.playlist.repeatMode = repeatMode;
                    Audio163062.this.playlist.shuffleMode = shuffleMode;

                    Audio163062.this.syncServicePlaylist(Audio163062.this.playlist);
                    Audio163062.this.refreshPlaylistAdapter();
                    Audio163062.this.updateShuffleIndicator(Audio163062.this.loadShuffleMode());
                    Audio163062.this.updateRepeatIndicator(Audio163062.this.loadRepeatMode());

                    Audio163062.this.savePlaylist();

                    // The service then receives the new list if it held none or held the previous
                    // one.
                    if (restorePlayer != 0) {
                        Audio163062.this.audioService.setPlaylist(Audio163062.this.playlist);
                        Audio163062.this.audioService.startIndex = 0;
                    }
                    Audio163062.this.updateSeekBar();
                    // A paused track resumes the blink after the reload.
                    if (Audio163062.this.audioService != null && Audio163062.this.isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = Audio163062.this.audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (Audio163062.this.blinkTimer != null) {
                                Audio163062.this.blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved list, the playlist is expanded from resources instead.
                Audio163062.this.expandPlaylist();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163062.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the load path, but nothing is saved here, since the expansion request
                // already carried SAVE_AFTER_EXPANDING. The refresh progress is hidden even when
                // no list came back.
                boolean restorePlayer = Audio163062.this.audioService != null && (Audio163062.this.audioService.getPlaylist() == null || Audio163062.this.audioService.getPlaylist().matches(Audio163062.this.playlist));
                Playlist.RepeatMode repeatMode = Audio163062.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio163062.this.loadShuffleMode();
                Playlist currentPlaylist = Audio163062_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio163062.this.playlist = currentPlaylist;
                    Audio163062.this.playlist.repeatMode = repeatMode;
                    Audio163062.this.playlist.shuffleMode = shuffleMode;

                    Audio163062.this.syncServicePlaylist(Audio163062.this.playlist);
                    Audio163062.this.refreshPlaylistAdapter();
                    Audio163062.this.updateShuffleIndicator(Audio163062.this.loadShuffleMode());
                    Audio163062.this.updateRepeatIndicator(Audio163062.this.loadRepeatMode());

                    if (restorePlayer) {
                        Audio163062.this.audioService.setPlaylist(Audio163062.this.playlist);
                        Audio163062.this.audioService.startIndex = 0;
                    }
                }
                Audio163062.this.hideRefreshAction();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163062.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163062.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs action: it hides the progress that expandPlaylist
                // showed.
                String statusName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio163062.this.hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
    //endregion

    //region Async Tasks
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the activity's fields and calls
         * the cache service on AsyncTask's background thread.
         */
        Audio163062 activity;

        /**
         * Walks the playlist, brings cache entries in line with files and playback, and returns
         * whether any entry changed. With a service present, downloaded entries whose file check
         * does not succeed are marked not downloaded. QUEUED entries are downloaded when
         * auto-download is on, PLAYING or STREAMING entries other than the current item become
         * STOPPED, and the current item takes STREAMING, PLAYING or PAUSED from the service.
         * Without a service only the file check runs.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (this.activity.playlist != null) {
                if (this.activity.audioCacheService != null) {
                    boolean cleanupEnabled = CacheSettings.isCacheEnabled();
                    boolean queuedDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                    if (this.activity.audioService != null) {
                        AudioItem currentItem = null;
                        boolean currentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                        if (currentPlaylist) {
                            currentItem = this.activity.audioService.getCurrentItem();
                        } else {
                            // When the service plays another list, isCurrent is computed against
                            // AudioItem.empty(). The status updates below also require
                            // currentPlaylist, so no item is treated as current.
                            currentItem = AudioItem.empty();
                        }
                        changed = false;
                        int count = this.activity.playlist.size();
                        for (int i = 0; i < count; i++) {
                            // Checked for each item, so the cancel(true) in onStop ends the walk
                            // early.
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem item = this.activity.playlist.getItem(i);
                            if (item != null) {
                                String url = item.url;
                                boolean isCurrent = item.matches(currentItem);
                                if (this.activity.audioCacheService.contains(url)) {
                                    CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                    if (cacheItem.downloaded) {
                                        boolean fileExists = false;
                                        // The file is looked up only when
                                        // CacheSettings.isCacheEnabled() is true and the URL is
                                        // non-empty.
                                        if (cleanupEnabled) {
                                            if (this.activity.audioCacheService != null && url != null && url.length() > 0) {
                                                String filePath = this.activity.audioCacheService.getFilePath(url);
                                                File file = new File(filePath);
                                                if (file.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                        if (!fileExists) {
                                            this.activity.audioCacheService.setDownloaded(url, false);
                                            changed = true;
                                        }
                                    }
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (queuedDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                        if (item.isCacheable() && !item.type.isLiveStream()) {
                                            this.activity.audioCacheService.download(item.url, false, false);
                                        }
                                    } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                        // Entries still marked as playing from another track are
                                        // reset to STOPPED.
                                        if (!currentPlaylist || !isCurrent) {
                                            this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                                // The current item's state mirrors the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and unchanged
                                // otherwise.
                                if (currentPlaylist && isCurrent) {
                                    if (this.activity.audioService.isPlaying()) {
                                        if (this.activity.audioService.isStreaming()) {
                                            this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (this.activity.audioService.isPaused()) {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    } else {
                        changed = false;
                        int count = this.activity.playlist.size();
                        for (int i = 0; i < count; i++) {
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem audioItem = this.activity.playlist.getItem(i);
                            if (audioItem != null) {
                                String url = audioItem.url;
                                if (this.activity.audioCacheService.contains(url)) {
                                    CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                    if (cacheItem.downloaded) {
                                        boolean fileExists = false;
                                        if (cleanupEnabled) {
                                            if (this.activity.audioCacheService != null && url != null && url.length() > 0) {
                                                String filePath = this.activity.audioCacheService.getFilePath(url);
                                                File file = new File(filePath);
                                                if (file.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                        if (!fileExists) {
                                            this.activity.audioCacheService.setDownloaded(url, false);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    changed = false;
                }
            } else {
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
            ;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task leaves the list as it is; otherwise rows are redrawn only when
            // something changed.
            if (!isCancelled()) {
                if (changed) {
                    if (this.activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
    //endregion
    //endregion
}
