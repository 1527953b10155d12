/*
 * Shows the tracks of one playlist in a RecyclerView and drives a bound AudioService with intents
 * from the play, pause, previous, next, shuffle and repeat controls. The playlist is either built
 * at once from four resource arrays, or loaded and expanded by Audio163051_PlaylistManager, whose
 * broadcasts to PlaylistManagerReceiver replace the activity's list. onStart binds the player and
 * registers the receivers; onStop unbinds, unregisters and saves. Per-track context actions show
 * track info through a progress dialog and then a description dialog, set ringtone, notification
 * or alarm sounds after permission checks, share, or manage cached downloads. Shuffle and repeat
 * modes persist in shared preferences across reloads.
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
 * Listens to its own control buttons through onClick and to the PlaylistAdapter's row taps and
 * context-menu requests; refreshTrackList passes this instance to the adapter for all three roles.
 * Context entries encode the action in the group id and the row position in the item id, which
 * onContextItemSelected decodes.
 */
public class Audio163051 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean defaultFlag = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * using the "material" key.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * -1 marks the theme as not yet resolved. onCreate fills it from ThemeHelper, and the share
     * actions use it to name the theme when no track text is available.
     */
    int themeIndex = -1;

    /**
     * URL of the last live stream whose info was shown without metadata. isNewLastHtml compares
     * against it, so a second info request for the same stream skips the download and shows empty
     * metadata at once. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastHtml;

    /**
     * Set only from onToolbarSwatchReady when a swatch color is supplied, and used as the
     * background of the controls.
     */
    private int swatchColor;

    /**
     * The list the screen shows. It can be swapped for the service's own instance when the two
     * match (see playerConnection), or for the list the playlist manager loads, so code should
     * read the field afresh rather than keep an old reference.
     */
    private Playlist playlist;

    /**
     * Found in onCreate; the adapter is attached later by refreshTrackList, so it can be null
     * until a playlist exists.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private CacheHandle cacheRef;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing and is
     * saved in instance state, so onCreate can put the same title back after recreation; the
     * service receiver also compares it with the no_track string.
     */
    private String statusText;

    /**
     * Permission flow state: the type is 1 (ringtone), 2 (notification) or 3 (alarm) and the
     * target is the track index; -1 in either means nothing is pending. They carry a sound request
     * across the write-settings screen and the runtime permission prompt, and are saved in
     * instance state.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTarget = -1;

    /**
     * Maintained by cacheConnection: true from its onServiceConnected until onServiceDisconnected.
     */
    private boolean cacheBound;
    /**
     * When true, the first track is started as soon as both the playlist and the player service
     * are available, either in onServiceConnected or in refreshTrackList, and the flag is cleared
     * there.
     */
    private boolean waitingForPlaylist;

    // Player controls
    private ImageButton playButton;
    /**
     * Play and pause share one place on the bar: updatePlayPauseButtons shows exactly one of them.
     */
    private ImageButton pauseButton;

    /**
     * These views are looked up lazily by their setters. onStop nulls seekBar and trackTitleView
     * so the next updateSeekBar finds them again and reloads the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // Menu items
    private MenuItem refreshItem;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused so that quickly repeated mode changes replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Tint for the transport controls and tint for the shuffle and repeat indicators.
     * applyToolbarColors overwrites both, first from onCreate and again when the toolbar swatch is
     * ready.
     */
    private int tintColor =	-536870913;
    private int activeTintColor = 	-536870913;

    /**
     * serviceStarted becomes true when bindService is called, serviceBound only when
     * onServiceConnected runs. onStart tests both so a bind still in progress is not repeated, and
     * onStop unbinds only when serviceStarted is set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    // Service reference
    private AudioService audioService;
    /**
     * Filled from the binder in cacheConnection. While it is null, the download and delete actions
     * fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Receivers are created and registered in onStart only while null, and unregistered and nulled
     * in onStop, so each is registered at most once per start/stop cycle.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * refreshNeeded decides whether onCreateOptionsMenu keeps the refresh item and is set when the
     * playlist is expandable. The flags below gate the share toolbar action and the per-track
     * context menu entries.
     */
    private boolean refreshNeeded;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility phase of the current-time label while blinkTask runs; flipped on every tick.
     */
    private boolean blinkOn = false;

    // Data for the track info dialog
    private View infoDialogView;
    /**
     * Content of the track info dialog. showTrackInfo fills these, onPrepareDialog copies them
     * into infoDialogView, and onSaveInstanceState and onCreate carry them across recreation so
     * the managed dialog can be shown again with the same text and scroll offset.
     */
    String infoTitle;
    String infoDescription;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    int infoScrollY;
    boolean showingTrackInfo;
    /**
     * refreshPending records a request to expand the refresh action view made before the menu item
     * existed; onCreateOptionsMenu replays it. playlistExpandable tells whether the track
     * resources need the playlist manager rather than a direct build.
     */
    private boolean refreshPending;
    private boolean playlistExpandable;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * trackInfoTask is the running metadata download, cancelled when the progress dialog is
     * cancelled or the activity is destroyed. pendingTrackItem is the track whose info was
     * requested; a non-null value makes onPrepareDialog start a task for it, and it is saved as a
     * parcelable so the progress restarts after recreation.
     */
    TrackInfoTask trackInfoTask;
    AudioItem pendingTrackItem;

    /**
     * Created with the activity, so it posts to the thread that created the activity; task
     * callbacks use it to remove and show dialogs there.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    final static int DIALOG_DESCRIPTION = 2;
    final static int DIALOG_PROGRESS = 3;

    /**
     * Returns true when no TelephonyManager is available or the phone type is anything but
     * PHONE_TYPE_NONE, so only a device that reports no phone radio gets false. The result hides
     * the ringtone context entry and makes setAsSound refuse ringtones.
     */
    private boolean hasTelephony() {
        boolean result = false;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null)
            result = true;
        else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            result = true;

        return result;
    }

    /**
     * Below Android M there is no write-settings grant to ask for, so the result stays true; from
     * M on it is Settings.System.canWrite. A false result sends the sound actions through
     * requestWriteSettingsPermission first.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);

        }

        return result;
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * On connect this takes the service from the binder's reference, refreshes the seek bar and
     * indicators, and reconciles playlists. If the service has no tracks, ours is installed
     * without autoplay; if ours matches the service's, the activity adopts the service's instance
     * so both share the current index and state. Any other service playlist is left playing
     * untouched.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            audioService = (AudioService)binder.serviceReference.get();

            serviceBound = true;
            updateSeekBar();
            // A paused track on this playlist is shown by blinking the elapsed-time label.
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused){
                if (blinkTask != null) blinkTask.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Install playlist in service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Use playlist from service
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // The adapter must point at the adopted instance as well, or its rows would
                    // show the old list's current index.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A play request that waited for the service is carried out now, starting at the
                // first track.
                if (waitingForPlaylist) {
                    playTrackAt(0);
                    waitingForPlaylist = false;
                }
            }

            // The indicators come from the persisted modes, not from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * After connecting, asks the cache service to load its records from "Audio163051_cache.dat".
     * Disconnection clears both the flag and cacheRef.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            cacheService.requestLoad("Audio163051_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRef = null;
        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and invisible. It is started when
     * playback on this playlist is paused, and every place that stops it also forces the label
     * visible so it is not left hidden.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
     * Copies the service position into the seek bar and label, showing "0:00" when the service
     * reports -1. It reposts itself every 1000 ms only while the service is playing, so the loop
     * ends by itself after pause or stop; updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
       @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Yields "audio_event" from the lower-cased activity type.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays. The manager's
     * current playlist is first set from an expander with this playlist's id, saved modes and
     * class name; the intent then carries the ids of the file, title, description and type arrays,
     * the JSON file name and a request to save afterwards. The result arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast, which collapses the refresh spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163051.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio163051_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio163051/playlist_593566_417767_163051";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio163051_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio163051_track_files);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio163051_track_titles);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio163051_track_descriptions);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio163051_track_types);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163051_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        expandRefreshAction();
    }

    /**
     * Creates the adapter on the first call and otherwise hands it the new list, then scrolls to
     * the row stored by savePlaybackState (0 if none). A waiting play request starts track 0 when
     * the service is stopped, or paused on a different list; if it is playing, or paused on this
     * list, playback is left alone. Either way the request is cleared.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio163051));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            if (waitingForPlaylist && playlist != null && audioService != null) {
                boolean matched = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matched))
                    playTrackAt(0);
                waitingForPlaylist = false;
            }
        }
    }

    /**
     * Finds the seek bar again on every call because onStop drops it. The bar is enabled only when
     * the service plays this playlist; it then takes the track duration as maximum and the
     * position as progress, mapping -1 from the service to 0 and "0:00". The play/pause buttons
     * are refreshed, and while playing, progressUpdater is scheduled one second later.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // trackTitleView is null after onStop or playTrackAt, so the title is reloaded
                    // only on the first update after those calls.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else setTotalTime("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // Handle seek bar change events
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags act: the service seeks only when it is playing this
                    // playlist, while the label follows the thumb either way. Progress set in code
                    // by the updaters arrives with fromUser false and is ignored.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // audioService is non-null here because this branch required it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabled while no service is bound or the service plays another list.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            // Play the selected track
            playTrackAt(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id selects the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the row position, which onContextItemSelected reads back.
     * Nothing is added for an invalid position; the info entry needs a real item, and the ringtone
     * entry also needs hasTelephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Set menu title
                menu.setHeaderTitle(item.title);

                // Track info
                menu.add(
                    6,
                    position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                if (hasTelephony())
                    menu.add(1,
                            position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2,
                        position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3,
                        position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the controls and list, restores saved dialog, permission and refresh state, then
     * obtains the playlist. If the manager is idle, an expandable playlist is loaded from its
     * saved JSON and any other is built at once from the resource arrays; if the manager is
     * already loading, only the flags and refresh spinner are restored and the result arrives
     * later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio163051_activity_title);

        // The stub is replaced by the music_controls layout; NO_ID lets the inflated view keep the
        // id declared in that layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Initialize player control references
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Initialize "shuffle" button
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        // Initialize "repeat" button
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize the track list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // relayouts of the whole view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
            themeIndex = ThemeHelper.getThemeId(this);

        boolean startProgressIndeterminate = false;
        // Restores what onSaveInstanceState wrote, so the keys must match the ones used there. A
        // restored pending track item means the progress dialog will resume.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingPermissionTarget = savedInstanceState.getInt("PendingPermissionTarget", -1);
            // Restore track info state
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                startProgressIndeterminate = true;

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        waitingForPlaylist = false;

        // Load or expand the playlist
        if (!Audio163051_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio163051_track_types,
                R.array.Audio163051_track_files);
            if (playlistExpandable) {
                // Load the playlist if it's less than 1 day old
                refreshNeeded = true;
                // 86400000 ms equals 24 × 60 × 60 × 1000. While the info dialog or its progress is
                // being restored, 0 is passed instead.
                long maxLoadAge = (!showingTrackInfo && !startProgressIndeterminate) ? 86400000 : 0;
                loadPlaylist(maxLoadAge);
            } else {
                // Non-expandable tracks need no manager: the playlist is built synchronously from
                // the four resource arrays with the saved modes and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio163051/playlist_593566_417767_163051";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio163051_track_files,
                        R.array.Audio163051_track_titles,
                        R.array.Audio163051_track_descriptions,
                        R.array.Audio163051_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else {
            // Set reference to playlist in progress
            if (savedInstanceState == null) {
                // Only a fresh start recomputes the flags; after recreation the restored values
                // are kept while the load finishes.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio163051_track_types,
                    R.array.Audio163051_track_files);
            }

            // Restore refresh button state
            if (Audio163051_PlaylistManager.isExpanding(this))
                expandRefreshAction();
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads go into contentAdLayout; onRestart refreshes them for expandable playlists.
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar-theme color path in applyToolbarColors until the swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Cancels a running info download and drops the pending item so nothing resumes it; the player
     * service was already unbound in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Writes every value onCreate reads back. The description scroll offset is read from the live
     * dialog only while it is showing; otherwise that key is left out and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putInt("PendingPermissionType", pendingPermissionType);
        outState.putInt("PendingPermissionTarget", pendingPermissionTarget);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoDialogView != null) {
            View scrollContainer = infoDialogView.findViewById(R.id.scrollview);
            if (scrollContainer != null) {
                infoScrollY = scrollContainer.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        // Pending data
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only records that the instance is being retained across a configuration change; the retained
     * object is the superclass's.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's status: EXPANDED triggers a new expansion and SAVED a reload limited to one day of
     * age. Ads are refreshed only on this expandable path.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio163051_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    /**
     * Stores the list scroll position and playback info before the screen may be left.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Request code 50 is the write-settings screen started by requestWriteSettingsPermission. If
     * the grant was given, the remembered sound action continues with the storage permission step;
     * otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTarget != -1)
                    requestStoragePermission(pendingPermissionType, pendingPermissionTarget);
            } else {
                // User denied the permission
                pendingPermissionType = -1;
                pendingPermissionTarget = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the player service with the START action and player type 0, creating the service if
     * needed, then registers the three receivers. updateSeekBar at the end may find no service
     * yet; onServiceConnected calls it again once binding completes.
     */
    @Override
    protected void onStart(){
        super.onStart();
        // Read player type from prefs
        playerType = PodcastPreferences.getPlayMode(this);

        // Bind to local player service
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up and register receivers
        if (audioServiceReceiver == null) {
            // Player broadcasts for state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerAppReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerAppReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            // Playlist manager results for this activity's playlist, handled by
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163051.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163051.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163051.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerAppReceiver(playlistReceiver, filter);
        }

        updateSeekBar();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache sync, unbinds, stops blinking and unregisters the receivers. Dropping seekBar and
     * trackTitleView makes the next updateSeekBar look them up and reload the title.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio163051_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        // onServiceConnected starts the blinking again when the next onStart binds.
        if (blinkTask != null) blinkTask.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

        // Un-register the receivers
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        collapseRefreshAction();
    }

    /**
     * A swatch of -1 means none was found and the controls keep their background. The default
     * color is passed on, where -1 again falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultColor) {
        if (swatchColor != -1) {
            // Fill the controls background with the swatch color
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.swatchColor);
        }
        applyToolbarColors(defaultColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The share action is pinned to the toolbar or removed. The refresh item is kept only when
     * refreshNeeded is set; its reference is stored so expandRefreshAction can show progress on
     * it, and a request made before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                expandRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stop and share act here; the mode items call the setters directly with no toast message.
     * Returning false lets the superclass handle any id not matched.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Scroll and playback state are stored before the expansion may replace the list.
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Share text prefers the service's now-playing track: listening_to with its title
            // unless that title is the no_track text, plus the URL for remote items. Example:
            // title "T" and URL "U" give the listening_to text for "T" followed by " U". Without a
            // service track, the playlist's current item is labelled by buildTrackLabel, and an
            // empty result falls back to the theme name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        // Append
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildTrackLabel(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the radio item matching the stored shuffle and repeat modes each time the menu opens;
     * an unknown repeat mode shows as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // We want to show a radio button next to the current
        // shuffle and repeat modes.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int resId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = submenu.findItem(resId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int resId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                       resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = submenu.findItem(resId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The description dialog keeps its inflated view in infoDialogView for onPrepareDialog and
     * onSaveInstanceState, and closing it by OK or cancel clears showingTrackInfo. Cancelling the
     * progress dialog cancels the download and removes the dialog, so the next showDialog builds a
     * new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_DESCRIPTION:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // All done with this dialog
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

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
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

    /**
     * Runs before each showing. The description dialog copies the info fields into its views,
     * hiding each heading, divider and text of an empty field. The progress dialog starts the
     * metadata fetch for pendingTrackItem, and with no pending item removes itself.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_DESCRIPTION) {
            if (showingTrackInfo && infoDialogView != null) {
                // Resume description dialog value
                TextView title = (TextView) infoDialogView.findViewById(R.id.title_text);
                if (title != null) {
                    if (infoTitle != null && infoTitle.length() > 0) {
                        title.setText(infoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
                View artistLine = infoDialogView.findViewById(R.id.artist_line);
                TextView artist = (TextView)infoDialogView.findViewById(R.id.artist_text);

                if (infoArtist == null || infoArtist.length() == 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artist != null) artist.setVisibility(View.GONE);
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(infoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = infoDialogView.findViewById(R.id.album_heading);
                View albumLine = infoDialogView.findViewById(R.id.album_line);
                TextView album = (TextView)infoDialogView.findViewById(R.id.album_text);

                if (infoAlbum == null || infoAlbum.length() == 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (album != null) album.setVisibility(View.GONE);
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(infoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }


                View yearHeading = infoDialogView.findViewById(R.id.year_heading);
                View yearLine = infoDialogView.findViewById(R.id.year_line);
                TextView year = (TextView)infoDialogView.findViewById(R.id.year_text);

                if (infoYear == null || infoYear.length() == 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (year != null) year.setVisibility(View.GONE);
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(infoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }


                View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast == null || infoShoutcast.length() == 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(infoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
                View descriptionLine = infoDialogView.findViewById(R.id.description_line);
                TextView description = (TextView) infoDialogView.findViewById(R.id.description_text);
                if (infoDescription == null || infoDescription.length() == 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (description != null) description.setVisibility(View.GONE);
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(infoDescription);
                        description.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the new text has been laid out;
                        // infoScrollY is 0 for a new track and the saved offset after recreation.
                        ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView scroll = scrollView;
                            Runnable run = new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, infoScrollY);
                                }
                            };
                            scrollView.post(run);
                        }
                    }
                } // end if infoDescription
            }
        } else if (id == DIALOG_PROGRESS) {
            if (pendingTrackItem != null) {
                // Live streams use MetadataFetchTask on the stream URL unless that URL is the one
                // last shown without metadata, in which case empty metadata is shown at once.
                if (pendingTrackItem.type.isLiveStream()) {
                    if (isNewLastHtml(pendingTrackItem.url)) {
                        // Download the metadata asynchronously
                        final AudioItem item = pendingTrackItem;
                        pendingTrackItem = item;

                        MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        final AudioItem item = pendingTrackItem;
                        TrackMetadata metadata = TrackMetadata.empty();
                        showTrackInfo(item, metadata);
                    }
                } else {
                    // For other tracks, bundled assets go through AssetMetadataTask and anything
                    // else through RemoteMetadataTask; both report to the listener below.
                    final AudioItem item = pendingTrackItem;
                    pendingTrackItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // The file's tags are not shown: the dialog gets no stream metadata.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    };

                    if (item.isAsset()) {
                        // Create asset metadata task
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;

                        try {
                            String url = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist folder when one is set: folder
                            // "audio" and url "a.mp3" open "audio/a.mp3", while an empty or null
                            // folder opens "a.mp3".
                            String path;
                            if (folder == null || "".equals(folder))
                                path = url;
                            else path = folder + "/" + url;
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null)
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                    }
                                });
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        trackInfoTask = task;

                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                // Nothing to fetch, for example after the request was cancelled; the removal is
                // posted for the same reason.
                if (uiHandler != null)
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
            }
        }
    }

    /**
     * Play installs this activity's playlist in the service and starts its current index, or 0
     * without a playlist. Previous and next go to the service only when it plays this list;
     * otherwise they just move the list's own current index and redraw. The shuffle button toggles
     * and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play the current track from the play button
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause playback
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                // Stop playback
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Play the previous track
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Play the next track
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode (on/off)
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Toggle repeat mode (off/one track/all tracks)
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position set in onCreateContextMenu and the group id picks the
     * action. For groups 1 to 3, with settings write access the storage permission is requested
     * next, otherwise the write-settings screen comes first; the pending type and index carry the
     * action through both steps.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 6: // Track info
                    if (playlist != null) {
                        // Get the data for the selected track
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            pendingTrackItem = selectedItem;
                            // Setting pendingTrackItem before showDialog is what makes
                            // onPrepareDialog start the download.
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    handled = true;
                    break;

                case 1: // Ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(1, index);
                        else requestWriteSettingsPermission(1, index);
                    }
                    handled = true;
                    break;

                case 2: // Notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(2, index);
                        else requestWriteSettingsPermission(2, index);
                    }
                    handled = true;
                    break;

                case 3: // Alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(3, index);
                        else requestWriteSettingsPermission(3, index);
                    }
                    handled = true;
                    break;

                case 4: // Share
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // Set up share intent
                                String title = buildTrackLabel(audioItem);
                                if (title.length() == 0)
                                    title = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    handled = true;
                    break;

                // Only cacheable, non-live items are downloaded. A bound cache service is called
                // directly; otherwise AudioCacheService is started with a DOWNLOAD intent. Group
                // 11 asks for playback after the download (AUTOPLAY true) and group 12 does not.
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true);
                                } else {
                                    // Create an intent to start the service
                                    Intent downloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;

                case 12: // Download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, false);
                                } else {
                                    // Create an intent to start the service
                                    Intent downloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    handled = true;
                    break;

                case 14: // Play
                    playTrackAt(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case 15: // Play
                    playTrackAt(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // Pause, stop and rewind act on the player only when the service plays this
                // playlist and the row is its current track.
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        if (isPlayingCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        if (isPlayingCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                // Rewind seeks the current track to 0 and resets its saved progress; for another
                // row only the saved progress is reset, which needs the cache service. The list is
                // redrawn only if something changed.
                case 18: // Rewind
                    if (audioService != null && playlist != null) {
                        boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        boolean updated;
                        if (isPlayingCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(index), 0);
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;

                // Deletes through the bound cache service, or by starting it with a DELETE intent.
                case 19: // Delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null)
                                cacheService.deleteItem(audioItem.url);
                            else {
                                Intent downloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                startService(downloadIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

            } // end switch
        } // end if index

        return handled || super.onContextItemSelected(item);
    }

    /**
     * A null URL counts as not new, so a live item without a URL shows empty metadata instead of
     * downloading.
     */
    private boolean isNewLastHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Starts playing the track at the specified index.
     */
    private void playTrackAt(int trackIndex) {
        // The current index is set even if the row has no item. Playback needs both an adapter
        // item and the service; the play intent carries the index, and the title view is dropped
        // so updateSeekBar reloads the title. If the service is not bound yet, the same intent is
        // used to bind it.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(trackIndex);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Called from task callbacks; the task and pending item are cleared at once and the dialog
     * work is posted to uiHandler. Without metadata the title is the item title; with a song title
     * it becomes the item title, two line separators and the song title, e.g. "Radio", a blank
     * line, "Song". The stream block lists online state, current and unique, peak and max
     * listeners and bitrate, one per line. Artist, album and year are cleared and scrolling starts
     * at the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Remove the progress dialog and notify the activity
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    String lineEnd = System.getProperty("line.separator");

                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    } else {
                        if (metadata.getSongTitle().length() > 0) {
                            infoTitle = item.title + lineEnd + lineEnd + metadata.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }

                        infoShoutcast = ((metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        infoShoutcast += lineEnd + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        infoShoutcast += lineEnd + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        infoShoutcast += lineEnd + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        infoShoutcast += lineEnd + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    infoArtist   = "";
                    infoAlbum    = "";
                    infoYear     = "";

                    infoDescription = item.description;

                    infoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_DESCRIPTION);
                    // Remembering a live URL that gave no metadata lets isNewLastHtml skip a
                    // repeat download for it.
                    if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty()))
                        lastHtml = item.url;
                }
            });
        }
    }

    /**
     * Installs a newly loaded playlist in the service, keeping the service's current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds a different list object that does not match the new one, nothing
        // changes and the service keeps its list. For a matching list the service's current track
        // is carried over: its index is reused when it still names that track, otherwise the track
        // is searched in the new list by item and then by URL. Example: index 3 no longer naming
        // the track and the track found at 5 gives the new list index 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    int sharedIndex = servicePlaylist.getCurrentIndex();
                    if (sharedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(sharedIndex), audioService.getCurrentItem())) {
                        // Try to find the current playing item in the new list
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            sharedIndex = newPlaylist.indexOf(currentItem);
                            if (sharedIndex == -1)
                                sharedIndex = newPlaylist.indexOfUri(currentItem.url);
                        } else {
                            sharedIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(sharedIndex))
                        newPlaylist.setCurrentIndex(sharedIndex);
                }
                // The playback state is copied whenever the service has a list, even when no index
                // was mapped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reads REPEAT_MODE from the shared AudioActivity preferences with OFF as default; valueOf
     * throws if the stored text names no constant. The playlist and service are consulted only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Sets the shuffle mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The activity's list is reshuffled whenever SHUFFLE is set and the list exists. The mode
        // is then stored with commit, which writes synchronously, so getShuffleMode returns it
        // right away. Menu callers pass a null message and get no toast.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                // The service's list is shuffled only when matches does not report it as the same
                // list as this activity's. That list was already shuffled above.
                if (playlist != null)
                    shuffle = !servicePlaylist.matches(playlist);
                if (shuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEdit.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Updates the shuffle indicator on the play bar.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Sequential shows the shuffle icon in activeTintColor and shuffle in tintColor; the
        // shuffle case keeps the current drawable.
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
           switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
               default:
                   shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                   shuffleButton.setColorFilter(activeTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                   break;
            }
        }
    }

    /**
     * Updates the service, the activity's list, the indicator and the stored REPEAT_MODE, then
     * toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", repeatMode.name());
                prefsEdit.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Updates the repeat mode icon on the display.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one icon; OFF uses activeTintColor while ONE_TRACK and
        // ALL_TRACKS end with tintColor.
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(activeTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(activeTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 if none is fully visible, in the activity's own
     * preferences where refreshTrackList reads it back, together with the playlist's playback
     * state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePosition == RecyclerView.NO_POSITION)
                visiblePosition = 0;

            // Save current position in list
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", visiblePosition);
                    if (playlist != null) {
                        prefsEdit.putString("playerState", playlist.playbackState.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts. For example, title "T",
     * artist "A" and year "Y" give "T (A, Y)". If the item shows its URL, " " + url is appended.
     * With no title, the URL alone is used. A non-empty result is wrapped in the listening_to
     * string; otherwise an empty string is returned.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                // Append title
                trackText = item.title;
                // Append optional data
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackText += " (";
                    if (hasArtist) {
                        trackText += artist;
                        if (hasAlbum)
                            trackText += ", " + album;
                        if (hasYear)
                            trackText += ", " + year;
                    } else if (hasAlbum) {
                        trackText += album;
                        if (hasYear)
                            trackText += ", " + year;
                    } else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                }
                if (item.isRemote()) {
                    // Append
                    if (trackText.length() > 0)
                        trackText += " ";
                    trackText += item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                trackText = item.url;
            }
        }
        return (trackText.length() > 0) ? getString(R.string.listening_to, trackText) : "";
    }


    /**
     * Sets ringtone, notification, or alarm sound.
     */
    private void setAsSound(int trackIndex, int soundType) {
        // Needs mounted external storage. Live streams and, without telephony, ringtones are
        // refused with a toast; otherwise SetRingtoneService receives the item, the playlist
        // folder and the RingtoneManager type, and reports back to SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        // Create an intent to start the service
                        Intent svcIntent = new Intent(this, SetRingtoneService.class);

                        // Pass in the details of the track to be set as a sound
                        svcIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
                        svcIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svcIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", soundType);

                        // Trigger the service to start
                        startService(svcIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the name of the sound type given its code.
     */
    private String getSoundTypeName(int soundType) {
        String name = "";
        // Only the three RingtoneManager types used by setAsSound are accepted; any other code
        // throws IllegalArgumentException.
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Records the pending action first, so a later permission result or cancellation knows which
     * track and type it concerns. With storage access already granted the sound is set directly
     * and the pending state cleared. Otherwise the system prompt is used, preceded by an
     * explanation when the platform asks for one; the request code is the type 1 to 3, which
     * onRequestPermissionsResult maps back.
     */
    private void requestStoragePermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingPermissionTarget = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // We have the permission
            switch (permissionType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTarget = -1;
        } else {
            // Explain why the permission is needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio163051.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionType = -1;
                                    pendingPermissionTarget = -1;
                                    break;

                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionTarget = -1;
                                    break;
                            } // end switch which
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // User tapped outside the dialog
                            pendingPermissionType = -1;
                            pendingPermissionTarget = -1;
                        }
                    });
            } else {
                // No explanations needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionType);
            }
        } // end if permission check
    }

    /**
     * Explains the need, then opens the system screen for this package's write-settings grant with
     * request code 50; onActivityResult resumes the action. Declining or dismissing clears the
     * pending action.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingPermissionTarget = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                requestIntent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                                startActivityForResult(requestIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTarget = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTarget = -1;
                                break;
                        } // end switch
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTarget = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing
     * outside the dialog calls the cancel listener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Request codes are the sound types 1 to 3 from requestStoragePermission. A grant sets the
     * remembered track; an empty result array means the request was cancelled. The pending action
     * is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
        pendingPermissionType = -1;
        pendingPermissionTarget = -1;
    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Looked up once and cached; blinkTask and the state receiver toggle the same view.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Shows pause only while playback runs on this playlist. Example: when the service is playing
     * another list, the play button stays visible even though audio is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isVisible = (playing && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isVisible)
                playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isVisible)
                pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the service is bound and its playlist matches this one; it does not check whether
     * audio is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
         return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Empty text is ignored; the single toast is created on first use and its text replaced
     * afterwards.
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

    /**
     * With -1 the tint comes from the primary color of the toolbar theme, if one is defined;
     * otherwise the given color is used. Play, pause, previous, next, the title and both time
     * labels take the tint, while the shuffle and repeat indicators take the active tint until
     * their update methods apply the mode-specific color.
     */
    private void applyToolbarColors(int controlColor) {
        if (controlColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            tintColor = controlColor;
        }

        // The active tint equals the tint unless a toolbar theme exists. In that case it is
        // derived from the tint through getInactiveColor.
        activeTintColor = tintColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(tintColor);

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(tintColor);

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(tintColor);
        }

    }

    /**
     * Compares the cache service's records with the playlist in the background and redraws the
     * list afterwards when any record changed. It reads the activity's fields through its activity
     * reference.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio163051 activity;

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a cancelled task leaves the UI alone.
            boolean updated = (Boolean)result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                // Notify the UI
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * Synchronizes the download cache status with the playlist.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // Nothing is checked without a playlist and a cache service. With the player bound,
            // playing and streaming statuses are cleared from items other than the player's
            // current one, which takes its status from the player. Without the player, only
            // missing downloads are detected.
            boolean updated = false;

            if (!(activity.playlist == null || activity.cacheService == null)) {
                boolean deleteOnFetch = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();

                    // The labelled block lets a cancellation leave the loop at the next item.
                    finishLoop: {
                        for (int i = 0; i < size; ++i) {
                            if (isCancelled())
                                break finishLoop;

                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String url = item.url;
                                boolean isCurrentItem = item.matches(currentItem);

                                if (activity.cacheService.contains(url)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(url);
                                    if (cacheItem.downloaded) {
                                        // A record marked downloaded is reset when caching is
                                        // disabled or its file at getFilePath is missing.
                                        if (!deleteOnFetch || !(activity.cacheService != null && url != null && url.length() > 0 && (new File(activity.cacheService.getFilePath(url))).exists())) {
                                            activity.cacheService.setDownloaded(url, false);
                                            updated = true;
                                        }
                                    }

                                    CacheItem.CacheState itemState = cacheItem.state;
                                    // Queued items start a background download when auto-download
                                    // is on; a playing or streaming status on an item other than
                                    // this playlist's current one is reset to STOPPED.
                                    if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                        if (item.isCacheable() && !item.type.isLiveStream())
                                            activity.cacheService.download(item.url, false, false);
                                    } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!isPlayingCurrentPlaylist || !isCurrentItem)) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                                // The current item mirrors the player: STREAMING or PLAYING while
                                // playing, PAUSED while paused.
                                if (isPlayingCurrentPlaylist && isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                            updated = true;
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                            updated = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Check for deleted files
                    int size = activity.playlist.size();

                    finishLoop: {
                        for (int i = 0; i < size; ++i) {
                            if (isCancelled())
                                break finishLoop;

                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String url = item.url;
                                if (activity.cacheService.contains(url)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(url);
                                    if (cacheItem.downloaded) {
                                        if (!deleteOnFetch || !(activity.cacheService != null && url != null && url.length() > 0 && (new File(activity.cacheService.getFilePath(url))).exists())) {
                                            activity.cacheService.setDownloaded(url, false);
                                            updated = true;
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }

            // Boxed for the raw AsyncTask result type that onPostExecute unboxes.
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Broadcast receiver for AudioService broadcast intents.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * All broadcasts are ignored unless the service plays this playlist. STATE_CHANGED updates
         * the buttons, blinking and seek bar by state, then redraws the list; the state extra must
         * name a PlaybackState constant, since valueOf throws otherwise.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // The new title is shown and the time resets to 0:00 before the duration
                        // is known.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinkTask != null) {
                                if (currentTimeView != null) {
                                    blinkTask.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        // updateSeekBar reads the duration and starts progressUpdater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null) {
                                if (currentTimeView != null) {
                                    blinkTask.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) blinkTask.start();
                            break;
                        // Stopped also clears the title unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                if (currentTimeView != null) {
                                    blinkTask.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        default: break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts move the bar and label directly; a missing extra reads
                    // as 0.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track. While the service is stopped, any other text
                    // becomes an empty title unless the current title is the no_track text.
                    String text = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0)
                        text = getString(R.string.no_track);
                    else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
                    // A message replaces the title; an error without one leaves it as it is.
                    String errorMessage = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Broadcast receiver for AudioCacheService broadcast intents.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Set as ringtone successful
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action)) {
                // Error
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist, restore the saved modes, sync the
     * service and redraw; LOADED also saves the list and refreshes the seek bar. NOT_LOADED starts
     * an expansion, and an ERROR_EXPANDING status stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlayingCurrentPlaylist = false;

            String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163051.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the old
                // list: true when a service exists and has no playlist or one matching ours, false
                // with no service. When true, the new list is installed again after
                // syncServicePlaylist.
                isPlayingCurrentPlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio163051_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Restore repeat/shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the screen
                    refreshTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the newly loaded playlist
                    savePlaylist();

                    if (isPlayingCurrentPlaylist) {
                        // Install playlist, don't restart playback at the beginning
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // A paused track on the new list resumes the elapsed-time blinking.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) blinkTask.start();
                    }
                    // End if loadedPlaylist
                }

            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Not found in storage
                expandPlaylist();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163051.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isPlayingCurrentPlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio163051_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Restore repeat/shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the screen
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingCurrentPlaylist) {
                        // Install playlist, don't restart playback at the beginning
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // End if loadedPlaylist
                }

                // The spinner stops whether or not a playlist came back.
                collapseRefreshAction();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163051.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163051.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant; statuses other than
                    // ERROR_EXPANDING are ignored.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * If the menu item does not exist yet, the request is remembered in refreshPending and applied
     * in onCreateOptionsMenu.
     */
    private void expandRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Also clears any remembered request so a later menu creation does not show the spinner.
     */
    private void collapseRefreshAction() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshPending = false;
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the maximum age in milliseconds.
     * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * expand instead.
     */
    private void loadPlaylist(long maxLoadAge) {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163051.PlaylistManager.action.LOAD",
            null,
            this,
            Audio163051_PlaylistManager.class);

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163051_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadAge);
        startService(intent);
    }

    /**
     * The SAVE intent carries only the file name, so the list to write is handed over through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163051.PlaylistManager.action.SAVE",
                null,
                this,
                Audio163051_PlaylistManager.class);

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163051_playlist.json");
        Audio163051_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio163051_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean isParentReachable() { return navigationHelper.isReachable(this, "material"); }

    /**
     * Parent activities for up-navigation come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
