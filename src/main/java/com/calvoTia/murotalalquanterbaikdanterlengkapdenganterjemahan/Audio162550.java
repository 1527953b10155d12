/*
 * Shows a fixed set of audio tracks as a scrollable list with play, pause, previous, next, shuffle
 * and repeat controls that drive a bound AudioService. The list is either built at once from
 * resource arrays or, when it is expandable, loaded, expanded and saved by the
 * Audio162550_PlaylistManager service. That service returns its result through a static current
 * playlist and a broadcast that PlaylistManagerReceiver handles. The screen's playlist field and
 * the service's playlist are kept in step by merge and onServiceConnected, while
 * AudioServiceReceiver turns player broadcasts into seek bar, time and title updates. Shuffle and
 * repeat modes persist in SharedPreferences, and binding and receiver registration follow
 * onStart/onStop in pairs. A long-press menu offers track info dialogs, ringtone, notification and
 * alarm sounds through a permission chain, sharing, and cache actions.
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
 * Implements the click, playlist item and context menu listener callbacks, so the adapter built in
 * updateRecyclerAdapter (which is passed this screen three times) reports row taps and long-press
 * menus straight back to onItemClick and onCreateContextMenu here.
 */
public class Audio162550 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance; canGetParent asks it whether the parent
     * screen is reachable under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new ParentChecker();
    /**
     * Name of the SharedPreferences file holding the shuffle and repeat modes, so they persist
     * across screens and restarts; list position and current track go to the separate
     * getPreferences store used by saveListPosition.
     */
    private static final String PREF_NAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a key and its reader
     * must change together or the restored values silently fall back to null, false or 0.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_REFRESH_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Ids handed to showDialog, onCreateDialog and onPrepareDialog: DIALOG_TRACK_INFO is the info
     * sheet, and DIALOG_GET_TRACK_INFO is the indeterminate progress dialog shown while metadata
     * is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Created lazily by showToast and then reused, so quick taps on shuffle or repeat replace the
     * visible text rather than stacking several toasts.
     */
    private Toast toast = null;
    /**
     * textColor colours active controls and tintColor inactive indicators; both start as this
     * translucent white and are replaced by applyToolbarColors once the toolbar theme or swatch is
     * known.
     */
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * Remember which sound type (1 ringtone, 2 notification, 3 alarm) and which track a permission
     * request or settings screen is waiting on; -1 means nothing is pending, and both are saved in
     * the bundle so a recreated screen can resume.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Starts at the 0xffffffff sentinel that onCreate replaces with ThemeHelper.getThemeId; the
     * share actions pass it to ThemeHelper.getThemeName for the fallback text when no track text
     * exists.
     */
    int defaultColor = 0xffffffff;

    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding is set as soon as
     * bindService is called, so onStart does not bind twice while the connection is pending and
     * onStop knows to unbind even before it arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;

    /**
     * The screen's own playlist; after onServiceConnected adopts a matching service list it may be
     * the very same object the service plays, so changes to one show in the other.
     */
    private Playlist playlist;
    /**
     * Mirror of the text last put in the title view; compared against the no_track string to
     * decide whether a Stopped state or empty now-playing text blanks the title, and saved in the
     * bundle.
     */
    private String statusText;

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private Audio162550.CacheSyncTask cacheTask;
    private CacheHandle loadTask;

    /**
     * Feature switches read both when building the long-press menu and when handling its choices;
     * all start true and nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionShown = true;

    /**
     * Marked volatile so reads from other threads see the latest write; isNewHtml compares
     * candidate URLs against it, and the value is carried through the bundle.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched; set before showDialog(DIALOG_GET_TRACK_INFO) so
     * onPrepareDialog can start the right task, and cleared by showTrackInfo, a cancelled progress
     * dialog or onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * True while the info sheet is meant to be visible; the OK button and cancel clear it, and
     * onCreate passes max age 0 to loadPlaylist when a restored bundle has it set.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads the
     * scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields are the sheet's content; onPrepareDialog hides each section whose
     * string is null or empty, and all of them survive recreation through the bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, captured only when needRefresh is set while building the menu; null
     * before the menu exists, which is why showRefreshAction defers through progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * When true, the next updateRecyclerAdapter or service connection plays track 0; onCreate
     * resets it to false.
     */
    private boolean refreshPending;
    /**
     * Records that the refresh spinner was requested before the menu existed, so
     * onCreateOptionsMenu can start it once refreshMenuItem is available.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action is kept in the menu; set for expandable playlists and saved in
     * the bundle.
     */
    private boolean needRefresh;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager
     * service; decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    // controls
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Phase of the blinking time label, flipped on every blinker tick.
     */
    private boolean blinkOn = false;


    /**
     * Each tick flips currentTimeView between visible and invisible; it runs while playback is
     * paused, and every stop() call is paired with forcing the view visible again because a stop
     * can land on the invisible phase.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private static boolean initialized = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Audio162550.PlaylistManagerReceiver playlistReceiver;
    /**
     * A Handler made with no arguments attaches to the looper of the thread that builds the
     * activity, the main thread, so runnables posted through it touch views and dialogs safely.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;


    /**
     * Receives player broadcasts and acts only while the service is playing this screen's
     * playlist, so events from a different playlist leave this screen's controls as they are.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                    String stateValue = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    // The state extra must be the name of a PlaybackState constant; Enum.valueOf
                    // throws on null or on an unknown name.
                    switch (AudioService.PlaybackState.valueOf(stateValue)) {
                        // Stopped resets the seek bar and time to zero, shows the play button and
                        // ends any blinking.
                        case Stopped:
                            // onStop clears the cached seek bar, so it is looked up again before
                            // use.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // If the title already reads no_track (or was never set) it stays that
                            // way; any other title is blanked so a finished track's name is not
                            // left on screen.
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                                // leave it as "no track selected"
                            } else {
                                setTrackTitleText(""); // show unknown state
                            }

                            break;
                        // updateSeekBar re-reads duration and position and, while playing,
                        // schedules progressUpdater.
                        case Playing:

                            updateSeekBar();

                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        // Paused shows the play button and starts the time label blinking.
                        case Paused:

                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // While preparing, the title comes from the service and the pause button
                        // shows as if playing, with the position reset to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            break;
                        default:
                            break;
                    }

                    // Runs after every state change, default case included, so the rows are
                    // redrawn; it relies on recyclerView having been set in onCreate.
                    RecyclerView.Adapter adapter;
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position is in the same units as the seek bar maximum set from
                    // getDuration, and TimeFormatter turns it into the label text.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text falls back to no_track; otherwise, when the service is
                    // stopped and the title is not already no_track, the text is replaced by "",
                    // e.g. "Track 3" arriving after a stop gives a blank title.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                                // leave it as it was
                            } else {
                                text = "";
                            }
                        }
                    }
                    setTrackTitleText(text);
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
                    // A null error message leaves the title unchanged.
                    String error = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitleText(error);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's load, expand and error broadcasts by swapping in the
     * manager's published list and syncing the service and UI.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162550.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced: true when the service has no
                // playlist or is holding the one this screen showed, e.g. a stopped service on
                // this list gives true, a service on another list gives false.
                boolean firstPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Read from preferences before the swap so the new list carries the user's stored
                // modes instead of whatever the manager built.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands its result over through this static accessor; a null result
                // leaves the current list untouched.
                final Playlist newPlaylist = Audio162550_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // merge runs before the adapter update so the service and the visible rows
                    // agree on the current index and playback state.
                    merge(playlist);

                    updateRecyclerAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist(); // save the in-progress state for later

                    // merge has already installed the list when a service is bound. This repeats
                    // it for the first-play case and resets startIndex to 0.
                    if (firstPlay) {
                        // replace the service playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Called after the service list has been replaced so isPlayingCurrentPlaylist
                    // sees the match and enables the seek bar.
                    updateSeekBar();

                    // Resumes blinking when the service is paused on this list, since the new list
                    // arrived without a fresh state broadcast.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // the playlist could not be loaded, so expand it again
                expandPlaylist();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162550.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162550.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as the loaded case, except that no save is started here and the seek
                // bar is not refreshed.
                boolean firstPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio162550_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    merge(playlist);

                    updateRecyclerAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (firstPlay) {
                        // replace the service playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Collapses the refresh spinner even when the manager published no list, so it
                // does not keep spinning.
                hideRefreshAction();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162550.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING collapses the spinner; other statuses and a missing extra
                // are ignored, and valueOf throws on an unknown status name.
                String statusName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    // Syncs the cache states of the playlist items in the background.
    final class CacheSyncTask extends AsyncTask {

        /**
         * The screen whose playlist, cache service and audio service the task reads; it has to be
         * set before execute, as doInBackground dereferences it without a check.
         */
        Audio162550 activity;

        /**
         * Walks the playlist on a background thread, bringing each cached entry's index and status
         * in line with the files on disk and the player's state, and returns whether any entry
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean listChanged = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // With caching to external storage off, every entry marked downloaded is unmarked
                // below.
                boolean useExternalStorage = CacheSettings.isCacheEnabled();
                boolean downloadFiles = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When another playlist is playing, an empty item stands in for the current
                    // one so no row here counts as current.
                    boolean playingSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentAudio = playingSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    String url;
                    int count = activity.playlist.size();
                    for (int idx = 0; idx < count; ++idx) {
                        // Checked for every item so the cancel(true) issued in onStop ends the
                        // walk early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(idx);
                        if (audioItem != null) {
                            url = audioItem.url;
                            boolean isCurrent = audioItem.matches(currentAudio);
                            // Only items already in the cache index get the integrity and status
                            // checks; the current-track status below applies to any item.
                            if (activity.cacheService.contains(url)) {
                                CacheItem item = activity.cacheService.getItem(url);
                                // let's keep cache integrity up-to-date
                                if (item.downloaded && (!useExternalStorage || !activity.isCachedFileAvailable(url))) {
                                    // this url was cached to external storage, but either we're back
                                    // to using internal storage, or the file isn't available, so
                                    // we need to remove it from the cache index
                                    activity.cacheService.setDownloaded(url, false);
                                    listChanged = true;
                                }

                                CacheItem.CacheState cacheState = item.state;
                                // queued items are downloaded when automatic downloads are on
                                if (downloadFiles && cacheState == CacheItem.CacheState.QUEUED) {
                                    // only downloadable items that aren't live streams
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.url, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingSamePlaylist || !isCurrent) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }

                            // The current track's status follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a stopped player leaves it
                            // unchanged.
                            if (playingSamePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        listChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        listChanged = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        listChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the integrity check runs, since there is no
                    // current track to compare.
                    String url;
                    int count = activity.playlist.size();
                    for (int idx = 0; idx < count; ++idx) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(idx);
                        if (audioItem != null) {
                            url = audioItem.url;
                            if (activity.cacheService.contains(url)) {
                                CacheItem item = activity.cacheService.getItem(url);
                                // let's keep cache integrity up-to-date
                                if (item.downloaded && (!useExternalStorage || !activity.isCachedFileAvailable(url))) {
                                    // this url was cached to external storage, but either we're back
                                    // to using internal storage, or the file isn't available, so
                                    // we need to remove it from the cache index
                                    activity.cacheService.setDownloaded(url, false);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the task uses raw Object types; onPostExecute unboxes it.
            return new Boolean(listChanged);
        }

        /**
         * Runs on the main thread, and the list is redrawn only when the walk changed something
         * and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean resultBool = (Boolean) result;
            if (!isCancelled()) {
                boolean listChanged = resultBool.booleanValue();
                if (listChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter;
                    adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }


    // Private helper functions

    private void setRingtoneWithPermission(int setType, int itemID) {
        // Stored first so the dialog callbacks, onRequestPermissionsResult and onActivityResult
        // can finish the job later; the request code passed to the system is the set type, 1 to 3.
        pendingRequestCode = setType;
        pendingTrackIndex = itemID;

        // Setting a sound needs write access to external storage; only when it is already granted
        // does the switch below run straight away.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, the permission can be requested.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // OK requests the permission with the pending type as request
                                    // code, and onRequestPermissionsResult maps that code back to
                                    // a sound type.
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio162550.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    // Cancel, and any other button, drops the pending request so a
                                    // later result cannot act on it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // No action taken
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing with back or a tap outside is treated like Cancel.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                // The request code is the set type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        setType);
            }
        } else {
            // permission has been granted
            switch (setType) {
                // Type 1 maps to a ringtone, 2 to a notification sound and 3 to an alarm sound;
                // the same numbers are the context menu group ids that call this method.
                case 1: {
                    setRingtone(itemID, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(itemID, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(itemID, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    // should never get here
                    break;
                }
            }
            // Cleared after a direct set so a later permission result cannot repeat it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need, then on OK opens the system screen that grants this app permission to
     * modify system settings, using request code 50, which onActivityResult watches for; the
     * pending type and track are stored first so that callback can resume.
     */
    private void requestWriteSettingsPermission(int setType, int itemID) {
        pendingRequestCode = setType;
        pendingTrackIndex = itemID;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this package so the settings screen opens on
                                // this app's entry.
                                intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // No action taken
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Maps a RingtoneManager type to its display label for toast messages; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for ringtones, that the device has a phone; the first
     * failure shows a toast, and passing all starts SetRingtoneService with the item, playlist
     * folder and type.
     */
    private void setRingtone(int itemID, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                // An invalid index leaves selectedItem null, which leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(itemID)) {
                    selectedItem = playlist.getItem(itemID);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(Audio162550.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio162550.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio162550.this, SetRingtoneService.class);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio162550.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio162550.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio162550.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; back or an
     * outside tap reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the answer is
     * true; from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean val = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val = true;
        } else {
            val = Settings.System.canWrite(Audio162550.this);
        }

        return val;
    }

    /**
     * A missing TelephonyManager counts as available; the result is false only when the reported
     * phone type is PHONE_TYPE_NONE.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Null or empty messages are dropped; otherwise the single shared toast gets the new text and
     * is shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds the share text. Example: title "Track 1", no artist, album "E2" and year "Intro"
     * give "Track 1 (E2, Intro)", and the URL follows after a space when isRemote is true.
     * With no title, the URL alone is used. A non-empty result is passed through the listening_to
     * format string; "" is returned as is.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                // The artist, album and year fill the slots named series, episode and description,
                // and whichever are non-empty are joined with ", " inside the parentheses.
                String series, episode, description;
                boolean didSeries, didEpisode, didDescription;
                series = item.artist;
                episode = item.album;
                description = item.year;
                didSeries = series != null && series.length() > 0;
                didEpisode = episode != null && episode.length() > 0;
                didDescription = description != null && description.length() > 0;
                if (didSeries || didEpisode || didDescription) {
                    title += " (";
                    if (didSeries) {
                        title += series;
                        if (didEpisode) {
                            title += ", " + episode;
                        }
                        if (didDescription) {
                            title += ", " + description;
                        }
                    } else if (didEpisode) {
                        title += episode;
                        if (didDescription) {
                            title += ", " + description;
                        }
                    } else if (didDescription) {
                        title += description;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
            } else {
                // return just the URL
                String url = item.url;
                if (url != null && url.length() > 0) {
                    title = item.url;
                } else {
                    title = "";
                }
            }
        } else {
            title = "";
        }

        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml; null counts as not new, and a
     * null lastBadHtml makes every non-null URL new.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = html != null && !html.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Needs a bound cache service and a non-empty URL, then checks that a file exists at the path
     * the cache service gives for that URL.
     */
    private boolean isCachedFileAvailable(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Asks the manager to read the saved playlist JSON if it is no older than maxAgeMillis;
     * onCreate passes 0 when track info was showing or being fetched and 86400000 ms (24 hours)
     * otherwise, and the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162550.PlaylistManager.action.LOAD", null, Audio162550.this, Audio162550_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162550_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the task and pending item at once, then posts the dialog work to handler so the view
     * and dialog calls run on the main thread; the progress dialog is removed before the info
     * sheet is filled and shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // Real metadata puts the song title after a blank line beneath the item title
                    // and builds a five-line block of online status, current and unique listeners,
                    // peak listeners, maximum listeners and bitrate; otherwise only the item title
                    // is used and the block is empty.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero online field counts as online.
                        trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // A fresh sheet starts at the top; onSaveInstanceState replaces this with the
                    // live offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, then updates the icon,
     * stores the mode name in preferences and toasts the message if one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePL = null;
        if (audioService != null) {
            servicePL = audioService.getPlaylist();
        }
        if (servicePL != null) {
            servicePL.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // When both fields hold the same object, or lists already in the same order,
                    // the service list is not shuffled a second time, so the visible order matches
                    // what will play.
                    if (!servicePL.hasSameOrder(playlist)) {
                        servicePL.shuffle();
                    }
                } else {
                    servicePL.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getSharedPreferences(Audio162550.PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name so getShuffleMode can restore it with valueOf; commit
                // writes synchronously.
                editor.putString(Audio162550.PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffle on draws the icon in the active textColor and keeps its current drawable; sequential
     * and any other mode reset the drawable and use the inactive tintColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; ONE_TRACK and ALL_TRACKS use the active
     * textColor and OFF the inactive tintColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and this list, updates the icon, stores the mode name in
     * preferences and toasts any non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences(Audio162550.PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio162550.PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The pause button shows only when isPlaying is true and the service is on this playlist; in
     * every other case the play button shows, e.g. while another playlist plays this screen offers
     * play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A fallback of 0xffffffff means no override, so textColor comes from the toolbar theme's
     * primary colour if that theme attribute exists; any other value is used as is, and tintColor
     * is derived from it before both are applied to the controls.
     */
    private void applyToolbarColors(int fallbackPrimaryColor) {
        // if no override, use the toolbar theme's color
        if (fallbackPrimaryColor == 0xffffffff) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            textColor = fallbackPrimaryColor;
        }

        // With no toolbar theme the inactive tint equals the active colour.
        tintColor = textColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        // set color filters on controls
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(textColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(textColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
    }

    /**
     * Marks the index in this list, hands the list to the service with auto-play off and sends a
     * play command carrying the index; if the adapter cannot supply that item, or there is no
     * service, nothing is sent but the index stays set.
     */
    private void playTrack(int itemID) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemID);
        }
        final AudioItem item;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = adapter != null ? adapter.getItem(itemID) : null;
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio162550.this, audioService.getClass());
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", itemID);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar fetch the now-playing
            // text again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // When not yet bound, binding uses the same play intent; otherwise the seek bar
                // refresh happens right away.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }

        }
    }

    /**
     * The manager reads the list through the static setter, so it must be set before startService;
     * PLAYLIST_SAVED is received but takes no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162550.PlaylistManager.action.SAVE", null, Audio162550.this, Audio162550_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162550_playlist.json");
        Audio162550_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Brings the service playlist up to date with newList. If the service holds a playlist whose
     * content differs from this screen's playlist and which is not the same playlist as newList,
     * the method returns and leaves the service list alone, so playback of another list is not
     * disturbed. Otherwise newList is installed with startIndex 0. When the service has no
     * playlist yet, newList is installed directly.
     */
    private void merge(Playlist newList) {
        if (audioService != null && newList != null) {
            final Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                // When the service already holds this screen's list, the index search is skipped
                // and only the playback state is copied.
                if (!oldList.equals(playlist)) {
                    if (!oldList.matches(newList)) {
                        return;
                    }

                    // let's find our item if the track list is being expanded
                    int idx = oldList.getCurrentIndex();
                    // The old index is reused when it still points at the service's current item;
                    // otherwise the current item is looked up in newList first by item equality
                    // and then by URL.
                    if (idx == -1 || !AudioItem.areSame(oldList.getItem(idx), audioService.getCurrentItem())) {
                        // no item was set as current yet, or the item doesn't match
                        // 1. id equality
                        // 2. url equality

                        // Check by id equality first
                        AudioItem currentAudio = audioService.getCurrentItem();
                        if (currentAudio != null) {
                            idx = newList.indexOf(currentAudio);
                            if (idx == -1) {
                                // Try url equality next
                                idx = newList.indexOfUri(currentAudio.url);
                            }
                        } else {
                            idx = -1;
                        }
                    }
                    // An index of -1 leaves newList's own current index unchanged.
                    if (newList.isValidIndex(idx)) {
                        newList.setCurrentIndex(idx);
                    }
                }

                // Copies the player's state so the list reflects whether its current track is
                // playing, paused or stopped.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter the first time and otherwise swaps the list into it, then scrolls to the
     * row saved by saveListPosition (0 if none).
     */
    private void updateRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio162550));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (refreshPending && playlist != null && audioService != null) {
            // play the first track if the service is stopped, or paused on another playlist
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            // Parsed as isStopped() || (isPaused() && !samePlaylist): a stopped player always
            // starts track 0, a paused one only when it is paused on another list.
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(0);
            }
            refreshPending = false;
        }
    }

    /**
     * Publishes an empty container with this screen's id and modes as the manager's current
     * playlist, then asks the manager to fill it from the four resource arrays and save it to the
     * same JSON file loadPlaylist reads; the spinner shows until PLAYLIST_EXPANDED or an error
     * broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162550.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio162550_PlaylistManager.class);

        Playlist.PlaylistExpander expander;
        expander = new Playlist.PlaylistExpander(this);

        // The same id as the list onCreate builds from resources.
        expander.id = "Audio162550/playlist_593566_417767_162550";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist container = expander.build();
        Audio162550_PlaylistManager.setCurrentPlaylist(container);

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio162550_track_files);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio162550_track_titles);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio162550_track_descriptions);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio162550_track_types);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162550_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * False whenever either the service or this list is missing; otherwise matches decides, with a
     * null service list passed straight to it.
     */
    private boolean isPlayingCurrentPlaylist() {
        final Playlist currentPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        return (audioService != null && playlist != null && playlist.matches(currentPlaylist));
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, if a list exists, its
     * playback state name and current index, in the activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == -1) {
                idx = 0;
            }
            SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", idx);
                    if (playlist != null) {
                        editor.putString(Audio162550.PREF_PLAYER_STATE, playlist.playbackState.name());
                        idx = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", idx);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the seek bar up again, enables it only while the service plays this list, and sets the
     * maximum, progress and time labels from the service; while playing, progressUpdater is
     * scheduled one second later, and a listener is attached that seeks only on user drags.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed here only after playTrack or onStop have cleared the
                    // cached view.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    // A position of -1 shows as 0 and 0:00; a duration of -1 likewise shows 0:00
                    // as the total.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The fromUser check stops progress set by code from looping back into
                        // seekTo; drags while another list plays only move the label.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
     * statusText is updated even when the view cannot be found, so the text still reaches the
     * bundle.
     */
    private void setTrackTitleText(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear it, unlike the title view.
     */
    private void setCurrentTimeText(String message) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(message);
        }
    }

    private void setTotalTimeText(String message) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(message);
        }
    }

    /**
     * Backs isParentReachable.
     */
    private boolean canGetParent() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Preferences supply the stored name, defaulting to OFF; since valueOf never returns null, the
     * fallbacks to the list, service or OFF apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(Audio162550.PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(Audio162550.PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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

    /**
     * Same lookup as getRepeatMode with SEQUENTIAL as the default, including the fallbacks reached
     * only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(Audio162550.PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(Audio162550.PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    // Event handlers

    private void showRefreshAction() {
        // Expands the refresh item's action view right away when the menu exists; otherwise sets
        // progressWhenReady so onCreateOptionsMenu starts it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and clears the deferred request in either case.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back; group 6 is track info, 1 ringtone (phone devices only), 2
     * notification, 3 alarm and 4 share.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // this item offers a metadata menu option
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && isPhoneAvailable()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    // Class overrides

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Also saves the refresh flags, expandability, status text and pending permission request,
        // so a rotated screen resumes a half-finished ringtone request or spinner.
        super.onSaveInstanceState(outState);


        // Present only while a fetch is running; onCreate uses its presence to load the playlist
        // with max age 0.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(Audio162550.STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(Audio162550.STATE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(Audio162550.STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read live from the sheet's scroll view so the restored sheet opens
        // at the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(Audio162550.STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(Audio162550.STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(Audio162550.STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(Audio162550.STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(Audio162550.STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(Audio162550.STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(Audio162550.STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(Audio162550.STATE_REFRESH_PROGRESS, progressWhenReady);
        outState.putBoolean(Audio162550.STATE_REFRESH_ACTION, needRefresh);
        outState.putBoolean(Audio162550.STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(Audio162550.STATE_STATUS_TEXT, statusText);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return canGetParent();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio162550_activity_title);
    }

    /**
     * A primary colour of 0xffffffff leaves the controls bar background as it is; the text and
     * tint colours are reapplied in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int fallbackPrimaryColor) {
        // set the toolbar color immediately
        if (primaryColor != 0xffffffff) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(fallbackPrimaryColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved state, then either builds
     * the playlist from resources, asks the manager to load it, or waits for work the manager
     * already has in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio162550_activity_title);

        // With the inflated id set to NO_ID the inflated layout keeps its own root id; if
        // inflation returns null the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton button = null;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets the list skip relayout when only item content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        if (defaultColor == 0xffffffff) {
            defaultColor = ThemeHelper.getThemeId(this);
        }

        boolean hadSavedTrackInfo = false;

        // Restores track info, refresh flags, expandability, status text and the pending
        // permission request; the restored title is shown at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);

            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);

            pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                hadSavedTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(STATE_REFRESH_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(STATE_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }

        refreshPending = false;

        // Only when the manager is not already loading or expanding: an expandable list shows the
        // refresh action and loads the saved JSON, while a fixed list is built from the resource
        // arrays and shown immediately.
        if (!Audio162550_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio162550_track_types,
                    R.array.Audio162550_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // don't wait for expanding; go directly to loading
                loadPlaylist(showingTrackInfo || hadSavedTrackInfo ? 0L : 86400000L);
            } else {
                // build the playlist from the embedded list
                Playlist.PlaylistExpander expander;
                expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio162550/playlist_593566_417767_162550";
                expander = expander.fromResources(this,
                        R.array.Audio162550_track_files,
                        R.array.Audio162550_track_titles,
                        R.array.Audio162550_track_descriptions,
                        R.array.Audio162550_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();

                updateRecyclerAdapter();
            }
        } else {
            // With the manager busy, expandability is recomputed only on a fresh start; after
            // recreation the bundle values stand, and the pending broadcast completes the work.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio162550_track_types,
                        R.array.Audio162550_track_files);

                needRefresh = playlistExpandable;
            }
            if (Audio162550_PlaylistManager.isExpanding(this)) {
                // resume updating the UI
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The sentinel makes the first colour pass use the toolbar theme; onToolbarSwatchReady may
        // later override it.
        applyToolbarColors(0xffffffff);
    }

    /**
     * Binds the player service once with a START intent, registers the three receivers if they are
     * not already registered, and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when their field is null, and onStop
        // unregisters and nulls them, so each start and stop pair registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            iFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, iFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, iFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162550.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162550.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162550.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Audio162550.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, iFilter);
            }
        }

        // On the first start audioService is still null, so this disables the seek bar until
        // onServiceConnected refreshes it.
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters the receivers, drops cached views so they are looked up
     * afresh, and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio162550_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService is also called while a bind is still pending, so the connection is
        // released even if it never connected.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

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

        hideRefreshAction();
    }

    /**
     * The list position is saved on every pause so updateRecyclerAdapter can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * For expandable lists the manager's last status decides: EXPANDED triggers a fresh expand,
     * SAVED a load with a 24-hour age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio162550_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Cancels any running info fetch, drops the service reference and stops the blinker so its
     * callback stops toggling the time label.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // clear service references
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; once
     * writing is allowed, a pending request continues to the storage permission step, otherwise it
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // we can't set the ringtone, so reset
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the sound types used as request codes; a grant sets that sound for the
     * stored track, an empty grantResults array means the request was cancelled, and the pending
     * values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Play hands this list to the service and plays its current index (0 without a list); pause
     * and stop send the matching service commands; previous and next go to the service while it
     * plays this list, and otherwise only move this list's selection and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {

                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                Audio162550.this, audioService.getClass());
                        int currentIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", currentIndex);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio162550.this, audioService.getClass());
                        startService(intent);

                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio162550.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null,
                                Audio162550.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio162550.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                Audio162550.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio162550.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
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
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Stores the service, refreshes the seek bar, blinking and mode icons, and reconciles
     * playlists: a non-empty matching service list replaces this screen's list object, a null or
     * empty one receives this screen's list, and a non-matching non-empty one is left playing.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // update UI
            updateSeekBar();
            AudioService.PlaybackState state = audioService.getPlaybackState();
            // Restores the blinking label when the player was left paused on this list.
            if (isPlayingCurrentPlaylist() && state == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                // see if we need to merge our playlists so we don't reset the
                // player when it is playing good audio
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object means later changes to playlist affect what
                    // the service plays.
                    if (playlist.matches(servicePlaylist)) {
                        // replace our playlist with the one from the service
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter;
                        playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending refresh plays track 0 once the reconciled list is in place.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connection stores the cache service and asks it to load its index from the cache data
     * file; a disconnect clears the bound flag and the load handle.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // load the cache index
            cacheService.requestLoad("Audio162550_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * Reposts itself every second on the seek bar while the service is playing, so the chain ends
     * on pause or stop; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);

                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);

                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // check again in a bit
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Runs on every showDialog: for the info sheet it fills the title (or a no-title text) and
     * shows each of artist, album, year, stream block and description with its heading and divider
     * when the string is non-empty, hiding all three views otherwise; for the progress dialog it
     * starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View v;
                TextView t;

                v = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                t = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoArtist);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                t = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoAlbum);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                t = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoYear);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoShoutcast);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the text has been laid out; an
                        // immediate scrollTo would clamp against the old height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio162550MetadataDownloadListener(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    Audio162550TrackInfoListener listener = new Audio162550TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.url;
                            String basePath = playlist != null ? playlist.folder : null;
                            if (basePath != null && !"".equals(basePath)) {
                                // The playlist folder prefixes the asset path, e.g. folder "audio"
                                // and URL "a.mp3" open "audio/a.mp3".
                                url = basePath + "/" + url;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(url);
                            assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task is dropped and the sheet is
                            // shown from the item alone.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio162550ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio162550TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * The progress dialog's cancel stops the fetch and removes the dialog so the next request
     * builds a new one; the info sheet inflates trackInfoView once, and its OK button and cancel
     * both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;

            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;


            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Keeps the share item always in the action bar when sharing is shown, and keeps the refresh
     * item only for expandable playlists, starting a deferred spinner once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionShown) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share prefers the service's track: listening_to with the now-playing text (unless empty or
     * no_track), then the URL for remote items, e.g. "X" and URL u give the formatted "X" followed
     * by a space and u; otherwise this list's current item goes through buildNowPlayingText, and
     * an empty result falls back to the theme name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String displayName = audioService.getNowPlayingText();
                    if (displayName != null && displayName.length() > 0 && !displayName.equals(getString(R.string.no_track))) {
                        message += getString(R.string.listening_to, displayName);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = buildNowPlayingText(audioItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeHelper.getThemeName(this, defaultColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(Audio162550.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // The shuffle choices return false so the base class also receives the selection.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;//fall through to super
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;//fall through to super
                break;

            // The repeat choices act, and report handled, only when a list exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Audio162550.this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

            // The current scroll position is saved first so the rebuilt list can return to it.
            case R.id.refresh:
                // save the list position, then expand the playlist again
                saveListPosition();
                expandPlaylist();
                result = true;
                break;

            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the stored modes; an unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu subm = shuffleMode.getSubMenu();
            if (subm != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem menuItem;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem = subm.findItem(R.id.shuffle_mode_off);
                } else {
                    menuItem = subm.findItem(R.id.shuffle_mode_on);
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu subm = repeatMode.getSubMenu();
            if (subm != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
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
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = subm.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id carries the row position and the group id the action; besides the groups added
     * in onCreateContextMenu, 14 and 15 play, 11 and 12 download, 19 deletes from the cache, 13
     * cancels a download, 16 pauses, 17 stops and 18 restarts.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int recyclerViewIndex = item.getItemId();

        if (recyclerViewIndex != -1) {
            boolean handled = false;
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(recyclerViewIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            // The item is stored before showDialog so onPrepareDialog knows what
                            // to fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;

                case 14:
                case 15:
                    playTrack(recyclerViewIndex);
                    handled = true;
                    break;

                // Groups 11 and 12 differ only in the last download flag and the AUTOPLAY extra
                // (true for 11, false for 12); without a bound cache service the request goes to
                // AudioCacheService as an intent, and live streams or non-cacheable items are
                // skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(recyclerViewIndex);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(recyclerViewIndex);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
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
                    handled = true;
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(recyclerViewIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancelling needs the bound cache service; without it the choice is consumed with
                // no effect.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(recyclerViewIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    handled = true;
                    break;

                // Builds the share text for the long-pressed item rather than the playing one,
                // with the same theme-name fallback as the menu share.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(recyclerViewIndex);
                            if (audioItem != null) {
                                String message = buildNowPlayingText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ThemeHelper.getThemeName(this, defaultColor));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(Audio162550.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio162550.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    handled = true;
                    break;

                // If system settings can be written, the flow goes straight to the storage
                // permission step; otherwise the settings screen comes first and onActivityResult
                // resumes with the stored type and track.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, recyclerViewIndex);
                        } else {
                            requestWriteSettingsPermission(1, recyclerViewIndex);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, recyclerViewIndex);
                        } else {
                            requestWriteSettingsPermission(2, recyclerViewIndex);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, recyclerViewIndex);
                        } else {
                            requestWriteSettingsPermission(3, recyclerViewIndex);
                        }
                    }
                    handled = true;
                    break;

                // Pause and stop act only on the current track of the list the service is playing,
                // and turn auto-play off first.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(recyclerViewIndex)) {
                            // this item is the current track and can be paused
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent i = new Intent(audioService.getPauseAction(), null,
                                    Audio162550.this, audioService.getClass());
                            startService(i);
                        }
                    }
                    handled = true;
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(recyclerViewIndex)) {
                            // this item is the current track and can be stopped
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent i = new Intent(audioService.getStopAction(), null,
                                    Audio162550.this, audioService.getClass());
                            startService(i);
                        }
                    }
                    handled = true;
                    break;

                // For the current track the player seeks to 0 and the cached progress is reset;
                // for any other track only the cached progress is reset, which needs a bound cache
                // service; the list is redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean doRefresh = false;
                        // see if this item is the current track
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(recyclerViewIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);// start from the beginning
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(recyclerViewIndex), 0);
                            }
                            doRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(recyclerViewIndex), 0);
                            doRefresh = true;
                        }

                        if (doRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Unknown groups go to the base class instead of reporting handled.
                default:
                    return super.onContextItemSelected(item);
            }
            return handled;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Read from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

}
