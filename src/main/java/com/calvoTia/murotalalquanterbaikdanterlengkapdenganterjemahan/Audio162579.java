/*
 * Shows one audio playlist in a RecyclerView under a play, pause, previous, next and seek strip,
 * while playback itself runs in a bound AudioService that reports back through broadcasts handled
 * by AudioServiceReceiver. The playlist is built directly from resource arrays or, when those
 * arrays make it expandable, loaded, expanded and saved by Audio162579_PlaylistManager, which
 * hands results over through its static current playlist plus a broadcast. The playlist and
 * audioService fields are the shared state: isPlayingCurrentPlaylist compares them and gates most
 * control updates. onStart binds the service and registers receivers; onStop saves, unbinds and
 * unregisters. Shuffle and repeat modes persist in shared preferences.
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
 * Acts as the click listener for the control strip buttons and as both callback interfaces of
 * PlaylistAdapter, so row taps arrive in onItemClick and row long-press menus are built in
 * onCreateContextMenu with this activity's playlist. Every playback command goes to AudioService
 * as a started-service intent built from the action strings the bound service reports, so the
 * activity never drives the player directly, only through the audioService reference obtained in
 * playbackConnection.
 */
public class Audio162579 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.ContextMenuListener {

    /**** TYPES ****/
    
    final class CacheSyncTask extends AsyncTask<Playlist,Integer,Boolean> {
        /**
         * Activity whose playlist, audioService, audioCacheService and playlistView the task reads
         * and writes. doInBackground dereferences it before any null check, so it must be assigned
         * before execute is called.
         */
        Audio162579 activity;
        
        /**
         * Runs on the worker thread and reconciles each cache entry of the activity's playlist
         * with the files on disk and the live player, returning true when any setDownloaded or
         * setStatus call was made. The params argument is ignored; the playlist always comes from
         * the activity. Two loops exist: with a bound audio service, status is also synced to
         * playing, streaming, paused or stopped; without one, only the missing-file check runs.
         */
        @Override
        protected final Boolean doInBackground(Playlist... params) {
            boolean changed = false;
            
            // Without a playlist or a bound cache service the task does nothing and reports no
            // change, so onPostExecute leaves the list alone.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so toggling them while the task runs has no
                // effect until the next run.
                boolean autoDelete = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentAudioItem = null;
                boolean currentAudioItemPlaying = false;
                
                // currentAudioItemPlaying is true only when the service is playing this activity's
                // playlist; in that case the service's current item is used for the per-row
                // comparison, otherwise AudioItem.empty() is compared against every row instead.
                if (this.activity.audioService != null) {
                    currentAudioItemPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (currentAudioItemPlaying) {
                        currentAudioItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentAudioItem = AudioItem.empty();
                    }
                    
                    int count = activity.playlist.size();
                    for (int ix = 0; ix < count; ix++) {
                        // Cancellation is checked once per row, so a cancelled task skips the
                        // remaining rows but still returns its result; onPostExecute then ignores
                        // it.
                        if (! this.isCancelled()) {
                            AudioItem audioItem = activity.playlist.getItem(ix);
                            if (audioItem != null) {
                                String uri = audioItem.url;
                                boolean currentItem = audioItem.matches(currentAudioItem);
                                
                                if (activity.audioCacheService.contains(uri)) {
                                    CacheItem item = activity.audioCacheService.getItem(uri);
                                    
                                    // Mark as not downloaded when the stored file is missing
                                    if (item.downloaded) {
                                        boolean fileExists = false;
                                        // The file is only looked for when cache deletion is
                                        // enabled. With it disabled fileExists stays false, so
                                        // every entry flagged downloaded is reset to not
                                        // downloaded and the change flag is raised.
                                        if (autoDelete &&
                                                (activity.audioCacheService != null) &&
                                                (uri != null) &&
                                                (uri.length() > 0)) {
                                            File actualFile = new File(activity.audioCacheService.getFilePath(uri));
                                            if (actualFile.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                        
                                        if (! fileExists) {
                                            activity.audioCacheService.setDownloaded(uri, false);
                                            changed = true;
                                        }
                                    }
                                    
                                    // The state is read from the CacheItem fetched before
                                    // setDownloaded ran, so a reset of the downloaded flag in this
                                    // pass does not change which branch below is taken.
                                    CacheItem.CacheState itemState = item.state;
                                    // A QUEUED entry is only downloaded when auto-download is on,
                                    // the item is cacheable and it is not a live stream; a live
                                    // stream stays QUEUED.
                                    if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                        if (audioItem.isCacheable()) {
                                            if (! audioItem.type.isLiveStream()) {
                                                activity.audioCacheService.download(audioItem.url, false, false);
                                            }
                                        }
                                    } else if (itemState == CacheItem.CacheState.PLAYING ||
                                            itemState == CacheItem.CacheState.STREAMING) {
                                        // Leftover PLAYING or STREAMING marks are reset to STOPPED
                                        // for every row that is not the service's current track of
                                        // this playlist, e.g. after the service moved from row 2
                                        // to row 3, row 2 is set STOPPED here and row 3 is set
                                        // below.
                                        if (! currentAudioItemPlaying || ! currentItem) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }

                                // The current row gets its status from the live player, whether or
                                // not the cache already held an entry for its uri: STREAMING when
                                // playing a stream, PLAYING when playing a local or cached file,
                                // PAUSED when paused. Any other player state leaves the stored
                                // status untouched.
                                if (currentAudioItemPlaying && currentItem) {
                                    if (this.activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no bound audio service the player state is unknown, so only the
                    // missing-file check is done and statuses are left as they are.
                    int count = activity.playlist.size();
                    for (int ix = 0; ix < count; ix++) {
                        if (! this.isCancelled()) {
                            AudioItem audioItem = activity.playlist.getItem(ix);
                            if (audioItem != null) {
                                String uri = audioItem.url;
                                
                                if (activity.audioCacheService.contains(uri)) {
                                    CacheItem item = activity.audioCacheService.getItem(uri);
                                    
                                    // Mark as not downloaded when the stored file is missing
                                    if (item.downloaded) {
                                        boolean fileExists = false;
                                        if (autoDelete &&
                                                (activity.audioCacheService != null) &&
                                                (uri != null) &&
                                                (uri.length() > 0)) {
                                            File actualFile = new File(activity.audioCacheService.getFilePath(uri));
                                            if (actualFile.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                        
                                        if (! fileExists) {
                                            activity.audioCacheService.setDownloaded(uri, false);
                                            changed = true;
                                        }
                                    }
                                }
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
    
        /**
         * Runs on the main thread after the background pass; the adapter is only told to redraw
         * when the pass reported a change and the task was not cancelled, so a task cancelled in
         * onStop never touches views.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (! this.isCancelled() && result != null &&
                    result.booleanValue() &&
                    activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Receives player broadcasts and mirrors them onto the strip and the list. Every broadcast is
     * dropped unless the service is playing this activity's playlist, so playback started from
     * another playlist leaves these controls as they are.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (Audio162579.this.isPlayingCurrentPlaylist()) {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState constant and NullPointerException when the STATE extra is
                    // absent, so the service must always send a valid state name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing refreshes the title from the service, shows the pause button,
                        // stops any pause blink and resets the bar and clock to zero before the
                        // new track's duration is known.
                        case Preparing:
                            if (Audio162579.this.audioService != null) {
                                Audio162579.this.setTrackTitle(Audio162579.this.audioService.getNowPlayingText());
                            }
                            
                            Audio162579.this.updatePlayPauseButtons(true);

                            // Disable blinking if blink TextView exists
                            if (Audio162579.this.blinkTimer != null && Audio162579.this.currentTimeView != null) {
                                Audio162579.this.blinkTimer.stop();
                                Audio162579.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio162579.this.seekBar != null) {
                                Audio162579.this.seekBar.setProgress(0);
                            }
                            Audio162579.this.setCurrentTime("0:00");
                            break;
                        // Paused swaps back to the play button and starts blinking the
                        // current-time text; the other states stop the blink and force the text
                        // visible again.
                        case Paused:
                            Audio162579.this.updatePlayPauseButtons(false);
                            
                            // Enable blinker
                            if (Audio162579.this.blinkTimer != null) {
                                Audio162579.this.blinkTimer.start();
                            }
                            break;
                        case Playing:
                            // setupSeekBar reads the new duration and position from the service
                            // and starts the one-second progressUpdater chain, so the bar moves
                            // only once playback has really started.
                            Audio162579.this.setupSeekBar();
    
                            Audio162579.this.updatePlayPauseButtons(true);
                            
                            // Disable blinking if blink TextView exists
                            if (Audio162579.this.blinkTimer != null && Audio162579.this.currentTimeView != null) {
                                Audio162579.this.blinkTimer.stop();
                                Audio162579.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Stopped:
                            // onStop clears the seekBar field, so the view is looked up again here
                            // when a Stopped broadcast arrives before setupSeekBar has run.
                            SeekBar sb = Audio162579.this.seekBar;
                            if (sb == null) {
                                sb = Audio162579.this.seekBar = (SeekBar)Audio162579.this.findViewById(R.id.seekbar);
                            }
                            if (sb != null) {
                                Audio162579.this.seekBar.setProgress(0);
                            }
                            Audio162579.this.setCurrentTime("0:00");
                            
                            Audio162579.this.updatePlayPauseButtons(false);
                            
                            // Disable blinking if blink TextView exists
                            if (Audio162579.this.blinkTimer != null && Audio162579.this.currentTimeView != null) {
                                Audio162579.this.blinkTimer.stop();
                                Audio162579.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            
                            // The title is cleared after stopping only when it is not the no_track
                            // placeholder, so a placeholder text stays on screen.
                            if (Audio162579.this.statusText != null && ! Audio162579.this.statusText.equals(getString(R.string.no_track))) {
                                Audio162579.this.setTrackTitle("");
                            }
                            
                            break;
                    }
                    
                    // Row icons depend on the playback state, so the whole list is redrawn after
                    // any state broadcast; playlistView must already be set, which onCreate does.
                    RecyclerView.Adapter adapter = Audio162579.this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra is in the same units as the bar's maximum, which
                    // setupSeekBar takes from getDuration; a missing extra moves the bar to 0.
                    if (Audio162579.this.seekBar != null) {
                        int pos = intent.getIntExtra(
                                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                        Audio162579.this.seekBar.setProgress(pos);
                        Audio162579.this.setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no_track string. When the service is
                    // stopped and the title is not the placeholder, the text is blanked instead,
                    // matching what the Stopped case does.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio162579.this.getString(R.string.no_track);
                    } else if (Audio162579.this.audioService != null &&
                            Audio162579.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            Audio162579.this.statusText != null && ! Audio162579.this.statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Audio162579.this.setTrackTitle(nowPlayingText);
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
                    String errorMsg = intent.getStringExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    // An error message replaces the track title; a broadcast without a message
                    // leaves the title as it is.
                    if (errorMsg != null) {
                        Audio162579.this.setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }
    
    /**
     * Receives replies from Audio162579_PlaylistManager for the LOAD, EXPAND and SAVE requests
     * started by loadPlaylist, expandPlaylist and savePlaylistFile. The finished playlist is not
     * in the intent: it is picked up from the manager's static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162579.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is worked out against the old playlist before it is replaced. It is
                // false when no service is bound or the service holds a playlist that does not
                // match; it is true when the service holds no playlist or a matching one, in which
                // case the service is switched to the new object below.
                boolean isPlaying = true;
                if (Audio162579.this.audioService == null
                        || Audio162579.this.audioService.getPlaylist() != null
                        && ! Audio162579.this.audioService.getPlaylist().matches(Audio162579.this.playlist)) {
                    isPlaying = false;
                }
                
                // Modes are taken from preferences and written onto the loaded playlist, so a
                // saved file cannot override the user's current shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = Audio162579.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio162579.this.getShuffleMode();
                
                // Get playlist from PlaylistManager, if it has it
                Playlist p = Audio162579_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the existing playlist and views as they are.
                if (p != null) {
                    Audio162579.this.playlist = p;
                    Audio162579.this.playlist.repeatMode = repeatMode;
                    Audio162579.this.playlist.shuffleMode = shuffleMode;
    
                    // The service sync runs before the list refresh so the current index found in
                    // the service's playlist is already set when rows are drawn.
                    Audio162579.this.syncServicePlaylist(Audio162579.this.playlist);
                    
                    Audio162579.this.refreshPlaylistView();
          
                    Audio162579.this.updateServiceIndicators();
                    
                    // Save the playlist for use next time
                    Audio162579.this.savePlaylistFile();
    
                    if (isPlaying) {
                        Audio162579.this.audioService.setPlaylist(Audio162579.this.playlist);
                        Audio162579.this.audioService.startIndex = 0;
                    }

                    // After the swap the bar is rebuilt for the new playlist, and the pause blink
                    // is restarted because the Paused broadcast may have arrived while this screen
                    // was not registered.
                    Audio162579.this.setupSeekBar();
                    
                    if (Audio162579.this.audioService != null && Audio162579.this.isPlayingCurrentPlaylist()) {
                        if (Audio162579.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (Audio162579.this.blinkTimer != null) {
                                Audio162579.this.blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built from the resource arrays through
                // the manager instead.
                Audio162579.this.expandPlaylist();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162579.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, except that no save is started here, because
                // expandPlaylist already asked the manager to save after expanding, and the
                // refresh spinner is hidden whether or not a playlist came back.
                boolean isPlaying = true;
                if (Audio162579.this.audioService == null
                        || Audio162579.this.audioService.getPlaylist() != null
                        && ! Audio162579.this.audioService.getPlaylist().matches(Audio162579.this.playlist)) {
                    isPlaying = false;
                }
    
                Playlist.RepeatMode repeatMode = Audio162579.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio162579.this.getShuffleMode();
                
                // Get playlist from PlaylistManager, if it has it
                Playlist p = Audio162579_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    Audio162579.this.playlist = p;
                    Audio162579.this.playlist.repeatMode = repeatMode;
                    Audio162579.this.playlist.shuffleMode = shuffleMode;
    
                    Audio162579.this.syncServicePlaylist(Audio162579.this.playlist);
                    
                    Audio162579.this.refreshPlaylistView();
          
                    Audio162579.this.updateServiceIndicators();
                    
                    if (isPlaying) {
                        Audio162579.this.audioService.setPlaylist(Audio162579.this.playlist);
                        Audio162579.this.audioService.startIndex = 0;
                    }
                }
    
                Audio162579.this.hideRefreshAction();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162579.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162579.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
                // ERROR_EXPANDING has a visible effect, hiding the spinner that expandPlaylist
                // showed.
                String status = intent.getStringExtra(
                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus status2 = PlaylistStatus.valueOf(status);
                    switch (status2) {
                        case ERROR_EXPANDING:
                            Audio162579.this.hideRefreshAction();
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
                // Nothing to do
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }
    
    
    
    /**** MEMBER VARIABLES ****/
    
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the legacy showDialog mechanism: DIALOG_TRACK_INFO is the filled info dialog,
     * DIALOG_GETTING_IS_STREAM_INFO the progress dialog whose onPrepareDialog starts the metadata
     * fetch.
     */
    private static final int DIALOG_GETTING_IS_STREAM_INFO = 3;
    /**
     * Request code for the system write-settings screen; it is kept apart from the permission
     * codes 1, 2 and 3 so onActivityResult can tell the screens apart.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    
    private static boolean initialized = true;
    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Last text given to setTrackTitle; it is saved in instance state and compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheHandle cacheHandle;
    private CacheSyncTask cacheSyncTask;
    /**
     * Set and cleared by cacheConnection; cacheHandle is also cleared on disconnect.
     */
    private boolean cacheBound;
    
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the info dialog displays, so onPrepareDialog can refill a
     * recreated dialog and onSaveInstanceState can carry them across a rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is up. It is saved as a
     * parcelable so a recreated activity knows a fetch was running.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Fetch task for the info dialog; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose info was shown without stream metadata; isNewTrackHtml
     * compares against it so the same stream is not queried again.
     */
    volatile String lastTrackInfoHtml;
    /**
     * -1 in either field means no pending request. Codes 1, 2 and 3 stand for ringtone,
     * notification and alarm, and are kept across the write-settings screen, the permission prompt
     * and activity recreation.
     */
    private int pendingRequestCode = -1, pendingPosition = -1;
    
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource arrays describe tracks that the playlist manager must expand; it
     * decides whether the playlist is loaded from a file and whether it is saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh starts track 0; onCreate resets it to
     * false.
     */
    private boolean refreshPending;
    /**
     * Null until the menu is created, or whenever the refresh item was removed because no refresh
     * action is needed.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * Remembers that showRefreshAction ran before the menu item existed, so onCreateOptionsMenu
     * can show the spinner once the item is created.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and restored
     * from instance state.
     */
    private boolean needRefreshAction;
    
    private Playlist playlist;
    
    boolean showingTrackInfo;
    
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * A single Toast is reused so a new message replaces the previous one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    
    /**
     * Both colours keep this ARGB default until applyToolbarTheme resolves them; accentColor tints
     * active controls and dimColor tints inactive shuffle and repeat indicators.
     */
    private int accentColor = 0xdfffffff;
    private int dimColor = 0xdfffffff;
    /**
     * -1 means the theme id has not been read yet; onCreate resolves it through ThemeHelper.
     */
    int themeAccent = -1;
    
    /**
     * serviceBound is set by onServiceConnected; serviceBindRequested covers the time between
     * bindService and that callback, so onStart does not bind twice. onStop unbinds when either is
     * set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which entries the row context menu offers and whether the chosen entry is
     * acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every blinkTimer tick to alternate the current-time text between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created as the activity is constructed, so it posts to the main thread; showTrackInfoDialog
     * uses it to touch dialogs from fetch callbacks.
     */
    private final Handler handler = new Handler();
    
    // UI elements
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private int displayRotation = -1;
    
    
    /**
     * Builds the share text for an item as the title followed by a bracketed list of the non-empty
     * album, artist and year, then the URL for remote items, all wrapped in the listening_to
     * string. Example: title "A", no album, artist "B", year "2001", local file gives "A (B,
     * 2001)". Without a title only the URL is used, and a null item puts an empty string into the
     * format.
     */
    private String getListeningText(AudioItem item) {
        String listeningText = "";
        
        if (item != null) {
            String track = item.title;
            if (track != null && track.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
    
                boolean albumExists = (album != null && album.length() > 0);
                boolean artistExists = (artist != null && artist.length() > 0);
                boolean yearExists = (year != null && year.length() > 0);
    
                String trackInfo = track;
    
                if (albumExists || artistExists || yearExists) {
                    trackInfo += " (";
                    if (albumExists) {
                        trackInfo += album;
                        if (artistExists) {
                            trackInfo += ", " + artist;
                        }
                        if (yearExists) {
                            trackInfo += ", " + year;
                        }
                    } else if (artistExists) {
                        trackInfo += artist;
                        if (yearExists) {
                            trackInfo += ", " + year;
                        }
                    } else if (yearExists) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }
    
                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.url;
                }
    
                listeningText = trackInfo;
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    listeningText = item.url;
                }
            }
        }
        
        listeningText = getString(R.string.listening_to, listeningText);
        return listeningText;
    }
    
    /**
     * Stores the request so every path can finish it later, then takes one of three routes: a
     * rationale dialog, the system permission prompt whose answer arrives in
     * onRequestPermissionsResult, or, when storage is already granted, the ringtone action right
     * away.
     */
    private void requestStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            
            
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                
                // On OK the prompt is requested with the stored code so onRequestPermissionsResult
                // can map it back to the ringtone type; Cancel or dismissal forgets the pending
                // request.
                showConfirmDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                boolean autoRequest = false;
                                
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        autoRequest = true;
                                        break;
                                }
    
                                if (autoRequest) {
                                    ActivityCompat.requestPermissions(Audio162579.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            Audio162579.this.pendingRequestCode);
                                } else {
                                    Audio162579.this.pendingRequestCode = -1;
                                    Audio162579.this.pendingPosition = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                Audio162579.this.pendingRequestCode = -1;
                                Audio162579.this.pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case 1:
                    this.setAsRingtone(position,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsRingtone(position,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsRingtone(position,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }
    
            this.pendingRequestCode = -1;
            this.pendingPosition = -1;
        }
    }
    
    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than
     * maxPlaylistAge milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * to PlaylistManagerReceiver. onCreate passes 86400000 (one day) normally and 0 while track
     * info is being shown.
     */
    private void loadPlaylist(long maxPlaylistAge) {
        Intent intent = new Intent(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162579.PlaylistManager.action.LOAD", null,
                this, Audio162579_PlaylistManager.class);
        intent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio162579_playlist.json");
        intent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistAge);
        startService(intent);
    }
    
    /**
     * Called when a fetch task finishes. Fields are cleared at once so a state save cannot store a
     * finished fetch as pending, and the dialog work is posted to the main-thread handler, which
     * swaps the progress dialog for the info dialog. The title, stream text and description are
     * stored in fields for onPrepareDialog to display.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        
        Runnable r = new Runnable() {
            public final void run() {
                Audio162579.this.removeDialog(DIALOG_GETTING_IS_STREAM_INFO);
                
                String newline = System.getProperty("line.separator");
    
                String videoTitle = "";
                String shoutcastInfo = "";
                String description = audioItem.description;
                
                // Stream details are only built for real metadata; TrackMetadata.empty() is
                // compared by identity. Each line is joined with the platform line separator, and
                // the online flag picks the online or offline label.
                if (metadata != null && metadata != TrackMetadata.empty()) {
                    String streamTitle = metadata.getSongTitle();
                    
                    videoTitle = audioItem.title;
                    if (streamTitle.length() > 0) {
                        videoTitle = videoTitle + newline + newline + streamTitle;
                    }
    
                    shoutcastInfo =
                            (metadata.online != 0 ?
                                    getString(R.string.metadata_status_online) :
                                    getString(R.string.metadata_status_offline)) +
                            newline +
                            getString(
                                    R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners) +
                            newline +
                            getString(
                                    R.string.metadata_peak_listeners,
                                    metadata.peakListeners) +
                            newline +
                            getString(
                                    R.string.metadata_max_listeners,
                                    metadata.maxListeners) +
                            newline +
                            getString(
                                    R.string.metadata_bitrate,
                                    metadata.bitrate);
                } else {
                    videoTitle = audioItem.title;
                }
                
                
                Audio162579.this.trackInfoTitle = videoTitle;
                Audio162579.this.trackInfoAlbum = "";
                Audio162579.this.trackInfoArtist = "";
                Audio162579.this.trackInfoYear = "";
                Audio162579.this.trackInfoShoutcast = shoutcastInfo;
                Audio162579.this.trackInfoDescription = description;
                Audio162579.this.trackInfoScrollY = 0;
    
                Audio162579.this.showingTrackInfo = true;
                Audio162579.this.showDialog(DIALOG_TRACK_INFO);
                
                // A live stream shown without metadata is remembered by URL, so the next info
                // request for the same stream skips the network fetch.
                if (audioItem.type.isLiveStream() && metadata == TrackMetadata.empty()) {
                    Audio162579.this.lastTrackInfoHtml = audioItem.url;
                }
            }
        };
        
        if (this.handler != null) {
            this.handler.post(r);
        }
    }
    
    /**
     * SEQUENTIAL and any other mode reset the shuffle icon and tint it dim; SHUFFLE keeps the
     * current drawable and tints it with the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode s) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        
        if (shuffleButton != null) {
            switch (s) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Applies a shuffle mode to the local playlist, then to the service's playlist. The service
     * copy is only reshuffled when its order differs from the local one, so when both fields refer
     * to the same object, as after onServiceConnected adopts it, it is not shuffled a second time.
     * The mode is then stored under PLAYLIST_MODE and an optional toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode s, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = s;
            if (s == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        
        Playlist samePlaylist = null;
        if (this.audioService != null) {
            samePlaylist = this.audioService.getPlaylist();
        }
        if (samePlaylist != null) {
            samePlaylist.shuffleMode = s;
            if (s == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || ! samePlaylist.hasSameOrder(this.playlist)) {
                    samePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(s);
        
        // Save the playlist mode to preferences
        SharedPreferences sp = this.getSharedPreferences(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", s.name());
                // commit writes synchronously, so getShuffleMode called right after already reads
                // the new value.
                e.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * OFF and unknown modes show the plain repeat icon tinted dim; ONE_TRACK shows the repeat-one
     * icon and ALL_TRACKS the plain icon, both in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode r) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        
        if (repeatButton != null) {
            switch (r) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Sends the repeat mode to the service and the local playlist, redraws the indicator and
     * stores it under REPEAT_MODE in the same preferences file as the shuffle mode, which
     * getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode r, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(r);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = r;
        }
        
        updateRepeatIndicator(r);
        
        // Save the repeat mode to preferences
        SharedPreferences sp = this.getSharedPreferences(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", r.name());
                e.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * OK and Cancel share one click listener, so callers switch on the button value they receive;
     * a back-press or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }
    
    /**
     * The pause button is shown, and play hidden, only when playback is running and the service is
     * playing this playlist; otherwise play is shown. Both views are looked up lazily and skipped
     * when absent from the layout.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && this.isPlayingCurrentPlaylist());
        
        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * A null URI never counts as new; any URI that differs from the stored one, including when
     * nothing is stored yet, does.
     */
    private boolean isNewTrackHtml(String trackUri) {
        String lastAgainst = Audio162579.this.lastTrackInfoHtml;
        return trackUri != null && ! trackUri.equals(lastAgainst);
    }
    
    /**
     * Before API 23 writing system settings needs no runtime grant, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        
        return canWriteSettings;
    }
    
    /**
     * Returns true when no TelephonyManager is available or the device reports any phone type
     * other than PHONE_TYPE_NONE; setAsRingtone and the context menu only allow the ringtone type
     * when it is true.
     */
    private boolean isNotPhoneType() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Stores the request and offers to open the system screen that grants this package
     * write-settings access; onActivityResult resumes with the storage permission step using the
     * stored code and position.
     */
    private void requestWriteSettingsPermission(final int requestCode,
            int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        
        showConfirmDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        boolean autoRequest = false;
                        
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                autoRequest = true;
                                break;
                        }
                        
                        if (autoRequest) {
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        } else {
                            Audio162579.this.pendingRequestCode = -1;
                            Audio162579.this.pendingPosition = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio162579.this.pendingRequestCode = -1;
                        Audio162579.this.pendingPosition = -1;
                    }
                });
    }
    
    /**
     * Null or empty messages are ignored; the toast is created once with empty text and then only
     * its text is changed.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
    
    /**
     * -1 means derive the accent from the primary colour of the theme's toolbar style; any other
     * value is used directly as the accent colour. dimColor starts equal to the accent and is
     * replaced by the inactive colour for that style when the style exists. Play, pause, previous,
     * next and both times get the accent; shuffle and repeat get dim until their update methods
     * retint them by mode.
     */
    private void applyToolbarTheme(int toolbarTheme) {
        if (toolbarTheme == -1) {
            // Get swatch color
            int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
            }
        } else {
            this.accentColor = toolbarTheme;
        }
        
        this.dimColor = this.accentColor;
        
        // Dim accent color
        int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            Context themed = ThemeUtils.getThemedContext(this, styleId);
            this.dimColor = ThemeUtils.getInactiveColor(themed, this.accentColor);
        }
        
        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        img = (ImageView)findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView txt = (TextView)findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(this.accentColor);
        }
        
        txt = (TextView)findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(this.accentColor);
        }
    
        img = (ImageView)findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    
        img = (ImageView)findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        
        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
    
        txt = (TextView)findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(this.accentColor);
        }
        
    }
    
    /**
     * Assigns a track as ringtone, notification or alarm sound through SetRingtoneService, which
     * answers with broadcasts to SetRingtoneReceiver. It needs mounted external storage, a
     * playlist, a valid index and a non-live item; the ringtone type additionally needs
     * isNotPhoneType to return true. Each failed check shows its own long toast instead.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (this.isNotPhoneType() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        intent.putExtra(
                                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
                
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }
    
    private void setTotalTime(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }
    
    /**
     * Marks the index as current, gives the service this playlist and starts its play action with
     * TRACK_INDEX. titleView is cleared so setupSeekBar refreshes the title from the service. If
     * the service is not bound yet the same intent is used to bind, and onServiceConnected
     * rebuilds the bar; otherwise the bar is rebuilt at once.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        
        // The item is taken from the adapter rather than the playlist, so nothing plays when the
        // adapter has no row at that index.
        PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
    
                this.audioService.setAutoPlay(false);
    
                Intent serviceIntent = new Intent(
                        this.audioService.getPlayAction(),
                        null,
                        this,
                        this.audioService.getClass());
    
                serviceIntent.putExtra(
                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"
                                + ".extra.TRACK_INDEX",
                        index);
                startService(serviceIntent);
                
                this.titleView = null;
            
                if (! this.serviceBound) {
                    this.serviceBindRequested = true;
                    bindService(serviceIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.setupSeekBar();
                }
            }
        }
    }
    
    private void setCurrentTime(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }
    
    /**
     * Looks the bar up again each time, since onStop drops it. It is enabled only while the
     * service plays this playlist; then the maximum is the track duration, a position or duration
     * of -1 is shown as "0:00", and the one-second progressUpdater starts if the player is
     * running. User drags seek the player only for this playlist but always update the time text.
     */
    private void setupSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    
                    if (this.titleView == null) {
                        // Set status text
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
    
                    int position = this.audioService.getPosition();
    
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
    
                    // Set total duration
                    int audioDuration = this.audioService.getDuration();
                    if (audioDuration != -1) {
                        this.setTotalTime(TimeFormatter.format(audioDuration));
                    } else {
                        this.setTotalTime("0:00");
                    }
                    
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
            
                this.seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(
                                    SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser) {
                                    if (Audio162579.this.audioService != null) {
                                        if (Audio162579.this.isPlayingCurrentPlaylist()) {
                                            Audio162579.this.audioService.seekTo(progress);
                                        }
                                        
                                        Audio162579.this.setCurrentTime(
                                                TimeFormatter.format(progress));
                                    
                                    }
                                }
                            }
                        
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }
                        
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
            
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * The playlist is handed to the manager through its static field before the SAVE request
     * starts, since the intent carries only the file name; the reply is PLAYLIST_SAVED.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162579.PlaylistManager.action.SAVE", null,
                this, Audio162579_PlaylistManager.class);
        intent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio162579_playlist.json");
        Audio162579_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }
    
    /**
     * statusText is updated even when the title view is missing, so instance state and the stop
     * logic still see the latest text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }
    
    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    private ServiceConnection playbackConnection =
            new ServiceConnection() {
            
                // Takes the service instance from the binder and rebuilds the bar. If the service
                // already holds a non-empty playlist matching this one, the activity adopts that
                // object so both sides share one instance; if the service holds nothing, it
                // receives this playlist. A non-empty non-matching service playlist is left in
                // place. A pending refresh then starts track 0 and the indicators are redrawn from
                // the stored modes.
                public final void onServiceConnected(ComponentName className, IBinder service) {
                    ServiceBinder binder = (ServiceBinder) service;
                
                    // Get service entity
                    Audio162579.this.audioService = (AudioService) binder.serviceReference.get();
                    Audio162579.this.serviceBound = true;
                    Audio162579.this.setupSeekBar();
                    if (isPlayingCurrentPlaylist() && Audio162579.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio162579.this.blinkTimer != null) {
                            Audio162579.this.blinkTimer.start();
                        }
                    }
                    
                    if (Audio162579.this.playlist != null && Audio162579.this.audioService != null) {
                        Playlist samePlaylist = Audio162579.this.audioService.getPlaylist();
                        if (samePlaylist != null && samePlaylist.size() != 0) {
                            if (Audio162579.this.playlist.matches(samePlaylist)) {
                                Audio162579.this.playlist = samePlaylist;
                                Audio162579.this.audioService.startIndex = 0;
                                Audio162579.this.audioService.setAutoPlay(false);
                
                                // Get adapter to set playlist class
                                PlaylistAdapter adapter = (PlaylistAdapter) Audio162579.this.playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(samePlaylist);
                                }
                            }
                        } else {
                            Audio162579.this.audioService.setPlaylist(Audio162579.this.playlist);
                            Audio162579.this.audioService.startIndex = 0;
                            Audio162579.this.audioService.setAutoPlay(false);
                        }
        
                        if (Audio162579.this.refreshPending) {
                            Audio162579.this.playTrack(0);
                            Audio162579.this.refreshPending = false;
                        }
                    }
                    
                    Audio162579.this.updateShuffleIndicator(
                            Audio162579.this.getShuffleMode());
                    Audio162579.this.updateRepeatIndicator(
                            Audio162579.this.getRepeatMode());
                }
            
                // Only the flag is cleared; the audioService reference stays until onDestroy.
                public final void onServiceDisconnected(ComponentName name) {
                    Audio162579.this.serviceBound = false;
                }
            };
    
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
        
                // On connection the cache service loads its state from Audio162579_cache.dat; on
                // disconnection the bound flag and cacheHandle are cleared.
                public final void onServiceConnected(ComponentName className, IBinder service) {
                    ServiceBinder binder = (ServiceBinder) service;
    
                    // Get service entity
                    Audio162579.this.audioCacheService = (AudioCacheService) binder.serviceReference.get();
                    Audio162579.this.cacheBound = true;
                    
                    Audio162579.this.audioCacheService.loadCache("Audio162579_cache.dat");
                }
    
                public final void onServiceDisconnected(ComponentName name) {
                    Audio162579.this.cacheBound = false;
                    Audio162579.this.cacheHandle = null;
                }
            };
    
    /**
     * Each tick flips the current-time text between visible and invisible while paused; the tick
     * rate is set inside BlinkTimer, and the receiver stops it and forces the text visible on
     * play, prepare and stop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    if (Audio162579.this.currentTimeView != null) {
                        if (Audio162579.this.blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        
                        Audio162579.this.blinkVisible = ! Audio162579.this.blinkVisible;
                    }
                }
            });
    
    /**
     * Moves the bar and time text to the service's position and reposts itself after 1000 ms while
     * the player is running, so the chain ends on pause or stop and is started again by
     * setupSeekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (Audio162579.this.audioService != null) {
                if (Audio162579.this.seekBar != null) {
                    int position = Audio162579.this.audioService.getPosition();
                    if (position != -1) {
                        Audio162579.this.seekBar.setProgress(position);
                        Audio162579.this.setCurrentTime(TimeFormatter.format(position));
    
                    } else {
                        Audio162579.this.seekBar.setProgress(position);
                        Audio162579.this.setCurrentTime("0:00");
                    }
        
                    // Repeat every second if playing
                    if (Audio162579.this.audioService.isPlaying()) {
                        Audio162579.this.seekBar.postDelayed(Audio162579.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    
    /**** OVERRIDDEN PROPERTY METHODS ****/
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio162579_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    
    /**** OVERRIDDEN FUNCTION METHODS ****/
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, pins the share item to the action bar or removes it, and
        // keeps the refresh item only when a refresh action is needed. If showRefreshAction ran
        // before this item existed, progressWhenReady makes it run now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareActionEnabled) {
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
        
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
    
            if (this.progressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored modes each time the menu opens; any
        // shuffle mode other than SEQUENTIAL checks the on entry, and an unknown repeat mode
        // checks off.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                MenuItem shuffleItem = subMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                MenuItem repeatItem;
                
                switch (repeatMode) {
                    case OFF:
                        repeatItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        repeatItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        repeatItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // retCode stays false for the shuffle entries and for repeat entries when there is no
        // playlist, so those items are also passed to the base class after handling.
        boolean retCode = false;
    
        int itemId = item.getItemId();
        
        switch (itemId) {
            case R.id.stop:
                if (this.audioService != null) {
                    final Intent serviceIntent = new Intent(
                            this.audioService.getStopAction(),
                            null,
                            this,
                            this.audioService.getClass());
                    startService(serviceIntent);
                }
                retCode = true;
                break;
            case R.id.refresh:
                // The scroll position and playback state are saved before expanding, so
                // refreshPlaylistView can scroll back to the same row when the new playlist
                // arrives.
                this.savePlaylistState();
                this.expandPlaylist();
                
                Audio162579.getEventName();
                this.getActivityTitleForAnalytics();
                
                retCode = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                retCode = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null);
                    retCode = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);
                    retCode = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    retCode = true;
                }
                break;
            case R.id.share:
                // The share text prefers the service's now-playing text wrapped in listening_to,
                // plus the URL of a remote current item; otherwise the local current item's text;
                // and when both are empty, the theme name wrapped the same way.
                String wallpaperText = "";
                
                if (this.audioService != null && audioService.hasTrack()) {
                    String playlistItem = this.audioService.getNowPlayingText();
                    if (playlistItem != null && playlistItem.length() > 0 &&
                            ! playlistItem.equals(getString(
                                    R.string.no_track))) {
                        wallpaperText = playlistItem;
                        wallpaperText = getString(R.string.listening_to, wallpaperText);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (wallpaperText.length() > 0) {
                            wallpaperText += " ";
                        }
                        wallpaperText += currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    wallpaperText = getListeningText(this.playlist.getCurrentItem());
                }
                if (wallpaperText.length() == 0) {
                    wallpaperText = ThemeHelper.getThemeName(this, this.themeAccent);
                    wallpaperText = getString(R.string.listening_to, wallpaperText);
                }
                
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, wallpaperText);
                startActivity(shareIntent);
                
                retCode = true;
                break;
        }
        
        if (! retCode) {
            retCode = super.onOptionsItemSelected(item);
        }
        return retCode;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // The pending position stored before the prompt selects the track; codes 1, 2 and 3 give
        // ringtone, notification and alarm, and a refused grant does nothing. The pending request
        // is cleared on every path, including codes handed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPosition,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPosition,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPosition,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen the flow continues to the storage permission
        // step if the grant was given and a request is pending; otherwise the pending request is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPosition != -1) {
                    requestStoragePermission(this.pendingRequestCode, this.pendingPosition);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {       
        super.onBackPressed();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the control strip, wires the click listeners, sets up the list, restores saved
        // state and then builds or requests the playlist, depending on whether the manager is
        // already busy and whether the playlist is expandable.
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Audio162579_activity_title);
        
        ViewStub v = (ViewStub)findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated control layout keeps its own root id, which
            // onToolbarSwatchReady looks up to colour the strip.
            v.setInflatedId(View.NO_ID);
            View existingView = v.inflate();
            if (existingView == null) {
                v.setVisibility(View.GONE);
            }
        }
        
        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton b = (ImageButton)findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }
        
        this.playlistView = (RecyclerView)findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        
        // Use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        
        if (this.themeAccent == -1) {
            this.themeAccent = ThemeHelper.getThemeId(this);
        }
        
        boolean showTrackInfoAction;
        
        if (savedInstanceState != null) {
            // Restore activity state
            this.showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastTrackInfoHtml =
                    savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as active when a fetch was pending or the dialog was open, and the
            // playlist age below then drops to 0 so a fresh load runs.
            showTrackInfoAction = this.pendingTrackInfoItem != null ? true : this.showingTrackInfo;

            this.trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
    
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            this.pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            this.pendingPosition = savedInstanceState.getInt("PendingPosition", -1);
        } else {
            showTrackInfoAction = false;
        }
        
        this.refreshPending = false;
    
        if (! Audio162579_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio162579_track_types,
                            R.array.Audio162579_track_files);
            
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                
                // Reuse a saved playlist up to one day old unless track info is being shown
                loadPlaylist(! this.showingTrackInfo && ! showTrackInfoAction ? 86400000L : 0L);
                
            } else {
                // A non-expandable playlist is built at once from the four resource arrays with
                // the stored modes and shown without involving the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio162579/playlist_593566_417767_162579";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(
                        this,
                        R.array.Audio162579_track_files,
                        R.array.Audio162579_track_titles,
                        R.array.Audio162579_track_descriptions,
                        R.array.Audio162579_track_types);
    
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.className = this.getClass().getName();
                this.playlist = tracksBuilder.build();
    
                this.refreshPlaylistView();
            }
        } else {
            // The manager is still loading or expanding, so its broadcast will deliver the
            // playlist. Flags are recomputed only on a fresh start because saved state already
            // holds them, and the spinner is shown again if an expansion is running.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio162579_track_types,
                                R.array.Audio162579_track_files);
            }
            if (Audio162579_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        
        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.attach(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
        
        WindowManager w = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = w.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        
        // -1 derives the colours from the theme until onToolbarSwatchReady supplies the toolbar
        // colour.
        applyToolbarTheme(-1);
    }
    
    @Override
    protected void onDestroy() {
        // Stops the blink, cancels any info fetch and drops the service reference; unbinding and
        // receiver removal already happened in onStop.
        super.onDestroy();
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
    
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
    
        this.pendingTrackInfoItem = null;
        
        this.audioService = null;
    
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // The scroll row and playback state are written to preferences on every pause, so they
        // survive even when the activity is killed afterwards.
        this.savePlaylistState();
        this.retainedInstance = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog it fills the title, showing track_has_no_title when empty, and shows
        // each of artist, album, year, stream and description with its heading and divider only
        // when that text is non-empty. For the progress dialog it starts the fetch for
        // pendingTrackInfoItem, so showDialog on that id is what launches the work.
        super.onPrepareDialog(id, dialog);
    
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView textView = (TextView) this.trackInfoView.findViewById(
                            R.id.title_text);
    
                    boolean titleExists =
                            (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0);
    
                    if (textView != null) {
                        if (titleExists) {
                            textView.setText(this.trackInfoTitle);
                        } else {
                            String value = getString(
                                    R.string.track_has_no_title);
                            textView.setText(value);
                        }
                    }
    
                    View headingView = this.trackInfoView.findViewById(
                            R.id.artist_heading);
                    View lineView = this.trackInfoView.findViewById(
                            R.id.artist_line);
                    TextView infoTextView =
                            (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    boolean artistExists =
                            (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0);
                    if (artistExists) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            String value = this.trackInfoArtist;
                            infoTextView.setText(value);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
    
                    headingView = this.trackInfoView.findViewById(
                            R.id.album_heading);
                    lineView = this.trackInfoView.findViewById(
                            R.id.album_line);
                    infoTextView =
                            (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    boolean albumExists =
                            (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0);
                    if (albumExists) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            String value = this.trackInfoAlbum;
                            infoTextView.setText(value);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
    
                    headingView = this.trackInfoView.findViewById(
                            R.id.year_heading);
                    lineView = this.trackInfoView.findViewById(
                            R.id.year_line);
                    infoTextView =
                            (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    boolean yearExists =
                            (this.trackInfoYear != null && this.trackInfoYear.length() > 0);
                    if (yearExists) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            String value = this.trackInfoYear;
                            infoTextView.setText(value);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
    
                    headingView = this.trackInfoView.findViewById(
                                    R.id.shoutcast_heading);
                    lineView = this.trackInfoView.findViewById(
                            R.id.shoutcast_line);
                    infoTextView =
                            (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean shoutcastExists =
                            (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0);
                    if (shoutcastExists) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            String value = this.trackInfoShoutcast;
                            infoTextView.setText(value);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
    
                    headingView = this.trackInfoView.findViewById(
                            R.id.description_heading);
                    lineView = this.trackInfoView.findViewById(
                            R.id.description_line);
                    infoTextView =
                            (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null &&
                            this.trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            String value = this.trackInfoDescription;
                            infoTextView.setText(value);
                            infoTextView.setVisibility(View.VISIBLE);
    
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView scrollView2 = scrollView;
                                // The saved scroll offset is applied after the view is laid out,
                                // since scrolling earlier would be clamped to the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView2.scrollTo(0, Audio162579.this.trackInfoScrollY);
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
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_IS_STREAM_INFO:
                final AudioItem item = this.pendingTrackInfoItem;
    
                if (item != null) {
                    
                    // A live stream is queried for stream metadata only when its URL differs from
                    // the last one shown without metadata; otherwise the dialog opens at once with
                    // empty metadata.
                    if (item.type.isLiveStream()) {
                        // Only query the stream again when its track changed
                        if (this.isNewTrackHtml(item.url)) {
                            this.pendingTrackInfoItem = item;
                            MetadataFetchTask.DownloadListener onFinishedListener =
                                    new MetadataFetchTask.DownloadListener() {
                                        @Override
                                        public void onMetadataLoaded(TrackMetadata metadata) {
                                            Audio162579.this.showTrackInfoDialog(item, metadata);
                                        }
                                    };
                            MetadataFetchTask metadataTask = new MetadataFetchTask(onFinishedListener);
                            this.trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfoDialog(
                                    item, TrackMetadata.empty());
                        }
                    } else {
                        this.pendingTrackInfoItem = item;
                        // The file's tags are not shown: the dialog gets no stream metadata.
                        TrackInfoListener onFinishedListener =
                                new TrackInfoListener() {
                                    @Override
                                    public void onTrackInfo(TrackInfo info) {
                                        Audio162579.this.showTrackInfoDialog(item, TrackMetadata.empty());
                                    }
                                };
    
                        // Asset paths are prefixed with the playlist folder when one is set, e.g.
                        // folder "audio" and url "a.mp3" open "audio/a.mp3". Remote items go to
                        // RemoteMetadataTask with the URL instead.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(onFinishedListener);
                            Audio162579.this.trackInfoTask = assetTask;
                            try {
                                String uri = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && ! "".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
    
                                assetTask.execute(new AssetFileDescriptor[]{
                                        Audio162579.this.getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
    
                                Audio162579.this.trackInfoTask = null;
                                Audio162579.this.pendingTrackInfoItem = null;
                                if (Audio162579.this.handler != null) {
                                    Runnable r = new Runnable() {
                                        public final void run() {
                                            Audio162579.this.removeDialog(DIALOG_GETTING_IS_STREAM_INFO);
                                        }
                                    };
                                    Audio162579.this.handler.post(r);
                                }
                            }
                        } else {
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(onFinishedListener);
                            Audio162579.this.trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    if (Audio162579.this.handler != null) {
                        Runnable r = new Runnable() {
                            public final void run() {
                                Audio162579.this.removeDialog(DIALOG_GETTING_IS_STREAM_INFO);
                            }
                        };
                        Audio162579.this.handler.post(r);
                    }
                }
                break;
        }
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Only an expandable playlist is refreshed on restart: an EXPANDED status expands again, a
        // SAVED one reloads the file if it is at most one day old, and any other status does
        // nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
    
            PlaylistStatus s = Audio162579_PlaylistManager.readStatus(this);
            if (s == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (s == PlaylistStatus.SAVED) {
                long maxPlaylistAge = 86400000L;
    
                loadPlaylist(maxPlaylistAge);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The dialog scroll offset is read from the live view only while the info dialog is
        // showing; otherwise the stored offset is not written and restores as 0.
        super.onSaveInstanceState(outState);
        
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastTrackInfoHtml);
        
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        
        outState.putString("StatusText", this.statusText);
        outState.putInt("PendingRequestCode", this.pendingRequestCode);
        outState.putInt("PendingPosition", this.pendingPosition);
    }
    
    @Override
    protected void onStart() {
        // Binds the playback service unless a bind is already done or pending, registers the three
        // receivers if absent, and rebuilds the bar. Broadcasts sent while stopped are missed,
        // which is why state is read from the service again on connection.
        super.onStart();
        
        this.playerType = PodcastPreferences.getPlayMode(this);
        
        if (! this.serviceBound && ! this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerAppReceiver(this.audioServiceReceiver, filter);
            }
        }
        
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerAppReceiver(this.ringtoneReceiver, filter);
            }
        }
        
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162579.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162579.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162579.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerAppReceiver(this.playlistManagerReceiver, filter);
            }
        }
        
        this.setupSeekBar();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // The file is saved only for expandable playlists and only when the manager is idle, so an
        // ongoing save or expansion is not overlapped.
        if (this.playlistExpandable && ! Audio162579_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }
        
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        
        // Unbinding also covers a bind still in progress, and both flags are cleared so the next
        // onStart binds again.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        
        // Views are dropped so later lookups find the current layout; setupSeekBar and the
        // receiver look them up again.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }
    
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch was found, so only the control colours are updated from the text
        // colour.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    
    /**** CALLBACK METHODS ****/
    
    @Override
    public void onItemClick(int position) {
        // Negative adapter positions, such as a row that no longer has a position, are ignored.
        if (position >= 0) {
            this.playTrack(position);
            
            Audio162579.getEventName();
            this.getActivityTitleForAnalytics();
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu overrideMenu, int index) {
        // The group id encodes the action and the item id carries the playlist index, which
        // onContextItemSelected reads back; the track info entry is added only for an existing
        // item, and the ringtone entry only when isNotPhoneType returns true.
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(index)) {
                AudioItem item = this.playlist.getItem(index);
                if (item != null) {
                    overrideMenu.setHeaderTitle(item.title);
                    overrideMenu.add(Menu.FIRST + 5, index, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    overrideMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                
                if (this.ringtoneMenuEnabled && this.isNotPhoneType()) {
                    overrideMenu.add(Menu.FIRST, index, 0,
                            R.string.audio_context_menu_ringtone);
                }
                
                if (this.notificationMenuEnabled) {
                    overrideMenu.add(Menu.FIRST + 1, index, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                
                if (this.alarmMenuEnabled) {
                    overrideMenu.add(Menu.FIRST + 2, index, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                
                if (this.shareMenuEnabled) {
                    overrideMenu.add(Menu.FIRST + 3, index, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean op = true;
        // The item id is the playlist row index set in onCreateContextMenu; -1 sends the item to
        // the base class.
        int index = item.getItemId();
        
        if (index != -1) {
            
            switch (item.getGroupId()) {
                case Menu.FIRST:
                    // Ringtone, notification and alarm first need write-settings access and then
                    // the storage permission, with codes 1, 2 and 3 carried through both steps.
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(
                                    1, index);
                        } else {
                            this.requestWriteSettingsPermission(
                                    1, index);
                        }
                    }
                    break;
                case Menu.FIRST + 1:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(
                                    2, index);
                        } else {
                            this.requestWriteSettingsPermission(
                                    2, index);
                        }
                    }
                    break;
                case Menu.FIRST + 2:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(
                                    3, index);
                        } else {
                            this.requestWriteSettingsPermission(
                                    3, index);
                        }
                    }
                    break;
                case Menu.FIRST + 3:
                    if (this.shareMenuEnabled) {
                        final Intent i;
                        // The share text for a row uses getListeningText, falling back to the
                        // theme name when that text is empty; a missing playlist or item shows an
                        // error toast instead.
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                String wallpaperText = getListeningText(audioItem);
                                if (wallpaperText.length() == 0) {
                                    wallpaperText = ThemeHelper.getThemeName(this, this.themeAccent);
                                    wallpaperText = getString(R.string.listening_to, wallpaperText);
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, wallpaperText);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                i = null;
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            i = null;
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;
                case Menu.FIRST + 5:
                    
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            boolean streaming = audioItem.type.isLiveStream();
    
                            // Storing the item and opening the progress dialog starts the fetch,
                            // because onPrepareDialog for that dialog launches it.
                            this.pendingTrackInfoItem = audioItem;
                            this.showDialog(DIALOG_GETTING_IS_STREAM_INFO);
                        }
                    }
                    break;
                case Menu.FIRST + 10:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        // Only cacheable, non-live items are downloaded: directly through the
                        // bound cache service, or otherwise by starting it with a DOWNLOAD intent
                        // carrying AUTOPLAY true. The next group does the same with AUTOPLAY
                        // false.
                        if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.url, false, true);
                            } else {
                                Intent cacheOpenIntent = new Intent(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                cacheOpenIntent.putExtra(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                        audioItem.url);
                                cacheOpenIntent.putExtra(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
                                        true);
                                this.startService(cacheOpenIntent);
                            }
                            Audio162579.getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case Menu.FIRST + 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.url, false, false);
                            } else {
                                Intent cacheOpenIntent = new Intent(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                cacheOpenIntent.putExtra(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                        audioItem.url);
                                cacheOpenIntent.putExtra(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
                                        false);
                                this.startService(cacheOpenIntent);
                            }
                        }
                    }
                    break;
                case Menu.FIRST + 12:
                    if (this.playlist != null) {
                        // Cancelling needs a bound cache service; without one this entry does
                        // nothing.
                        if (this.audioCacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                this.audioCacheService.cancelDownload(audioItem.url);
                            }
                        }
                    }
                    break;
                case Menu.FIRST + 13:
                    this.playTrack(index);
                    
                    Audio162579.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case Menu.FIRST + 14:
                    this.playTrack(index);
                    
                    Audio162579.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
    
                case Menu.FIRST + 15:
                    if (this.audioService != null) {
                        if (this.playlist != null) {
                            boolean matching = this.playlist.matches(this.audioService.getPlaylist());
                            // Pause and stop only act when the service plays this playlist and the
                            // row is its current track.
                            if (matching && this.playlist.isCurrentIndex(index)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
        
                                final Intent pauseIntent = new Intent(
                                        this.audioService.getPauseAction(),
                                        null,
                                        this,
                                        this.audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;
    
                case Menu.FIRST + 16:
                    if (this.audioService != null) {
                        if (this.playlist != null) {
                            boolean matching = this.playlist.matches(this.audioService.getPlaylist());
                            if (matching && this.playlist.isCurrentIndex(index)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
        
                                final Intent stopIntent = new Intent(
                                        this.audioService.getStopAction(),
                                        null,
                                        this,
                                        this.audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    break;
    
                case Menu.FIRST + 17:
                    // For the current track of the playing playlist, the player seeks to 0 and the
                    // cached progress is reset; for any other row only the cached progress is
                    // reset, which needs a bound cache service. The list is redrawn only after a
                    // reset.
                    boolean needUpdate = false;
                    
                    if (this.audioService != null) {
                        if (this.playlist != null) {
                            boolean matching = this.playlist.matches(this.audioService.getPlaylist());
                            if (matching && this.playlist.isCurrentIndex(index)) {
                                this.audioService.startIndex = 0;
        
                                // Go to first position
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
    
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(
                                            this.playlist.getUri(index), 0);
                                }
                                needUpdate = true;
                            } else {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(
                                            this.playlist.getUri(index), 0);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
    
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
               
                case Menu.FIRST + 18:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                // Deletes the cached file through the bound service, or by
                                // starting the cache service with a DELETE intent when it is not
                                // bound.
                                this.audioCacheService.deleteItem(audioItem.url);
                            } else {
                                Intent cacheDeleteIntent = new Intent(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                cacheDeleteIntent.putExtra(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                        audioItem.url);
                                this.startService(cacheDeleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    op = super.onContextItemSelected(item);
                    break;
            }
        } else {
            op = super.onContextItemSelected(item);
        }
        return op;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
    
        // The info layout is inflated once per dialog and kept in trackInfoView, where
        // onPrepareDialog and onSaveInstanceState find its views. Closing it either way clears
        // showingTrackInfo. Cancelling the progress dialog cancels a running fetch and forgets the
        // pending item.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                Audio162579.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                Audio162579.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_IS_STREAM_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(
                        getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                if (Audio162579.this.trackInfoTask != null) {
                                    Audio162579.this.trackInfoTask.cancel(true);
                                    Audio162579.this.trackInfoTask = null;
    
                                    Audio162579.this.pendingTrackInfoItem = null;
    
                                    Audio162579.this.removeDialog(DIALOG_GETTING_IS_STREAM_INFO);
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
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
        
            // Play hands this playlist to the service and starts at its current index, or 0 when
            // there is no playlist; pause and stop only need a bound service.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
    
                    Intent serviceIntent = new Intent(
                            this.audioService.getPlayAction(),
                            null,
                            this,
                            this.audioService.getClass());
    
                    int index = 0;
                    if (this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    }
                
                    serviceIntent.putExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"
                                    + ".extra.TRACK_INDEX",
                            index);
                    serviceIntent.putExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"
                                    + ".extra.PLAYER_TYPE",
                            0);
                    startService(serviceIntent);
    
                    Audio162579.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent serviceIntent = new Intent(
                            this.audioService.getPauseAction(),
                            null,
                            this,
                            this.audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent serviceIntent = new Intent(
                            this.audioService.getStopAction(),
                            null,
                            this,
                            this.audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service while it plays this playlist; otherwise they
                // only move the local selection and redraw the list, without starting playback.
                if (this.isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(
                            this.audioService.getPreviousAction(),
                            null,
                            this,
                            this.audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                    
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(
                            this.audioService.getNextAction(),
                            null,
                            this,
                            this.audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and the repeat button
                // cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_current_song));
                        break;
                    
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_all_songs));
                        break;
                    
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeat_is_off));
                        break;
                    
                }
            
            }
        }
    }
    
    
    /**** FUNCTIONS - PRIVATE ****/
    
    private void expandPlaylist() {
        // Publishes a playlist shell with the fixed id and the stored modes through the manager's
        // static field, then asks the manager to expand the resource arrays into it and save the
        // result to the playlist file. The reply is PLAYLIST_EXPANDED or ERROR, and the refresh
        // spinner stays until one of them hides it.
        Intent intent = new Intent(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162579.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio162579_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio162579/playlist_593566_417767_162579";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;

        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();

        builder.className = this.getClass().getName();

        Audio162579_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio162579_track_files);
        intent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio162579_track_titles);
        intent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio162579_track_descriptions);
        intent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio162579_track_types);

        intent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio162579_playlist.json");
        intent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        this.startService(intent);
        
        this.showRefreshAction();
    
    }
    
    /**
     * Hands a newly loaded playlist to the service while keeping its current track. If the service
     * holds a different playlist that does not match, nothing changes. Otherwise the service's
     * current item is located in the new playlist: its own index when that slot still holds the
     * same item, else by item, else by URL. Example: service on item X at index 3 with index 3
     * still X keeps 3; if X moved to 5, index 5 is found and set.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (! servicePlaylist.equals(this.playlist)) {
                    if (! servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    
                    // Find the service's current track in the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            ! AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                    this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
    
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
    
                // The player state is copied for every service playlist that reaches here,
                // including the early-matching equals case, so a saved playlist records whether
                // playback was running.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
    
            // Reached when the service had no playlist or a matching one; the service then plays
            // from the new object.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }
    
    /**
     * Creates the adapter on first use or swaps its playlist, scrolls to the row saved by
     * savePlaylistState, and if a refresh is pending starts track 0 when the service is stopped,
     * or paused on a different playlist.
     */
    private void refreshPlaylistView() {
        if (this.playlistView != null) {
            if (this.playlistView.getAdapter() == null) {
                this.playlistView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                this.playlist,
                                R.layout.audio_list_row_audio162579));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            
            final SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                int listIndex = pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
    
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean changed = ! this.playlist.matches(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || (this.audioService.isPaused() && changed)) {
                    this.playTrack(0);
                }
                this.refreshPending = false;
            }
        }
    }
    
    /**
     * Reads REPEAT_MODE with OFF as the default. A stored name that is not a RepeatMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Get the repeat mode preference
        SharedPreferences sp = this.getSharedPreferences(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                Context.MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;
        if (sp != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default; the stored name must be a ShuffleMode
     * constant or valueOf throws.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Get the shuffle mode preference
        SharedPreferences sp = this.getSharedPreferences(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                Context.MODE_PRIVATE);
        Playlist.ShuffleMode shuffleMode = null;
        if (sp != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
    
    /**
     * Stores the first fully visible row, with -1 (no such row) saved as 0, plus the playlist's
     * playback state name and current index, in this activity's own preferences. playbackState
     * must not be null, since its name is written.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // Save the scroll list index if it is valid
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
        
            // Save list index
            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                
                    // Save the playlist state 
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * True only when both the service and a playlist are present and the service's playlist
     * matches this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null &&
                this.playlist.matches(this.audioService.getPlaylist());
    }
    
    /**
     * Expands the refresh item's action view when the item exists; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }
    
    /**
     * Collapses the refresh item's action view if present and always drops any deferred request.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
    
        this.progressWhenReady = false;
    }
    
    /**
     * Both indicators are redrawn from the stored modes rather than from the playlist, so they
     * follow the last user choice.
     */
    private void updateServiceIndicators() {
        // Recolor indicator images
        updateShuffleIndicator(this.getShuffleMode());
        updateRepeatIndicator(this.getRepeatMode());
        
    }
}
