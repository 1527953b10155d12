/*
 * Runs an audio playlist screen: it lists the tracks in a RecyclerView, sends play, pause, stop,
 * seek, previous and next requests to a bound AudioService, and redraws its controls from the
 * broadcasts that service sends back. The playlist is either built straight from resource arrays
 * or, when it is expandable, obtained from Audio163055_PlaylistManager through LOAD, EXPAND and
 * SAVE intents whose outcomes come back as broadcasts. The activity and the service share Playlist
 * objects, so the code keeps their current index, shuffle order and playback state aligned.
 * Binding and receiver registration happen in onStart and are undone in onStop. Shuffle and repeat
 * choices are stored in shared preferences, and those stored values override any other source.
 * Context-menu actions pass through write-settings and storage permission checks before
 * SetRingtoneService is started, and track details are fetched by background tasks into two
 * managed dialogs.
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
 * Also acts as the click listener for the transport buttons and mode indicators, and as the
 * PlaylistAdapter's row-click and context-menu listener. All three routes lead to the same
 * playTrack, setRingtone and service-intent helpers below.
 */
public class Audio163055 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Receives AudioService broadcasts while the activity is started. Every branch sits behind
     * isPlayingCurrentPlaylist(), so while the service holds a playlist that does not match this
     * activity's, no broadcast changes the buttons, title, seek bar or list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist())
            {
                // The state arrives as the name of an AudioService.PlaybackState constant and is
                // parsed with valueOf. A missing extra makes valueOf throw NullPointerException,
                // and a name that matches no constant makes it throw IllegalArgumentException.
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateString);
                    switch (state)
                    {
                        // Starts a new track. The title is taken from the service and the pause
                        // button is shown. Blinking stops, and progress and the elapsed label are
                        // reset to 0:00 before any POSITION_CHANGED broadcast arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        // The title is cleared only while it is not the no_track placeholder, so
                        // the placeholder text stays on screen after a stop.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((statusText != null) &&
                                    (!statusText.equals(getString(R.string.no_track))))
                                setTrackTitle("");
                            break;
                        case Playing:
                        {
                            // updateSeekBar reads the duration and position again and restarts the
                            // once-a-second progress polling that progressUpdater performs.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        case Paused:
                        {
                            // A pause shows the play button and makes the elapsed-time label blink
                            // until the next Preparing, Stopped or Playing state calls
                            // stopBlinking.
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }
                        default:
                            break;
                    }
                    // The adapter is fully rebound after each state change, not just the current
                    // row, so any row that depends on playback state is redrawn.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position goes into the seek bar unchanged, and TimeFormatter turns
                        // it into the elapsed label. A missing extra counts as 0.
                        int position = intent.getIntExtra(
                                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlaying = intent.getStringExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no_track string. A real text is blanked
                    // when the service is stopped and the label does not already show no_track,
                    // which matches the Stopped case above so a late text broadcast cannot bring
                    // back a stopped title.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0))
                        nowPlaying = getString(R.string.no_track);
                    else if (audioService != null) {
                        if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track))))
                            nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    // Service errors are shown in the title slot. A broadcast without a message
                    // leaves the title as it is.
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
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
     * Follows the playlist manager's replies. A LOAD that succeeds yields PLAYLIST_LOADED. A LOAD
     * that does not yields PLAYLIST_NOT_LOADED, which starts an EXPAND, and that in turn ends in
     * PLAYLIST_EXPANDED or an ERROR carrying ERROR_EXPANDING. Unlike AudioServiceReceiver, this
     * receiver handles these broadcasts whatever the service is playing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163055.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is worked out before the playlist field is replaced, because afterwards
                // matches() would compare against the new playlist. A service that has no playlist
                // yet also counts as current, so it receives the loaded one.
                boolean audioPlayerIsCurrent = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
                // The stored shuffle and repeat choices overwrite whatever modes the manager's
                // playlist carries, so a reload never resets the user's settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistFromManager = Audio163055_PlaylistManager.getCurrentPlaylist();
                if (playlistFromManager != null)
                {
                    playlist = playlistFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Gives the new playlist the service's current index and playback state before
                    // the list is drawn, so the highlighted row stays on the track that is
                    // actually playing.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updatePlayModeIndicators();
                    // Writes the loaded playlist, which now has the stored modes, back to the JSON
                    // file through the manager.
                    savePlaylist();
                    if (audioPlayerIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service has to blink again, because replacing the playlist does not
                    // send a Paused broadcast.
                    if ((audioService != null) && (isPlayingCurrentPlaylist()) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else
            {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // When no saved playlist was loaded, the playlist is rebuilt from the resource
                    // arrays by expansion. The EXPANDED or ERROR reply arrives later through this
                    // same receiver.
                    expandPlaylist();
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163055.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Follows the LOADED steps except savePlaylist. The EXPAND intent built in
                    // expandPlaylist already passes SAVE_AFTER_EXPANDING set to true.
                    boolean audioPlayerIsCurrent = (audioService != null) &&
                            ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    Playlist playlistFromManager = Audio163055_PlaylistManager.getCurrentPlaylist();
                    if (playlistFromManager != null) {
                        playlist = playlistFromManager;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(playlist);
                        refreshList();
                        updatePlayModeIndicators();
                        if (audioPlayerIsCurrent) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }
                    // Expansion has finished, so the refresh progress that expandPlaylist showed
                    // is collapsed even when the manager returned no playlist.
                    hideRefreshAction();
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163055.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    // Nothing to do once the playlist is saved.
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163055.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The status arrives as a PlaylistStatus constant name. Only ERROR_EXPANDING
                    // changes anything (it stops the refresh progress). A missing status is
                    // ignored, and an unknown name makes valueOf throw.
                    String statusString = intent.getStringExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                        switch (status) {
                            case ERROR_EXPANDING:
                                hideRefreshAction();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles the cache service's records for every track in the playlist with the files on
     * disk and with the live playback state, in the background. It returns whether any record
     * changed, and onPostExecute then rebinds the list. The activity field has to be set before
     * execute(), because doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio163055 activity;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both settings are read once per run, so a change made during the loop takes
                // effect on the next sync.
                boolean rememberCache = CacheSettings.isCacheEnabled();
                boolean startOnLaunch = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When this playlist is not the service's, currentItem becomes
                    // AudioItem.empty(), which no playlist item is expected to match. That keeps
                    // the PLAYING and STREAMING marks below from being kept for a track of another
                    // list.
                    boolean currentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = (currentPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty());
                    int numTracks = activity.playlist.size();
                    // The loop checks isCancelled() on every track, so onStop's cancel(true) ends
                    // it partway. Records already changed stay changed.
                    for (int i = 0; (i < numTracks) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            boolean currentItemMatches = item.matches(currentItem);
                            if (activity.audioCacheService.contains(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // A record marked downloaded is unmarked unless caching is enabled
                                // and the file is present. For example, with caching turned off,
                                // every downloaded record is cleared even if its file still exists
                                // on disk.
                                if (cacheItem.downloaded && !(rememberCache && activity.isCachedFileAvailable(key))) {
                                    activity.audioCacheService.setDownloaded(key, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download enabled, a QUEUED record is downloaded only
                                // when the item is cacheable and not a live stream.
                                if ((startOnLaunch) && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) && ((!currentPlaylist) ||
                                        (!currentItemMatches))) {
                                    activity.audioCacheService.setStatus(key,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. When the service is stopped
                            // this step leaves the record unchanged.
                            if ((currentPlaylist) && (currentItemMatches)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(key,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(key,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(key,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service there is no playback state to check, so only the
                    // downloaded flag is reconciled against the files.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; (i < numTracks) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            if (activity.audioCacheService.contains(key)
                                    && activity.audioCacheService.getItem(key).downloaded
                                    && !(rememberCache && activity.isCachedFileAvailable(key)))
                            {
                                activity.audioCacheService.setDownloaded(key, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is not rebound after cancellation, or when no record changed, or once the
            // RecyclerView is gone.
            if ((!(isCancelled())) && (changed.booleanValue()) &&
                    (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shared preferences file holding the REPEAT_MODE and PLAYLIST_MODE entries. The list scroll
     * position is kept apart from it, in the activity-private file that getPreferences returns.
     */
    private static final String APP_PREFS_NAME =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity";

    /**
     * bindService has been called when bindRequested is set, but the connection is live only once
     * serviceBound is set. bindRequested keeps onStart from binding a second time while a
     * connection is pending. onStop unbinds and clears both whenever a bind was requested.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity uses one checker. isParentReachable asks it
     * whether a parent screen exists.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private boolean cacheBound;
    /**
     * The four flags below start true and decide which context-menu entries onCreateContextMenu
     * adds and whether onContextItemSelected acts on them. The ringtone entry also needs
     * telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action or removes it.
     */
    private boolean shareOptionEnabled = true;
    /**
     * True when the resource arrays describe a playlist that has to be expanded through the
     * manager. It is saved in the bundle, because after recreation onCreate does not compute it
     * again while the manager is busy.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to play track 0. Both onServiceConnected and refreshList clear it after
     * acting, so at most one of them starts playback.
     */
    private boolean refreshOnStart;
    /**
     * Holds a request to show refresh progress made before the options menu existed.
     * onCreateOptionsMenu carries it out once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is saved across recreation together with
     * progressWhenReady.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the menu is created, or when the refresh item was removed. The show and hide
     * helpers check for null before touching it.
     */
    private MenuItem refreshMenuItem;
    /**
     * The request code (1 ringtone, 2 notification, 3 alarm) and the track index of a ringtone
     * action waiting on a permission. -1 means nothing is waiting. They outlive the permission
     * dialogs and the settings screen and are saved in the bundle.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * The playlist this screen shows. After onServiceConnected or playTrack it can be the very
     * same object the service plays, so a change here also changes the service's list.
     */
    private Playlist playlist;
    private CacheHandle cacheHandle;
    /**
     * Set only by cacheConnection. Every use is guarded by a null check, with an intent to
     * AudioCacheService as the fallback where there is one.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Assigned in onServiceConnected and cleared in onDestroy. It is not cleared when the service
     * disconnects, so code should check the field for null rather than serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private int toolbarColor;
    /**
     * Built once in the constructor. startBlinking and stopBlinking start and stop it, and onStop
     * stops it.
     */
    private BlinkTimer blinkTimer;
    private boolean blinkOn;
    /**
     * Created in the constructor, which Android runs on the main thread, so posted runnables
     * execute on the UI thread even when a metadata callback arrives on another thread.
     */
    private final Handler handler;
    /**
     * Polls the service once a second while it plays. It is posted on the seek bar by
     * updateSeekBar and reposts itself.
     */
    private Runnable progressUpdater;
    private int lastRotation;
    /**
     * The view fields below are looked up lazily with findViewById. onStop and playTrack set some
     * of them to null so that they are looked up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing. It is saved in
     * the bundle and compared with no_track to decide whether the title gets blanked.
     */
    private String statusText;
    /**
     * -1 until onCreate fills it from ThemeHelper. Its theme name is used as the share text when
     * nothing else is available.
     */
    int themeId;
    /**
     * Content of the track-info dialog. onTrackInfoLoaded fills it, onPrepareDialog reads it, and
     * it is kept across recreation so the dialog can be rebuilt.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being fetched. It is set before
     * showDialog(GETTING_TRACK_INFO_DIALOG_ID) so onPrepareDialog knows which track to query, and
     * cleared when the fetch ends.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * The last live-stream URL whose metadata fetch returned nothing. isDifferentHtml uses it to
     * skip fetching from that URL again. It is written from the fetch callback, and volatile makes
     * that write visible to the UI thread.
     */
    volatile String lastBadHtml;
    private CacheSyncTask cacheSyncTask;
    /**
     * True from onTrackInfoLoaded until the info dialog is confirmed or cancelled. onCreate also
     * treats it as a reason to load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    private PlayerType playerType;
    /**
     * Created lazily by showToast and reused for each of its messages.
     */
    private Toast toast;
    private int activeColor;
    private int inactiveColor;

    /**
     * Sets the starting field values and builds the callbacks the lifecycle methods depend on: the
     * two service connections, the pause blinker and the progress poller. Nothing here touches
     * views, because none exist before onCreate.
     */
    public Audio163055()
    {
        themeId = -1;
        cacheBound = false;
        playerType = PlayerType.STREAM;
        toast = null;
        activeColor = -536870913;
        inactiveColor = -536870913;
        serviceBound = false;
        bindRequested = false;
        // When the service connects, the seek bar, the blinking and the mode indicators are
        // brought up to date, and the activity's and the service's playlists are reconciled.
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;

                updateSeekBar();

                if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }

                // Reconciliation: when the service's non-empty playlist matches this one, the
                // activity takes over the service's object, so index and state changes are shared.
                // When the service has no playlist or an empty one, it receives this one. A
                // non-matching non-empty playlist is left in the service untouched, and it goes on
                // playing its own list.
                if ((playlist != null) && (audioService != null)) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist != null && currentPlaylist.size() != 0) {
                        if (playlist.matches(currentPlaylist)) {
                            // Activity is in sync with service- replace activity playlist so
                            // there's no discrepancy.
                            playlist = currentPlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Update the list adapter
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(currentPlaylist);
                        }
                    } else {
                        // Set the service's playlist and start over.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    // Carries out a pending play request that could not run before the service was
                    // connected.
                    if (refreshOnStart) {
                        playTrack(0);
                        refreshOnStart = false;
                    }
                }

                updatePlayModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        // When the cache service connects, its reference is taken from the binder and its index is
        // loaded from Audio163055_cache.dat.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                audioCacheService.requestLoad("Audio163055_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // Dropping the handle on disconnect leaves no reference to a cache service that
                // has gone away.
                cacheHandle = null;
            }
        };
        // Blinks the elapsed-time label while playback is paused.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    // blinkOn starts false, so the first tick hides the label and the next one
                    // shows it again. stopBlinking always leaves the label visible.
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });
        blinkOn = false;
        handler = new Handler();
        lastRotation = -1;
        // A position of -1 means the service has none. The label then reads 0:00 and the -1 is
        // passed to the seek bar as it is. The runnable reposts itself every 1000 ms only while
        // the service is playing, so polling stops by itself after a pause or stop.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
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
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * These numbers are the ids that onCreateDialog and onPrepareDialog switch on (case 2 and case
     * 3).
     */
    static int TRACK_INFO_DIALOG_ID = 2;
    static int GETTING_TRACK_INFO_DIALOG_ID  = 3;

    /**
     * A missing TelephonyManager counts as having telephony. Only phone type 0,
     * TelephonyManager.PHONE_TYPE_NONE, counts as no telephony, and that hides and refuses the
     * ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        return ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != 0));
    }

    /**
     * True for any non-null URL except the one whose last fetch failed. With lastBadHtml "u",
     * isDifferentHtml("u") is false and isDifferentHtml("v") is true.
     */
    private boolean isDifferentHtml(String html) {
        return ((html != null) && (!(html.equals(lastBadHtml))));
    }

    /**
     * Called when a metadata fetch ends. It clears the task and the pending item at once, then
     * posts the dialog update to the main-thread handler, because the caller may be on a
     * background thread.
     */
    void onTrackInfoLoaded(final AudioItem item, final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    // Without metadata only the item title is used, and the stream-status text is
                    // empty, so onPrepareDialog hides that section.
                    if ((trackMetadata == null) || (trackMetadata == TrackMetadata.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // The song title goes below the item title after a blank line. The status
                        // block is five lines: online or offline, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate.
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackMetadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        trackInfoShoutcast = (trackMetadata.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        trackMetadata.currentListeners, trackMetadata.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        trackMetadata.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        trackMetadata.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        trackMetadata.bitrate);
                    }
                    // Only title, stream status and description are filled from an AudioItem here.
                    // The empty artist, album and year make onPrepareDialog hide those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which copies the fields set above into the
                    // dialog's views.
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isDifferentHtml(item.url);
                }
            });
        }
    }

    @Override
    public final void onItemClick(int itemIndex)
    {
        // Negative indices, which rows may report when they have no position, are ignored.
        if (itemIndex >= 0) {
            playTrack(itemIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, redraws the
     * indicator, stores the choice under PLAYLIST_MODE and shows msg if it is not empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist currentPlaylist = null;
        if (audioService != null)
            currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order now differs from the
                // activity's. When both fields refer to one object, which is common after
                // onServiceConnected, the shuffle above already reordered it and a second shuffle
                // is skipped.
                boolean matches = ((playlist != null) ? currentPlaylist.hasSameOrder(playlist) : false);
                if (!matches)
                    currentPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // Save to preferences
        SharedPreferences prefs = getSharedPreferences(APP_PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so getShuffleMode reads the new value straight
                // away, for example in onPrepareOptionsMenu.
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0))
            showToast(msg);
    }

    /**
     * Draws the repeat mode: the plain repeat icon tinted inactive for OFF and for unlisted modes,
     * the same icon tinted active for ALL_TRACKS, and the repeat-one icon tinted active for
     * ONE_TRACK.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)
                findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.getAttrColor(this,
                                    R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service's repeat mode, the activity's playlist and the indicator, then stores
     * the mode under REPEAT_MODE. Either object may be null and is skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        // Save to preferences
        SharedPreferences prefs = getSharedPreferences(APP_PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0))
            showToast(msg);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or an
     * outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String prompt,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Storage-permission step of the ringtone actions. The request code and index are stored
     * first, because the rationale dialog and the system permission callback finish asynchronously
     * and read them from the fields. When the permission is already granted, setRingtone runs at
     * once and both are reset to -1.
     */
    private void checkStoragePermission(final int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        int result = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // A rationale is shown before asking again after an earlier refusal. OK asks the
                // system with the stored code. Cancel, Back or an outside touch drops the pending
                // action.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio163055.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // The system's answer arrives in onRequestPermissionsResult under the same code,
                // and that method takes the track from pendingItemIndex.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes map to RingtoneManager types: 1 ringtone, 2 notification sound, 3
            // alarm sound. These are also the context-menu group ids.
            switch (requestCode) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Empty or null messages are dropped. A single Toast is created lazily with empty text, and
     * each message then replaces its text before show().
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null)
            {
                int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", duration);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Sets activeColor from the swatch, or, when the swatch is -1, from the primary colour of the
     * toolbar theme, and derives inactiveColor from it. Then it tints the transport buttons, time
     * labels, title and mode indicators. onCreate passes -1 and onToolbarSwatchReady passes the
     * muted swatch. When the swatch is -1 and no toolbar theme is set, activeColor keeps its
     * earlier value.
     */
    private void applyThemeColors(int swatchColor)
    {
        if (swatchColor == -1)
        {
            int paletteTheme = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (paletteTheme != 0)
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, paletteTheme));
        }
        else
            activeColor = swatchColor;

        inactiveColor = activeColor;
        int paletteTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (paletteTheme != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, paletteTheme), activeColor);

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(activeColor);
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setTextColor(activeColor);
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView)
                findViewById(R.id.indicator_shuffle);
        // Both indicators start inactive here. updateShuffleIndicator and updateRepeatIndicator
        // tint them active according to the mode.
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView)
                findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setTextColor(activeColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Only one of play and pause is visible at a time. Pause is shown only while playing and the
     * service holds this playlist, so when it plays another list this screen offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playingThisPlaylist =
                isPlaying && (isPlayingCurrentPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playingThisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playingThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when a cache service exists, the key is not empty and a file exists at the path
     * the service reports for that key.
     */
    private boolean isCachedFileAvailable(String key) {
        return (audioCacheService != null) && (key != null) && (key.length() > 0)
                && new File(audioCacheService.getFilePath(key)).exists();
    }

    /**
     * Hands newPlaylist to the service, first carrying over the service's current index and
     * playback state so playback position is kept across a reload. When the service holds a
     * different, non-matching list, it returns early and the service keeps that list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                        // When the service already holds the activity's own playlist object, no
                        // index search is needed. Only the playback state is copied before the
                        // handover.
                        if (!current.equals(playlist)) {
                    if (!current.matches(newPlaylist))
                        return;
                    int index = current.getCurrentIndex();
                    // Keeps the old index if it still points at the service's current item.
                    // Otherwise it finds that item in the new list, first by identity and then by
                    // URL. For example, an item at index 4 in the old copy that sits at 7 in a
                    // reordered copy resolves to 7. A result of -1, or any invalid index, leaves
                    // newPlaylist's index unchanged.
                    if ((index == -1) || (!(AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.url);
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * statusText is updated even when the view is not found, so onSaveInstanceState stores the
     * latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Selects trackIndex and asks the service to play it. The item comes from the adapter, so a
     * null adapter, an unknown index or a missing service means nothing is sent. It expects
     * recyclerView to be set, which onCreate does.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = (adapter != null ? (AudioItem)
                adapter.getItem(trackIndex) :
                null);
        if ((trackItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The play intent carries the index as TRACK_INDEX, and the service is given this
            // playlist just before, so the index refers to this list.
            Intent playItemIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playItemIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
                    trackIndex);
            startService(playItemIntent);
            // Clearing the view makes the next updateSeekBar fetch the service's now-playing text
            // and set the title.
            trackTitleView = null;
            // When not bound yet, the play intent doubles as the bind intent. onServiceConnected
            // later updates the seek bar and controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playItemIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio163055_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Builds e.g. "T (A, B, Y)" from title T, artist A, album B and year Y. Missing parts are
     * skipped, so title plus year gives "T (Y)". Remote items get a space and their URL appended.
     * Without a title only the URL is used. A non-empty result is wrapped in the listening_to
     * string; otherwise "" is returned.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            nowPlayingText = item.title;
            if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
                String artistName = item.artist;
                String albumName = item.album;
                String albumYear = item.year;
                boolean hasArtist = ((artistName != null) &&
                        (artistName.length() > 0));
                boolean hasAlbum = ((albumName != null) &&
                        (albumName.length() > 0));
                boolean hasYear = ((albumYear != null) &&
                        (albumYear.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = nowPlayingText + " (";
                    if (hasArtist) {
                        nowPlayingText = nowPlayingText + artistName;
                        if (hasAlbum)
                            nowPlayingText = nowPlayingText + ", " + albumName;
                        if (hasYear)
                            nowPlayingText = nowPlayingText + ", " + albumYear;
                    } else if (hasAlbum) {
                        nowPlayingText = nowPlayingText + albumName;
                        if (hasYear)
                            nowPlayingText = nowPlayingText + ", " + albumYear;
                    } else if (hasYear)
                        nowPlayingText = nowPlayingText + albumYear;
                    nowPlayingText = nowPlayingText + ")";
                }
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText = nowPlayingText + " ";
                    nowPlayingText = nowPlayingText + item.url;
                }
            } else {
                String trackUrl = item.url;
                if ((trackUrl != null) && (trackUrl.length() > 0))
                    nowPlayingText = item.url;
                else
                    nowPlayingText = "";
            }
        }
        if (nowPlayingText.length() > 0)
            nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid item, not a live
     * stream, and telephony when the type is a ringtone. Each failed check shows a long toast.
     * When all pass, SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(itemIndex) ?
                        playlist.getItem(itemIndex) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                        toast.show();
                    } else if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this,
                                SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM",
                                item);
                        setRingtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else
        {
            String ringtoneString = getRingtoneTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneString);
            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws for any other value. Every caller
     * in this class passes one of the three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneString;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneString;
    }

    /**
     * The group id of each entry encodes the action (6 track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share), and the item id carries the track index. onContextItemSelected decodes
     * both. An invalid index produces no entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if ((playlist == null) || (!(playlist.isValidIndex(itemIndex)))) {
            // Bail out if no playlist has been set or no item is
            // mapped to the specified index.
            return;
        }
        AudioItem item = playlist.getItem(itemIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemIndex, 0,
                    R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone entry also needs telephony, matching the check in setRingtone.
        if ((ringtoneEnabled && hasTelephony()))
            menu.add(1, itemIndex, 0,
                    R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, itemIndex, 0,
                    R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, itemIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, itemIndex, 0,
                    R.string.audio_context_menu_share);
    }

    /**
     * Decodes menu entries: the group id chooses the action and the item id is the track index. An
     * id of -1, or an unknown group, goes to the superclass. Groups 11 to 19 download, cancel a
     * download, play, pause, stop, restart or delete the cached copy of that track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // The ringtone actions need write-settings first and storage second.
                        // Without write-settings, checkWriteSettingsPermission opens the system
                        // screen, and onActivityResult then continues with checkStoragePermission.
                        if (canWriteSettings())
                            checkStoragePermission(1, itemId);
                        else
                            checkWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            checkStoragePermission(2, itemId);
                        else
                            checkWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            checkStoragePermission(3, itemId);
                        else
                            checkWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                String shareMessage = buildNowPlayingText(track);
                                // With no title and no URL the share text would be empty, so the
                                // theme name in the listening_to string is used instead.
                                if (shareMessage.length() == 0)
                                    shareMessage = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                // Display Error
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Display Error
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null)
                        {
                            trackItem.type.isLiveStream();
                            // Stored before showDialog, because onPrepareDialog for the progress
                            // dialog reads pendingTrackItem to decide which fetch to start.
                            pendingTrackItem = trackItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        // Live streams and tracks that cannot be cached are not downloaded. Group
                        // 11 requests with AUTOPLAY true and group 12 with AUTOPLAY false. When
                        // the cache service is not connected, an intent to AudioCacheService
                        // carries the URL instead.
                        if ((trackItem != null) && (trackItem.isCacheable()) && (!trackItem.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.url,
                                        false, true);
                            } else {
                                Intent downloadItemIntent = new Intent(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadItemIntent.putExtra(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", trackItem.url);
                                downloadItemIntent.putExtra(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                                startService(downloadItemIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if ((trackItem != null) && (trackItem.isCacheable()) && (!trackItem.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.url,
                                        false, false);
                            } else {
                                Intent downloadItemIntent = new Intent(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadItemIntent.putExtra(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", trackItem.url);
                                downloadItemIntent.putExtra(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                                startService(downloadItemIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null)
                            audioCacheService.cancelDownload(trackItem.url);
                    }
                    break;
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop are sent only when the chosen row is the current track of the
                    // list the service is playing. Otherwise the entry does nothing.
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean rc;
                        // For the current track, restart seeks the service to 0 and resets the
                        // stored progress. For any other track only the stored progress is reset,
                        // which needs the cache service. rc records whether anything changed, so
                        // the list is rebound only then.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            rc = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            rc = true;
                        } else
                            rc = false;
                        if (rc)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            // Deletes through the connected cache service, or with a DELETE intent
                            // to AudioCacheService when it is not connected.
                            if (audioCacheService != null)
                                audioCacheService.deleteItem(trackItem.url);
                            else {
                                Intent deleteItemIntent = new Intent(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteItemIntent.putExtra(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", trackItem.url);
                                startService(deleteItemIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else
            handled = super.onContextItemSelected(item);
        return handled;
    }

    /**
     * Request code 50 is the write-settings screen opened by checkWriteSettingsPermission. When
     * the permission is now granted and an action is still pending, the flow continues to the
     * storage check. Otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
                    checkStoragePermission(pendingRequestCode,
                            pendingItemIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 write-settings has no runtime grant and counts as given. From API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                (Settings.System.canWrite(this)));
    }

    /**
     * Stores the pending action, then explains the need in a dialog. OK opens the system
     * write-settings screen for this package with request code 50. Cancel or dismissal drops the
     * pending action.
     */
    private void checkWriteSettingsPermission(final int requestCode,
                                              int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent manageWritePermissionIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manageWritePermissionIntent.setData(Uri.parse(
                                        "package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                                startActivityForResult(manageWritePermissionIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Creates the adapter once and afterwards gives it each new playlist, then scrolls to the
     * listIndex that savePlaylistState stored. A pending refreshOnStart plays track 0 only when
     * the service is stopped, or paused on another list, and it is cleared either way.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio163055));
            else
            {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int currentIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(currentIndex);
            }

            if ((refreshOnStart) && (playlist != null) && (audioService != null)) {
                boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        ((audioService.isPaused() &&
                                (!currentPlaylist)))) {
                    playTrack(0);
                }
                refreshOnStart = false;
            }
        }
    }

    /**
     * The stored REPEAT_MODE wins, with OFF as the default when nothing is stored. valueOf never
     * returns null; a stored name that is not a constant throws IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(APP_PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same rules as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(APP_PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * SHUFFLE changes only the tint and keeps the current drawable. SEQUENTIAL and unlisted modes
     * also reset the drawable to the shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
                switch (mode) {
                    case SEQUENTIAL:
                        shuffleIndicator.setImageDrawable(
                                getResources().getDrawable(
                                        R.drawable.ic_shuffle_black_24dp));
                        shuffleIndicator.setColorFilter(inactiveColor,
                                PorterDuff.Mode.SRC_IN);
                        break;
                    case SHUFFLE:
                        shuffleIndicator.setColorFilter(activeColor,
                                PorterDuff.Mode.SRC_IN);
                        break;
                    default:
                        shuffleIndicator.setImageDrawable(
                                getResources().getDrawable(
                                        R.drawable.ic_shuffle_black_24dp));
                        shuffleIndicator.setColorFilter(inactiveColor,
                                PorterDuff.Mode.SRC_IN);
                        break;
                }
        }
    }

    /**
     * Both indicators are drawn from the stored preferences, not from the playlist objects, so
     * they show what the user picked last.
     */
    private void updatePlayModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Stops only when the label view has been found, and then forces the label visible so a stop
     * in the middle of a blink never leaves it hidden.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Stores the first fully visible row as listIndex, with 0 when none is fully visible, for
     * refreshList to scroll back to. When a playlist exists, it also stores the playback state
     * name and the current index.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
                firstVisiblePosition = 0;
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * True only when both sides exist and the service's playlist matches this one. Most UI updates
     * and the receiver's broadcast handling depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                (playlist.matches(audioService.getPlaylist())));
    }

    /**
     * Android caches each dialog by id after its first creation. The progress dialog (3) is
     * removed with removeDialog whenever a fetch ends, so it is created fresh each time, while the
     * info dialog (2) is reused and refilled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // Confirming or cancelling clears showingTrackInfo, so the dialog is not
                        // restored after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and clears its state.
                // When no task is running, the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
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
     * Called before each showing. For the info dialog (2) it fills the title and shows or hides
     * each optional section. For the progress dialog (3) it starts the metadata fetch for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            // Every optional section has a heading, a divider and a text view, all hidden together
            // when the field is null or empty, so empty sections leave no blank rows.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing title shows the track_has_no_title string instead of an empty
                    // line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable so it runs after the text
                        // has been laid out. Before that the view cannot scroll to
                        // trackInfoScrollY.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            // Chooses how to fetch by item type: live streams go to MetadataFetchTask, bundled
            // assets to AssetMetadataTask, and any other track to RemoteMetadataTask.
            final AudioItem track = pendingTrackItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    String sourceUrl = track.url;
                    // A URL whose last fetch failed is not fetched again. The dialog then opens at
                    // once with the item's own title and description.
                    if (isDifferentHtml(sourceUrl)) {
                        this.pendingTrackItem = track;
                        MetadataFetchTask.DownloadListener metadataReadListener = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public final void onMetadataLoaded(TrackMetadata trackMetadata) {
                                // A non-empty result clears the failure mark. An empty result
                                // records the URL so that the next request skips the network, then
                                // closes the progress dialog with a toast.
                                if ((trackMetadata != null) &&
                                        (trackMetadata != TrackMetadata.empty())) {
                                    lastBadHtml = null;
                                    onTrackInfoLoaded(track, trackMetadata);
                                } else {
                                    lastBadHtml = track.url;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                trackInfoTask = null;
                                                pendingTrackItem = null;
                                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                                String msg = getString(R.string.metadata_not_available);
                                                Toast toast = Toast.makeText(Audio163055.this, msg, Toast.LENGTH_LONG);
                                                toast.show();
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        MetadataFetchTask metadataFetchTask =
                                new MetadataFetchTask(metadataReadListener);
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[] {sourceUrl});
                    } else {
                        onTrackInfoLoaded(track, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = track;
                    final TrackInfoListener metadataReadListener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            if (info != null) {
                                // The file's tags are not shown: the dialog gets no stream metadata.
                                onTrackInfoLoaded(track, TrackMetadata.empty());
                            } else {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            trackInfoTask = null;
                                            pendingTrackItem = null;
                                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                            String msg = getString(R.string.metadata_not_available);
                                            Toast toast = Toast.makeText(Audio163055.this, msg, Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    });
                                }
                            }
                        }
                    };
                    // Asset tracks are opened through AssetManager. The path is folder/url when
                    // the playlist names a folder, so folder "audio" with url "a.mp3" gives
                    // "audio/a.mp3", and an empty or missing folder gives just "a.mp3".
                    if (track.isAsset()) {
                        AssetMetadataTask assetMetadataTask =
                                new AssetMetadataTask(metadataReadListener);
                        trackInfoTask = assetMetadataTask;
                        try {
                            String sourceUrl = track.url;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = ((folder != null) && (!"".equals(folder))) ?
                                    folder + "/" + sourceUrl : sourceUrl;
                            assetMetadataTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        String msg = getString(R.string.metadata_not_available);
                                        Toast toast = Toast.makeText(Audio163055.this, msg, Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteMetadataTask =
                                new RemoteMetadataTask(
                                        metadataReadListener);
                        trackInfoTask = remoteMetadataTask;
                        remoteMetadataTask.execute(
                                new String[] {
                                        track.url });
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(Audio163055.GETTING_TRACK_INFO_DIALOG_ID);
                        String msg = getString(R.string.metadata_not_available);
                        Toast toast = Toast.makeText(Audio163055.this, msg, Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress. When the menu does not exist yet,
     * progressWhenReady records the request for onCreateOptionsMenu to carry out.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it to
     * Audio163055_playlist.json. The manager's current playlist is first set to a fresh one
     * carrying the id, source, stored modes and this class name. Refresh progress is shown until
     * EXPANDED or an ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist()
    {
        Intent startIntent = new Intent(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163055.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio163055_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio163055/playlist_593566_417767_163055";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio163055_PlaylistManager.setCurrentPlaylist(expander.build());
        startIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio163055_track_files);
        startIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio163055_track_titles);
        startIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio163055_track_descriptions);
        startIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio163055_track_types);
        startIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio163055_playlist.json");
        startIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(startIntent);
        showRefreshAction();
    }

    /**
     * The SAVE intent carries only the file name. The playlist itself reaches the manager through
     * setCurrentPlaylist, which is called before startService.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163055.PlaylistManager.action.SAVE",
                null, this, Audio163055_PlaylistManager.class);
        saveIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio163055_playlist.json");
        Audio163055_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to load Audio163055_playlist.json, passing maxAgeMilliseconds as
     * MAX_AGE_MILLISECS. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds)
    {
        Intent loadIntent = new Intent(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163055.PlaylistManager.action.LOAD",
                null, this, Audio163055_PlaylistManager.class);
        loadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio163055_playlist.json");
        loadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Looks the seek bar up again on every call, because onStop sets it to null. It is enabled
     * only while the service holds this playlist. It then sets the maximum, position and labels
     * from the service and starts polling if playing; otherwise it is disabled.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);
                // With no track loaded the bar stays at 0 and the maximum and labels keep their
                // old values.
                if ((audioService.hasTrack())) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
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
                    // This starts one progressUpdater chain each time updateSeekBar runs while
                    // playing. The chain ends on its own once the service stops playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags move playback, and only when the service holds this
                        // playlist. Progress set by code or by the receiver changes no playback.
                        if ((fromUser) && (audioService != null))
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable the seek bar.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Builds the screen in order: inflate the controls stub, wire the buttons, set up the list,
     * restore the bundle, obtain the playlist (from the manager's load or by direct build), then
     * attach ads, record the rotation and apply colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio163055_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id its own layout declares instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton)
                findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager   = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1)
            themeId = ThemeHelper.getThemeId(this);

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys here must match those written in onSaveInstanceState exactly,
            // including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingItemIndex", -1);
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A dialog that was open or loading before recreation counts as pending, and this
            // changes the max age used for the playlist load below.
            trackInfoPending = ((showingTrackInfo) || (pendingTrackItem != null));
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoPending = false;

        refreshOnStart = false;
        // While the manager is loading or expanding, expandability is computed only on a fresh
        // start; after recreation it comes from the bundle. If an expansion is still running, the
        // refresh progress is shown again.
        if (Audio163055_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable
                        = Playlist.isExpandable(this,
                        R.array.Audio163055_track_types,
                        R.array.Audio163055_track_files);
            if ((Audio163055_PlaylistManager.isExpanding(this)))
                showRefreshAction();
        }
        else
        {
            // When the manager is idle, an expandable playlist is loaded from its saved JSON, and
            // the reply arrives through PlaylistManagerReceiver. A playlist that is not expandable
            // is built at once from the four resource arrays with the stored modes and shown.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio163055_track_types,
                    R.array.Audio163055_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. A max age of 0 is passed instead while a track-info
                // dialog is showing or pending.
                startPlaylistLoad((((!showingTrackInfo) && (!trackInfoPending)) ?
                        86400000L : 0L));
            }
            else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.id = "Audio163055/playlist_593566_417767_163055";
                expander = expander.fromResources(this,
                        R.array.Audio163055_track_files,
                        R.array.Audio163055_track_titles,
                        R.array.Audio163055_track_descriptions,
                        R.array.Audio163055_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        applyThemeColors(-1);
    }

    /**
     * A vibrant swatch other than -1 colours the controls bar background. The muted swatch,
     * including -1, goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        if (vibrantColor != -1)
        {
            toolbarColor = vibrantColor;
            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(mutedColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    protected void onUserLeaveHint()
    {
    }

    /**
     * The scroll offset is read from the live dialog only while track info is showing. Otherwise
     * no offset is written and restore falls back to 0. The pending permission action and the
     * refresh-progress flags are saved as well, so recreation does not lose them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingItemIndex", pendingItemIndex);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that the activity is being recreated with a retained instance. onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On return from the background, an expandable playlist follows the manager's recorded status:
     * EXPANDED expands again, and SAVED reloads the saved file if it is at most 24 hours old. Ads
     * are refreshed only in this branch.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio163055_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving in onPause means the list position is recorded before any recreation or shutdown.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Reads the play mode, binds AudioService unless a bind exists or is pending, registers the
     * three receivers, and updates the seek bar. The null checks let each receiver be registered
     * once per start; onStop unregisters them and sets them to null.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if ((!serviceBound) && (!bindRequested))
        {
            bindRequested = true;
            Intent startIntent = new Intent(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this,
                    AudioService.class);
            // The bind intent carries PLAYER_TYPE 0, the same value onClick sends with play.
            startIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening for player broadcasts from AudioService
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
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

        // Start listening for set-ringtone broadcasts from SetRingtoneService
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.registerAppReceiver(setRingtoneReceiver, filter);
            }
        }

        // Start listening for playlist-manager broadcasts
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163055.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163055.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163055.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.registerAppReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is saving or expanding it.
        if ((playlistExpandable) && (!Audio163055_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();
        // A cache sync still running is cancelled, and its onPostExecute then skips the list
        // update.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind that is still pending, or whose service disconnected, is unbound here as well, so
        // the next onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // onServiceConnected starts the blinking again when paused.
        if (blinkTimer != null)
            blinkTimer.stop();
            if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
        // Each receiver is unregistered and set to null, so onStart registers a new one and no
        // broadcast reaches a stopped screen.
        if (audioServiceReceiver != null)
        {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            this.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            this.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are set to null so that the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels a pending metadata fetch so its callback does not post dialog work for a destroyed
     * activity, then drops the service reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Keeps the share action always visible when sharing is enabled. The refresh item is kept only
     * when needRefreshAction is set, and a refresh progress request made earlier is carried out
     * here once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if ((shareOptionEnabled))
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The repeat items are handled only when a playlist exists. The shuffle items apply the mode
     * but return false, so the superclass also sees the selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String shareMessage = "";
                // The share text comes first from the service's now-playing text, skipping the
                // no_track placeholder, with a remote item's URL added. Next comes the playlist's
                // current item, and last the theme name.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String name = audioService.getNowPlayingText();
                    if ((name != null) && (name.length() > 0) &&
                            (!(name.equals(getString(R.string.no_track))))) {
                        shareMessage = (getString(R.string.listening_to, name));
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (shareMessage.length() > 0)
                            shareMessage = shareMessage + " ";
                        shareMessage = shareMessage + currentItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    shareMessage = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0)
                    shareMessage = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat preferences each time
     * the menu opens, so the menu agrees with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Update shuffle mode
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubmenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem menuItem = shuffleSubmenu.findItem(itemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        // Update repeat mode
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if (repeatSubmenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatSubmenu.findItem(itemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Permission results for codes 1 to 3 set the matching sound type for pendingItemIndex when
     * the first result is granted. Other codes go to the superclass. The pending action is cleared
     * in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Handles the transport buttons and indicators. Play hands this playlist to the service and
     * starts it at the current index (0 when there is no playlist). Previous and next go to the
     * service while it plays this list, and otherwise only move the highlighted row.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int vId = view.getId();
            if (vId == R.id.play) {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent startItemIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // A playlist with no current item sends its current index unchanged, and the
                    // service handles that value.
                    startItemIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
                            ((playlist != null) ?
                                    playlist.getCurrentIndex() : 0));
                    startItemIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE",
                            0);
                    startService(startItemIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (vId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (vId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (vId == R.id.prev) {
                boolean handled = isPlayingCurrentPlaylist();
                if (handled) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    // Display Error
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (vId == R.id.next) {
                boolean handled = isPlayingCurrentPlaylist();
                if (handled) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    // Display Error
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (vId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, and each change is
                // confirmed with a toast.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            } else if (vId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode =
                        getRepeatMode();
                // Each tap on the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF. An unlisted mode changes nothing.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
