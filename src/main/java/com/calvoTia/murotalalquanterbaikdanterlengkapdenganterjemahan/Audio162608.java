package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.content.res.Resources;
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

import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.CacheItem.CacheState;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.AdvanceReason;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.PlaylistExpander;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.PlaylistSource;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.RepeatMode;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and also the adapter's item-click
 * and context-menu listener, which is why refreshPlaylistView passes this three times when it
 * creates the PlaylistAdapter.
 */
public class Audio162608 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Looked up lazily and looked up again whenever they are null; updatePlayPauseButtons keeps
     * exactly one of the two visible.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Looked up again on every updateSeekBar call and set to null in onStop, so a pending
     * progressUpdater run finds null and stops rescheduling itself.
     */
    private SeekBar seekBar;
    /**
     * Cached by the setText helpers on first use; trackTitleView is set to null in onStop and
     * playTrackAt so that the next updateSeekBar rewrites the title from the service.
     */
    private TextView currentTimeView, totalTimeView, trackTitleView;

    // Playlist
    private Playlist mPlaylist;
    /**
     * The layout must contain R.id.recycler; onCreate calls methods on it without a null check.
     */
    protected RecyclerView recyclerView;
    /**
     * Shared by refreshPlaylistView, which scrolls it to the saved index, and
     * savePlaylistScrollState, which reads the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Tint for the controls and for active shuffle and repeat indicators; applyThemeColors
     * replaces this starting value, except when no swatch is given and the toolbar theme attribute
     * resolves to no style.
     */
    private int accentColor = -1 ^ (1 << 29);
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyThemeColors derives
     * it from accentColor.
     */
    private int inactiveColor = -1 ^ (1 << 29);
    /**
     * Set only from onToolbarSwatchReady, and only when the swatch is not -1; it becomes the
     * background of the controls bar.
     */
    private int toolbarColor;


    // Track state
    private String statusText;
    /**
     * Read by the blink runnable: true means the next tick shows the elapsed time, false means it
     * hides it, and each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Assigned in onCreateOptionsMenu only when refreshActionNeeded is true; while it is null,
     * startRefreshAnimation records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * True for expandable playlists; it decides whether onCreateOptionsMenu keeps the refresh
     * action, and it is saved and restored across rotation.
     */
    private boolean refreshActionNeeded;

    // Posts work back to the UI thread
    private final Handler handler = new Handler();

    // Display rotation captured at creation
    private int displayRotation = -1;

    /**
     * Private and never reassigned in this class, so the test in onCreate comes down to whether
     * the playlist manager is loading.
     */
    private static boolean sPlaylistLoadAllowed = true;
    /**
     * One shared checker for all instances, used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    // Track info retrieval
    TrackInfoTask trackInfoLoader;
    /**
     * Values shown by the track-info dialog (id 2); onPrepareDialog hides a section whose value is
     * null or empty, and all of them are saved in onSaveInstanceState.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Inflated once per dialog creation in onCreateDialog(2); onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the dialog's description; applyTrackInfo resets it to 0 for every
     * new track and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched; it is set before showDialog(3), read by
     * onPrepareDialog(3), cleared by applyTrackInfo and on cancel, and saved across rotation under
     * "GettingTrackInfo".
     */
    AudioItem pendingTrackItem;
    /**
     * URL of the last live stream whose metadata fetch came back empty; hasNewBadHtml compares
     * against it so that stream is answered with empty metadata next time instead of a new fetch.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is up; the dialog's OK and cancel listeners clear it, and
     * onCreate forces a fresh playlist load when it was true before rotation.
     */
    boolean showingTrackInfo;
    /**
     * Result of Playlist.isExpandable for this activity's resource arrays; it gates saving in
     * onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Consumed by onServiceConnected and refreshPlaylistView, which each play track 0 and then
     * clear it.
     */
    private boolean autoPlayPending;

    // For retaining non configuration instance during screen orientation changes
    private boolean retainingConfig;

    // Service components
    private AudioService audioService;
    /**
     * Set by cacheConnection; while it is null, the cache context actions fall back to
     * startService intents, and reset and cancel-download do nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered, from onStart to
     * onStop; the null checks in onStart keep it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so it stops touching the activity after it is no longer
     * visible.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private StatusListener cacheObserver;
    /**
     * serviceBindRequested records that bindService was called but onServiceConnected has not run
     * yet, so onStart does not bind a second time; onStop clears both flags.
     */
    private boolean serviceBound = false, serviceBindRequested = false, cacheBound;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Records a refresh animation that was asked for before the options menu existed;
     * onCreateOptionsMenu starts it once the refresh item is available.
     */
    private boolean startProgressWhenReady;

    // Context and options menu features
    private boolean ringtoneEnabled = true;
    /**
     * Feature switches checked by onCreateContextMenu and onContextItemSelected before offering or
     * running the sound and share actions.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsActionEnabled = true;

    // Handle permission request callbacks
    private int permissionRequestCode = -1, pendingItemId = -1;

    /**
     * One Toast is created on first use and reused by showToast, so consecutive messages replace
     * its text instead of creating new toasts.
     */
    private Toast toast = null;

    /**
     * -1 marks it unset; onCreate fills it once from ThemeHelper.getThemeId, and the share actions
     * pass it to ThemeHelper.getThemeName for the fallback text.
     */
    int defaultThemeColor = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A toolbar swatch of -1 means there is none, and the controls bar keeps its background; the
     * text swatch goes to applyThemeColors, where -1 again means falling back to the toolbar
     * theme's primary colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int textSwatchColor) {
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            // The inflated controls bar is looked up under the stub's id and cast to LinearLayout;
            // a null result just skips the background.
            LinearLayout llMusicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llMusicControls != null) {
                llMusicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textSwatchColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio162608_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds "audio_event" by lower-casing the activity type string and appending a suffix.
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * The parent activity class names come from the activity_000_classes string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = this.getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Request codes 1, 2 and 3 come from requestStoragePermissionAndSet, which passes the sound
     * type itself as the permission request code; a grant maps the code back to the matching
     * RingtoneManager type and sets the sound for pendingItemId, and a denial sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, which the platform delivers when the request is
                // interrupted, is treated like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                // Codes other than 1 to 3 belong to the base activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Reset permission request status flags
        this.permissionRequestCode = -1;
        // The reset runs after every request code, including those handed to super, so a later
        // write-settings result finds no pending request.
        this.pendingItemId = -1;
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsAndSet; the saved sound type and item survive the trip, including a
     * rotation, through the saved instance state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                // Access is checked again because the user can come back from the settings screen
                // without granting it; in that case the pending request is dropped.
                if (canWriteSettings()) {
                    // Continue setting the sound
                    if (this.permissionRequestCode != -1 && this.pendingItemId != -1) {
                        // Write-settings access is only the first step; the storage permission
                        // step follows with the same sound type and item.
                        requestStoragePermissionAndSet(this.permissionRequestCode, this.pendingItemId);
                    }
                }
                else {
                    // Reset permission request status flags
                    this.permissionRequestCode = -1;
                    this.pendingItemId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //=====================================================================================
    // Lifecycle methods
    //=====================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The saved-state restore, the playlist load and the theme tinting below all rely on the
        // views the base class installs through setContentView.
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Audio162608_activity_title);

        // The controls bar is a ViewStub filled with the music_controls layout; NO_ID keeps the
        // inflated root's own id instead of giving it a new one.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Find the play/pause buttons and register for click events
        if (this.playButton == null)  this.playButton = (ImageButton) findViewById(R.id.play);
        // Each lookup is null-checked so layouts without a given button still work.
        if (this.playButton != null)  this.playButton.setOnClickListener(this);
        if (this.pauseButton == null) this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);

        // Register/replace any click event listeners
        ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
        // Previous, next and the two indicators are all dispatched through the single onClick
        // switch on the view id.
        if (btnPrev != null) btnPrev.setOnClickListener(this);
        ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null) btnNext.setOnClickListener(this);

        // Register shuffle/repeat mode indicator/button listeners
        ImageButton ibIndicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ibIndicatorShuffle != null) ibIndicatorShuffle.setOnClickListener(this);
        ImageButton ibIndicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ibIndicatorRepeat != null) ibIndicatorRepeat.setOnClickListener(this);

        // Set up the RecyclerView
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize(true) tells RecyclerView that adapter changes do not alter the
        // RecyclerView's own size, so it can skip a full layout pass on updates.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // The -1 check keeps an already known theme id from being looked up again.
        if (this.defaultThemeColor == -1) this.defaultThemeColor = ThemeHelper.getThemeId(this);

        // Some state can be restored after an orientation change
        boolean waitingOnTrackInfo = false;
        // Keys match those written in onSaveInstanceState; a missing key yields null, false, 0 or
        // the given -1 default, which all mean nothing is pending.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info is still wanted if it was showing or being retrieved
            waitingOnTrackInfo = this.pendingTrackItem != null || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The last status line is put back into the title view right away, before the service
            // reconnects.
            if (this.statusText != null) setTrackTitle(this.statusText);
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // With -1 defaults, a restore without a pending sound request leaves both fields in
            // their idle state.
            this.permissionRequestCode = savedInstanceState.getInt("PendingPermissionRequestCode", -1);
            this.pendingItemId = savedInstanceState.getInt("PendingItemId", -1);
        }

        // Reset the auto-play flag
        this.autoPlayPending = false;

        // Load and display the playlist
        if (!(sPlaylistLoadAllowed & (!Audio162608_PlaylistManager.isLoading(this)))) {
            // Reached when loading is disallowed or the playlist manager is already loading, so no
            // new load starts here; the expandable flag is computed only on a fresh start, because
            // a restore already brought it back.
            if (savedInstanceState == null) {
                // Initialize
                this.playlistExpandable = this.refreshActionNeeded = Playlist.isExpandable(this,
                        R.array.Audio162608_track_types,
                        R.array.Audio162608_track_files);
            }

            // An expansion already running in the manager is shown by starting the refresh
            // animation, which is deferred if the menu item does not exist yet.
            if (Audio162608_PlaylistManager.isExpanding(this)) {
                // Start refresh animation (if applicable)
                startRefreshAnimation();
            }
        }
        else {
            // Normal path: the resource arrays decide whether the playlist must be expanded by the
            // manager or can be built here.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio162608_track_types, R.array.Audio162608_track_files);
            // maxAge 0 forces a reload when track info was showing or pending before rotation;
            // otherwise a stored playlist up to 86,400,000 ms old (24 × 60 × 60 × 1000, one day)
            // is accepted.
            if (this.playlistExpandable) {
                // Show the refresh action in the ActionBar
                this.refreshActionNeeded = true;

                // Always refresh the playlist if track info is showing or we are waiting on track info
                long maxAge = (this.showingTrackInfo || waitingOnTrackInfo) ?
                        0L : 86400000L; /* one day */

                // Try to load the playlist in the background
                loadPlaylist(maxAge);
            }
            else {
                // Playlist is static so just load it now
                PlaylistExpander expander = new PlaylistExpander(this);
                // expandPlaylist gives the manager's shell playlist the same id.
                expander.id = "Audio162608/playlist_593566_417767_162608";
                // The four resource arrays supply each track's file, title, description and type.
                PlaylistExpander loadedExpander = expander.fromResources(this,
                        R.array.Audio162608_track_files,
                        R.array.Audio162608_track_titles,
                        R.array.Audio162608_track_descriptions,
                        R.array.Audio162608_track_types);
                loadedExpander.source = PlaylistSource.AUTOMATIC;
                // The shuffle and repeat modes come from shared preferences, so a fresh playlist
                // starts in the modes the user last chose.
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.className = getClass().getName();
                // The static playlist is complete at this point, so it can be displayed without
                // waiting for a manager broadcast.
                this.mPlaylist = loadedExpander.build();

                // And display it
                refreshPlaylistView();
            }
        }

        // Set the stream for the volume controls to the media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The cast assumes contentAdLayout is a LinearLayout in this layout.
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Handle screen rotation
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Stays -1 when no default display is returned.
        if (d != null) this.displayRotation = d.getRotation();

        // Runs after the stub has been inflated, so the controls it tints can be found; -1 means
        // no swatch yet, so the toolbar theme's colour is used.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on each start so a change to the play-mode preference made elsewhere takes
        // effect when the activity comes back.
        this.playerType = PodcastPreferences.getPlayMode(this);

        // Bind to the audioService
        if (!this.serviceBound && !this.serviceBindRequested) {
            // Set before bindService, because the connection callback arrives later; without it, a
            // second onStart or playTrackAt in between would bind again.
            this.serviceBindRequested = true;
            // The START action and PLAYER_TYPE extra travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }

        // Register the BroadcastReceiver
        if (this.audioServiceReceiver == null) {
            // Five service broadcasts are handled, all in AudioServiceReceiver; CATEGORY_DEFAULT
            // is added to the filter alongside the actions.
            IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                // registerAppReceiver is the base activity's registration helper; onStop undoes it
                // with unregisterReceiver.
                registerAppReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        // Register the set ringtone BroadcastReceiver
        if (this.ringtoneReceiver == null) {
            // Receives the two outcomes reported by SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerAppReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        // Register the PlaylistManager BroadcastReceiver
        if (this.playlistReceiver == null) {
            // The playlist manager reports load, save, expand and error results through these five
            // actions.
            IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162608.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162608.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162608.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerAppReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // Connect the seek bar to the media player
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // onRestart runs only when the activity returns from being stopped; only expandable
        // playlists are checked, because a static playlist cannot change while the activity is
        // away.
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();

            // Check the playlist status
            PlaylistStatus status = Audio162608_PlaylistManager.readStatus(this);
            // An EXPANDED status starts a new expansion, and a SAVED status loads the stored
            // playlist with the one-day limit; any other status leaves the current list as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onPause() {
        // The scroll position and playback state are written to preferences on every pause, so
        // refreshPlaylistView can restore the list position after the activity is recreated.
        super.onPause();

        // Save the playlist's scroll and playing state state in the activity's preferences
        savePlaylistScrollState();

        this.retainingConfig = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if it's not being saved yet
        if (this.playlistExpandable && !Audio162608_PlaylistManager.isSaving(this)) {
            // The playlist is saved only when it came from the manager and no save is already in
            // progress.
            savePlaylist();
        }

        // Stop the cache sync task if it is running
        if (this.cacheSyncTask != null) {
            // cancel(true) also interrupts the background thread if the task is running.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // The service is unbound even when binding was only requested, because bindService was
        // already called; clearing both flags lets the next onStart bind again.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        // Receivers are unregistered and set to null, so onStart registers fresh ones and no
        // broadcast reaches a stopped activity.
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // onServiceConnected starts the blinking again if the service is still paused.
        if (this.blinkTimer != null) {
            // The elapsed-time view is forced visible, because the blink may have stopped while it
            // was hidden; onServiceConnected restarts the blink if playback is still paused.
            this.blinkTimer.stop();
            if (this.currentTimeView != null) this.currentTimeView.setVisibility(View.VISIBLE);
        }

        // Setting these to null makes updateSeekBar look the views up again and rewrite the title
        // after a restart, and stops the progress updater from rescheduling.
        this.trackTitleView = null;
        this.seekBar = null;

        // Also clears startProgressWhenReady, so a deferred animation is not started when the menu
        // is rebuilt.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The running info task holds a reference to this activity through its listener;
        // cancelling it here keeps the activity from being leaked.
        super.onDestroy();

        // Stop any async track info task we may be running. Otherwise
        // activity will leak
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }
        // Dropped so a late result has no track to apply.
        this.pendingTrackItem = null;

        // Discard the reference to the audioService
        this.audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Each value written here is read back in onCreate under the same key.
        super.onSaveInstanceState(savedInstanceState);

        // Save the pending track info (if applicable)
        if (this.pendingTrackItem != null) {
            // Only a pending item is written; onCreate reads null otherwise, which means no fetch
            // was in progress.
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        // Save track info variables
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        // The scroll offset is read live from the dialog only while it is showing; otherwise no
        // offset is saved and the restore defaults to 0.
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // Save the current scroll position when track info is showing
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
        // Together with PendingItemId, this keeps a half-finished ringtone or sound request alive
        // across rotation.
        savedInstanceState.putInt("PendingPermissionRequestCode", this.permissionRequestCode);
        savedInstanceState.putInt("PendingItemId", this.pendingItemId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set the flag that tells us we are retaining non-configuration instance data
        this.retainingConfig = true;

        // Let the base class retain whatever data it may have
        return super.onRetainCustomNonConfigurationInstance();
    }

    //=====================================================================================
    // Configuration methods
    //=====================================================================================

    private boolean isPlayingCurrentPlaylist() {
        // Needs a bound service and a loaded playlist; whether the two playlists count as the same
        // is decided by Playlist.matches.
        return (this.audioService != null && this.mPlaylist != null &&
                this.mPlaylist.matches(this.audioService.getPlaylist()));
    }

    /**
     * Called when a metadata fetch completes, or directly with empty metadata when no fetch is
     * needed; it clears the loader and pending item at once, then posts the UI work: dismiss
     * progress dialog 3, fill the trackInfo fields and show dialog 2, whose onPrepareDialog reads
     * those fields.
     */
    void applyTrackInfo(final AudioItem item, final TrackMetadata metaData) {
        this.trackInfoLoader = null;
        this.pendingTrackItem = null;

        // Defer to the UiThread
        if (this.handler != null) {
            // Posted through the main-thread handler so the views and dialogs are only touched on
            // the UI thread, whatever thread the listener ran on.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the ProgressDialog
                    removeDialog(3);

                    // The platform line separator is used to join all the multi-line info built
                    // below.
                    final String sep = System.getProperty("line.separator");

                    // Set values
                    if (metaData == null || metaData == TrackMetadata.empty()) {
                        // No metadata available, just use the track title
                        trackInfoTitle = item.title;
                        // An empty value hides the stream-status section in onPrepareDialog.
                        trackInfoShoutcast = "";
                    }
                    else {
                        // A non-empty song title is added after a blank line: for example, item
                        // title "Track A" and song title "Song B" give "Track A", two separators,
                        // then "Song B".
                        if (metaData.getSongTitle().length() != 0) {
                            trackInfoTitle = item.title + sep + sep +  metaData.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder scInfo = new StringBuilder();
                        // A non-zero online value selects the online text; zero selects the
                        // offline text.
                        scInfo.append(metaData.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline));
                        // Four more lines follow the status line: current and unique listeners,
                        // peak, maximum and bitrate, each formatted through its string resource.
                        scInfo.append(sep)
                                .append(getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners)).append(sep)
                                .append(getString(R.string.metadata_peak_listeners, metaData.peakListeners)).append(sep)
                                .append(getString(R.string.metadata_max_listeners, metaData.maxListeners)).append(sep)
                                .append(getString(R.string.metadata_bitrate, metaData.bitrate));
                        trackInfoShoutcast = scInfo.toString();
                    }
                    // Artist, album and year are always empty at this point, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist ="";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item, not from the fetched metadata.
                    trackInfoDescription = item.description;

                    // Reset the scroll position
                    trackInfoScrollY = 0;

                    // Make sure onPrepareDialog() gets called
                    showingTrackInfo = true;

                    // Show the popup
                    showDialog(2);

                    hasNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * With textSwatchColor -1, the accent is the toolbar theme's primary colour if the theme
     * attribute resolves to a style, and otherwise keeps its previous value; with a swatch, the
     * swatch is used as given.
     */
    private void applyThemeColors(int textSwatchColor) {
        // Apply theme colors
        if (textSwatchColor == -1) {
            int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
            }
        }
        else {
            accentColor = textSwatchColor;
        }

        // inactiveColor falls back to the accent itself when there is no toolbar style to derive a
        // dimmer colour from.
        inactiveColor = accentColor;
        int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, styleId), accentColor);
        }

        // The buttons and time texts take the accent; the shuffle and repeat indicators start
        // inactive, and updateShuffleIndicator and updateRepeatIndicator recolour them when their
        // mode is on.
        ImageView ivPlay = (ImageView) findViewById(R.id.play);
        if (ivPlay != null) {
            // SRC_IN replaces the icon's colour with the tint while keeping the icon's alpha
            // shape.
            ivPlay.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView ivPause = (ImageView) findViewById(R.id.pause);
        if (ivPause != null) {
            ivPause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tvTitle = (TextView) findViewById(R.id.track_title);
        if (tvTitle != null) {
            tvTitle.setTextColor(accentColor);
        }
        TextView tvTimeCurrent = (TextView) findViewById(R.id.time_current);
        if (tvTimeCurrent != null) {
            tvTimeCurrent.setTextColor(accentColor);
        }
        ImageView ivPrev = (ImageView) findViewById(R.id.prev);
        if (ivPrev != null) {
            ivPrev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView ivNext = (ImageView) findViewById(R.id.next);
        if (ivNext != null) {
            ivNext.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView ivIndicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ivIndicatorShuffle != null) {
            ivIndicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView ivIndicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (ivIndicatorRepeat != null) {
            ivIndicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tvTimeTotal = (TextView) findViewById(R.id.time_total);
        if (tvTimeTotal != null) {
            tvTimeTotal.setTextColor(accentColor);
        }
    }

    //=====================================================================================
    // Service callbacks
    //=====================================================================================

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs once the bind from onStart or playTrackAt completes; it syncs the seek bar,
        // restarts the paused blink, shares the playlist with the service and refreshes the
        // indicators.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // The service instance is taken from the binder's serviceReference.
            audioService = (AudioService) binder.serviceReference.get();
            // Set before updateSeekBar so later calls take the bound path, for example in
            // playTrackAt.
            serviceBound = true;

            // Coordinate the seek bar with the media player
            updateSeekBar();

            // The blink is restarted only for our own playlist while paused, since onStop stopped
            // it.
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Paused, so blink the elapsed time
                if (blinkTimer != null) blinkTimer.start();
            }

            // Sync only makes sense once the playlist is loaded; an expandable playlist may still
            // be loading when the service connects.
            if (mPlaylist != null) {
                // Make sure the service player's playlist is synched to our current playlist
                if (audioService != null) {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    // An empty player adopts our playlist without starting playback.
                    if (playingPlaylist == null || playingPlaylist.size() == 0) {
                        // Player is empty, so let's load it using our playlist
                        audioService.setPlaylist(mPlaylist);

                        // Set the index of the 'current' track
                        audioService.startIndex = 0;
                        // startIndex 0 and autoplay off make the service hold the playlist without
                        // playing it.
                        audioService.setAutoPlay(false);
                    }
                    else if (mPlaylist.matches(playingPlaylist)) {
                        // Use the player's playlist
                        mPlaylist = playingPlaylist;

                        // Set the index of the 'current' track
                        audioService.startIndex = 0;
                        // Adopting the service's instance makes the activity and the service share
                        // one object, so current index and playback state shown in the list follow
                        // the player; a non-matching service playlist is left untouched.
                        audioService.setAutoPlay(false);

                        // Tell the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter must be pointed at the adopted instance, or it keeps drawing
                        // the replaced one.
                        if (adapter != null) {
                            adapter.setPlaylist(mPlaylist);
                        }
                    }
                }

                // Auto-play the first track
                if (autoPlayPending) {
                    // Cleared before playing so a second connection does not start the track
                    // again.
                    autoPlayPending = false;
                    playTrackAt(0);
                }
            }

            // Update the display to reflect shuffle and repeat state
            updateShuffleIndicator(getShuffleMode());
            // Runs even with no playlist, so the indicators show the persisted modes.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; the next playTrackAt binds again because serviceBound is
            // false.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the player connection: the service comes from
            // serviceReference.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The cache service is asked to load this activity's own cache file by name.
            cacheService.requestLoad("Audio162608_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The observer is dropped together with the connection.
            cacheBound = false;
            cacheObserver = null;
        }
    };


    //=====================================================================================
    // Shuffle/repeat assets & behavior
    //=====================================================================================

    private ShuffleMode getShuffleMode() {
        // Reads "PLAYLIST_MODE" from the shared preferences file that setPlaylistMode writes, with
        // SEQUENTIAL as the default.
        ShuffleMode mode = null;

        // Try to read the shared mode first
        SharedPreferences preferences = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            // getString returns the default when the key is missing, so valueOf yields a mode
            // whenever preferences exist; a stored name that is not a ShuffleMode constant makes
            // valueOf throw IllegalArgumentException.
            mode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        // The fallback chain runs only when no preferences object was returned: the playlist's
        // mode, then the service's, then SEQUENTIAL.
        if (mode == null) {
            // No shared mode, so fall back to the playlist's or the service's mode
            if (this.mPlaylist != null) mode = this.mPlaylist.shuffleMode;
            else if (this.audioService != null) mode = this.audioService.getShuffleMode();
            else mode = ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Applies the mode to our playlist and to the service's playlist, updates the indicator,
     * persists the mode and optionally shows a toast; a null or empty toastMessage shows nothing,
     * which the options-menu path relies on.
     */
    private void setPlaylistMode(ShuffleMode mode,  String toastMessage) {
        // Apply the mode to our playlist and to the service's playlist
        if (this.mPlaylist != null) {
            this.mPlaylist.shuffleMode = mode;
            // Turning shuffle on reshuffles right away; switching back to SEQUENTIAL only changes
            // the mode field.
            if (mode == ShuffleMode.SHUFFLE) this.mPlaylist.shuffle();
        }
        // The service's playlist can be the same object as mPlaylist after onServiceConnected
        // adopted it.
        Playlist audioServicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            // The service's list is shuffled separately only when its order already differs from
            // our freshly shuffled list, for example a different instance; when the orders match,
            // such as for the shared object, a second shuffle is skipped so both stay in one
            // order.
            if (mode == ShuffleMode.SHUFFLE && (this.mPlaylist == null || !audioServicePlaylist.hasSameOrder(mPlaylist))) {
                audioServicePlaylist.shuffle();
            }
        }

        // Update the shuffle indicator
        updateShuffleIndicator(mode);

        // Persist the mode in the shared preferences
        SharedPreferences preferences = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the mode is stored before the indicator toast appears.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // show a message
        if (toastMessage != null && toastMessage.length() > 0) {
            // The toast comes last, after the mode is applied and saved.
            showToast(toastMessage);
        }
    }

    /**
     * Icon and tint both change for SEQUENTIAL; SHUFFLE changes only the tint to the accent and
     * keeps the current drawable.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // The default label sits before case SEQUENTIAL, so a value matching neither case
            // falls through into the SEQUENTIAL look.
            switch (mode) {
                default:
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Same scheme as getShuffleMode, with the "REPEAT_MODE" key and OFF as the default.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;

        // Try to read the shared mode first
        SharedPreferences preferences = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            // An unknown stored name makes valueOf throw IllegalArgumentException; a missing key
            // gives OFF.
            mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        // Reached only when no preferences object was returned.
        if (mode == null) {
            // No shared mode, so fall back to the playlist's or the service's mode
            if (this.mPlaylist != null) mode = this.mPlaylist.repeatMode;
            else if (this.audioService != null) mode = this.audioService.getRepeatMode();
            else mode = RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * The service is told through setRepeatMode, while our playlist's field is set directly; both
     * then behave alike whichever object plays next.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.mPlaylist != null) {
            this.mPlaylist.repeatMode = mode;
        }

        // Update the repeat indicator
        updateRepeatIndicator(mode);

        // Persist the mode in the shared preferences
        SharedPreferences preferences = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // Persisted so onCreate and expandPlaylist start new playlists in this repeat
                // mode.
                editor.commit();
            }
        }

        // show a message
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF, and anything falling into the default label, shows the plain repeat icon in the
     * inactive tint; ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to the plain icon,
     * both in the accent.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch(mode) {
                default:
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    // Only ONE_TRACK has its own drawable, so the icon shape alone tells it apart
                    // from ALL_TRACKS.
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    //=====================================================================================
    // Permission handling
    //=====================================================================================


    private void requestWriteSettingsAndSet(int soundType, final int itemId) {
        // Save the type of notification and itemId that we're setting
        this.permissionRequestCode = soundType;
        // Stored before the dialog so onActivityResult(50) can resume this exact request after the
        // user returns from system settings.
        this.pendingItemId = itemId;

        // Request WRITE_SETTINGS permission/capability
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same listener handles both buttons; only the positive button leads
                        // on, and anything else drops the request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A "package:" data URI opens the write-settings page for this one
                                // app instead of a general list.
                                intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                                // Request code 50 routes the result to onActivityResult, which
                                // checks canWriteSettings again.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back or a touch outside the dialog cancels it, which also drops the
                        // pending request.
                        permissionRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Second step of setting a sound: WRITE_EXTERNAL_STORAGE must be granted. soundType is 1 for
     * ringtone, 2 for notification and 3 for alarm, and it doubles as the permission request code
     * that onRequestPermissionsResult maps back; when the permission is already granted, the sound
     * is set right away.
     */
    private void requestStoragePermissionAndSet(int soundType, final int itemId) {
        // Save the type of notification and itemId that we're setting
        this.permissionRequestCode = soundType;
        // The pending fields must be set before any dialog or system prompt, because the answer
        // arrives in a separate callback.
        this.pendingItemId = itemId;

        // Check for storage permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // shouldShowRequestPermissionRationale is true after an earlier denial; an explanation
            // dialog is then shown before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @TargetApi(Build.VERSION_CODES.M)
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field at click time,
                                        // so it is whatever soundType was stored when the dialog
                                        // opened.
                                        ActivityCompat.requestPermissions(Audio162608.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio162608.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
        else {
            // Permission is granted, so continue
            switch (soundType) {
                // Already granted: 1, 2 and 3 map to RingtoneManager ringtone, notification and
                // alarm types.
                case 1:
                    setSoundFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromItem(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                // Any other sound type does nothing, but the pending fields are still reset below.
                default:
                    break;
            }
            // Reset permission request status flags
            this.permissionRequestCode = -1;
            this.pendingItemId = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back and outside touches.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Below API 23 (M) there is no runtime write-settings check, so the result stays true.
     */
    private boolean canWriteSettings() {
        boolean can = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 on, Settings.System.canWrite reports whether the user has allowed this
            // app to modify system settings.
            can = Settings.System.canWrite(this);
        }

        return can;
    }

    //=====================================================================================
    // Playlist loading, displaying, and saving methods
    //=====================================================================================

    private void loadPlaylist(long maxAgeMillis) {
        // The manager is asked to load the stored playlist file; it answers with PLAYLIST_LOADED,
        // or with PLAYLIST_NOT_LOADED, which makes the receiver start an expansion.
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162608.PlaylistManager.action.LOAD",
                null, this, Audio162608_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162608_playlist.json");
        // Passes the age limit chosen by the caller, which onCreate sets to 0 or one day.
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // Started with startService so the load continues independently of this activity's
        // lifecycle.
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist; then it restores
     * the saved scroll position and handles a pending auto-play.
     */
    private void refreshPlaylistView() {
        // recyclerView is null until onCreate has looked it up.
        if (this.recyclerView == null) return;

        // The adapter gets this activity as its context, item listener and context-menu listener,
        // plus this activity's row layout.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    this.mPlaylist, R.layout.audio_list_row_audio162608));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }
        }

        // Restore scroll position
        SharedPreferences predicate = getPreferences(Context.MODE_PRIVATE);
        // The activity-private preferences are the ones savePlaylistScrollState writes, so
        // listIndex is the first fully visible row at the last pause, or 0 if none was saved.
        if (predicate != null) {
            int listIndex = predicate.getInt("listIndex", 0);
            if (this.layoutManager != null) this.layoutManager.scrollToPosition(listIndex);
        }

        // If we have a playlist to auto-play, let's play it
        if (this.autoPlayPending && this.mPlaylist != null && this.audioService != null) {
            // Track 0 is auto-played only when the service is stopped, or paused on a different
            // playlist; a paused current playlist is left alone so its position is kept.
            boolean isSamePlaylist = this.mPlaylist.matches(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                playTrackAt(0);
            }
            // Cleared whether or not playback started, so a later refresh does not auto-play.
            this.autoPlayPending = false;
        }
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself is handed over through the
     * manager's static current-playlist slot.
     */
    private void savePlaylist() {
        // Explicitly save the playlist for next time
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162608.PlaylistManager.action.SAVE",
                null, this, Audio162608_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162608_playlist.json");
        // Set before startService so the manager finds the playlist when it handles the intent.
        Audio162608_PlaylistManager.setCurrentPlaylist(Audio162608.this.mPlaylist);
        startService(intent);
    }

    /**
     * Expanding the refresh item's action view starts the animation; without the item yet, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            // Start once the menu item exists
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item's action view if it exists and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //=====================================================================================
    // Media Player View methods
    //=====================================================================================

    @Override
    public void onClick(View view) {
        // A null view is ignored.
        if(view == null) return;

        switch (view.getId()) {
            // Listen for play/pause button clicks
            case R.id.play: {
                // The service gets our playlist before the play intent, so the intent's index
                // refers to this list.
                if (this.audioService != null) {
                    // Start the audioService
                    this.audioService.setPlaylist(this.mPlaylist);

                    // Set the index of the 'current' track
                    this.audioService.startIndex = 0;

                    // Now start playing via a startService call. Use the current track (if possible)
                    Intent intent = new Intent(this.audioService.getPlayAction(), null,
                            this, this.audioService.getClass());
                    // Plays the playlist's current track, or index 0 when there is no playlist.
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
                            this.mPlaylist != null ? this.mPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    // Play goes through startService rather than a direct method call, so the
                    // service keeps running as a started service after this activity unbinds.
                    startService(intent);

                    // Track playback
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                // Pause and stop send their actions to the service and change no local state; the
                // UI follows the resulting STATE_CHANGED broadcast.
                if (this.audioService != null) {
                    // For Service
                    Intent intent = new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    // For Service
                    Intent intent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService( intent);
                }
                break;
            }
            case R.id.prev: {
                // When the service is playing our playlist, it moves to the previous track;
                // otherwise only the local current index moves, and the rows are redrawn to show
                // it.
                if (isPlayingCurrentPlaylist()) {
                    // For Service
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                } else if (this.mPlaylist != null) {
                    // For Playlist
                    this.mPlaylist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                // Same split as previous: the service handles next for our playing playlist,
                // otherwise the local playlist advances with the MANUAL reason and the rows
                // redraw.
                if (isPlayingCurrentPlaylist()) {
                    // For Service
                    Intent intent = new Intent(this.audioService.getNextAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                }
                else if (this.mPlaylist != null) {
                    mPlaylist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                // SEQUENTIAL toggles to SHUFFLE, and any other mode toggles back to SEQUENTIAL,
                // each with its own toast.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Cycle repeat OFF to ONE track to ALL tracks
                RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per click.
                switch (mode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Plays the track at index through the service: it moves our current index, hands the playlist
     * to the service, sends a play intent with the index and makes sure the activity is bound so
     * the seek bar can follow.
     */
    private void playTrackAt(int index) {
        if (this.mPlaylist != null) {
            // The current index moves even if playback cannot start below, so the list highlight
            // follows the tap.
            this.mPlaylist.setCurrentIndex(index);
        }

        // recyclerView and its adapter must already exist; the adapter decides whether index names
        // a real item.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        // Without a bound service, or with no item at that index, nothing is sent to the service.
        if (item != null && this.audioService != null) {

            // Start the audioService
            this.audioService.setPlaylist(this.mPlaylist);

            // Set the index of the 'current' track
            this.audioService.startIndex = 0;
            // The playlist is handed over without auto-play; the play intent below decides what
            // starts.
            this.audioService.setAutoPlay(false);

            // Now start playing via a startService call. Use the current track (if possible)
            Intent intent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);
            // The index in the intent selects the track, while startIndex only resets the
            // service's own default.
            startService(intent);

            // Reset any broken title text
            this.trackTitleView = null;

            // Start updating seekbar
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                // Binds with the same play intent; onServiceConnected then calls updateSeekBar, so
                // both branches end with a synced seek bar.
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // Already bound, so the seek bar can be synced at once.
                updateSeekBar();
            }
        }
    }

    /**
     * Syncs the seek bar, time labels, title and play/pause buttons with the service; the bar is
     * enabled only while the service is playing our playlist, and otherwise it is disabled and
     * left as it was.
     */
    private void updateSeekBar() {
        // Looked up on every call, because onStop sets the field to null.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);

                // Without a loaded track, only the progress is reset; the labels keep their last
                // text.
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is rewritten only when the view reference is null, which onStop
                    // and playTrackAt arrange.
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    // Sync the seekbar with the current playback position
                    int currentPosition = this.audioService.getPosition();
                    // -1 from the service means no position yet, shown as 0 and "0:00".
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // -1 again means unknown, so the total time shows "0:00".
                    int totalPosition = this.audioService.getDuration();
                    if (totalPosition != -1) {
                        setTotalTimeText(TimeFormatter.format(totalPosition));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // While playing, progressUpdater runs after 1000 ms and keeps rescheduling
                    // itself as long as playback continues.
                    if (this.audioService.isPlaying()) {
                        // Seek bar update timer
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Listen for SeekBar changes
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Seek the player position
                        if (fromUser) {
                            // fromUser separates drags from the setProgress calls made in code,
                            // which must not seek.
                            if (audioService != null) {
                                // Seeking happens only for our own playlist; the time label still
                                // follows the drag.
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Set play/pause icon
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Pause shows only while the service is playing our playlist: for example, playing true with
     * the service on another playlist shows play and hides pause.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show pause while this playlist is playing, otherwise show play
        boolean isCurrent = isPlaying && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null) this.playButton.setVisibility(isCurrent ? View.GONE : View.VISIBLE);
        if (this.pauseButton == null) this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null) this.pauseButton.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so onSaveInstanceState can carry it
        // across rotation.
        this.statusText = title;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * The view is found on first use and cached; a missing view is skipped silently.
     */
    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total-time label.
     */
    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    // Blinks the elapsed time while paused
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable() {
        @Override
        public void run() {
            // Each tick flips the elapsed time between visible and invisible, so consecutive ticks
            // blink it; nothing happens before the view has been looked up.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Toggle the visibility
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playing; it stops rescheduling when playback
     * stops or pauses, or once onStop has set seekBar to null, and updateSeekBar arms it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // -1 means no position yet and shows "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposted on the seek bar view itself, so the next tick runs on the UI
                        // thread.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    //=====================================================================================
    // Context menu
    //=====================================================================================

    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // The menu group id picks the action, and the item id carries the track index, which
        // onContextItemSelected reads back; invalid indexes get no menu.
        if (this.mPlaylist != null && this.mPlaylist.isValidIndex(trackIndex)) {
            AudioItem item = this.mPlaylist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6, track info, is offered only when the item exists; the header then shows
                // its title.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone option needs telephony; notification, alarm and share depend only on
            // their switches.
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index from onCreateContextMenu, and the group id selects the
     * action; each recognised group counts as handled, even when its feature switch is off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        // An item id of -1 carries no track, so it is not handled here and goes to super at the
        // end.
        if (itemId != -1) {
            // Handle item selection
            switch (item.getGroupId()) {
                // Groups 1 to 3 share one flow: when write-settings access is missing, that is
                // requested first, otherwise the storage-permission step runs.
                case 1:
                    // Set ringtone
                    if (this.ringtoneEnabled) {
                        // Determine needed permissions
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, itemId);
                        }
                        else {
                            requestWriteSettingsAndSet(1, itemId);
                        }
                    }
                    break;
                case 2:
                    // Set notification
                    if (this.notificationEnabled) {
                        // Determine needed permissions
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, itemId);
                        }
                        else {
                            requestWriteSettingsAndSet(2, itemId);
                        }
                    }
                    break;
                case 3:
                    // Set alarm
                    if (this.alarmEnabled) {
                        // Determine needed permissions
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, itemId);
                        } else {
                            requestWriteSettingsAndSet(3, itemId);
                        }
                    }
                    break;
                // Shares formatTrackTitle's text, or "listening to" the theme name when that text
                // is empty; an item missing from the playlist gives a toast instead.
                case 4:
                    // Share
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (this.mPlaylist != null) {
                            AudioItem track = this.mPlaylist.getItem(itemId);
                            if (track != null) {
                                String shareString = formatTrackTitle(track);
                                if (shareString.length() == 0) {
                                    shareString = getString(R.string.listening_to,
                                            ThemeHelper.getThemeName(this, this.defaultThemeColor));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Sets the pending track and shows progress dialog 3, whose onPrepareDialog starts
                // the fetch.
                case 6:
                    // Track Info
                    if (this.mPlaylist != null) {
                        AudioItem track = this.mPlaylist.getItem(itemId);
                        if (track != null) {
                            track.type.isLiveStream();
                            // Obtain and display track details
                            pendingTrackItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 both cache the track; 11 also plays it once downloaded, and the
                // fallback intent's AUTOPLAY extra carries the same choice as the third download
                // argument.
                case 11:
                    // Cache&Play
                    if (this.mPlaylist != null) {
                        AudioItem track = this.mPlaylist.getItem(itemId);
                        // Only cacheable items that are not live streams are downloaded.
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            // Cache
                            if (cacheService != null) {
                                // The bound service is called directly; without it, a DOWNLOAD
                                // intent starts the cache service instead.
                                cacheService.download(track.url, false, true);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", track.url);
                                downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            // Track downloads
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Download only: the third argument and the AUTOPLAY extra are false.
                case 12:
                    // Download
                    if (this.mPlaylist != null) {
                        AudioItem track = this.mPlaylist.getItem(itemId);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            // Cache only
                            if (cacheService != null) {
                                cacheService.download(track.url, false, false);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", track.url);
                                downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13:
                    // Cancel download
                    if (this.mPlaylist != null && cacheService != null) {
                        AudioItem track = this.mPlaylist.getItem(itemId);
                        if (track != null) {
                            cacheService.cancelDownload(track.url);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the selected track.
                case 14:
                    // Play
                    playTrackAt(itemId);

                    // Track playback
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    // Play
                    playTrackAt(itemId);

                    // Track playback
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Groups 16 to 18 act on the service only when it holds our playlist and the
                // selected row is its current track.
                case 16:
                    // Pause
                    if (this.audioService != null && this.mPlaylist != null) {
                        boolean isCurrent = this.mPlaylist.matches(this.audioService.getPlaylist());
                        if (isCurrent && this.mPlaylist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);

                            Intent intent = new Intent(this.audioService.getPauseAction(), null,
                                    this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (this.audioService != null && this.mPlaylist != null) {
                        boolean isCurrent = this.mPlaylist.matches(this.audioService.getPlaylist());
                        if (isCurrent && this.mPlaylist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);

                            Intent intent = new Intent(this.audioService.getStopAction(), null,
                                    this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Reset
                    if (this.audioService != null && this.mPlaylist != null) {
                        boolean isCurrent = this.mPlaylist.matches(this.audioService.getPlaylist());
                        boolean changed = false;
                        // For the current track, the service seeks to 0 and any stored cache
                        // progress is reset; any other track only has its stored progress reset,
                        // which needs the cache service.
                        if (isCurrent && this.mPlaylist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.mPlaylist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.mPlaylist.getUri(itemId), 0);
                            changed = true;
                        }
                        // Rows are redrawn only if something changed; with no cache service and a
                        // non-current track, nothing does.
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when the service is not bound.
                case 19:
                    // Delete file
                    if (this.mPlaylist != null) {
                        AudioItem track = this.mPlaylist.getItem(itemId);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(track.url);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", track.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go straight to super without setting handled.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }

        // handled is true for every recognised group, so super is consulted only for id -1.
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Builds share text such as title "A", artist "B" and year "C" giving "A (B, C)"; a remote
     * track adds a space and its URL, and the whole is wrapped in the listening_to string.
     */
    private String formatTrackTitle(final AudioItem track) {
        String displayTitle = "";
        if (track != null) {
            if (track.title != null && track.title.length() > 0) {
                // addParens records whether the opening " (" has been written, so later parts add
                // ", " instead of a second parenthesis.
                boolean addParens = false;
                displayTitle = track.title;
                if (track.artist != null && track.artist.length() > 0) {
                    displayTitle += " (" + track.artist;
                    addParens = true;
                }
                if (track.album != null && track.album.length() > 0) {
                    if (!addParens) {
                        displayTitle += " (";
                        addParens = true;
                    }
                    else {
                        displayTitle += ", ";
                    }
                    displayTitle += track.album;
                }
                if (track.year != null && track.year.length() > 0) {
                    if (!addParens) {
                        displayTitle += " (";
                        addParens = true;
                    }
                    else {
                        displayTitle += ", ";
                    }
                    displayTitle += track.year;
                }
                // The closing parenthesis is added only if one was opened.
                if (addParens) displayTitle += ")";
                if (track.isRemote()) {
                    if (displayTitle.length() > 0) displayTitle += " ";
                    displayTitle += track.url;
                }
            }
            else if (track.url != null && track.url.length() > 0) {
                // No title: the uri alone is used. With neither, an empty string is returned.
                displayTitle = track.url;
            }
        }

        // An empty result stays empty instead of being wrapped, so callers can fall back to their
        // own text.
        return displayTitle.length() > 0 ? getString(R.string.listening_to, displayTitle) : "";
    }

    //=====================================================================================
    // ListView item click callbacks
    //=====================================================================================

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);

            // Track playback
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    //=====================================================================================
    // Option menu
    //=====================================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the currently selected menu XML resource.
        MenuInflater inflater = getMenuInflater();
        // The menu resource is trimmed after inflation: share either becomes an always-visible
        // action with its icon or is removed, and refresh is kept only for expandable playlists.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set the share options menu as an action button if applicable
        if (this.shareAsActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is cached so startRefreshAnimation and stopRefreshAnimation can reach
        // it later.
        if (this.refreshActionNeeded) {
            // Cache the refresh menu item so we can start and stop animation when the
            // loader starts and stops.
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            // A refresh requested before the menu existed starts now.
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            // Remove the refresh action
            this.refreshMenuItem = null;
            // refreshMenuItem is nulled too, so startRefreshAnimation keeps deferring instead of
            // touching a removed item.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu,false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the right shuffle mode button
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        // Each time the menu opens, the submenu entry matching the stored shuffle mode is checked;
        // SEQUENTIAL maps to off and any other mode to on.
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                MenuItem menuItem = subMenu.findItem(mode == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        // Check the right repeat mode button
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                // repeat_mode_off is preset, so a mode outside the three cases still checks the
                // off entry.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        // Refresh first saves the scroll position, so the list returns to it after the expanded
        // playlist is displayed.
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Reload the playlist
                savePlaylistScrollState();
                expandPlaylist();

                // A report event to track the number of clicks
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.share: {
                String shareString = "";
                // Share prefers the service's now-playing text, unless it is empty or equals the
                // no_track text, and appends the URL of a remote current item.
                if (this.audioService != null && (this.audioService.hasTrack())) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, title);
                    }
                    AudioItem track = this.audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (shareString.length() > 0) shareString += " ";
                        shareString += track.url;
                    }
                }
                else if (this.mPlaylist != null && this.mPlaylist.getCurrentIndex() != -1) {
                    // Without a loaded service track, the local playlist's current item is used
                    // when one is selected.
                    shareString = formatTrackTitle(this.mPlaylist.getCurrentItem());
                }
                // Both sources empty: share "listening to" the theme name instead.
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to,
                            ThemeHelper.getThemeName(this, this.defaultThemeColor));
                }

                // Share the track
                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);

                startActivity(shareIntent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // The menu entries set the mode without a toast, because the checked item shows
                // it.
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat entries require a loaded playlist; without one they are reported as not
                // handled.
                if (this.mPlaylist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.mPlaylist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.mPlaylist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    // For Service
                    Intent intent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // This entry only shows a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Writes the list position plus the playlist's playback state and current index to the
     * activity's own preferences.
     */
    private void savePlaylistScrollState() {
        // Save the playlist's scroll and playing state state in the activity's preferences
        if (this.layoutManager == null) return;
        // Only a completely visible row counts; NO_POSITION, for example when no row is fully
        // visible, is stored as 0.
        int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) index = 0;
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor pedit = preferences.edit();
            if (pedit != null) {
                pedit.putInt("listIndex", index);
                if (this.mPlaylist != null) {
                    // The state is stored by enum name, so reading it back needs valueOf.
                    pedit.putString("playerState", this.mPlaylist.playbackState.name());
                    pedit.putInt("currentTrack", this.mPlaylist.getCurrentIndex());
                }
                pedit.commit();
            }
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private boolean hasTelephony() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, a device
        // without a phone radio, yields false.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Track info exists in the cache as a readable file
    private boolean isCachedFileAvailable(String uri) {
        // False without a cache service or with a null or empty uri; otherwise File.exists is
        // tested on the path the cache service reports for that uri.
        return this.cacheService != null && uri != null && uri.length() > 0 &&
                new File(this.cacheService.getFilePath(uri)).exists();
    }

    // Match the given playlist's current track and state to the service's playlist, then hand it to the service
    private void syncWithServicePlaylist(Playlist playlist) {
        // Callers assign mPlaylist before calling, so the equals test asks whether the service
        // already holds the new playlist object.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // For a different object that matches, the new playlist's current index is set to
                // what the service is playing; a non-matching playlist makes the method return
                // without touching the service.
                if (!servicePlaylist.equals(this.mPlaylist)) {
                    // A different playlist is left alone
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // The service playlist's own index is trusted unless it is -1 or points at an
                    // item other than the service's current item.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The current item is looked up in the new playlist by item first and
                            // by URL second; for example, an item whose URL sits at index 4 makes
                            // 4 the new current index.
                            serviceIndex = playlist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = playlist.indexOfUri(currentItem.url);
                            }
                        }
                        else {
                            serviceIndex = -1;
                        }
                    }
                    // A failed lookup leaves -1 here, and the new playlist's index is not changed.
                    if (playlist.isValidIndex(serviceIndex)) {
                        playlist.setCurrentIndex(serviceIndex);
                    }
                }

                // Keep the service's playback state with the playlist
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist; the new one is handed over without
            // auto-play.
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    // Dialog management
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds managed dialog 2, the track-info view, and dialog 3, an indeterminate progress
        // dialog; onPrepareDialog fills or drives them on every show.
        Dialog dialog;
        final AlertDialog.Builder builder;

        switch(id) {
            case 2: {
                // Load the layout view
                final LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent, because the AlertDialog becomes its container.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so a later rotation does not reopen
                        // the dialog.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                builder = new AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            }
            case 3: {
                // The cancel listener aborts the running fetch, and removeDialog drops the managed
                // dialog so the next showDialog(3) creates it again.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader .cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                // Other ids belong to the base activity.
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Managed dialogs get this call before every display, so the fields filled here always
        // show the latest trackInfo values.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // trackInfoView must exist; it is created with dialog 2 in onCreateDialog.
            if (this.showingTrackInfo  && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title falls back to the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its value is non-empty, and hides all three
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);

                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Set scroll position
                        final ScrollView scroller = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // The scroll is posted so it runs after the dialog view has been laid
                            // out; scrolling earlier would be clamped against a view with no
                            // measured height.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrackItem; with no pending item, the dialog is
            // removed and a toast reports that no info is available.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams fetch stream metadata; other items run an asset or remote tag task
                // whose result is then answered with empty metadata.
                if (item.type.isLiveStream()) {
                    // A URL equal to lastBadHtml skips the network and applies empty metadata at
                    // once.
                    if (hasNewBadHtml(item.url)) {
                        this.pendingTrackItem = item;

                        MetadataFetchTask.DownloadListener trackInfoListener =
                                new MetadataFetchTask.DownloadListener() {
                                    @Override
                                    public void onMetadataLoaded(TrackMetadata metadata) {
                                        if (metadata == null || metadata == TrackMetadata.empty()) {
                                            // An empty result records the URL, so the next request
                                            // for it skips the fetch.
                                            lastBadHtml = item.url;
                                        }
                                        applyTrackInfo(item, metadata);
                                    }
                                };

                        MetadataFetchTask recentTracksTask = new MetadataFetchTask(trackInfoListener);
                        // Stored so cancelling dialog 3 or onDestroy can stop it.
                        trackInfoLoader = recentTracksTask;
                        recentTracksTask.execute(new String[]{item.url});
                    }
                    else {
                        applyTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    this.pendingTrackItem = item;

                    TrackInfoListener trackInfoListener =
                            new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(TrackInfo info) {
                                    // The file's tags are not shown: the dialog gets no stream metadata.
                                    applyTrackInfo(item, TrackMetadata.empty());
                                }
                            };

                    // Assets are opened through an AssetFileDescriptor, and anything else is
                    // treated as a remote URL.
                    if (item.isAsset()) {
                        AssetMetadataTask metadataTask = new AssetMetadataTask(trackInfoListener);
                        trackInfoLoader = metadataTask;
                        try {
                            String filePath = item.url;
                            if (this.mPlaylist != null) {
                                String assetPath = this.mPlaylist != null ? this.mPlaylist.folder : null;
                                // A non-empty playlist folder is prefixed: for example, folder
                                // "audio" and url "a.mp3" give "audio/a.mp3".
                                if (assetPath != null && !"".equals(assetPath)) {
                                    filePath = assetPath + "/" + filePath;
                                }
                            }
                            // openFd throws IOException for a missing asset or a compressed one.
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            metadataTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException ioe) {
                            // Failure
                            ioe.printStackTrace();
                            this.trackInfoLoader = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                // The removal is posted so it happens after onPrepareDialog
                                // returns and the dialog is showing.
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio162608.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Remote items read their tags from the URL in a background task.
                        RemoteMetadataTask metadataTask = new RemoteMetadataTask(trackInfoListener);
                        trackInfoLoader = metadataTask;
                        metadataTask.execute(new String[]{item.url});
                    }
                }
            }
            else if (this.handler != null) {
                // No pending item, for example after a cancel, removes the dialog on the next loop
                // turn and shows a toast.
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio162608.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    // True when the URL differs from the last one whose metadata could not be read
    private boolean hasNewBadHtml(final String url) {
        // False for a null URL; for example, with lastBadHtml "u1", "u2" gives true and "u1" gives
        // false.
        return (url != null && !url.equals(lastBadHtml));
    }

    // An event-listener interface
    interface AsyncTaskCompleteListener<T> {
        void onTaskComplete(T result);
    }

    /**
     * Reconciles each playlist track's record in the cache service with the user's cache settings
     * and with what the player is doing, off the UI thread, then redraws the list if anything
     * changed; activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object,Boolean,Object> {
        /**
         * Must be assigned before execute, because doInBackground dereferences it without a check.
         */
        Audio162608 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Set by any change to a track's cache record, and it decides whether onPostExecute
            // redraws.
            boolean hasUpdates = false;

            if (this.activity.mPlaylist != null && this.activity.cacheService != null) {
                // Get the user's preferences (these won't change while this task is running)
                boolean keepCached = CacheSettings.isCacheEnabled();
                // Read once before the loop, so the whole pass uses one consistent setting.
                boolean loadWhenQueued = CacheSettings.isAutoDownloadEnabled();

                // With a bound service, the player state is synced as well; without one, only
                // stale download locks are cleared.
                if (this.activity.audioService != null) {
                    // Make sure the current playlist matches the service playlist
                    boolean isCurrentPlaylist = this.activity.mPlaylist.matches(activity.audioService.getPlaylist());

                    // Determine the active item
                    AudioItem activeItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    // Ensure that all tracks are synced with their cache state (and cache items as directed
                    // by user preferences)
                    for (int trackIndex = 0, trackCount = this.activity.mPlaylist.size();
                         trackIndex < trackCount && !this.isCancelled(); trackIndex++) {
                        // The loop also ends early when the task is cancelled; items missing from
                        // the playlist are skipped.
                        AudioItem item = this.activity.mPlaylist.getItem(trackIndex);
                        if (item == null) continue;
                        String fromUri = item.url;
                        // When the service plays another playlist, the active item is
                        // AudioItem.empty(), so only matches decides whether any row counts as
                        // active.
                        boolean isActiveItem = (item.matches(activeItem));

                        // Sync the cache state
                        if (this.activity.cacheService.contains(fromUri)) {
                            // Only tracks the cache service already knows are synced here.
                            CacheItem cacheItem = this.activity.cacheService.getItem(fromUri);
                            // If the item is locked (from manual download),
                            if (cacheItem.downloaded) {
                                // Let's see if we can clear the lock
                                boolean isFileAvailable = keepCached && this.activity.isCachedFileAvailable(fromUri);
                                // The downloaded lock is cleared when caching is disabled or the
                                // cached file is gone.
                                if (!isFileAvailable) {
                                    // Clear the lock
                                    this.activity.cacheService.setDownloaded(fromUri, false);
                                    hasUpdates = true;
                                }
                            }
                            // Get the current cache state
                            CacheState cacheState = cacheItem.state;
                            // With auto-download on, queued, cacheable, non-live tracks start
                            // downloading without playing.
                            if (loadWhenQueued && cacheState == CacheState.QUEUED) {
                                // If the item can be downloaded and is not a stream,
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    // Start caching (but not playing) it
                                    this.activity.cacheService.download(item.url, false, false);
                                }
                            }
                            else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                // A playing or streaming mark left on a track that is not the
                                // service's active one is reset to STOPPED.
                                if (!(isCurrentPlaylist && isActiveItem)) {
                                    this.activity.cacheService.setStatus(fromUri, CacheState.STOPPED);
                                    hasUpdates = true;
                                }
                            }
                        }

                        // Sync the player state
                        if (isCurrentPlaylist && isActiveItem) {
                            // The active track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service changes
                            // nothing here.
                            if (this.activity.audioService.isPlaying()) {
                                // Is it cached or streaming?
                                if (this.activity.audioService.isStreaming()) {
                                    // Streaming
                                    this.activity.cacheService.setStatus(fromUri, CacheState.STREAMING);
                                    hasUpdates = true;
                                }
                                else {
                                    // Playing from cache
                                    this.activity.cacheService.setStatus(fromUri, CacheState.PLAYING);
                                    hasUpdates = true;
                                }
                            }
                            else if (this.activity.audioService.isPaused()) {
                                // Paused
                                this.activity.cacheService.setStatus(fromUri, CacheState.PAUSED);
                                hasUpdates = true;
                            }
                        }
                    }
                }
                else {
                    // Ensure that all tracks are synced with their cache state
                    for (int trackIndex = 0, trackCount = this.activity.mPlaylist.size();
                         trackIndex < trackCount && !this.isCancelled(); trackIndex++) {
                        // Same lock cleanup as above, for when no audio service is bound.
                        AudioItem item = this.activity.mPlaylist.getItem(trackIndex);
                        if (item == null) continue;
                        String fromUri = item.url;

                        // Sync the cache state
                        if (this.activity.cacheService.contains(fromUri)) {
                            CacheItem cacheItem = this.activity.cacheService.getItem(fromUri);
                            // If the item is locked (from manual download),
                            if (cacheItem.downloaded) {
                                // Let's see if we can clear the lock
                                boolean isFileAvailable = keepCached && this.activity.isCachedFileAvailable(fromUri);
                                if (!isFileAvailable) {
                                    // Clear the lock
                                    this.activity.cacheService.setDownloaded(fromUri, false);
                                    hasUpdates = true;
                                }
                            }
                        }
                    }
                }
            }

            // Returned boxed, because the task's result type is Object.
            return new Boolean(hasUpdates);
        }

        @Override
        protected void onPostExecute(Object hasUpdates) {
            // A cancelled task makes no UI change, and the list is redrawn only when some record
            // changed.
            if (!this.isCancelled()) {
                if ((Boolean)hasUpdates && this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter;
                    if ((adapter = this.activity.recyclerView.getAdapter()) != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Broadcast receiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing our playlist, so another
         * playlist's events never move these controls.
         */
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();

            // Only update the seekbar if the current playlist was started by this activity
            if (isPlayingCurrentPlaylist()) {
                // STATE_CHANGED carries the new state's enum name, which sets the buttons, blink,
                // seek bar and title.
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

                    // valueOf throws when the name is null or not a PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the pause button ahead of playback, stops the blink and
                        // resets the position to 0.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            // Stop blinking
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        // Playing does a full sync, which also restarts the progress updater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and blinks the elapsed time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) blinkTimer.start();
                            break;
                        // Stopped resets position and buttons and clears the title, unless it
                        // already shows the no_track text.
                        case Stopped: {
                            // The seek bar is looked up again, since onStop sets the field to
                            // null.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                    }

                    // Update the items' play-state indicator
                    RecyclerView.Adapter ad = recyclerView.getAdapter();
                    // Rows are redrawn after every state change so each row's play-state indicator
                    // follows.
                    if (ad != null) ad.notifyDataSetChanged();
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The seek position extra defaults to 0 when it is missing.
                        int newPosition = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    }
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string; otherwise, while stopped, the title
                    // is kept empty unless statusText is null or already the no_track string.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        // Keep the title empty while stopped
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    // Update the status text
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {

                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves it unchanged.
                    String errorMessage = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies the manager's results: loaded or expanded playlists replace mPlaylist and are synced
     * with the service, a failed load starts an expansion, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162608.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before mPlaylist is replaced, so it compares against the old playlist;
                // a service with no playlist also counts as using it.
                boolean serviceUsingPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(mPlaylist)));

                // Set the track name and various repeat state indicators
                RepeatMode currentRepeat = getRepeatMode();
                // Read before the swap so the incoming playlist takes the persisted modes.
                ShuffleMode currentShuffle = getShuffleMode();

                // Update the playlist view
                Playlist p = Audio162608_PlaylistManager.getCurrentPlaylist();
                // The manager publishes its result through the static current playlist; null
                // leaves everything unchanged.
                if (p != null) {
                    // The new playlist replaces the old one before syncWithServicePlaylist, which
                    // relies on mPlaylist already being the new object.
                    mPlaylist = p;
                    mPlaylist.repeatMode = currentRepeat;
                    mPlaylist.shuffleMode = currentShuffle;

                    // Sync with the service's playlist
                    syncWithServicePlaylist(mPlaylist);

                    // Refresh the playlist view
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist in its new state
                    savePlaylist();

                    // Also update the audioService's version of the playlist
                    if (serviceUsingPlaylist) {
                        // The service gets the new playlist only if it was on ours or had none, so
                        // another playlist it is playing is left alone.
                        audioService.setPlaylist(mPlaylist);
                        audioService.startIndex = 0;
                    }

                    // Update the play/pause button
                    updateSeekBar();

                    // Blink the elapsed time while this playlist is paused
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Blinks the elapsed time when the loaded playlist is the one the service
                        // holds in a paused state.
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing stored could be loaded, so the playlist is built again from resources.
                expandPlaylist();
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162608.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check to see if the service is using the same playlist
                boolean serviceUsingPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(mPlaylist)));

                // Set the track name and various repeat state indicators
                RepeatMode currentRepeat = getRepeatMode();
                // As for a load, the persisted modes are read before the swap; no save is sent
                // here, because the EXPAND request already asked the manager to save afterwards.
                ShuffleMode currentShuffle = getShuffleMode();

                // Update the playlist view
                Playlist p = Audio162608_PlaylistManager.getCurrentPlaylist();
                // The refresh animation is stopped even when no playlist came back.
                if (p != null) {
                    mPlaylist = p;
                    mPlaylist.repeatMode = currentRepeat;
                    mPlaylist.shuffleMode = currentShuffle;

                    // Sync with the service's playlist
                    syncWithServicePlaylist(mPlaylist);

                    // Refresh the playlist view
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Also update the audioService's version of the playlist
                    if (serviceUsingPlaylist) {
                        // Same rule as for a load: the service is updated only if it used our
                        // playlist or had none.
                        audioService.setPlaylist(mPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop the animation when the expanding process is done.
                stopRefreshAnimation();
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162608.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162608.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Stop the animation when the expanding process failed
                String statusName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING ends the animation; valueOf throws on a status name that is
                // not a PlaylistStatus constant.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                    }
                }
            }
        }
    }

    /**
     * The empty body replaces the base class's behaviour for this callback.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other value throws
     * IllegalArgumentException, wherever default sits in the switch.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName;
        switch (soundType) {
            default:
                throw new IllegalArgumentException("Invalid type: "+ soundType);
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
        }
        return soundTypeName;
    }

    /**
     * Hands the track to SetRingtoneService for the given RingtoneManager type, after checking
     * external storage, the index, that it is not a live stream, and telephony for ringtones;
     * every failed check shows a toast naming the sound type.
     */
    private void setSoundFromItem(int itemId, int soundType) {

        // Set the selected ringtone
        String sSdCardStatus = Environment.getExternalStorageState();
        // The external storage must be mounted, because the service works with files there.
        if (Environment.MEDIA_MOUNTED.equals(sSdCardStatus))
        {
            if(this.mPlaylist != null) {
                // An invalid index gives null instead of calling getItem.
                AudioItem item = this.mPlaylist.isValidIndex(itemId) ? this.mPlaylist.getItem(itemId) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // With telephony any type passes; without it, only non-ringtone types do,
                        // so a device without a phone radio can still set a notification or alarm
                        // sound.
                        if (hasTelephony() ? true : soundType != RingtoneManager.TYPE_RINGTONE) {
                            // Use a service to set the ringtone
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
                            // The playlist folder goes along so the service can locate asset
                            // tracks stored under it.
                            setRingtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", this.mPlaylist.folder);
                            setRingtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(setRingtoneIntent);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio162608.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Seeds the manager's static current playlist with an empty playlist carrying this activity's
     * id and modes, asks it to expand the resource arrays and save the result, and shows the
     * refresh animation until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162608.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio162608_PlaylistManager.class);
        PlaylistExpander shellExpander = new PlaylistExpander(this);
        // Same id as the static playlist built in onCreate, so both forms identify the same list.
        shellExpander.id = "Audio162608/playlist_593566_417767_162608";
        shellExpander.source = PlaylistSource.AUTOMATIC;
        shellExpander.shuffleMode = getShuffleMode();
        shellExpander.repeatMode = getRepeatMode();
        shellExpander.className = getClass().getName();
        // Set before startService, so the manager finds the playlist to fill when it handles
        // EXPAND.
        Audio162608_PlaylistManager.setCurrentPlaylist(shellExpander.build());
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio162608_track_files);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio162608_track_titles);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio162608_track_descriptions);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio162608_track_types);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162608_playlist.json");
        // Saving after expansion writes the result to the same file that loadPlaylist reads, so
        // the next start can load instead of expanding.
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The intent is built on the application context, so the request does not depend on this
        // activity instance.
        startService(intent);

        // Start refresh animation (if applicable)
        startRefreshAnimation();
    }

}
