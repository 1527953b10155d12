/*
 * Hosts the audio playlist screen. It shows one playlist in a RecyclerView, sends play, pause,
 * stop, next and previous requests to a bound AudioService as intents, and mirrors the service's
 * state in a seek bar, time labels, play/pause buttons and shuffle/repeat indicators. The playlist
 * is built straight from resource arrays or, when Playlist.isExpandable says so, by
 * Audio162603_PlaylistManager, which loads, expands and saves it in the background and answers
 * through broadcasts handled by PlaylistManagerReceiver. The service is bound and the three
 * receivers are registered in onStart and all are released in onStop, so broadcast-driven UI
 * updates happen only while the activity is started. Per-track menu actions set ringtone,
 * notification or alarm sounds through SetRingtoneService after a write-settings and storage
 * permission chain, share a track, manage cached downloads and fetch track info for two managed
 * dialogs.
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

import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioService.PlaybackState;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.RepeatMode;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener of the transport buttons wired up in onCreate and as
 * PlaylistAdapter's row-click and context-menu listener, so input from both the list and the
 * control bar arrives in methods of this activity.
 */
public class Audio162603 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Context menu group ids. Menu.FIRST is 1, so the groups are 1, 2, 3, 4, 6, 11, 12, 13, 14,
     * 15, 16, 17, 18 and 19, all distinct. onContextItemSelected switches on an item's group id
     * against these values, while the item id carries the playlist position. onCreateContextMenu
     * adds its entries with the literal groups 6, 1, 2, 3 and 4, which equal the track info,
     * ringtone, notification, alarm and share bases, so changing a base here without those
     * literals disconnects the entries from their handlers.
     */
    private static final int MENU_RINGTONE_BASE = Menu.FIRST;
    private static final int MENU_NOTIFICATION_BASE = Menu.FIRST * 2;
    private static final int MENU_ALARM_BASE = Menu.FIRST * 3;
    private static final int MENU_SHARE_BASE = Menu.FIRST * 4;
    private static final int MENU_TRACK_INFO_BASE = Menu.FIRST * 6;
    private static final int MENU_DOWNLOAD_BASE = Menu.FIRST * 11;
    private static final int MENU_CACHE_BASE = Menu.FIRST * 12;
    private static final int MENU_CANCEL_BASE = Menu.FIRST * 13;
    private static final int MENU_GOTO_BASE = Menu.FIRST * 14;
    private static final int MENU_FORWARD_BASE = MENU_GOTO_BASE + 1;
    private static final int MENU_PAUSE_BASE = Menu.FIRST * 16;
    private static final int MENU_STOP_BASE = Menu.FIRST * 17;
    private static final int MENU_RESET_BASE = Menu.FIRST * 18;
    private static final int MENU_DELETE_CACHE_BASE = Menu.FIRST * 19;
    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private Audio162603.PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the inflated track info layout for dialog 2; created in onCreateDialog and searched
     * by onPrepareDialog and onSaveInstanceState for its text views and scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. It is saved in onSaveInstanceState while
     * dialog 2 is open, reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 by
     * showTrackInfo for a newly opened track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are exactly what dialog 2 displays. showTrackInfo fills them, and they
     * round-trip through the instance state bundle so a recreated activity can show the same
     * dialog again without fetching anything.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched behind progress dialog 3. It is set before showDialog(3),
     * read by onPrepareDialog to start the fetch, and cleared by showTrackInfo, by cancelling the
     * dialog, by a failed asset open and by onDestroy. A non-null value is saved and restored
     * under "GettingTrackInfo".
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so cancelling dialog 3 or destroying the activity can cancel
     * it; showTrackInfo nulls it once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last track whose info came back with no metadata, set by showTrackInfo.
     * isNewErrorHtml compares a live stream's URL against it so the same stream is not fetched
     * twice in a row; it is also kept in the bundle under "LastBad7Html".
     */
    volatile String lastErrorHtml;
    /**
     * True when the playlist has to go through Audio162603_PlaylistManager instead of being built
     * from the resource arrays; it decides whether onRestart reloads and onStop saves the list.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started once both a playlist and the service are available;
     * onServiceConnected or setupPlaylistView consumes it and resets it to false.
     */
    private boolean pendingExpand;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was requested while the refresh menu item did not exist
     * yet; onCreateOptionsMenu starts the animation as soon as the item is there.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh entry in the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is showing. The dialog's OK button and its cancel clear it, and it is
     * saved in the bundle so the dialog content survives recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheHandle cacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int themeResId;
    /**
     * Describes a permission request in progress. pendingRequestCode is 1, 2 or 3 for ringtone,
     * notification or alarm, and pendingRingtoneType holds the second argument of
     * handleStoragePermission, which callers fill with the track index from the context menu. Both
     * are -1 when nothing is pending and are reset after each outcome of the permission chain.
     */
    private int pendingRequestCode;
    private int pendingRingtoneType;
    /**
     * Replaced from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * One toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing a second toast.
     */
    private Toast toast;
    private int defaultColor;
    private int accentColor;
    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop.
     * bindRequested is set as soon as bindService is called, so onStart does not bind twice while
     * a connection is still pending, and onStop unbinds in either case.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Switches for the per-track menu entries; the constructor sets all of them true, and the menu
     * handlers test them again before acting.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    /**
     * Chooses whether the share action is pinned in the toolbar or removed from the options menu.
     */
    private boolean shareActionEnabled;
    private boolean blinkVisible;
    /**
     * Main-thread handler created with the activity; used to defer dialog removal and the track
     * info display.
     */
    private final Handler handler;
    /**
     * Display rotation read in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkTimer;
    private Runnable progressUpdater;

    /**
     * Sets the initial field values and builds the two service connections, the blink callback and
     * the progress updater; none of these touch views until the activity lifecycle calls into
     * them.
     */
    public Audio162603() {
        this.themeResId = -1;
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // defaultColor and accentColor start equal; applyThemeColors replaces both from onCreate
        // onward.
        this.defaultColor = -536870913;
        this.accentColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        // Runs when the bindService call from onStart or playTrackAt succeeds.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder exposes the service through its serviceReference; the cast relies on
                // AudioService's binder being a ServiceBinder.
                Audio162603.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                Audio162603.this.serviceBound = true;
                Audio162603.this.updateSeekBar();
                // A track paused on this screen's playlist resumes blinking of the current time,
                // which onStop had stopped.
                if(isPlayingCurrentPlaylist() && Audio162603.this.audioService.getPlaybackState() == PlaybackState.Paused) {
                    if(Audio162603.this.blinkTimer != null) {
                        Audio162603.this.blinkTimer.start();
                    }
                }

                // Reconciles the two playlists. A non-empty service playlist that matches ours
                // replaces our object; a null or empty service playlist receives ours; a non-empty
                // playlist that does not match is left alone, and the service keeps playing it.
                if(Audio162603.this.playlist != null && Audio162603.this.audioService != null) {
                    Playlist audioServicePlaylist = Audio162603.this.audioService.getPlaylist();
                    if(audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                        if(Audio162603.this.playlist.matches(audioServicePlaylist)) {
                            // Adopting the service's instance means later changes to
                            // this.playlist, such as its current index or shuffle order, act
                            // directly on the list the service plays.
                            Audio162603.this.playlist = audioServicePlaylist;
                            Audio162603.this.audioService.startIndex = 0;
                            Audio162603.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio162603.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(audioServicePlaylist);
                            }
                        }
                    } else {
                        // An idle service is given this screen's list without a play request, so
                        // the list is ready when the user presses play.
                        Audio162603.this.audioService.setPlaylist(Audio162603.this.playlist);
                        Audio162603.this.audioService.startIndex = 0;
                        Audio162603.this.audioService.setAutoPlay(false);
                    }

                    // A start requested before the service was connected is carried out here, from
                    // the first track.
                    if(Audio162603.this.pendingExpand) {
                        Audio162603.this.playTrackAt(0);
                        Audio162603.this.pendingExpand = false;
                    }
                }

                // Both indicators are redrawn from the stored preferences, which getShuffleMode
                // and getRepeatMode read first.
                Audio162603.this.updateShuffleIndicator(Audio162603.this.getShuffleMode());
                Audio162603.this.updateRepeatIndicator(Audio162603.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                Audio162603.this.serviceBound = false;
            }
        };
        // On connect the cache service is asked to load its index file; a disconnect drops the
        // cache request handle together with the bound flag.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                Audio162603.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                Audio162603.this.cacheServiceBound = true;
                Audio162603.this.cacheService.requestLoad("Audio162603_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio162603.this.cacheServiceBound = false;
                Audio162603.this.cacheRequest = null;
            }
        };
        // Blinks the current time while playback is paused
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if(Audio162603.this.currentTimeView != null) {
                    // Toggles between VISIBLE and INVISIBLE. INVISIBLE keeps the view's
                    // space, so the controls do not shift while blinking.
                    if(Audio162603.this.blinkVisible) {
                        Audio162603.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio162603.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Audio162603.this.blinkVisible = !Audio162603.this.blinkVisible;
                }

            }
        });
        // Refreshes the seek bar and current time once a second while the service plays. Each run
        // posts the next one on the seek bar, and the chain ends as soon as isPlaying is false or
        // the seek bar is gone.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(Audio162603.this.audioService != null) {
                    if(Audio162603.this.seekBar != null) {
                        int pos = Audio162603.this.audioService.getPosition();
                        // -1 from getPosition means no position is known; the label then shows
                        // 0:00.
                        if(pos != -1) {
                            Audio162603.this.seekBar.setProgress(pos);
                            Audio162603.this.setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            Audio162603.this.seekBar.setProgress(pos);
                            Audio162603.this.setCurrentTimeText("0:00");
                        }

                        if(Audio162603.this.audioService.isPlaying()) {
                            Audio162603.this.seekBar.postDelayed(Audio162603.this.progressUpdater, 1000L);
                        }
                    }

                }
            }
        };
    }

    /**
     * Lower-cases the type name and appends "_event", giving "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio162603_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the possible parent screens, read from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the transport controls, the list and the playlist. The playlist comes by one of three
     * paths: built from resources right away, requested from the playlist manager with a LOAD, or
     * not requested at all when the manager is already busy, in which case PlaylistManagerReceiver
     * delivers it later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean hasTrackInfoState;
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio162603_activity_title);
        // Inflates the music_controls layout into its stub; if inflation gives no view the stub is
        // set to GONE so it takes no space.
        ViewStub config = (ViewStub)this.findViewById(R.id.music_controls);
        if(config != null) {
            config.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking a
            // new one.
            config.setInflatedId(View.NO_ID);
            View expander = config.inflate();
            if(expander == null) {
                config.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not cached yet; updatePlayPauseButtons uses the same
        // lazy lookup.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton icon = (ImageButton)this.findViewById(R.id.prev);
        if(icon != null) {
            icon.setOnClickListener(this);
        }

        icon = (ImageButton)this.findViewById(R.id.next);
        if(icon != null) {
            icon.setOnClickListener(this);
        }

        icon = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(icon != null) {
            icon.setOnClickListener(this);
        }

        icon = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(icon != null) {
            icon.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so the many
        // notifyDataSetChanged calls in this class do not resize the list view.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 marks the theme as not yet resolved; the resolved id later supplies the theme name
        // for the share fallback text.
        if(this.themeResId == -1) {
            this.themeResId = ThemeHelper.getThemeId(this);
        }

        // Restores what onSaveInstanceState wrote; missing keys fall back to null, false, 0 or -1.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when dialog 2 was open or a fetch for dialog 3 was running; used below to
            // choose the playlist max age.
            hasTrackInfoState = this.pendingTrackItem != null || this.showingTrackInfo;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Reapplies the last status line so the title is not blank after a rotation.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            this.pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            this.pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
        } else {
            hasTrackInfoState = false;
        }

        this.pendingExpand = false;
        // A LOAD is started only when the manager is idle; if it is already loading or expanding,
        // its broadcast will hand over the playlist.
        if(!Audio162603_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio162603_track_types, R.array.Audio162603_track_files);
            if(this.playlistExpandable) {
                this.needRefresh = true;
                // The max age is 86400000 ms, that is 24 hours, on a normal start, and 0 when
                // track info state is being restored; for example a rotation with dialog 2 open
                // sends 0.
                this.loadPlaylist(!this.showingTrackInfo && !hasTrackInfoState?86400000L:0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored shuffle and repeat modes and is shown at once.
                Playlist.PlaylistExpander expander1 = new Playlist.PlaylistExpander(this);
                expander1.id = "Audio162603/playlist_593566_417767_162603";
                Playlist.PlaylistExpander resourceExpander = expander1.fromResources(this, R.array.Audio162603_track_files, R.array.Audio162603_track_titles, R.array.Audio162603_track_descriptions, R.array.Audio162603_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.className = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.setupPlaylistView();
            }
        } else {
            // On a fresh start with the manager busy, expandability and the refresh entry are
            // still decided here, since there is no bundle to provide them.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio162603_track_types, R.array.Audio162603_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            // While an expansion runs the refresh spinner is shown; PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status stops it.
            if(Audio162603_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 means no toolbar swatch yet, so the colors are taken from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * On return to a stopped activity an expandable playlist is refreshed: the manager status
     * EXPANDED starts a new expansion, SAVED a load with a 24 hour max age. Any other status keeps
     * the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio162603_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    /**
     * Cancels a pending metadata fetch and drops the references to the pending item and the
     * service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
    }

    /**
     * Saves the list scroll position and playback info to preferences at each pause, which
     * setupPlaylistView later uses to restore the scroll.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListState();
        this.configRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores what the track info dialogs, the status line, the refresh state and a pending
     * permission request need; onCreate reads each key back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is stored only when set, so on restore getParcelable returns null
        // otherwise.
        if(this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        bundle.putString("LastBad7Html", this.lastErrorHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 shows; otherwise the
        // key is left out and onCreate restores 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
        bundle.putInt("PendingRequestCode", this.pendingRequestCode);
        bundle.putInt("PendingRingtoneType", this.pendingRingtoneType);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Binds the service, registers the three broadcast receivers and syncs the seek bar; onStop
     * undoes each step, so broadcasts reach the UI only between these two callbacks.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayMode(this);
        // Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service if
        // it is not running.
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent lastConf = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
            lastConf.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            this.bindService(lastConf, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls it, so one start registers each receiver once.
        if(this.audioServiceReceiver == null) {
            IntentFilter lastIntentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            lastIntentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            lastIntentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            lastIntentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            lastIntentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            lastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio162603.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.registerAppReceiver(this.audioServiceReceiver, lastIntentFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter lastIntentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            lastIntentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            lastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new Audio162603.SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.registerAppReceiver(this.ringtoneReceiver, lastIntentFilter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter lastIntentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162603.PlaylistManager.broadcast.PLAYLIST_LOADED");
            lastIntentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            lastIntentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162603.PlaylistManager.broadcast.PLAYLIST_SAVED");
            lastIntentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            lastIntentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162603.PlaylistManager.broadcast.ERROR");
            lastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new Audio162603.PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.registerAppReceiver(this.playlistReceiver, lastIntentFilter);
            }
        }

        // Syncs the seek bar with the service state at this moment; if the service is not
        // connected yet, onServiceConnected does it again.
        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then tears
     * down what onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio162603_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds also when only a bind request is outstanding, since bindService was called in
        // that case too.
        if(this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping these cached views makes updateSeekBar and setTrackTitle look them up again
        // after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
        // Blinking restarts from onServiceConnected after the next bind if playback is still paused.
        if(this.blinkTimer != null) {
            this.blinkTimer.stop();
            if (this.currentTimeView != null) this.currentTimeView.setVisibility(View.VISIBLE);
            if(this.currentTimeView != null) {
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A swatch color of -1 leaves the controls background as is; the body color is passed on,
     * where -1 again selects theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchBodyColor) {
        if(swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout selectionBack = (LinearLayout)this.findViewById(R.id.music_controls);
            if(selectionBack != null) {
                selectionBack.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(swatchBodyColor);
    }

    /**
     * Play, pause, previous, next, the title and both time texts take defaultColor; the shuffle
     * and repeat indicators take accentColor, the inactive variant derived from defaultColor.
     * updateShuffleIndicator and updateRepeatIndicator switch an indicator to defaultColor while
     * its mode is on.
     */
    private void applyThemeColors(int swatchBodyColor) {
        if(swatchBodyColor == -1) {
            int primaryColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(primaryColor != 0) {
                this.defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, primaryColor));
            }
        } else {
            this.defaultColor = swatchBodyColor;
        }

        this.accentColor = this.defaultColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.defaultColor);
        }

        ImageView buttonView = (ImageView)this.findViewById(R.id.play);
        if(buttonView != null) {
            buttonView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView)this.findViewById(R.id.pause);
        if(buttonView != null) {
            buttonView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.defaultColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.defaultColor);
        }

        ImageView controlView = (ImageView)this.findViewById(R.id.prev);
        if(controlView != null) {
            controlView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView)this.findViewById(R.id.next);
        if(controlView != null) {
            controlView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(controlView != null) {
            controlView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(controlView != null) {
            controlView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if(totalView != null) {
            totalView.setTextColor(this.defaultColor);
        }

    }

    /**
     * Request code 50 is the return from the write settings screen opened by
     * requestSettingsPermission. If writing is now allowed and a request is still pending, the
     * chain continues with the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
                    this.handleStoragePermission(this.pendingRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play, pause and stop need a connected service. Previous and next step the service when it
     * holds this playlist and otherwise only move the list's current index.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and asks it to play the list's current
            // index, or index 0 when there is no playlist.
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                Intent intent;
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(id == R.id.stop) {
                Intent intent;
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(id == R.id.prev) {
                Intent intent;
                RecyclerView.Adapter adapter1;
                // Inside the service's playlist the service steps back itself; otherwise only the
                // list's current index moves and the rows are redrawn, without starting playback.
                if(this.isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    adapter1 = this.recyclerView.getAdapter();
                    if(adapter1 != null) {
                        adapter1.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                Intent intent;
                RecyclerView.Adapter adapter2;
                if(this.isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    adapter2 = this.recyclerView.getAdapter();
                    if(adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any other stored mode turns into
                // SEQUENTIAL.
                if(this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step announced by
                // a toast.
                switch(this.getRepeatMode()) {
                case OFF:
                    this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }

        }
    }

	/**
	 * Checks the request and starts SetRingtoneService for one track. It needs mounted external
	 * storage, a playlist, a valid index and a non-live item; the phone ringtone, type 1,
	 * additionally needs a cellular radio, while notification (2) and alarm (4) sounds do not.
	 * Each failed check shows a toast instead.
	 */
	private void startSetRingtone(int trackIndex, int ringtoneType) {
        AudioItem item = null;
        String folder = null;
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                if(this.playlist.isValidIndex(trackIndex)) {
    				item = this.playlist.getItem(trackIndex);
                }

    			if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if(this.hasCellularRadio() || ringtoneType != 1) {
                        folder = this.playlist.folder;
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", folder);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps RingtoneManager type values to display names: 1 ringtone, 2 notification, 4 alarm. Any
     * other value, for example the request code 3, throws IllegalArgumentException, so callers
     * must pass the mapped type and not the request code.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch(ringtoneType) {
        case 1:
            name = this.getString(R.string.ringtone);
            break;
        case 2:
            name = this.getString(R.string.notification_sound);
            break;
        case 4:
            name = this.getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * The item id is the playlist position set by onCreateContextMenu, and the group id picks the
     * action; an id of -1 goes to the superclass. Each handled group returns true, even when its
     * guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int trackIndex = item.getItemId();
        if(trackIndex != -1) {
            switch(item.getGroupId()) {
            // Ringtone, notification and alarm share one chain: with write settings allowed the
            // storage permission step runs next, otherwise the user is first sent to the write
            // settings screen. Request codes 1, 2 and 3 identify the sound type along the way.
            case MENU_RINGTONE_BASE:
                if(this.ringtoneMenuEnabled) {
                    if(this.canWriteSettings()) {
                        this.handleStoragePermission(1, trackIndex);
                    } else {
                        this.requestSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case MENU_NOTIFICATION_BASE:
                if(this.notificationMenuEnabled) {
                    if(this.canWriteSettings()) {
                        this.handleStoragePermission(2, trackIndex);
                    } else {
                        this.requestSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case MENU_ALARM_BASE:
                if(this.alarmMenuEnabled) {
                    if(this.canWriteSettings()) {
                        this.handleStoragePermission(3, trackIndex);
                    } else {
                        this.requestSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case MENU_SHARE_BASE:
                // Shares the formatted track text; if formatTrackTitle gives an empty string, the
                // listening_to text with the theme name is used.
                if(this.shareMenuEnabled) {
                    Intent shareIntent;
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(trackIndex);
                        if(track != null) {
                            String text = this.formatTrackTitle(track);
                            if(text.length() == 0) {
                                text = this.getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.themeResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }

                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Stores the track and opens progress dialog 3; onPrepareDialog then starts the
            // metadata fetch for pendingTrackItem.
            case MENU_TRACK_INFO_BASE:
                if(this.playlist != null) {
                    AudioItem track = this.playlist.getItem(trackIndex);
                    if(track != null) {
                        track.type.isLiveStream();
                        this.pendingTrackItem = track;
                        this.showDialog(3);
                    }
                }
                break;
            // Download and cache differ only in the last flag, which the intent fallback sends as
            // the AUTOPLAY extra. Without a connected cache service the request goes to
            // AudioCacheService as a DOWNLOAD intent instead.
            case MENU_DOWNLOAD_BASE:
                if(this.playlist != null) {
                    AudioItem track = this.playlist.getItem(trackIndex);
                    if(track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if(this.cacheService != null) {
                            this.cacheService.download(track.url, false, true);
                        } else {
                            Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", track.url);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }

                        buildEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;
            case MENU_CACHE_BASE:
                if(this.playlist != null) {
                    AudioItem track = this.playlist.getItem(trackIndex);
                    if(track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if(this.cacheService != null) {
                            this.cacheService.download(track.url, false, false);
                        } else {
                            Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", track.url);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the connected cache service; unlike download and delete there is no
            // intent fallback.
            case MENU_CANCEL_BASE:
                if(this.playlist != null && this.cacheService != null) {
                    AudioItem track = this.playlist.getItem(trackIndex);
                    if(track != null) {
                        this.cacheService.cancelDownload(track.url);
                    }
                }
                break;
            // Both go-to entries start the chosen track.
            case MENU_GOTO_BASE:
                this.playTrackAt(trackIndex);
                buildEventName();
                this.getActivityTitleForAnalytics();
                break;
            case MENU_FORWARD_BASE:
                this.playTrackAt(trackIndex);
                buildEventName();
                this.getActivityTitleForAnalytics();
                break;
            case MENU_PAUSE_BASE:
                // Acts only when the service holds this same playlist and the index is its
                // current one; otherwise the item does nothing.
                if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            case MENU_STOP_BASE:
                if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            // Reset rewinds the track when it is the one the service plays from this playlist and
            // clears its stored cache progress; for any other track only the cache progress is
            // cleared, which needs the cache service. The list is redrawn when anything changed.
            case MENU_RESET_BASE:
                if(this.audioService != null && this.playlist != null) {
                    boolean update;
                    if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if(this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        }

                        update = true;
                    } else if(this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        update = true;
                    } else {
                        update = false;
                    }

                    if(update) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file of the track, through the service if connected, else through
            // a DELETE intent.
            case MENU_DELETE_CACHE_BASE:
                if(this.playlist != null) {
                    AudioItem track = this.playlist.getItem(trackIndex);
                    if(track != null) {
                        if(this.cacheService != null) {
                            this.cacheService.deleteItem(track.url);
                        } else {
                            Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", track.url);
                            this.startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }

            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Inflates the options menu, then pins or removes share and keeps or removes refresh. The
     * refresh item is kept in refreshMenuItem so startRefreshAnimation can expand its action view;
     * a spin requested earlier is started now through progressPending.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareActionEnabled) {
    		MenuItem sharedItem = menu.findItem(R.id.share);
    		if(sharedItem != null) {
    	        sharedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	        if(sharedItem != null) {
    	            sharedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	            sharedItem.setIcon(R.drawable.ic_share_black_24dp);
    	        }
    		}
        } else {
            menu.removeItem(R.id.share);
    	}

        if(this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Returns true for handled items. Items that leave result false, namely the shuffle entries,
     * repeat entries without a playlist and unknown ids, are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId()) {
        // The go-to-current-track entry only shows the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        // Refresh saves the list position and starts a new expansion through the playlist manager.
        case R.id.refresh:
            this.saveListState();
            this.expandPlaylist();
            buildEventName();
            this.getActivityTitleForAnalytics();
            break;
        case R.id.repeat_mode_all:
            if(this.playlist != null) {
                this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else {
                result = false;
            }
    		break;
        case R.id.repeat_mode_off:
            if(this.playlist != null) {
                this.setRepeatMode(RepeatMode.OFF, null);
            } else {
                result = false;
            }
    		break;
        case R.id.repeat_mode_single:
            if(this.playlist != null) {
                this.setRepeatMode(RepeatMode.ONE_TRACK, null);
            } else {
                result = false;
            }
    		break;
        // With a service track, the share text is the now-playing text unless it equals no_track,
        // followed by the item's URL for remote items. Without one, the playlist's current item is
        // formatted. If nothing results, the listening_to text with the theme name is used.
        case R.id.share:
            String shareText = "";
            if(this.audioService != null && this.audioService.hasTrack()) {
                String trackTitle = this.audioService.getNowPlayingText();
                if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                    shareText = this.getString(R.string.listening_to, trackTitle);
                }

                AudioItem currentItem = this.audioService.getCurrentItem();
                if(currentItem != null && currentItem.isRemote()) {
                    if(shareText.length() > 0) {
                        shareText = shareText + " ";
                    }

                    shareText = shareText + currentItem.url;
                }
            } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                shareText = this.formatTrackTitle(this.playlist.getCurrentItem());
            }

            if(shareText.length() == 0) {
                shareText = this.getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.themeResId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            this.startActivity(shareIntent);
            break;
        case R.id.shuffle_mode_off:
    		this.setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
            result = false;
    		break;
        case R.id.shuffle_mode_on:
    		this.setPlaylistMode(ShuffleMode.SHUFFLE, null);
            result = false;
    		break;
        case R.id.stop:
            Intent intent;
            if(this.audioService != null) {
                intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }

            break;
        default:
            result = false;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Managed dialogs: 2 shows the track info layout, 3 is the indeterminate progress shown while
     * track info loads. onPrepareDialog fills the first and starts the work behind the second.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch(id) {
        case 2:
            // The inflated view is kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            result = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton) {
                    Audio162603.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio162603.this.showingTrackInfo = false;
                }
            }).create();
            break;
        case 3:
            ProgressDialog progressAlert = new ProgressDialog(this);
            result = progressAlert;
            progressAlert.setMessage(this.getString(R.string.getting_track_info));
            progressAlert.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running fetch and removes the dialog, so
            // the next request builds it afresh.
            progressAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if(Audio162603.this.infoTask != null) {
                        Audio162603.this.infoTask.cancel(true);
                        Audio162603.this.infoTask = null;
                        Audio162603.this.pendingTrackItem = null;
                        Audio162603.this.removeDialog(3);
                    }

                }
            });
            break;
        default:
            result = super.onCreateDialog(id);
        }

        return result;
    }

    /**
     * Runs before each showDialog. For id 2 it copies the trackInfo strings into the views; for id
     * 3 it starts the fetch for pendingTrackItem, whose result later reaches showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView statusText;
        View divider;
        // Each optional section has a heading, a divider line and a text. All three are shown, or
        // all three set to GONE, depending on whether the string is non-empty. A missing title
        // falls back to track_has_no_title.
        if(id == 2) {
            // Nothing is filled unless the dialog is marked as showing and its view exists.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                statusText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(statusText != null) {
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        statusText.setText(this.trackInfoTitle);
                    } else {
                        statusText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                divider = this.trackInfoView.findViewById(R.id.artist_heading);
                View textView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView statusText1 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }

                    if(statusText1 != null) {
                        statusText1.setText(this.trackInfoArtist);
                        statusText1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }

                    if(statusText1 != null) {
                        statusText1.setVisibility(View.GONE);
                    }
                }

                divider = this.trackInfoView.findViewById(R.id.album_heading);
                textView = this.trackInfoView.findViewById(R.id.album_line);
                statusText1 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }

                    if(statusText1 != null) {
                        statusText1.setText(this.trackInfoAlbum);
                        statusText1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }

                    if(statusText1 != null) {
                        statusText1.setVisibility(View.GONE);
                    }
                }

                divider = this.trackInfoView.findViewById(R.id.year_heading);
                textView = this.trackInfoView.findViewById(R.id.year_line);
                statusText1 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }

                    if(statusText1 != null) {
                        statusText1.setText(this.trackInfoYear);
                        statusText1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }

                    if(statusText1 != null) {
                        statusText1.setVisibility(View.GONE);
                    }
                }

                divider = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                textView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                statusText1 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }

                    if(statusText1 != null) {
                        statusText1.setText(this.trackInfoShoutcast);
                        statusText1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }

                    if(statusText1 != null) {
                        statusText1.setVisibility(View.GONE);
                    }
                }

                divider = this.trackInfoView.findViewById(R.id.description_heading);
                textView = this.trackInfoView.findViewById(R.id.description_line);
                statusText1 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }

                    if(statusText1 != null) {
                        statusText1.setText(this.trackInfoDescription);
                        statusText1.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a posted runnable so the scroll view has
                        // laid out the new description first; scrolling before layout would have
                        // no content height to scroll into.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio162603.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }

                    if(statusText1 != null) {
                        statusText1.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Live streams and files take different routes: a stream gets server metadata from
            // MetadataFetchTask, a file gets a tag read whose result is not displayed.
            final AudioItem trackItem = this.pendingTrackItem;
            if(trackItem != null) {
                if(trackItem.type.isLiveStream()) {
                    // A stream whose previous fetch came back empty, so its URL is in
                    // lastErrorHtml, is not fetched again, and the dialog opens with empty
                    // metadata at once.
                    if(this.isNewErrorHtml(trackItem.url)) {
                        this.pendingTrackItem = trackItem;
                        MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                Audio162603.this.showTrackInfo(trackItem, metadata);
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        this.infoTask = fetchTask;
                        fetchTask.execute(new String[]{trackItem.url});
                    } else {
                        this.showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = trackItem;
                    TrackInfoListener metadataListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // The file's tags are not shown: the dialog gets no stream metadata.
                            Audio162603.this.showTrackInfo(trackItem, TrackMetadata.empty());
                        }
                    };
                    // Asset tracks are opened from the app's assets; other tracks are read by URL.
                    if(trackItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        this.infoTask = assetTask;

                        try {
                            String trackUrl = trackItem.url;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "audio" and url "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + trackUrl : trackUrl;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingTrackItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio162603.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataListener);
                        this.infoTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.url});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio162603.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode checks the off entry.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem rootMenuItem = menu.findItem(R.id.shuffle_mode);
        if(rootMenuItem != null) {
            SubMenu rootMenu = rootMenuItem.getSubMenu();
            if(rootMenu != null) {
                MenuItem targetItem = rootMenu.findItem(this.getShuffleMode() == ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
                if(targetItem != null) {
                    targetItem.setChecked(true);
                }
            }
        }

        rootMenuItem = menu.findItem(R.id.repeat_mode);
        if(rootMenuItem != null) {
            SubMenu rootMenu1 = rootMenuItem.getSubMenu();
            if(rootMenu1 != null) {
                RepeatMode targetMode = this.getRepeatMode();
                int targetId;
                switch(targetMode) {
                case OFF:
                    targetId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    targetId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    targetId = R.id.repeat_mode_all;
                    break;
                default:
                    targetId = R.id.repeat_mode_off;
                    break;
                }

                MenuItem targetItem1 = rootMenu1.findItem(targetId);
                if(targetItem1 != null) {
                    targetItem1.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission request. Codes 1, 2 and 3 map to TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM, and the stored track index is passed as the first
     * argument; a denial or an empty result starts nothing. The pending pair is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.startSetRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.startSetRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.startSetRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Settings.System.canWrite exists from API 23; below that the write settings permission is
     * granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * A phone type other than 0, which is PHONE_TYPE_NONE, means the device has a cellular radio;
     * a missing TelephonyManager is also treated as having one.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != 0;
    }

    /**
     * True only when the cache service is connected, the URL is non-empty and the file the cache
     * service maps the URL to exists.
     */
    private boolean cacheFileExists(String url) {
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getFilePath(url)).exists();
    }

    /**
     * Example: title "T", artist "Ar", album "Al" and year "Yr" give "T (Ar, Al, Yr)"; with only
     * an album it is "T (Al)". The url follows after a space when the item shows it. Without a
     * title the url alone is used, or "" if that is empty too. A non-empty result is wrapped in the
     * listening_to string.
     */
    private String formatTrackTitle(AudioItem item) {
        String title = "";
        if(item != null) {
            title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if(hasArtist) {
                        title = title + artist;
                        if(hasAlbum) {
                            title = title + ", " + album;
                        }

                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasAlbum) {
                        title = title + album;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if(item.isRemote()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.url;
                }
            } else {
                title = item.url;
                if(title != null && title.length() > 0) {
                    title = item.url;
                } else {
                    title = "";
                }
            }
        }

        return title.length() > 0 ? this.getString(R.string.listening_to, title) : "";
    }

    /**
     * The dialog work is posted to the handler, so it runs on the main thread whichever thread the
     * listener calls from. It removes progress dialog 3, fills the trackInfo fields and opens
     * dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.infoTask = null;
        this.pendingTrackItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio162603.this.removeDialog(3);
                    // Metadata counts only when it is non-null and not the TrackMetadata.empty()
                    // object, compared by reference. Then the title is the item title, two line
                    // separators and the song title, so "Radio" and "Song" give "Radio", a blank
                    // line, "Song"; the shoutcast section lists status, listeners, peak, maximum
                    // and bitrate on separate lines.
                    if(metadata != null && metadata != TrackMetadata.empty()) {
                        String line = System.getProperty("line.separator");
                        if(metadata.getSongTitle().length() > 0) {
                            Audio162603.this.trackInfoTitle = item.title + line + line + metadata.getSongTitle();
                        } else {
                            Audio162603.this.trackInfoTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        sb.append(metadata.online != 0?Audio162603.this.getString(R.string.metadata_status_online):Audio162603.this.getString(R.string.metadata_status_offline)).append(line);
                        sb.append(Audio162603.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(line);
                        sb.append(Audio162603.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(line);
                        sb.append(Audio162603.this.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(line);
                        sb.append(Audio162603.this.getString(R.string.metadata_bitrate, metadata.bitrate));
                        Audio162603.this.trackInfoShoutcast = sb.toString();
                    } else {
                        Audio162603.this.trackInfoTitle = item.title;
                        Audio162603.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, so their sections in dialog 2 are
                    // hidden.
                    Audio162603.this.trackInfoArtist = "";
                    Audio162603.this.trackInfoAlbum = "";
                    Audio162603.this.trackInfoYear = "";
                    Audio162603.this.trackInfoDescription = item.description;
                    Audio162603.this.trackInfoScrollY = 0;
                    Audio162603.this.showingTrackInfo = true;
                    Audio162603.this.showDialog(2);
                    // Remembering the URL of an empty result keeps onPrepareDialog from fetching
                    // the same stream again right away.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        Audio162603.this.lastErrorHtml = item.url;
                    }
                }
            });
        }

    }

    /**
     * A null URL counts as not new, so such a stream goes straight to the empty info dialog.
     */
    private boolean isNewErrorHtml(String url) {
        return url != null && !url.equals(this.lastErrorHtml);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if(position >= 0) {
            this.playTrackAt(position);
            buildEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds entries only for a valid position, each with the position as item id so
     * onContextItemSelected knows the track. The track info entry needs a non-null item, and the
     * ringtone entry also needs a cellular radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem track = this.playlist.getItem(position);
            if(track != null) {
                contextMenu.setHeaderTitle(track.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneMenuEnabled && this.hasCellularRadio()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * One listener serves both buttons; callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * If the refresh item is not in the menu yet, the request is remembered in progressPending and
     * carried out by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }

    }

    /**
     * Clears progressPending too, so a stopped spin is not restarted when the menu is next
     * created.
     */
    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressPending = false;
    }

    /**
     * Second step of the sound chain. It records the request, then either asks for
     * WRITE_EXTERNAL_STORAGE, after a rationale dialog when the system wants one, or, if already
     * granted, maps the request code to a RingtoneManager type and calls startSetRingtone. The
     * permission request reuses the code, so onRequestPermissionsResult maps it the same way.
     */
    private void handleStoragePermission(final int requestCode, int ringtoneType) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio162603.this.pendingRequestCode = -1;
                            Audio162603.this.pendingRingtoneType = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The stored code is reused as the permission request code.
                            ActivityCompat.requestPermissions(Audio162603.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio162603.this.pendingRequestCode);
                            break;
                        default:
                            Audio162603.this.pendingRequestCode = -1;
                            Audio162603.this.pendingRingtoneType = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio162603.this.pendingRequestCode = -1;
                        Audio162603.this.pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch(requestCode) {
            case 1:
                this.startSetRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.startSetRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.startSetRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }

    }

    /**
     * First step of the sound chain when writing system settings is not allowed: after the user
     * confirms, the system screen for this package opens with request code 50, and
     * onActivityResult resumes the chain. Declining or cancelling clears the pending request.
     */
    private void requestSettingsPermission(int requestCode, int ringtoneType) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    Audio162603.this.pendingRequestCode = -1;
                    Audio162603.this.pendingRingtoneType = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                    Audio162603.this.startActivityForResult(intent, 50);
                    break;
                default:
                    Audio162603.this.pendingRequestCode = -1;
                    Audio162603.this.pendingRingtoneType = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio162603.this.pendingRequestCode = -1;
                Audio162603.this.pendingRingtoneType = -1;
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The service counts as playing this screen's list when its playlist matches ours; most
     * control and broadcast handling depends on this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Looks the seek bar up again on each call. It is enabled only when the service holds this
     * playlist; then it takes max and position from the service, sets both time labels, starts the
     * once-a-second updater while playing and installs the seek listener.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when no title view is cached;
                    // playTrackAt and onStop clear the cache to force this.
                    if(this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int pos = this.audioService.getPosition();
                    if(pos != -1) {
                        this.seekBar.setProgress(pos);
                        this.setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if(duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service holds this playlist; the
                        // time label follows the drag either way.
                        if(fromUser && Audio162603.this.audioService != null) {
                            if(Audio162603.this.isPlayingCurrentPlaylist()) {
                                Audio162603.this.audioService.seekTo(progress);
                            }

                            Audio162603.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * statusText keeps the shown text so onSaveInstanceState can store it and the receivers can
     * compare it with no_track.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    private void setCurrentTimeText(String ts) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(ts);
        }

    }

    private void setTotalTimeText(String ts) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(ts);
        }

    }

    /**
     * When both buttons exist, exactly one is visible: pause while the service plays this
     * playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && this.isPlayingCurrentPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The playlist object reaches the manager through its static setter, not through the intent,
     * which carries only the action and the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162603.PlaylistManager.action.SAVE", null, this, Audio162603_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162603_playlist.json");
        Audio162603_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist file if it is not older than maxAge ms; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162603.PlaylistManager.action.LOAD", null, this, Audio162603_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162603_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Builds a playlist with this screen's id, modes and class name, hands it to the manager, and
     * passes the resource array ids from which the manager expands the tracks;
     * SAVE_AFTER_EXPANDING asks it to write the file too. The result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162603.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio162603_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio162603/playlist_593566_417767_162603";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        Playlist nowPlaying = expander.build();
        Audio162603_PlaylistManager.setCurrentPlaylist(nowPlaying);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio162603_track_files);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio162603_track_titles);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio162603_track_descriptions);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio162603_track_types);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162603_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Marks the position as current; then, if the adapter has an item there and the service is
     * connected, hands over the playlist and sends a play intent for that index.
     */
    private void playTrackAt(int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
            item = adapter.getItem(position);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the title view makes updateSeekBar take the new now-playing text.
            this.trackTitleView = null;
            // Without a live connection the same intent is used to bind, and onServiceConnected
            // syncs the UI; otherwise the seek bar is synced now.
            if(!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }

    }

    /**
     * Creates the adapter on first use or swaps in the new playlist, scrolls to the saved
     * listIndex and, if a start was requested, plays the first track.
     */
    private void setupPlaylistView() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio162603));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if(this.pendingExpand && this.playlist != null && this.audioService != null) {
                boolean isSame = this.playlist.matches(this.audioService.getPlaylist());
                // && binds tighter than ||: a stopped service starts track 0, a paused one only
                // when it holds another playlist.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                    this.playTrackAt(0);
                }

                this.pendingExpand = false;
            }
        }

    }

    // Hands the reloaded playlist to the service, keeping the playing track and state
    private void syncWithService(Playlist newPlaylist) {
        // The callers assign newPlaylist to this.playlist first, so the equals check compares the
        // service's list with the new one. If they differ and do not match, the service keeps its
        // own list and nothing is handed over.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                if(!servicePlaylist.equals(this.playlist)) {
                    if(!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's current index is trusted only when the item there is the one
                    // the service plays. Otherwise the playing item is searched in the new list,
                    // by item and then by URL: if the service list says 3 but a different item
                    // plays, and that item sits at 5 in the new list, 5 becomes current. An index
                    // of -1 leaves the new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied from the service whenever it has a playlist.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Applies the shuffle mode to both the activity's and the service's list, stores it under
     * PLAYLIST_MODE and shows the message if given. Turning shuffle on reshuffles the activity's
     * list; the service's list is shuffled too only when there is no activity list or its order
     * differs from it.
     */
    private void setPlaylistMode(ShuffleMode mode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if(this.audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        }

        if(audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if(mode == ShuffleMode.SHUFFLE && (this.playlist == null || !audioPlaylist.hasSameOrder(this.playlist))) {
                audioPlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        // The named preferences file is shared with getShuffleMode and getRepeatMode; commit
        // writes synchronously.
        SharedPreferences settings = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Sets the repeat mode on the service, the activity's list and the indicator, and stores it
     * under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences settings = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * The stored preference wins; it defaults to OFF's name, and valueOf throws
     * IllegalArgumentException for an unknown stored name. The playlist and service are consulted
     * only if no preferences object comes back.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences settings = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if(settings != null) {
            repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences settings = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if(settings != null) {
            shuffleMode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as listIndex, using 0 when the layout manager returns -1,
     * plus the playlist's playback state name and current index, in the activity's private
     * preferences.
     */
    private void saveListState() {
        if(this.layoutManager != null) {
            int first = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(first == -1) {
                first = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", first);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in accentColor; SHUFFLE keeps the icon
     * and switches to defaultColor.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton imageView = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            switch(mode) {
            case SEQUENTIAL:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }

    }

    /**
     * OFF and unknown modes show the repeat icon in accentColor; ONE_TRACK shows the repeat-one
     * icon and ALL_TRACKS the repeat icon, both ending in defaultColor.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            switch(mode) {
            case OFF:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }

    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED adopt the manager's current playlist
     * with the stored modes, sync it with the service and redraw; NOT_LOADED starts an expansion;
     * an ERROR whose status is ERROR_EXPANDING stops the refresh spinner. SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162603.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isSame is computed before this.playlist is replaced: the service is connected
                // and has no playlist or one matching the old list. In that case the new list is
                // given to the service after the sync.
                boolean isSame = Audio162603.this.audioService != null && (Audio162603.this.audioService.getPlaylist() == null || Audio162603.this.audioService.getPlaylist().matches(Audio162603.this.playlist));
                RepeatMode myRepeat = Audio162603.this.getRepeatMode();
                ShuffleMode myShuffle = Audio162603.this.getShuffleMode();
                Playlist origList = Audio162603_PlaylistManager.getCurrentPlaylist();
                if(origList != null) {
                    Audio162603.this.playlist = origList;
                    Audio162603.this.playlist.repeatMode = myRepeat;
                    Audio162603.this.playlist.shuffleMode = myShuffle;
                    Audio162603.this.syncWithService(Audio162603.this.playlist);
                    Audio162603.this.setupPlaylistView();
                    Audio162603.this.updateShuffleIndicator(Audio162603.this.getShuffleMode());
                    Audio162603.this.updateRepeatIndicator(Audio162603.this.getRepeatMode());
                    // The loaded list is written back through the manager right away.
                    Audio162603.this.savePlaylist();
                    if(isSame) {
                        Audio162603.this.audioService.setPlaylist(Audio162603.this.playlist);
                        Audio162603.this.audioService.startIndex = 0;
                    }

                    Audio162603.this.updateSeekBar();
                    // A track paused on this list restarts the blinking time display.
                    if(Audio162603.this.audioService != null && Audio162603.this.isPlayingCurrentPlaylist() && Audio162603.this.audioService.getPlaybackState() == PlaybackState.Paused) {
                        if(Audio162603.this.blinkTimer != null) {
                            Audio162603.this.blinkTimer.start();
                        }
                    }
                }
            } else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file, or one too old, falls back to expanding from the resource arrays.
                Audio162603.this.expandPlaylist();
            } else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162603.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSame1 = Audio162603.this.audioService != null && (Audio162603.this.audioService.getPlaylist() == null || Audio162603.this.audioService.getPlaylist().matches(Audio162603.this.playlist));
                RepeatMode myRepeat1 = Audio162603.this.getRepeatMode();
                ShuffleMode myShuffle1 = Audio162603.this.getShuffleMode();
                Playlist nowPlaying = Audio162603_PlaylistManager.getCurrentPlaylist();
                if(nowPlaying != null) {
                    Audio162603.this.playlist = nowPlaying;
                    Audio162603.this.playlist.repeatMode = myRepeat1;
                    Audio162603.this.playlist.shuffleMode = myShuffle1;
                    Audio162603.this.syncWithService(Audio162603.this.playlist);
                    Audio162603.this.setupPlaylistView();
                    Audio162603.this.updateShuffleIndicator(Audio162603.this.getShuffleMode());
                    Audio162603.this.updateRepeatIndicator(Audio162603.this.getRepeatMode());
                    if(isSame1) {
                        Audio162603.this.audioService.setPlaylist(Audio162603.this.playlist);
                        Audio162603.this.audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                Audio162603.this.stopRefreshAnimation();
            } else if(!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162603.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162603.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed as a PlaylistStatus name; valueOf throws on an
                // unknown name.
                String status = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if(status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch(ps) {
                    case ERROR_EXPANDING:
                        Audio162603.this.stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }

        }
    }

    /**
     * Receives playback broadcasts from the service but acts only while the service holds this
     * screen's playlist. State changes update buttons, title, seek bar and blinking and then
     * redraw the list; position, now-playing text and error broadcasts each update a single view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio162603.this.isPlayingCurrentPlaylist()) {
                if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                    switch(PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and resets the time to 0:00.
                    case Preparing:
                        if(Audio162603.this.audioService != null) {
                            Audio162603.this.setTrackTitle(Audio162603.this.audioService.getNowPlayingText());
                        }

                        Audio162603.this.updatePlayPauseButtons(true);
                        if(Audio162603.this.blinkTimer != null && Audio162603.this.currentTimeView != null) {
                            Audio162603.this.blinkTimer.stop();
                            Audio162603.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(Audio162603.this.seekBar != null) {
                            Audio162603.this.seekBar.setProgress(0);
                        }

                        Audio162603.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if(Audio162603.this.seekBar == null) {
                            Audio162603.this.seekBar = (SeekBar)Audio162603.this.findViewById(R.id.seekbar);
                        }

                        if(Audio162603.this.seekBar != null) {
                            Audio162603.this.seekBar.setProgress(0);
                        }

                        Audio162603.this.setCurrentTimeText("0:00");
                        Audio162603.this.updatePlayPauseButtons(false);
                        if(Audio162603.this.blinkTimer != null && Audio162603.this.currentTimeView != null) {
                            Audio162603.this.blinkTimer.stop();
                            Audio162603.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // After a stop a real track title is cleared; a no_track text is left in
                        // place.
                        if(Audio162603.this.statusText != null && !Audio162603.this.statusText.equals(Audio162603.this.getString(R.string.no_track))) {
                            Audio162603.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio162603.this.updateSeekBar();
                        Audio162603.this.updatePlayPauseButtons(true);
                        if(Audio162603.this.blinkTimer != null && Audio162603.this.currentTimeView != null) {
                            Audio162603.this.blinkTimer.stop();
                            Audio162603.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        Audio162603.this.updatePlayPauseButtons(false);
                        if(Audio162603.this.blinkTimer != null) {
                            Audio162603.this.blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                    }

                    // The list is redrawn after each state change so rows can reflect the playing
                    // track.
                    RecyclerView.Adapter adapter1 = Audio162603.this.recyclerView.getAdapter();
                    if(adapter1 != null) {
                        adapter1.notifyDataSetChanged();
                    }
                } else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio162603.this.seekBar != null) {
                        // The SEEK_POSITION extra defaults to 0 when missing.
                        int position = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                        Audio162603.this.seekBar.setProgress(position);
                        Audio162603.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; a real text that arrives while the service is
                    // stopped and the title shows something other than no_track is replaced by an
                    // empty title.
                    if(text == null || text.length() == 0) {
                        text = Audio162603.this.getString(R.string.no_track);
                    } else if(Audio162603.this.audioService != null && Audio162603.this.audioService.getPlaybackState() == PlaybackState.Stopped && Audio162603.this.statusText != null && !Audio162603.this.statusText.equals(Audio162603.this.getString(R.string.no_track))) {
                        text = "";
                    }

                    Audio162603.this.setTrackTitle(text);
                } else if(!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)
                        && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title line; a missing message leaves it
                    // unchanged.
                    String errorMessage = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Audio162603.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Must be assigned before execute; doInBackground reads the playlist and both services
         * through it.
         */
        Audio162603 activity;

        /**
         * For each playlist item: a downloaded mark is removed unless caching is enabled and the
         * file exists; a QUEUED entry is downloaded when auto-download is on and the item is
         * cacheable and not live; a PLAYING or STREAMING entry that is not the current item of
         * this playlist becomes STOPPED; the current item gets STREAMING, PLAYING or PAUSED from
         * the service. Without a service only the downloaded check runs.
         */
        @Override
        protected final Boolean doInBackground(Object ... params) {
            boolean updateUX = false;
            if(this.activity.playlist != null && this.activity.cacheService != null) {
                boolean keepOnExit = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist?this.activity.audioService.getCurrentItem():AudioItem.empty();
                    int size = this.activity.playlist.size();

                    // The loop stops early once the task is cancelled, for example by onStop.
                    for(int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.matches(currentItem);
                            if(this.activity.cacheService.contains(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if(cacheItem.downloaded && !(keepOnExit && this.activity.cacheFileExists(url))) {
                                    this.activity.cacheService.setDownloaded(url, false);
                                    updateUX = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if(downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.url, false, false);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updateUX = true;
                                }
                            }

                            // The current item's state is set from the service even when the cache
                            // service has no entry for its URL.
                            if(isCurrentPlaylist && isCurrentItem) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        updateUX = true;
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        updateUX = true;
                                    }
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updateUX = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = this.activity.playlist.size();

                    for(int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String url = item.url;
                            if(this.activity.cacheService.contains(url) && this.activity.cacheService.getItem(url).downloaded && !(keepOnExit && this.activity.cacheFileExists(url))) {
                                this.activity.cacheService.setDownloaded(url, false);
                                updateUX = true;
                            }
                        }
                    }
                }
            }

            // The result tells onPostExecute whether any cache state changed.
            return new Boolean(updateUX);
        }

        /**
         * Redraws the list only when the background pass changed something and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean updateUX) {
            if(!this.isCancelled() && updateUX.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action);
            }

        }
    }
}
