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
 * Implements View.OnClickListener for the transport and indicator buttons and both PlaylistAdapter
 * listener interfaces, so the adapter can report row taps and ask for per-row context menus;
 * refreshList passes this activity to the adapter three times for these roles.
 */
public class Audio162595
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle: the progress
     * dialog (3) is shown first while metadata is fetched, and showTrackInfo removes it and shows
     * the info dialog (2) when the fetch finishes.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes handed to requestPermissions and echoed back in onRequestPermissionsResult;
     * each one picks the RingtoneManager type that setAsSound receives. While the write-settings
     * step runs, the chosen code waits in pendingRequestCode.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_ALARM_SOUND = 3;
    /**
     * Code for the system write-settings screen started by startActivityForResult;
     * onActivityResult resumes the pending sound request only when this code comes back.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Group ids for long-press menu entries; every entry stores the pressed row's playlist index
     * as its item id, and onContextItemSelected dispatches on the group. onCreateContextMenu adds
     * only the track info, ringtone, notification, alarm and share groups.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE_GROUP_ID = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND_GROUP_ID = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP_ID = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6;
    private static final int CONTEXT_MENU_CACHE_GROUP_ID = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_GROUP_ID = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int CONTEXT_MENU_PLAY_GROUP_ID = 14;
    private static final int CONTEXT_MENU_RESUME_GROUP_ID = 15;
    private static final int CONTEXT_MENU_PAUSE_GROUP_ID = 16;
    private static final int CONTEXT_MENU_STOP_GROUP_ID = 17;
    private static final int CONTEXT_MENU_CLEAR_CACHE_GROUP_ID = 18;
    private static final int CONTEXT_MENU_DELETE_GROUP_ID = 19;

    /**
     * Age limit sent with the manager's LOAD request: 86400000 ms is 24 hours. onCreate sends 0
     * instead while track info is open or being restored.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    private static boolean defaultEnabled = true;
    int themeId = -1;
    private int toolbarColor;
    private Playlist playlist;
    private AudioService audioService;
    private CacheHandle cacheHandle;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    /**
     * Sound request waiting on a permission step; -1 in either field means nothing is pending, and
     * clearPendingRequest resets both. Both are saved in the instance bundle so the request
     * survives the trip to the system settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * under the material key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker(); private View trackInfoView;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private CacheSyncTask cacheSyncTask;
    /**
     * Control tints; applyTheme overwrites both from the toolbar theme or the toolbar swatch. The
     * shuffle and repeat indicators use accentColor when a mode is on and mutedColor when it is
     * off.
     */
    private int accentColor = -536870913;
    private int mutedColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound when onServiceConnected
     * runs. onStart binds only when neither is set, and onStop unbinds when either is, so a bind
     * still in flight is released as well.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    /**
     * Flipped on each blink tick; a tick shows the time label when this is true and hides it
     * otherwise, so the label alternates every tick.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int displayRotation = -1;
    private boolean showShareAction = true;
    private MenuItem refreshItem;
    /**
     * refreshPending remembers a request to expand the refresh action that arrived before the
     * options menu created refreshItem; needRefreshAction decides whether the refresh entry stays
     * in the menu at all. Both go into the instance bundle.
     */
    private boolean refreshPending;
    private boolean needRefreshAction;
    /**
     * Track info dialog contents, kept in fields and in the saved bundle so the dialog can be
     * rebuilt with the same text and scroll offset after the activity is recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null while the progress dialog is up. Preparing
     * the progress dialog reads it, and a null value there makes the dialog remove itself.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask metadataTask;
    /**
     * URL of the last live stream whose metadata came back empty; isNewHtml refuses another fetch
     * for exactly that URL. It is saved in the bundle under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Connection to AudioService: on connect it stores the service, refreshes the seek bar,
     * reconciles which playlist the service holds and, when pendingAutoPlay is set, starts the
     * first track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // The binder is cast to ServiceBinder and its reference is cast to AudioService, so
            // the service has to hand back that binder type.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            updateSeekBar();

            // Reconnecting while the service is paused on this playlist restarts the blinking time
            // label that marks the paused state.
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) { startBlink(); }

            if (playlist != null && audioService != null) {

                Playlist playingPlaylist = audioService.getPlaylist();

                // An absent or empty service playlist is replaced by this one with auto-play off
                // and nothing started; a matching one is adopted instead so the list and the
                // service share one instance and its current index.
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                else if (playlist.matches(playingPlaylist)) {
                    // After adoption the adapter is pointed at the service's instance so row
                    // updates follow the index the service moves.
                    playlist = playingPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playingPlaylist);
                    }
                }

                // When auto-play was requested, the first track starts only now that the service
                // is known, and the flag is cleared so it fires once.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators are redrawn last so they show the saved modes after any playlist swap
            // above.
            applyModes();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; on connect it loads the cache index from
     * Audio162595_cache.dat, and on disconnect it drops cacheHandle along with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;

            cacheService.loadCache("Audio162595_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
        }
    };
    /**
     * Blink callback run by BlinkTimer while playback is paused; it does nothing until
     * currentTimeView has been looked up by setCurrentTime.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) { currentTimeView.setVisibility(View.VISIBLE); }
                else { currentTimeView.setVisibility(View.INVISIBLE); }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reads the service position once per run and mirrors it into the seek bar and current-time
     * label; the reposting keeps it running only while the service plays, so pausing or stopping
     * ends the polling without an explicit remove.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {

                int currentPosition = audioService.getPosition();
                // A position of -1 means the service has none; the bar is given that value as is
                // while the label shows 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(formatTime(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                // repeat for as long as the media service keeps playing

                if (audioService.isPlaying()) { seekBar.postDelayed(this, 1000); }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio162595_activity_title);

        return title;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Lower-cases the activity type and appends _event: Audio becomes audio_event.
     */
    private static String getEventName() {
        String eventType = "Audio";
        return eventType.toLowerCase() + "_event";
    }

    /**
     * Receives the toolbar's palette swatch; -1 means none, so the controls bar keeps its color.
     * The text color still goes to applyTheme, where -1 makes it fall back to the toolbar theme's
     * primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsBar != null) {
                musicControlsBar.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the controls, reads saved dialog and permission state, then either asks the manager
     * to load an expandable playlist or builds a fixed one from resource arrays at once. The
     * bundle is read before the load decision because an open or pending track info dialog changes
     * the age limit passed to requestPlaylistLoad.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio162595_activity_title);

        // The music controls layout is inflated into the ViewStub; NO_ID leaves the inflated root
        // with the id its own layout gives it, and an inflate that returns null hides the
        // placeholder.
        ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.music_controls);
            placeholder.setInflatedId(View.NO_ID);
            View inflatedView = placeholder.inflate();
            if (inflatedView == null) {
                placeholder.setVisibility(View.GONE);
            }
        }

        // UI references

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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler and its linear layout manager are ready before any playlist exists;
        // refreshList later attaches the adapter and scrolls to the saved row.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; the theme name from this id is the fallback share text when nothing
        // describes the track.
        if (themeId == -1) { themeId = ThemeHelper.getThemeId(this); }

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as restoring when a fetch was in flight or the info dialog was
            // open; either case later forces a zero age limit on the playlist load.
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Going through setTrackTitle stores the text again in statusText and shows it if the
            // title view can be found.
            if (statusText != null) { setTrackTitle(statusText); }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }

        pendingAutoPlay = false;

        // If the manager is not already loading, the expandable check picks between a
        // manager-driven load and a playlist built here; if it is loading, only the flags are set
        // and the refresh spinner is shown while expansion runs.
        if (!Audio162595_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio162595_track_types, R.array.Audio162595_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: a fresh start gives 86400000, so a saved playlist up to 24 hours old is
                // accepted; with the info dialog open or being restored the limit becomes 0.
                long maxDataAge = (!showingTrackInfo && !restoringTrackInfo)
                        ? DEFAULT_PLAYLIST_MAX_AGE_MILLISECS : 0L;
                requestPlaylistLoad(maxDataAge);
            }

            else {
                // A non-expandable playlist is built synchronously from the files, titles,
                // descriptions and types arrays with the saved shuffle and repeat modes, and shown
                // straight away through refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio162595/playlist_593566_417767_162595";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                        R.array.Audio162595_track_files,
                        R.array.Audio162595_track_titles,
                        R.array.Audio162595_track_descriptions,
                        R.array.Audio162595_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = loadShuffleMode();
                trackExpander.repeatMode = loadRepeatMode();
                trackExpander.className = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        }

        else {
            // During a running load the saved expandable flag is trusted after recreation; only a
            // fresh start recomputes it and ties needRefreshAction to it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio162595_track_types, R.array.Audio162595_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio162595_PlaylistManager.isExpanding(this)) { showRefreshItem(); }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adContentLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) { displayRotation = display.getRotation(); }

        // -1 makes applyTheme take the accent from the toolbar theme attribute rather than from a
        // swatch.
        applyTheme(-1); }

    /**
     * Positions and durations from the service are milliseconds; TimeFormatter turns them into the
     * labels.
     */
    private static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Creates the two managed dialogs and leaves any other id to the superclass. The info dialog
     * is created once and onPrepareDialog refills it each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the text
                // views and the scroll view inside it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                 @Override
                                 public final void onClick(DialogInterface dialog, int which) {
                                     // Both OK and cancel clear showingTrackInfo, so the dialog is
                                     // neither refilled nor saved as open afterwards.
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
            }
            break;

            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate dialog shown while metadata loads; the fetch itself is started by
                // onPrepareDialog, not here.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                             @Override
                             public final void onCancel(DialogInterface dialog) {

                                 // Cancelling stops the running task and clears the pending item;
                                 // removeDialog discards the dialog so the next request builds a
                                 // new one. With no task the cancel leaves the fields as they are.
                                 if (metadataTask != null) {
                                     metadataTask.cancel(true);
                                     metadataTask = null;
                                     pendingTrackItem = null;
                                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                                 }
                             }
                        });
            }
            break;

            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    /**
     * For the info dialog it copies the stored fields into the views; for the progress dialog it
     * starts the metadata fetch. Because the fetch starts here, it also restarts after recreation,
     * when pendingTrackItem came back from the bundle.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            // Filled only while showingTrackInfo is set. Each field below has a heading, a divider
            // and a text view that are all shown for a non-empty value and all hidden otherwise,
            // so empty fields leave no blank rows; a missing title shows the no-title text
            // instead.
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistText != null) { artistText.setVisibility(View.GONE); }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumText != null) { albumText.setVisibility(View.GONE); }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearText != null) { yearText.setVisibility(View.GONE); }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the saved scroll position once laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // post defers the scroll until after the pending layout; an immediate
                        // scrollTo would be clamped to the content height from before the new text
                        // was set.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                }
            }
        }

        else if (id == DIALOG_GETTING_TRACK_INFO) {

            // A null pending item means the fetch already finished or was cancelled; the dialog is
            // removed through a posted message so the removal runs after this prepare call
            // returns.
            final AudioItem audioItem = pendingTrackItem;

            if (audioItem != null) {

                // Live streams fetch stream metadata from their URL, unless that URL is the last
                // one that came back empty, in which case the info dialog opens at once with empty
                // metadata.
                if (audioItem.type.isLiveStream()) {

                    if (isNewHtml(audioItem.url)) {
                        pendingTrackItem = audioItem;
                        MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public final void onMetadataLoaded(TrackMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(listener);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.url});
                    }

                    else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                }

                else {
                    // Local and remote files go through a TrackInfoListener; the chosen task is
                    // stored in metadataTask so cancelling the progress dialog can stop it.
                    pendingTrackItem = audioItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            // The file's tags are not shown: the dialog gets no stream metadata.
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    };

                    // Asset tracks are opened from the app's assets, under the playlist folder
                    // when one is set.
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataTask = assetTask;
                        try {
                            String fileName = audioItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder tracks with url a.mp3 gives tracks/a.mp3; a null or
                            // empty folder leaves a.mp3.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(audioItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }

                    else {
                        // Any other track has its info fetched from its URL by RemoteMetadataTask.
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.url});
                    }
                }
            }

            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Fills the dialog fields from the item and, when present, the stream metadata. Artist, album
     * and year are set to empty on every path, so those rows stay hidden; the description always
     * comes from the item.
     */
    private void setTrackInfo(AudioItem audioItem, TrackMetadata metadata) {

        // The shared empty instance is compared by reference, so only metadata that a fetch
        // actually produced counts.
        boolean haveMetadata = metadata != null && metadata != TrackMetadata.empty();

        if (haveMetadata) {
            // The listener block joins online or offline status, current and unique listeners,
            // peak, maximum and bitrate, one per line, each from a formatted string resource.
            String newLine = System.getProperty("line.separator");

            // combine description and song title
            if (metadata.getSongTitle().length() > 0) {
                // Example: item title Station with song Track gives Station, two line separators,
                // then Track, so the song sits below a blank line.
                trackInfoTitle = audioItem.title + newLine + newLine + metadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            // listener stats
            trackInfoShoutcast =
                    ((metadata.online != 0)
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    + newLine
                    + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)
                    + newLine
                    + getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)
                    + newLine
                    + getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)
                    + newLine
                    + getString(R.string.metadata_bitrate,
                            metadata.bitrate);
        } else {
            // Without metadata the title is the item title and the empty stream text hides that
            // row.
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        // clear others
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        // get description from audio item object
        trackInfoDescription = audioItem.description; }

    /**
     * Every fetch result and error path ends here; the fields are cleared at once, and the dialog
     * work is posted to the handler created with the activity so it runs after the current call
     * returns.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                         @Override
                         public final void run() {

                             // The progress dialog is removed before the info dialog is shown, and
                             // the scroll offset starts at the top for fresh info.
                             removeDialog(DIALOG_GETTING_TRACK_INFO);

                             setTrackInfo(audioItem, metadata);

                             trackInfoScrollY = 0;
                             showingTrackInfo = true;
                             showDialog(DIALOG_TRACK_INFO);

                             // An empty result for a live stream records its URL so isNewHtml
                             // skips fetching it again; a later success for some other URL does
                             // not clear the record.
                             if (audioItem.type.isLiveStream() && metadata == TrackMetadata.empty()) {
                                 lastBadHtml = audioItem.url;
                             }
                         }
                    });
        }
    }

    /**
     * True only when a cache service exists, the tag is non-empty and a file exists at the path
     * the service gives for that tag.
     */
    private boolean isCachedOnDisk(String cacheTag) {
        return (cacheService == null || cacheTag == null || cacheTag.length() <= 0)
               ? false
               : new File(cacheService.getFilePath(cacheTag)).exists();
    }

    /**
     * Any non-null URL is new unless it equals the last URL whose stream metadata came back empty;
     * null is never new.
     */
    private boolean isNewHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) { return true; }
        return false;
    }

    /**
     * Reads the play mode, binds to AudioService once, and registers the three receivers; onStop
     * undoes each step. The null checks on the receiver fields keep a second onStart from
     * registering twice.
     */
    @Override
    protected void onStart() {
        super.onStart(); playerType = PodcastPreferences.getPlayMode(this);

        // if we have not detected an already bound service
        if (!serviceBound && !serviceBinding) {
            // mark service as binding
            serviceBinding = true;
            // bind to service
            Intent intent = new Intent(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The bind intent carries player type 0, the same value onClick sends with play
            // requests.
            intent.putExtra(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE",
                    0); bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // create a receiver for audio player status information

        if (audioReceiver == null) {
            // Audio status filter covering state, now-playing text, position, track and error
            // broadcasts; the receiver acts on them only while the service plays this playlist.
            IntentFilter audioFilter = new IntentFilter(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            audioFilter.addAction(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            audioFilter.addAction(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            audioFilter.addAction(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) { registerAppReceiver(audioReceiver, audioFilter); }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // create a receiver for playlist retrieval status information

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162595.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162595.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162595.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, playlistFilter);
            }
        }

        // With no known service this only disables the bar; onServiceConnected calls it again once
        // the service arrives.
        updateSeekBar();
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected void onResume() { super.onResume();
    }

    /**
     * When returning from stopped, an expandable playlist is refreshed from the manager's status:
     * EXPANDED triggers another expansion and SAVED a load with the 24-hour limit; any other
     * status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status =
                Audio162595_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) { expandPlaylist(); }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(
                    DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved modes before the menu shows; a repeat mode
     * outside the three known ones checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode menuRepeatMode;
        Playlist.ShuffleMode menuShuffleMode;

        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleMenuSub = shuffleMenu.getSubMenu();
            if (shuffleMenuSub != null) {
                menuShuffleMode = loadShuffleMode();
                int menuItemId = menuShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleMenuSub.findItem(menuItemId);
                if (menuItem != null) { menuItem.setChecked(true); }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatMenuSub = repeatMenu.getSubMenu();
            if (repeatMenuSub != null) {
                menuRepeatMode = loadRepeatMode();
                int menuItemId;
                switch (menuRepeatMode) {
                    case OFF: menuItemId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: menuItemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: menuItemId = R.id.repeat_mode_all; break;
                    default: menuItemId = R.id.repeat_mode_off; break;
                }
                MenuItem repeatItem = repeatMenuSub.findItem(menuItemId);
                if (repeatItem != null) { repeatItem.setChecked(true); }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the scroll row, playback state and current track each time the screen pauses.
     */
    @Override
    protected void onPause() {
        super.onPause(); saveListState(); retainingInstance = false;

    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Releases what onStart acquired. The playlist save is skipped while the manager is already
     * saving, and a running cache sync is cancelled.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio162595_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still pending; both flags are reset so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Dropping these cached views makes setTrackTitle and updateSeekBar look them up again
        // next time.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * Stops blinking, cancels any metadata task and forgets the service; the binding itself was
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Saves the state onCreate reads back. The scroll offset is taken from the live scroll view
     * and written only while the info dialog shows; otherwise the key is absent and onCreate reads
     * the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingTrackItem != null) {
            bundle.putParcelable(
                    "GettingTrackInfo", pendingTrackItem);
        }

        bundle.putString(
                "LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
        bundle.putInt("PendingRequestCode", pendingRequestCode);
        bundle.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Handles the options menu. The shuffle entries leave handled false, so they also reach the
     * superclass; repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Share text prefers what the service is playing; without a service track it describes
            // the local current item, and if both give nothing it falls back to listening to the
            // theme name.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // Empty text and the no-track string are skipped, so only a real title becomes
                    // the listening text.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(
                                R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    // A remote item adds its URL after a space. Example: title X with remote URL u
                    // gives the listening text for X, a space, then u.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = describeTrack(audioItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(
                            R.string.listening_to,
                            ThemeHelper.getThemeName(this, themeId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            // Refresh saves the scroll row first, then asks the manager to expand the playlist
            // again and expands the refresh action view.
            case R.id.refresh:
                saveListState();
                expandPlaylist(); handled = true; getEventName();

                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Stop is sent as a start intent with the service's stop action rather than a direct
            // call.
            case R.id.stop:
                if (audioService != null)
                {
                    startService(
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                handled = true;
                break;
        }

        // Any entry not marked handled, including the shuffle entries, is offered to the
        // superclass.
        if (handled == false) { handled = super.onOptionsItemSelected(item); }

        return handled;
    }

    /**
     * Routes taps on the transport and indicator buttons. Play, pause and stop go to the service
     * through start intents; previous and next go to the service only when it plays this playlist,
     * otherwise they move the local current index.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            int id = view.getId();


            if (id == R.id.play) {

                // start the audio service

                if (audioService != null) {
                    // Play hands this playlist to the service before the intent, so the service
                    // plays what the list shows.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // The track index is the list's current index, or 0 when there is no playlist.
                    intent.putExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (id == R.id.pause) {

                // pause audio service playback

                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.stop) {

                // stop audio service playback

                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.prev) {

                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }

                else {
                    // Without playback on this playlist, previous and next only move the local
                    // selection and redraw every row.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) { adapter.notifyDataSetChanged(); }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (id == R.id.next) {

                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }

                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) { adapter.notifyDataSetChanged(); }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between sequential and shuffle, reading the
                // current mode from preferences and toasting the new one.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }

                else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles off, one track, all tracks, then back to off.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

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
                }
            }
        }
    }

    /**
     * Sends the track at itemIndex to SetRingtoneService together with the playlist folder and the
     * RingtoneManager type. It needs mounted external storage, a playlist and a valid index; live
     * streams are refused with a message naming the sound type.
     */
    private void setAsSound(int itemIndex, int ringtoneType) {

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {

                // An invalid index gives null and the could-not-get-item message rather than an
                // exception.
                AudioItem audioItem = (playlist.isValidIndex(itemIndex))
                        ? playlist.getItem(itemIndex)
                        : (AudioItem)null;

                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }

                    else if (isPhoneUnavailable() || ringtoneType != 1) {

                        // A type other than ringtone (value 1) is always sent; a ringtone is sent
                        // only when isPhoneUnavailable returns true, otherwise the on-wifi message
                        // is shown.
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);

                        intent.putExtra(
                                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM",
                                audioItem);

                        intent.putExtra(
                                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);

                        intent.putExtra(
                                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                        startService(intent);
                    }
                    else {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }

                else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }

            else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }

        else {
            // getTypeName throws for types other than the three RingtoneManager ones; every caller
            // here passes one of those three.
            String message = getString(
                    R.string.unable_to_set_no_external_storage,
                    getTypeName(ringtoneType));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Row taps start the tapped track; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int itemIndex) {

        if (itemIndex >= 0) {
            playTrack(itemIndex);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a row; each entry stores the row index as its item id. Track
     * info is offered only when the item exists, and the ringtone entry only when
     * isPhoneUnavailable returns true.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {

        if (playlist != null && playlist.isValidIndex(itemIndex)) {

            // get the selected track

            AudioItem audioItem = playlist.getItem(itemIndex);

            if (audioItem != null) {

                // show track title and permit track info
                menu.setHeaderTitle(audioItem.title);
                menu.add(
                        CONTEXT_MENU_TRACK_INFO_GROUP_ID,
                        itemIndex,
                        0,
                        R.string.audio_context_menu_track_info);
            }

            else {
                menu.setHeaderTitle(
                        R.string.audio_context_menu_title);
            }

            if (allowRingtone == true) {
                if (isPhoneUnavailable()) {
                    menu.add(
                            CONTEXT_MENU_SET_RINGTONE_GROUP_ID,
                            itemIndex,
                            0,
                            R.string.audio_context_menu_ringtone);
                }
            }

            if (allowNotification == true) {
                menu.add(
                        CONTEXT_MENU_SET_NOTIFICATION_SOUND_GROUP_ID,
                        itemIndex,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarm == true) {
                menu.add(
                        CONTEXT_MENU_SET_ALARM_SOUND_GROUP_ID,
                        itemIndex,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                menu.add(
                        CONTEXT_MENU_SHARE_GROUP_ID,
                        itemIndex,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the track index from the item id and dispatches on the group id. An id of -1 or an
     * unknown group goes to the superclass; every other group counts as handled even when its own
     * guards skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = false;
        int groupId;
        int itemIndex;
        itemIndex = item.getItemId();

        if (itemIndex != -1) {

            groupId = item.getGroupId();

            switch (groupId) {

                // Track info stores the item and shows the progress dialog; onPrepareDialog then
                // starts the fetch.
                case CONTEXT_MENU_TRACK_INFO_GROUP_ID:

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            boolean isLiveStream = audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Setting a sound takes up to two steps: write-settings first, through the system
                // screen when it is missing, then the storage permission, after which setAsSound
                // runs.
                case CONTEXT_MENU_SET_RINGTONE_GROUP_ID:

                    if (allowRingtone) {

                        if (canWriteSettings()) {
                            startStoragePermissionRequest(
                                    PERMISSIONS_REQUEST_WRITE_RINGTONE,
                                    itemIndex);
                        }

                        else {
                            showWriteSettingsPermission(
                                    PERMISSIONS_REQUEST_WRITE_RINGTONE,
                                    itemIndex);
                        }
                    }

                    break;

                case CONTEXT_MENU_SET_NOTIFICATION_SOUND_GROUP_ID:

                    if (allowNotification) {

                        if (canWriteSettings()) {

                            startStoragePermissionRequest(
                                    PERMISSIONS_REQUEST_WRITE_NOTIFICATION_SOUND,
                                    itemIndex);
                        }

                        else {
                            showWriteSettingsPermission(
                                    PERMISSIONS_REQUEST_WRITE_NOTIFICATION_SOUND,
                                    itemIndex);
                        }
                    }

                    break;
                case CONTEXT_MENU_SET_ALARM_SOUND_GROUP_ID:

                    if (allowAlarm) {

                        if (canWriteSettings()) {

                            startStoragePermissionRequest(
                                    PERMISSIONS_REQUEST_WRITE_ALARM_SOUND,
                                    itemIndex);
                        }

                        else {
                            showWriteSettingsPermission(
                                    PERMISSIONS_REQUEST_WRITE_ALARM_SOUND,
                                    itemIndex);
                        }
                    }

                    break;

                // Share builds the same description as the toolbar share but for the pressed row,
                // and falls back to the theme name when it is empty.
                case CONTEXT_MENU_SHARE_GROUP_ID:

                    if (allowShare) {

                        String content = null;
                        Intent shareIntent = null;

                        // get the selected item

                        if (playlist != null) {

                            // create the sharing content

                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {

                                content = describeTrack(audioItem);
                            }
                            else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                break;
                            }
                        }

                        else {
                            Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                            break;
                        }

                        // content is non-null here because both paths that leave it null exit the
                        // switch through break.
                        if (content.length() == 0) {

                            String themeName =
                                    ThemeHelper.getThemeName(this, themeId);

                            content = getString(
                                    R.string.listening_to,
                                    themeName);
                        }

                        shareIntent = new Intent(
                            android.content.Intent.ACTION_SEND);

                        shareIntent.setType("text/plain");

                        shareIntent.putExtra(
                            android.content.Intent.EXTRA_TEXT,
                            content);

                        startActivity(shareIntent);
                    }

                    handled = true;
                    break;

                // Caching downloads the item through the cache service when present, or sends a
                // DOWNLOAD intent with autoplay true; live streams and non-cacheable items are
                // skipped.
                case CONTEXT_MENU_CACHE_GROUP_ID:

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isCacheable() &&
                                !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(
                                        audioItem.url,
                                        false,
                                        true);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                cacheIntent.putExtra(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                        audioItem.url);

                                cacheIntent.putExtra(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
                                        true);

                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    handled = true;
                    break;

                // Same as caching, but the intent path sends autoplay false and the direct call
                // passes false as its third argument.
                case CONTEXT_MENU_DOWNLOAD_GROUP_ID:

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isCacheable() &&
                                !audioItem.type.isLiveStream()) {
                            if (cacheService != null)
                            {
                                cacheService.download(
                                        audioItem.url,
                                        false,
                                        false);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                cacheIntent.putExtra(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                        audioItem.url);

                                cacheIntent.putExtra(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
                                        false);

                                startService(cacheIntent);
                            }
                        }
                    }

                    break;

                // Cancelling needs a live cache service; there is no intent path for it.
                case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID:

                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }

                    break;

                // Play and resume both start the row's track through playTrack.
                case CONTEXT_MENU_PLAY_GROUP_ID: {
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                } break;

                case CONTEXT_MENU_RESUME_GROUP_ID: {
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                } break;

                // Pause and stop act only when the service holds a matching playlist and this row
                // is its current track; auto-play is turned off before the intent goes out.
                case CONTEXT_MENU_PAUSE_GROUP_ID: {

                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentPlaylist = playlist.matches(
                            audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);

                        if (isCurrentPlaylist)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                        }
                    }
                }

                break;

                case CONTEXT_MENU_STOP_GROUP_ID: {

                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentPlaylist = playlist.matches(
                            audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);

                        if (isCurrentPlaylist)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                        }
                    }
                }

                break;

                // Clearing resets the stored progress for this row's URI to 0; when it is the
                // current track of the service's playlist the service also seeks to the start. The
                // list is redrawn when either branch ran.
                case CONTEXT_MENU_CLEAR_CACHE_GROUP_ID:

                    if (audioService != null && playlist != null)
                    {
                        int countDeleted = 0;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }

                            ++countDeleted;
                        }

                        else if (cacheService != null)
                        {
                            ++countDeleted;

                            cacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }

                        if (countDeleted != 0)
                        {
                            RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                // Deleting calls the cache service directly when present, or sends a DELETE intent
                // with the item URL.
                case CONTEXT_MENU_DELETE_GROUP_ID:

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(audioItem.url);
                            }

                            else {
                                Intent cacheIntent = new Intent(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                                cacheIntent.putExtra(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                    audioItem.url);

                                startService(cacheIntent);
                            }
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        }

        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Handles only the write-settings return: if writing is now allowed the pending sound request
     * moves on to the storage check, otherwise it is dropped. Every result still reaches the
     * superclass.
     */
    @Override
    protected void onActivityResult(
        int requestCode,
        int resultCode,
        Intent data)
    {
        switch (requestCode) {

            // system ringtone, notification and alarm database

            case PERMISSIONS_REQUEST_WRITE_SETTINGS:

                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        startStoragePermissionRequest(
                                pendingRequestCode,
                                pendingTrackIndex);
                    }
                }

                else {
                    clearPendingRequest();
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inflates the options menu, pins share as an always-shown action with its icon, and keeps or
     * removes refresh by needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean superResult = true;

        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction == true) {
                MenuItem menuItem = menu.findItem(R.id.share);
                if (menuItem != null) {
                        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                if (menuItem != null) {
                        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                        menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
        }

        else { menu.removeItem(R.id.share); }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            // A refresh requested before the menu existed is applied now that refreshItem is set.
            if (refreshPending) { showRefreshItem(); }
        }

        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        superResult = super.onCreateOptionsMenu(menuInflater, menu, false);

        return superResult;
    }

    /**
     * A grant in the first result runs setAsSound with the stored track index and the type for the
     * code; a denial does nothing. The pending request is cleared after every result, including
     * codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String permissions[],
        int[] grantResults)
    {
        switch (requestCode) {

            case PERMISSIONS_REQUEST_WRITE_RINGTONE: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex,
                               RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case PERMISSIONS_REQUEST_WRITE_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex,
                               RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case PERMISSIONS_REQUEST_WRITE_ALARM_SOUND: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex,
                               RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult(
                    requestCode,
                    permissions,
                    grantResults);
            }
            break;
        }

        clearPendingRequest();
    }

    /**
     * Records the request, then sets the sound at once if storage writing is already granted; if a
     * rationale is due it asks for confirmation first, and otherwise it requests the permission
     * directly, leaving onRequestPermissionsResult to finish.
     */
    private void startStoragePermissionRequest(
        final int permissionCode,
        final int itemIndex)
    {
        pendingRequestCode = permissionCode;
        pendingTrackIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            switch (permissionCode) {

                case PERMISSIONS_REQUEST_WRITE_RINGTONE: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

                case PERMISSIONS_REQUEST_WRITE_NOTIFICATION_SOUND: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

                case PERMISSIONS_REQUEST_WRITE_ALARM_SOUND: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Cleared right after the direct call because no permission callback will follow on
            // this path.
            clearPendingRequest();
        }

        else if (
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            android.content.DialogInterface.OnClickListener listener =
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(
                        DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The confirm button takes the code from pendingRequestCode, the
                                // value stored at the top of this method.
                                ActivityCompat.requestPermissions(
                                    Audio162595.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            }
                            break;

                            default: {
                                clearPendingRequest();
                            }
                            break;
                        }
                    }
                };

            showConfirmDialog(
                getString(R.string.file_save_permission_request),
                listener,
                new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(DialogInterface dialog) {
                         clearPendingRequest();
                     }
                });
        }

        else {
            ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                permissionCode);
        }
    }

    /**
     * Stores the request and asks the user to open the system write-settings screen for this
     * package; its result returns to onActivityResult. Cancel or dismiss clears the request.
     */
    private void showWriteSettingsPermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;

        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {

                 @Override
                 public final void onClick(
                     DialogInterface dialog, int which) {
                     switch (which) {
                         case DialogInterface.BUTTON_POSITIVE: {
                             Intent intent = new Intent(
                                 Settings.ACTION_MANAGE_WRITE_SETTINGS);
                             intent.setData(Uri.parse(
                                 "package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                             startActivityForResult(
                                 intent,
                                 PERMISSIONS_REQUEST_WRITE_SETTINGS);
                         }
                         break;

                         default: {
                             clearPendingRequest();
                         }
                         break;
                     }
                 }
            };

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            listener,
            new DialogInterface.OnCancelListener() {
                 @Override
                 public final void onCancel(DialogInterface dialog) {
                     clearPendingRequest();
                 }
            });
    }

    private void clearPendingRequest() {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the text in statusText, which is saved across recreation, and shows it once the title
     * view is found; the view is looked up once and cached.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) { trackTitleView.setText(title); }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) { currentTimeView.setText(time); }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) { totalTimeView.setText(time); }
    }

    /**
     * Looks up the seek bar on every call, then fills and enables it only when the service plays
     * this playlist: max is the duration, position and total time go to the labels, and a listener
     * seeks on user drags. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached;
                    // playTrack and onStop drop the cache to force this.
                    if (trackTitleView == null) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalDuration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (totalDuration != -1) {
                        setTotalTime(formatTime(totalDuration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Polling starts only while playing; progressRunnable keeps itself going from
                    // there.
                    if (audioService.isPlaying()) { seekBar.postDelayed(progressRunnable, 1000); }
                }

                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                     @Override
                     public final void onStartTrackingTouch(SeekBar seekBar) { }

                     @Override
                     public final void onProgressChanged(
                         SeekBar seekBar,
                         int progressValue,
                         boolean fromUser)
                     {
                         // Only user drags seek, and the service is moved only when it plays this
                         // playlist; the label follows the drag either way.
                         if (fromUser) {
                             if (audioService != null) {
                                 if (isPlayingCurrentPlaylist()) {
                                     audioService.seekTo(progressValue);
                                 }
                                 setCurrentTime(formatTime(progressValue));
                             }
                         }
                     }

                     @Override
                     public final void onStopTrackingTouch(SeekBar seekBar) {
                     }
                 });

                // The buttons are updated only on the enabled path, since a disabled bar means
                // this playlist is not playing.
                updatePlayPauseButtons(audioService.isPlaying());
            }

            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Pause shows only when playing is true and the service holds this playlist; otherwise play
     * shows, so one of the two is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean showPauseButton =
            playing && isPlayingCurrentPlaylist();

        // show play button if playback is idle

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) { playButton.setVisibility(View.GONE); }
            else { playButton.setVisibility(View.VISIBLE); }
        }

        // show pause button if playback is active

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) { pauseButton.setVisibility(View.VISIBLE); }
            else { pauseButton.setVisibility(View.GONE); }
        }
    }

    /**
     * Shuffle on re-tints the current drawable in the accent color; any other mode also sets the
     * plain shuffle drawable and tints it muted.
     */
    private void showShuffleIcon(Playlist.ShuffleMode shuffleMode) {

        ImageButton shuffleButton =
            (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {

            switch(shuffleMode) {

                case SHUFFLE: {
                    shuffleButton.setColorFilter(
                        accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default: {
                    shuffleButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(
                        mutedColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and the service's playlist, shuffling when the mode
     * is SHUFFLE, then redraws the icon, saves the mode name under PLAYLIST_MODE and shows the
     * optional message.
     */
    private void setShuffleMode(
        Playlist.ShuffleMode shuffleMode,
        String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching back to sequential does not reorder the list here; only SHUFFLE calls
            // shuffle.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) { playlist.shuffle(); }
        }

        Playlist playingPlaylist = null;
        if (audioService != null) { playingPlaylist = audioService.getPlaylist(); }

        if (playingPlaylist != null)
        {
            playingPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shufflePlaylistBecauseNotIdentical = true;
                if (playlist != null) {
                    shufflePlaylistBecauseNotIdentical =
                        !playingPlaylist.hasSameOrder(playlist);
                }
                // The service's playlist is shuffled only when hasSameOrder says it differs from
                // the local one, so a shared instance isn't shuffled twice.
                if (shufflePlaylistBecauseNotIdentical) {
                    playingPlaylist.shuffle(); }
            }
        }

        showShuffleIcon(shuffleMode);

        SharedPreferences preferences =
            getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(
                    "PLAYLIST_MODE", shuffleMode.name());

                // commit stores the value before returning, so a following loadShuffleMode reads
                // the new mode.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf throws IllegalArgumentException for a
     * stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences =
            getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            String savedShuffleMode = preferences.getString(
                "PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(savedShuffleMode);
        }

        // The playlist and service fallbacks run only when no preferences object came back.
        if (shuffleMode == null) {

            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }

            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }

            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * OFF and unknown modes show the plain repeat icon muted; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the accent color.
     */
    private void showRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView repeatButton =
            (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch(repeatMode) {

                case OFF: {
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                        mutedColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ONE_TRACK: {
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(
                        accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                        ThemeUtils.getAttrColor(
                            this,
                            R.attr.colorPrimary));
                    repeatButton.setColorFilter(
                        accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default: {
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                        mutedColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Sets the mode on the service and the local playlist, redraws the icon and saves the name
     * under REPEAT_MODE; the service gets it through its own setter rather than through its
     * playlist.
     */
    private void setRepeatMode(
        Playlist.RepeatMode repeatMode,
        String message)
    {

        if (audioService != null) { audioService.setRepeatMode(repeatMode); }
        if (playlist != null) { playlist.repeatMode = repeatMode; }

        showRepeatIcon(repeatMode);

        SharedPreferences preferences =
            getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(
                    "REPEAT_MODE", repeatMode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; valueOf throws for an unknown name, and the fallbacks
     * run only without a preferences object.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences =
            getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            String savedRepeatMode = preferences.getString(
                "REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(savedRepeatMode);
        }

        if (repeatMode == null) {

            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }

            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }

            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Moves the local current index, then plays only when the adapter has an item at that index
     * and a service exists: it hands over the playlist, sends a play intent with the index, then
     * binds or refreshes the seek bar.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) { playlist.setCurrentIndex(trackIndex); }

        AudioItem audioItem;

        // The item is read through the adapter, so before refreshList has attached one nothing
        // plays even though the index moved.
        PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null) {
            audioItem = adapter.getItem(
                trackIndex);
        }

        else {
            audioItem = null;
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            intent.putExtra(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
                    trackIndex);

            startService(intent);

            // Clearing the cached title view lets the next updateSeekBar take the title from the
            // service.
            trackTitleView = null;

            // When not yet bound the play intent is reused for binding, and onServiceConnected
            // refreshes the seek bar later.
            if (!serviceBound) {
                serviceBinding = true;

                bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            }

            else { updateSeekBar(); }
        }
    }

    /**
     * Reuses one Toast so fast mode changes replace the shown text instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Saves the first fully visible row, the playback state name and the current track index to
     * this activity's private preferences; refreshList reads listIndex back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, stored as 0 so the list reopens at the top.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    /**
     * True when both exist and the service's playlist matches this one by Playlist.matches; most
     * UI updates and every branch of the audio receiver depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(
                        audioService.getPlaylist());
    }

    /**
     * From API 23 on, Settings.System.canWrite decides; earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    /**
     * True when no telephony service is present or the phone type is anything other than
     * PHONE_TYPE_NONE.
     */
    private boolean isPhoneUnavailable() {
        TelephonyManager telephony =
            (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return telephony == null
               || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds a fresh playlist with this screen's id and saved modes, places it in the manager's
     * shared slot, and sends EXPAND with the four resource array ids and the JSON file name,
     * SAVE_AFTER_EXPANDING set to true.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162595.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio162595_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio162595/playlist_593566_417767_162595";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();

        Audio162595_PlaylistManager.setCurrentPlaylist(
            expander.build());

        intent.putExtra(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio162595_track_files);

        intent.putExtra(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio162595_track_titles);

        intent.putExtra(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio162595_track_descriptions);

        intent.putExtra(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio162595_track_types);

        intent.putExtra(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
            "Audio162595_playlist.json");

        intent.putExtra(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);

        // The refresh spinner stays expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // arrives.
        showRefreshItem();
    }

    /**
     * Asks the manager to load the playlist from the JSON file within the given age; the reply
     * comes as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expansion.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162595.PlaylistManager.action.LOAD",
            null,
            this,
            Audio162595_PlaylistManager.class);

        intent.putExtra(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
            "Audio162595_playlist.json");

        intent.putExtra(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);

        startService(intent);
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist, scrolls
     * to the saved row, and handles a pending auto-play.
     */
    private void refreshList() {
        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio162595));
            }

            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) { adapter.setPlaylist(playlist); }
            }

            SharedPreferences preferences =
                getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) { layoutManager.scrollToPosition(index); }
            }

            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                boolean shouldPlay = false;

                // && binds tighter than ||, so this reads stopped, or paused on a different
                // playlist. Example: paused on this same playlist does not restart playback.
                if (audioService.isStopped() ||
                    audioService.isPaused() &&
                    !samePlaylist)
                {
                    shouldPlay = true;
                }

                if (shouldPlay) { playTrack(0); }

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Puts the playlist in the manager's shared slot and asks it to save to the JSON file; onStop
     * and PLAYLIST_LOADED both call this.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162595.PlaylistManager.action.SAVE",
            null,
            this,
            Audio162595_PlaylistManager.class);

        intent.putExtra(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
            "Audio162595_playlist.json");

        Audio162595_PlaylistManager.setCurrentPlaylist(
            playlist);

        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name for the storage and live-stream messages.
     */
    private String getTypeName(int requestType) {

        switch(requestType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }

            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
        }

        throw new IllegalArgumentException("Invalid type: " + requestType);
    }

    /**
     * Before the menu has made refreshItem, the request is kept in refreshPending and applied in
     * onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }

        else { refreshPending = true; }
    }

    /**
     * Collapses the refresh action view and forgets any request kept for later.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshPending = false;
    }

    /**
     * Builds share text: the title, then artist, album and year in parentheses joined by commas,
     * then the URL for remote items. Example: title T, artist A, year Y, no album, remote URL u
     * gives T (A, Y) u inside the listening text.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";

        // compose a string describing the audio track
        if (audioItem != null) {

            String trackTitle = audioItem.title;

            // show artist, album and year if available
            if (trackTitle != null && trackTitle.length() > 0) {
                boolean haveAlbum, haveArtist, haveYear;
                String artistString = audioItem.artist;
                String albumString = audioItem.album;
                String yearString = audioItem.year;

                haveArtist = artistString != null && artistString.length() > 0;
                haveAlbum = albumString != null && albumString.length() > 0;
                haveYear = yearString != null && yearString.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    trackTitle += " (";
                    if (haveArtist) {
                        trackTitle += artistString;
                        if (haveAlbum) {
                            trackTitle += ", " + albumString;
                        }
                        if (haveYear) {
                            trackTitle += ", " + yearString;
                        }
                    }
                    else if (haveAlbum) {
                        trackTitle += albumString;
                        if (haveYear) {
                            trackTitle += ", " + yearString;
                        }
                    }
                    else if (haveYear) {
                        trackTitle += yearString;
                    }
                    trackTitle += ")";
                }

                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.url;
                }

                description = trackTitle;
            }

            // use the filename if track title is not available

            else {
                // Without a title the item URL alone is described.
                String fileName = audioItem.url;
                if (fileName != null && fileName.length() > 0) {
                    description = audioItem.url;
                }
            }
        }

        // An empty description returns an empty string, so callers can fall back to the theme
        // name.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    private void startBlink() {

        if (blinkTimer != null) { blinkTimer.start(); }
    }

    /**
     * Stops only when the time view is known, then forces it visible so blinking cannot leave it
     * hidden.
     */
    private void stopBlink() {

        if (blinkTimer != null && currentTimeView != null) {

            blinkTimer.stop();

            // make sure time display is visible

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again when onStop cleared it, then returns bar and label to the start.
     */
    private void resetProgress() {

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) { seekBar.setProgress(0); }

        setCurrentTime("0:00");
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; back or an
     * outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(
        String message,
        android.content.DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void applyModes() {
        showShuffleIcon(loadShuffleMode());
        showRepeatIcon(loadRepeatMode());
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its playing track. If the service
     * holds a different instance that does not match, nothing changes; if it matches, the playing
     * item's index is found in the new list.
     */
    private void applyPlaylist(Playlist playlist) {

        if (audioService != null && playlist != null) {

            Playlist playingPlaylist = audioService.getPlaylist();

            if (playingPlaylist != null) {

                if (!playingPlaylist.equals(this.playlist)) {

                    if (!playingPlaylist.matches(playlist)) { return; }

                    // find the playing track's index in the new playlist

                    int index = playingPlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item there is the same as the
                    // service's current item; otherwise the item is searched in the new list by
                    // identity first, then by URI.
                    if (index == -1 || !AudioItem.areSame(
                            playingPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentAudioItem =
                            audioService.getCurrentItem();

                        if (currentAudioItem != null) {
                            index = playlist.indexOf(currentAudioItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(
                                    currentAudioItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index moves the current track; -1 leaves the new playlist's own
                    // index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // Playback state is copied from the service whether or not the instances differ.
                playlist.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service has no playlist, holds this same instance, or holds a
            // matching one; the service then takes the new list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Picks the accent color, derives the muted color from it through the toolbar theme, and tints
     * the controls: accent for play, pause, previous, next and the text labels, muted for the
     * shuffle and repeat indicators.
     */
    private void applyTheme(int requestedAccentColor) {
        int themeResId;

        // -1 takes the toolbar theme's primary color; if the theme attribute does not resolve, the
        // previous accent stays.
        if (requestedAccentColor == -1) {
            themeResId = ThemeUtils.getAttrResourceId(
                this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(
                    ThemeUtils.getThemedContext(
                        this, themeResId));
            }
        }

        else { accentColor = requestedAccentColor; }

        // The muted color equals the accent unless the toolbar theme resolves and supplies an
        // inactive variant.
        mutedColor = accentColor;
        themeResId = ThemeUtils.getAttrResourceId(
            this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            mutedColor = ThemeUtils.getInactiveColor(
                ThemeUtils.getThemedContext(this, themeResId),
                accentColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(
                accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(
                accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView =
            (TextView)findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(accentColor);
        }

        TextView currentTimeTextView =
            (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(accentColor);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(
                accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(
                accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage =
            (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(
                mutedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(
                mutedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView =
            (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(accentColor);
        }
    }

    /**
     * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE intents this activity
     * sends.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean modifiedPlaylist = false;
            String action = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162595.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the swap: false with no service, true when the service has no
                // playlist, else whether the service's playlist matches the old local one. True
                // hands the new list to the service below.
                modifiedPlaylist =
                    audioService == null ? false :
                    audioService.getPlaylist() == null ? true :
                    audioService.getPlaylist().matches(playlist);

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The new playlist is read from the manager's shared slot, not from the intent,
                // and the saved modes overwrite its own.
                Playlist updatedPlaylist =
                    Audio162595_PlaylistManager.getCurrentPlaylist();

                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service handoff comes first so the playing track is kept, then the list
                    // and icons redraw, then the result is saved back.
                    applyPlaylist(playlist);
                    refreshList();
                    applyModes();
                    savePlaylist();

                    if (modifiedPlaylist) {
                          audioService.setPlaylist(playlist);
                          audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Paused) {
                                startBlink();
                            }
                         }
                    }
                }
            }

            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                expandPlaylist();
            }

            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162595.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handoff as PLAYLIST_LOADED, without the save and the blink restart.
                modifiedPlaylist =
                    audioService == null ? false :
                    audioService.getPlaylist() == null ? true :
                    audioService.getPlaylist().matches(playlist);

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist updatedPlaylist =
                    Audio162595_PlaylistManager.getCurrentPlaylist();

                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshList();
                    applyModes();

                    if (modifiedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh spinner stops once expansion ends, even when no playlist came back.
                hideRefreshItem();
            }

            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162595.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }

            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162595.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString =
                    intent.getStringExtra(
                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");

                if (statusString != null) {

                    // valueOf throws IllegalArgumentException for an unknown status name; only
                    // ERROR_EXPANDING acts, by stopping the spinner.
                    PlaylistStatus playlistStatus =
                        PlaylistStatus.valueOf(statusString);

                    switch (playlistStatus) {

                        case ERROR_EXPANDING:
                            hideRefreshItem();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to AudioService broadcasts only while the service plays this playlist; broadcasts
     * about any other playlist are dropped.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // if current playlist is playing

            if (isPlayingCurrentPlaylist()) {

                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {

                    String stateName = intent.getStringExtra(
                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");

                    intent.getIntExtra(
                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE",
                        0);

                    // Enum.valueOf throws NullPointerException when the STATE extra is missing.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {

                        // the service has started preparing to play a track

                        case Preparing: {

                            if (audioService != null) {
                                setTrackTitle(
                                    audioService.getNowPlayingText());
                            }

                            // Preparing shows pause, stops the blink and resets progress to 0:00
                            // before the new track's duration is known.
                            updatePlayPauseButtons(true);
                            stopBlink();

                            if (seekBar != null) { seekBar.setProgress(0); }
                            setCurrentTime("0:00");
                        }
                        break;

                        // the service has been directed to pause playback

                        case Paused: {
                            // Paused shows play and starts the blinking time label.
                            updatePlayPauseButtons(false);
                            startBlink();
                        }
                        break;

                        // the service has been directed to stop playback

                        case Stopped: {

                            resetProgress();

                            updatePlayPauseButtons(false);
                            stopBlink();

                            // Stopped clears the title unless it already shows the no-track text.
                            if (statusText != null &&
                                  !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                        // the service has started playing a media item

                        case Playing: {
                            // Playing re-runs updateSeekBar to pick up the new duration and
                            // restart progress polling.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlink();
                        }
                        break;
                    }

                    // The list is redrawn after every state broadcast, whichever of the four
                    // states it carried.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                }

                // the service has changed position

                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {

                    if (seekBar != null) {

                        // Position changes from the service move the bar and label; a missing
                        // extra counts as 0.
                        int pos = intent.getIntExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION",
                            0);

                        seekBar.setProgress(pos);
                        String timeString = formatTime(pos);
                        setCurrentTime(timeString);
                    }
                }

                // the service has changed the message it wants displayed
                // as currently playing

                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String text = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track string; when the service is stopped and a
                    // real title is showing, the new text is blanked instead.
                    if (text == null || text.length() == 0) { text = getString(R.string.no_track); }
                    else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }

                    setTrackTitle(text);
                }

                // the service has changed current track

                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {

                }

                // there was an error

                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {

                    String text = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    // A missing error message leaves the current title in place.
                    if (text != null) { setTrackTitle(text); }
                }
            }
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            // get the message action string

            String action = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }

            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles cache records with the playlist and the service: it clears
     * downloaded flags whose file is gone or when caching is off, starts queued downloads when
     * auto-download is on, and sets PLAYING, STREAMING, PAUSED or STOPPED states. It returns
     * whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Owning activity; it must be set before execute, since doInBackground dereferences it
         * without a check.
         */
        Audio162595 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean cacheItemsUpdated = false;

            if (activity.playlist != null &&
                activity.cacheService != null) {

                boolean cachingOff = !CacheSettings.isCacheEnabled();
                boolean autoDownloadOn = CacheSettings.isAutoDownloadEnabled();

                AudioItem currentItem;

                if (activity.audioService != null)
                {
                    boolean itemIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());

                    // When the service is not playing this playlist the current item is
                    // AudioItem.empty(), which each row's matches check is compared against.
                    currentItem = itemIsPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();

                    // The loop checks isCancelled on each step so the cancel in onStop ends it
                    // early.
                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(index);

                        if (playlistItem != null) {

                            String tag = playlistItem.url;
                            boolean playlistIsPlaying =
                                    playlistItem.matches(currentItem);

                            if (activity.cacheService.contains(tag)) {
                                CacheItem cacheItem = activity.cacheService.getItem(tag);

                                if (cacheItem.downloaded) {
                                    // A downloaded flag is cleared when caching is off or the
                                    // cached file is missing on disk.
                                    if (cachingOff || !activity.isCachedOnDisk(tag)) {
                                        activity.cacheService.setDownloaded(tag, false);
                                        cacheItemsUpdated = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Auto-download starts queued items that are cacheable and not
                                // live streams; the call passes false for both flags.
                                if (autoDownloadOn && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.download(playlistItem.url, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // An item still marked PLAYING or STREAMING is stopped unless
                                    // it is the service's current item in this playlist.
                                    if (!itemIsPlaying || !playlistIsPlaying) {
                                        activity.cacheService.setStatus(tag, CacheItem.CacheState.STOPPED);
                                        cacheItemsUpdated = true;
                                    }
                                }
                            }

                            // The current item then follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, overriding any state set above.
                            if (itemIsPlaying && playlistIsPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(tag, CacheItem.CacheState.STREAMING);
                                        cacheItemsUpdated = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(tag, CacheItem.CacheState.PLAYING);
                                        cacheItemsUpdated = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(tag, CacheItem.CacheState.PAUSED);
                                    cacheItemsUpdated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded flags are reconciled.
                    int count = activity.playlist.size();

                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem != null)
                        {
                            String tag = playlistItem.url;
                            if (activity.cacheService.contains(tag))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(tag);
                                if (cacheItem.downloaded)
                                {
                                    if (cachingOff || !activity.isCachedOnDisk(tag))
                                    {
                                        activity.cacheService.setDownloaded(tag, false);
                                        cacheItemsUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so the result fits the raw AsyncTask Object signature; onPostExecute casts it
            // back.
            return new Boolean(cacheItemsUpdated);
        }

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final void onPostExecute(Object argument)
        {
            Boolean bool = (Boolean)argument;

            // bool == true unboxes the Boolean; the list is redrawn only when the task was not
            // cancelled and something changed.
            if (!isCancelled() && bool == true && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                    activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
