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

public class Audio163047 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Turns AudioService broadcasts into UI changes. Every branch sits inside the
     * isPlayingPlaylist check, so while the service is playing some other playlist, broadcasts
     * leave this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

                    // valueOf needs the exact enum constant name; a missing STATE extra makes it
                    // throw NullPointerException and an unknown name makes it throw
                    // IllegalArgumentException, either of which escapes onReceive.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // A new track is starting: the title comes from the service, the blinking
                        // of the elapsed time stops with the label left visible, and the seek bar
                        // and elapsed time are reset to zero until Playing arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            // Passing true shows the pause button only because isPlayingPlaylist
                            // already holds inside this receiver; with false the play button would
                            // be shown instead.
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // updateProgressUi reloads duration and position from the service and
                        // starts the one-second progressUpdater chain when the service reports it
                        // is playing.
                        case Playing:
                            updateProgressUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // While paused, blinkTimer runs the runnable defined below, which toggles
                        // the elapsed-time label each tick so the frozen time flashes.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        // seekBar is cleared in onStop and only re-found lazily, so it is looked
                        // up again here before being reset.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            // Stopping the timer alone could leave the label in its hidden phase,
                            // so it is forced visible after every stop.
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked only when it currently shows a real track; a
                            // null status text or the no-track message is left as it is.
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                                // Do nothing
                            } else {
                                setTitleText("");
                            }
                            break;

                        default:
                            break;
                    }

                    // After any state change every row is rebound so the adapter can reflect the
                    // new state; recyclerView is set in onCreate and is not null-checked here.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text shows the no-track message. A real text is still
                    // blanked while the service is stopped and the title already shows a real
                    // track, matching the Stopped handling above.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                                    // Do nothing
                                } else {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTitleText(text);
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {
                    // Track changes are reflected through the state change broadcast
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
                    // A missing message leaves the current title unchanged.
                    String errorMessage = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitleText(errorMessage);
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

    /**
     * Handles the outcome of load, expand, save and error requests made to
     * Audio163047_PlaylistManager. The new playlist is not carried in the intent; it is read from
     * the manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163047.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service is given the new
                // playlist only if it has none or its playlist matches the one this screen had, so
                // playback of some other playlist is not taken over.
                boolean needsCheck = (audioService != null);
                boolean updateService = false;
                if (needsCheck) {
                    updateService = ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                }

                // The stored preferences win over any modes saved with the loaded playlist, so the
                // user's latest shuffle and repeat choices stay in force.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist plist = Audio163047_PlaylistManager.getCurrentPlaylist();
                // A null current playlist means nothing arrived, and the whole update, including
                // the save and service hand-off, is skipped.
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylist copies the service's current index and playback state into the
                    // incoming playlist before it is displayed, so the highlighted row follows
                    // what is playing.
                    syncPlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded playlist, now carrying the current modes and synced
                    // index, is written back through the manager's SAVE action.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        // startIndex is reset to 0 after every hand-off in this file.
                        audioService.startIndex = 0;
                    }

                    updateProgressUi();

                    // If the service was left paused on this playlist, the elapsed time resumes
                    // flashing as it would after a Paused broadcast.
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so it is rebuilt from the resource arrays; the
                // resulting PLAYLIST_EXPANDED broadcast comes back to this receiver.
                expandPlaylist();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163047.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED except the save: expandPlaylist already
                // asks the manager to save after expanding.
                boolean needsCheck = (audioService != null);
                boolean updateService = false;
                if (needsCheck) {
                    updateService = ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist plist = Audio163047_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops whether or not a playlist arrived, so a failed
                // expansion cannot leave it running.
                stopRefreshAnimation();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163047.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // We don't need to handle this action here
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163047.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING acts, by
                // stopping the refresh animation, and other error statuses are ignored.
                String statusStr = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private static boolean enabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * True when Playlist.isExpandable reports the track arrays need expanding; then the playlist
     * comes through the manager service and onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList and onServiceConnected play the first track and clear it; onCreate
     * always resets it to false.
     */
    private boolean startPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean retainingInstance;
    /**
     * -1 until onCreate fills it from ThemeHelper; the share fallback text uses the theme's name.
     */
    int themeResId = -1;
    /**
     * The refresh menu item, held only when needRefresh keeps it in the menu; null before the
     * options menu is built.
     */
    private MenuItem refreshItem;
    /**
     * A refresh animation request made before refreshItem existed; onCreateOptionsMenu starts the
     * animation and the value survives recreation through the saved state.
     */
    private boolean refreshProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
     */
    private boolean needRefresh;

    /**
     * The playlist shown in the list. It may be replaced by a loaded or expanded playlist, or by
     * the service's own instance when the two match.
     */
    private Playlist playlist;

    /**
     * Set only from the binder in onServiceConnected; null before the first connection and cleared
     * in onDestroy. Almost every control checks it before acting.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. Download and delete actions fall back to starting AudioCacheService
     * with an intent when it is null; cancel and reset need it.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Context-menu group of a sound-setting request that is waiting for permission, with
     * pendingIndex holding its track index; -1 in both means nothing is pending. Both are saved in
     * instance state so a request survives recreation while the system settings screen is open.
     */
    private int pendingRequestCode = -1;
    private int pendingIndex = -1;

    /**
     * The cached views below are looked up lazily by id; seekBar and titleView are nulled in
     * onStop and found again on next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private PlayerType playerType = PlayerType.STREAM;
    private CacheHandle cacheHandle;
    /**
     * One Toast is reused, so quick repeated mode changes replace its text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Both colors start as the same translucent white ARGB value until applyColors derives them
     * from the toolbar theme or a swatch color.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * The last text given to setTitleText; saved in instance state and compared with the no-track
     * string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * bindRequested is set as soon as bindService is called and serviceBound once the connection
     * arrives; onStart binds only when both are false and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which entries the context menu and options menu offer; all start enabled
     * and nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blink: when true the next tick shows the label, when false it hides it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread; dialog changes from task callbacks are posted
     * through it.
     */
    private final Handler handler = new Handler();

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Adopts the bound AudioService and reconciles its playlist with the one on screen.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceReference holds the
            // AudioService; any other binder type makes the casts throw.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateProgressUi();

            if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // When the service already holds a non-empty playlist that matches ours, its instance
            // replaces ours so both share index and state, and the adapter is pointed at it. A
            // non-empty non-matching playlist is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();

                    if ((current != null) && current.size() != 0) {
                        if (playlist.matches(current)) {
                            playlist = current;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(current);
                            }
                        }
                    } else {
                        // With no playlist, or an empty one, in the service, ours is handed over
                        // with autoplay off, so binding alone does not start playback.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }

                    if (startPending) {
                        playTrack(0);
                        startPending = false;
                    }
                }
            }

            // The indicators are redrawn now that the service is available as a fallback source
            // for the modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName cn) {
            serviceBound = false;
        }
    };

    /**
     * Adopts the AudioCacheService and asks it to load its state from the named data file as soon
     * as it connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.requestLoad("Audio163047_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName cn) {
            audioCacheBound = false;
            // cacheHandle is dropped with the connection.
            cacheHandle = null;
        }
    };

    /**
     * Each tick flips the elapsed-time label. Example: starting with blinkOn false, ticks go
     * hidden, visible, hidden, and so on; stopping leaves whichever phase was last, which is why
     * callers set the label visible after stop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
     * Polls the service once a second. It reposts itself only while isPlaying is true, so the
     * chain ends by itself on pause or stop, and a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position to report.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls, restores saved state, then either builds the playlist directly or
        // asks the manager for it.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio163047_activity_title);

        // Inflates the music controls into the stub; NO_ID lets the inflated layout keep the id
        // from its own layout file.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play, pause, previous, next, shuffle and repeat all report to this activity's onClick,
        // which tells them apart by view id.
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

        // The recycler must exist in audio_main; it is used without a null check throughout the
        // class.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeResId is resolved only once, so a value already set is kept.
        if (themeResId == -1) {
            themeResId = ThemeHelper.getThemeId(this);
        }

        boolean restoredTrackInfoInstanceState = false;
        // These bundle keys mirror those written in onSaveInstanceState; missing ints fall back to
        // -1 or 0 and missing strings to null.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track-info fetch or an open track-info dialog was saved, which makes the
            // load below ignore its cached copy.
            restoredTrackInfoInstanceState = (trackInfoItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown at once rather than waiting for a now-playing
                // broadcast.
                setTitleText(statusText);
            }

            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingIndex = savedInstanceState.getInt("PendingIndex", -1);
        }

        startPending = false;

        // If the manager is not already working, the playlist source is decided here; otherwise a
        // request from an earlier instance is still running and its broadcast will deliver the
        // playlist, so only the flags and animation are restored.
        if (!Audio163047_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio163047_track_types, R.array.Audio163047_track_files);
            if (playlistExpandable) {
                // needRefresh keeps the refresh item in the menu. The load passes 24 * 60 * 60 *
                // 1000 = 86,400,000 ms, one day, as the maximum age, or 0 when track info was
                // restored.
                needRefresh = true;
                // A restored track info dialog forces a fresh load
                loadPlaylist(!showingTrackInfo && !restoredTrackInfoInstanceState ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with a fixed id, automatic source, the stored modes and this class name, and
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio163047/playlist_593566_417767_163047";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio163047_track_files, R.array.Audio163047_track_titles,
                        R.array.Audio163047_track_descriptions, R.array.Audio163047_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // Only a fresh creation recomputes whether the playlist is expandable; a recreated
            // activity keeps the value from its saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio163047_track_types, R.array.Audio163047_track_files);
                needRefresh = playlistExpandable;
            }
            // If the manager is expanding, the animation starts now, or is deferred through
            // refreshProgress when the menu is not built yet.
            if (Audio163047_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyColors to derive colors from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Looks the view up on first use; if the layout lacks it, the text is dropped without error.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when the title view is missing, so the text is still saved in
     * instance state.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts. For example, title T, artist
     * A, no album, year G gives "T (A, G)". Online items add a space and the uri. With no title,
     * the uri alone is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean includeArtist = ((artist != null) && (artist.length() > 0));
                boolean includeAlbum = ((album != null) && (album.length() > 0));
                boolean includeYear = ((year != null) && (year.length() > 0));

                text = item.title;
                if (includeArtist || includeAlbum || includeYear) {
                    text += " (";
                    if (includeArtist) {
                        text += artist;
                        if (includeAlbum) {
                            text += ", " + album;
                        }
                        if (includeYear) {
                            text += ", " + year;
                        }
                    } else if (includeAlbum) {
                        text += album;
                        if (includeYear) {
                            text += ", " + year;
                        }
                    } else if (includeYear) {
                        text += year;
                    }
                    text += ")";
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                if ((item.url != null) && (item.url.length() > 0)) {
                    text = item.url;
                }
            }
        }
        // An item with neither title nor uri yields an empty string, so the caller's fallback
        // applies.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Shuffle on only re-tints the current drawable; sequential, and any other or null mode,
     * restore the plain shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton ibtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ibtn != null) {
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                ibtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            } else if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                ibtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ibtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            } else {
                ibtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ibtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Preferences come first with SEQUENTIAL as default, so the playlist and service fallbacks run
     * only if no preferences object is returned. A stored name that is not a ShuffleMode constant
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Applies the mode to our playlist and the service's, redraws the indicator, stores the mode
     * and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reshuffles immediately; switching to SEQUENTIAL only changes the
            // field and leaves the current order.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist current = null;
        if (audioService != null) {
            current = audioService.getPlaylist();
        }
        if (current != null) {
            current.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when hasSameOrder reports its order
                // differs from ours, and always when there is no local playlist.
                boolean reshuffle = ((playlist != null) ? !current.hasSameOrder(playlist) : true);
                if (reshuffle) {
                    current.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // The mode is stored by enum name, which getShuffleMode reads back with valueOf;
                // commit writes synchronously.
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        // Menu-driven changes pass null and so show no toast.
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF use the plain icon and differ
     * only in tint, and an unknown or null mode is drawn as off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            if (mode == Playlist.RepeatMode.OFF) {
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            } else if (mode == Playlist.RepeatMode.ONE_TRACK) {
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            } else if (mode == Playlist.RepeatMode.ALL_TRACKS) {
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                img.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                // The later SRC_IN filter replaces the one set from colorPrimary, so the active
                // color is what shows.
                img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            } else {
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the default and fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Unlike shuffle, the service gets repeat through its own setRepeatMode rather than through
     * its playlist's field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Exactly one of play and pause is visible. Example: show is true but the service is playing
     * another playlist, so playing is false and play stays visible.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean playing = (show && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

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

    /**
     * Re-finds the seek bar each call and enables it only while the service holds our playlist;
     * otherwise it is disabled and left as it is.
     */
    private void updateProgressUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                // Without a track the bar goes to 0 and time labels are untouched.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refilled from the service only when titleView has not been
                    // cached yet, as after onStop or playTrack nulled it.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 means unknown and shows 0:00.
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second progressUpdater chain only while actually playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is installed on each call; only user drags seek, and only while
                // the service still plays our playlist, though the elapsed time follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar s) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar s) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar s, int position, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * -1 derives the active color from the toolbar theme's primary color; any other value is used
     * directly. If the theme has no toolbar_theme attribute, inactive equals active.
     */
    private void applyColors(int customColor) {
        if (customColor == -1) {
            int toolbarTypeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTypeResId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTypeResId));
            }
        } else {
            activeColor = customColor;
        }

        inactiveColor = activeColor;
        int toolbarTypeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTypeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTypeResId), activeColor);
        }

        // Transport buttons and time labels take the active color; shuffle and repeat start
        // inactive until their indicators are updated.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Play, pause and stop go to the service as intents built from the service's own action
     * strings, so they do nothing before the service is bound.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands our playlist to the service and starts at its current index, or
                    // index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays our playlist it moves tracks itself; otherwise only the
                // local current index moves, so the next play starts from there.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
                // back to OFF, each step with a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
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
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index >= 0) {
            playTrack(index);

            eventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    // The header shows the track title and track info is offered only when the
                    // item exists; otherwise a generic header is used.
                    menu.setHeaderTitle(item.title);

                    menu.add(CTX_MENU_GROUP_TRACK_INFO, index, Menu.NONE,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    // Ringtone is offered only when isPhoneDevice reports telephony.
                    if (isPhoneDevice()) {
                        menu.add(CTX_MENU_GROUP_RINGTONE, index, Menu.NONE,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(CTX_MENU_GROUP_NOTIFICATION_SOUND, index, Menu.NONE,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(CTX_MENU_GROUP_ALARM_SOUND, index, Menu.NONE,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(CTX_MENU_GROUP_SHARE, index, Menu.NONE,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case CTX_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_ID_GET_TRACK_INFO);
                        }
                    }
                    result = true;
                    break;

                case CTX_MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // The sound entries first need write-settings access (API 23 and later),
                        // then storage permission; requestWriteSettings comes back through
                        // onActivityResult.
                        if (canWriteSettings()) {
                            requestSoundPermission(CTX_MENU_GROUP_RINGTONE, index);
                        } else {
                            requestWriteSettings(CTX_MENU_GROUP_RINGTONE, index);
                        }
                    }
                    result = true;
                    break;

                case CTX_MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(CTX_MENU_GROUP_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettings(CTX_MENU_GROUP_NOTIFICATION_SOUND, index);
                        }
                    }
                    result = true;
                    break;

                case CTX_MENU_GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(CTX_MENU_GROUP_ALARM_SOUND, index);
                        } else {
                            requestWriteSettings(CTX_MENU_GROUP_ALARM_SOUND, index);
                        }
                    }
                    result = true;
                    break;

                case CTX_MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // An item with neither title nor url yields empty text, so the
                                // share falls back to the theme name.
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    result = true;
                    break;

                case CTX_MENU_GROUP_PLAY:
                    playTrack(index);
                    result = true;

                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                case CTX_MENU_GROUP_RESUME:
                    playTrack(index);
                    result = true;

                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                case CTX_MENU_GROUP_PAUSE:
                    // Pause and stop act only when our playlist is the service's and the chosen
                    // index is its current track; any other row is ignored.
                    if (audioService != null) {
                        boolean doPause = false;
                        if (playlist != null) {
                            boolean isCurrent = playlist.matches(audioService.getPlaylist());
                            if (isCurrent) {
                                doPause = playlist.isCurrentIndex(index);
                            }
                        }

                        if (doPause) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    result = true;
                    break;

                case CTX_MENU_GROUP_STOP:
                    if (audioService != null) {
                        boolean doStop = false;
                        if (playlist != null) {
                            boolean isCurrent = playlist.matches(audioService.getPlaylist());
                            if (isCurrent) {
                                doStop = playlist.isCurrentIndex(index);
                            }
                        }

                        if (doStop) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    result = true;
                    break;

                // For the current track this seeks to the start and zeroes its cached progress;
                // for another track only the cached progress is zeroed, which needs the cache
                // service bound.
                case CTX_MENU_GROUP_RESET:
                    if (audioService != null) {
                        boolean doReset = false;
                        boolean updateUi = false;
                        if (playlist != null) {
                            boolean isCurrent = playlist.matches(audioService.getPlaylist());
                            if (isCurrent) {
                                doReset = playlist.isCurrentIndex(index);
                            }

                            if (doReset) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(index), 0);
                                }
                                updateUi = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(index), 0);
                                    updateUi = true;
                                }
                            }
                        }

                        if (updateUi) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;

                case CTX_MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only cacheable, non-live items can be downloaded. With the cache service
                        // bound the call is direct; otherwise AudioCacheService is started with
                        // the DOWNLOAD action, the url and the autoplay flag.
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    result = true;
                    break;

                case CTX_MENU_GROUP_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Same as download-and-play but with autoplay false, and live streams are
                        // ruled out in a separate check.
                        if ((audioItem != null) && audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    result = true;
                    break;

                case CTX_MENU_GROUP_DOWNLOAD_CANCEL:
                    // Cancelling needs the cache service to be bound; there is no intent fallback.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    result = true;
                    break;

                case CTX_MENU_GROUP_DOWNLOAD_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletion falls back to a DELETE intent to AudioCacheService when the
                            // service is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
            }
        }

        if (!result) {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Marks the track current, hands the playlist to the service with autoplay off, and starts the
     * PLAY action with TRACK_INDEX. The item is looked up through the adapter, so without an
     * adapter or with an index it cannot resolve, nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing titleView lets updateProgressUi refill the title from the service.
                titleView = null;

                // If not bound yet, the play intent itself is used to bind; the connection
                // callback then finishes the UI update.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateProgressUi();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist matches the one on screen; most UI
     * updates are gated on this.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;
        if ((audioService != null) && (playlist != null)) {
            result = playlist.matches(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Below API 23 (M) the write-settings permission is granted at install, so it counts as
     * available.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * True only with the cache service bound, a non-empty url, and a file at the path the cache
     * service reports for it.
     */
    private boolean isCachedFile(String from) {
        return audioCacheService != null && from != null && from.length() > 0
                && new File(audioCacheService.getFilePath(from)).exists();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingIndex != -1) {
                    requestSoundPermission(pendingRequestCode, pendingIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START intent is only used for binding; BIND_AUTO_CREATE creates the service if
            // needed.
            Intent bindIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163047.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163047.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163047.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163047.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the progress UI up to date with whatever the service already holds.
        updateProgressUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio163047_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is saving or expanding, so this activity does not
        // start a second write over a request already in progress.
        if (playlistExpandable && !Audio163047_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Any requested binding is unbound, connected or not. Clearing both flags lets the next
        // onStart bind again.
        if (bindRequested || serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are re-found on next use.
        titleView = null;
        seekBar = null;

        // The deferred refresh flag is cleared too, so a restart does not resume an old animation.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Stops the blink and cancels any running track-info task so neither touches this instance
        // after destruction.
        super.onDestroy();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    @Override
    protected void onToolbarSwatchReady(int customColor, int bodyTextColor) {
        if (customColor != -1) {
            toolbarColor = customColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(bodyTextColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingIndex", pendingIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                mi = sub.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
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
                }
                mi = sub.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                result = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The shuffle entries leave result false, so super.onOptionsItemSelected is called for
            // them as well.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes from the menu apply only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            // Saves the scroll position first, then rebuilds the playlist through the manager,
            // which starts the refresh animation.
            case R.id.refresh:
                result = true;

                savePlaylistState();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;

            // Prefers the service's now-playing text, with the url appended for remote items;
            // otherwise the local current item's text; and when both are empty, the theme name.
            case R.id.share:
                String nowPlaying = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no-track message is not shared as a title.
                    if ((title != null) && (title.length() > 0) && !(title.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += currentItem.url;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);

                result = true;
                break;

            default:
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio163047_activity_title);
    }

    /**
     * Reconciles the playlist with the cache service's entries in the background and reports
     * whether anything changed. The activity field has to be set before execute, and the task is
     * cancelled in onStop.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Audio163047 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean changed2 = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // When caching is disabled, stillCached below is always false, so every entry
                // marked downloaded is reset to not downloaded.
                boolean deleteOnExit = CacheSettings.isCacheEnabled();

                boolean autoplay = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Only when the service plays this playlist is its current item compared;
                    // otherwise AudioItem.empty() stands in for it.
                    boolean usesCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    AudioItem curItem;
                    if (usesCurrentPlaylist) {
                        curItem = activity.audioService.getCurrentItem();
                    } else {
                        curItem = AudioItem.empty();
                    }

                    boolean changed = false;

                    int size = activity.playlist.size();
                    for (int ii = 0; ii < size; ++ii) {
                        // Cancellation is checked before each item, so a cancelled task stops
                        // partway and returns the changes so far.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null) {
                            String from = item.url;
                            boolean oldItem = item.matches(curItem);
                            if (activity.audioCacheService.contains(from)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(from);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry keeps its flag only if caching is enabled
                                    // and its file still exists.
                                    boolean stillCached = deleteOnExit && activity.isCachedFile(from);
                                    if (!stillCached) {
                                        activity.audioCacheService.setDownloaded(from, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // With auto-download on, queued cacheable non-live items are
                                // downloaded; otherwise any entry still marked playing or
                                // streaming that is not the service's current track is set to
                                // STOPPED.
                                if (autoplay && (cacheStatus == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.download(item.url, false, false);
                                        }
                                    }
                                } else {
                                    if ((cacheStatus == CacheItem.CacheState.PLAYING) ||
                                            (cacheStatus == CacheItem.CacheState.STREAMING)) {
                                        if (!usesCurrentPlaylist || !oldItem) {
                                            activity.audioCacheService.setStatus(from, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The current track's cache status is set from the service: STREAMING
                            // or PLAYING while playing, PAUSED when paused, and left as it is when
                            // stopped.
                            if (usesCurrentPlaylist && oldItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(from, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(from, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(from, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                    changed2 = changed;
                } else {
                    boolean changed = false;

                    int size = activity.playlist.size();
                    for (int ii = 0; ii < size; ++ii) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null) {
                            String from = item.url;
                            if (activity.audioCacheService.contains(from)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(from);
                                if (cacheItem.downloaded) {
                                    boolean stillCached = deleteOnExit && activity.isCachedFile(from);
                                    if (!stillCached) {
                                        activity.audioCacheService.setDownloaded(from, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                    changed2 = changed;
                }
            }

            return new Boolean(changed2);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled()) {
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

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Dialog ids for the track-info display dialog and the indeterminate fetching dialog.
     */
    private static final int DIALOG_ID_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_ID_GET_TRACK_INFO = 3;
    /**
     * Inflated in onCreateDialog; onSaveInstanceState reads its scroll view to save the offset.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is showing; saved so a recreated activity can restore it.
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
     * The item whose info is being fetched; non-null means a fetch is in progress and it is saved
     * as a Parcelable.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * Url of a live stream whose metadata came back empty; isNewHtml uses it to skip asking that
     * stream again. It is written from a fetch callback, hence volatile.
     */
    volatile String lastBadHtml;

    private int toolbarColor;
    private int rotation = -1;

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
     * position saved by savePlaylistState.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio163047));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is private to this activity, separate from the shared preferences
            // holding the modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int scrollPosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollPosition);
                }
            }

            if (startPending) {
                if (playlist != null) {
                    if (audioService != null) {
                        boolean playing = playlist.matches(audioService.getPlaylist());
                        // A pending start plays the first track only if the service is stopped, or
                        // paused on some other playlist; the flag is cleared once the service is
                        // known, whether or not it played.
                        if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                            playTrack(0);
                        }
                        startPending = false;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to load the stored playlist file, accepting a copy no older than
     * staleMillis; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long staleMillis) {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163047.PlaylistManager.action.LOAD", null,
                this, Audio163047_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163047_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", staleMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from resources through the manager. An empty shell with the fixed id,
     * automatic source, current modes and class name becomes the manager's current playlist before
     * the service starts, alongside the ids of the four resource arrays.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163047.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio163047_PlaylistManager.class);

        Playlist.PlaylistExpander pex = new Playlist.PlaylistExpander(this);
        pex.id = "Audio163047/playlist_593566_417767_163047";
        pex.source = Playlist.PlaylistSource.AUTOMATIC;
        pex.shuffleMode = getShuffleMode();
        pex.repeatMode = getRepeatMode();
        pex.className = getClass().getName();

        Audio163047_PlaylistManager.setCurrentPlaylist(pex.build());

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163047_track_files);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163047_track_titles);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163047_track_descriptions);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163047_track_types);

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163047_playlist.json");

        // The manager saves the result itself, which is why PLAYLIST_EXPANDED is not followed by
        // another save here.
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent, since
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163047.PlaylistManager.action.SAVE", null,
                this, Audio163047_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163047_playlist.json");
        Audio163047_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
     * and current index.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Reconciles an incoming playlist with the service. With no service or no playlist nothing
     * happens; a service playlist that is neither equal to the screen's old one nor matching the
     * new one is left alone.
     */
    private void syncPlaylist(Playlist plist) {
        if (audioService == null) {
            return;
        }
        if (plist == null) {
            return;
        }

        Playlist current = audioService.getPlaylist();
        if (current != null) {
            // When the service holds the screen's old playlist, only its playback state is copied.
            // Otherwise the service's index is kept if its item is the service's current item,
            // else the current item is searched in plist by item and then by url; example: the
            // service reports index 3 but its current item sits at 5 in plist, so 5 is used.
            if (!current.equals(playlist)) {
                if (!current.matches(plist)) {
                    return;
                }

                int index = current.getCurrentIndex();
                if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        index = plist.indexOf(item);
                        if (index == -1) {
                            index = plist.indexOfUri(item.url);
                        }
                    } else {
                        index = -1;
                    }
                }

                // An index of -1 or out of range leaves plist's own current index.
                if (plist.isValidIndex(index)) {
                    plist.setCurrentIndex(index);
                }
            }

            plist.playbackState = audioService.getPlaybackState();
        }

        // The service ends up holding plist in every case that reaches here, including when it had
        // no playlist.
        audioService.setPlaylist(plist);
        audioService.startIndex = 0;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_ID_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        }
                ).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                ).create();
                break;

            case DIALOG_ID_GET_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                result = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_ID_GET_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_ID_SHOW_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                tv.setText(trackInfoTitle);
                            } else {
                                tv.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The saved scroll offset is applied after layout through
                                    // post, since scrolling before the content is measured would
                                    // not take effect.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case DIALOG_ID_GET_TRACK_INFO: {
                // Live streams fetch station metadata unless the url is the remembered bad one, in
                // which case the dialog shows without it; other items read tags from an asset file
                // descriptor or the remote url.
                final AudioItem infoItem = trackInfoItem;
                if (infoItem != null) {
                    if (infoItem.type.isLiveStream()) {
                        if (isNewHtml(infoItem.url)) {
                            trackInfoItem = infoItem;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchTask.DownloadListener() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata status) {
                                    // Remember a status page that gave nothing, so it is not asked again
                                    if (status == TrackMetadata.empty()) {
                                        lastBadHtml = infoItem.url;
                                    }
                                    showShoutcastInfo(infoItem, status);
                                }
                            });
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{infoItem.url});
                        } else {
                            showShoutcastInfo(infoItem, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = infoItem;
                        TrackInfoListener infoListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // Unreadable tags (no info) leave artist, album and year empty.
                                String title = info != null ? info.title : "";
                                String artist = info != null ? info.artist : "";
                                String album = info != null ? info.album : "";
                                String year = info != null ? info.year : "";
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_ID_GET_TRACK_INFO);
                                // An empty tag title falls back to the playlist item's title.
                                trackInfoTitle = (title != null && title.length() > 0) ? title : infoItem.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = infoItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_ID_SHOW_TRACK_INFO);
                            }
                        };

                        if (infoItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(infoListener);
                            trackInfoTask = assetTask;
                            try {
                                String filename = infoItem.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets are opened as folder/filename when the playlist has a
                                // non-empty folder, otherwise by filename alone.
                                String path = (folder != null) && !"".equals(folder) ? folder + "/" + filename : filename;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ioex) {
                                // If the asset cannot be opened, the dialog is still shown through
                                // showShoutcastInfo with null metadata, giving title and
                                // description only.
                                ioex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showShoutcastInfo(infoItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(infoListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{infoItem.url});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed through a post rather
                    // than during its own prepare call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_ID_GET_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Clears the fetch state at once and posts the dialog swap, so it can be called from a task
     * callback as well as from the main thread.
     */
    void showShoutcastInfo(final AudioItem item, final TrackMetadata status) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GET_TRACK_INFO);
                    fillTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_SHOW_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * With usable metadata the song title goes under the item title after two line separators, for
     * example "Station", a blank line, then "Song", and the station lines list online status,
     * listeners, peak, maximum and bitrate. Null or empty metadata leaves the title only.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata status) {
        if (status != null && status != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (status.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + status.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(status.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            status.currentListeners, status.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            status.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            status.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            status.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null url or the remembered bad one, true otherwise.
     */
    private boolean isNewHtml(String html) {
        boolean result = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is
     * remembered in refreshProgress for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshProgress = false;
        } else {
            refreshProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgress = false;
    }

    /**
     * Reports a phone unless telephony says PHONE_TYPE_NONE; a missing TelephonyManager also
     * counts as a phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        return result;
    }

    /**
     * Context-menu group ids must stay distinct. The ringtone, notification and alarm values also
     * serve as permission request codes and as pendingRequestCode.
     */
    final private static int CTX_MENU_GROUP_TRACK_INFO = 6;
    final private static int CTX_MENU_GROUP_RINGTONE = 1;
    final private static int CTX_MENU_GROUP_NOTIFICATION_SOUND = 2;
    final private static int CTX_MENU_GROUP_ALARM_SOUND = 3;
    final private static int CTX_MENU_GROUP_SHARE = 4;

    private final static int CTX_MENU_GROUP_PLAY = 14;
    private final static int CTX_MENU_GROUP_RESUME = 15;
    private final static int CTX_MENU_GROUP_PAUSE = 16;
    private final static int CTX_MENU_GROUP_STOP = 17;
    private final static int CTX_MENU_GROUP_RESET = 18;
    private final static int CTX_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private final static int CTX_MENU_GROUP_DOWNLOAD_ONLY = 12;
    private final static int CTX_MENU_GROUP_DOWNLOAD_CANCEL = 13;
    private final static int CTX_MENU_GROUP_DOWNLOAD_DELETE = 19;

    /**
     * Needs mounted external storage, a valid index and a non-live item; ringtones are refused on
     * non-phone devices. SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setSoundFromTrack(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (isPhoneDevice() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name = "?";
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Records the request, then either runs it at once when storage permission is held, or asks
     * for permission with the sound type as request code, showing a rationale dialog first when
     * the platform advises it. Declining or cancelling the rationale drops the request.
     */
    private void requestSoundPermission(int soundType, int index) {
        pendingRequestCode = soundType;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio163047.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // With permission already held, the request runs and the pending values are cleared
            // straight away.
            switch (soundType) {
                case CTX_MENU_GROUP_RINGTONE:
                    setSoundFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CTX_MENU_GROUP_NOTIFICATION_SOUND:
                    setSoundFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CTX_MENU_GROUP_ALARM_SOUND:
                    setSoundFromTrack(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CTX_MENU_GROUP_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CTX_MENU_GROUP_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CTX_MENU_GROUP_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    /**
     * Stores the request and asks the user to open the system write-settings screen for this
     * package; the result returns to onActivityResult with request code 50, and declining or
     * cancelling drops the request.
     */
    private void requestWriteSettings(int ringtoneType, int index) {
        pendingRequestCode = ringtoneType;
        pendingIndex = index;

        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

}
