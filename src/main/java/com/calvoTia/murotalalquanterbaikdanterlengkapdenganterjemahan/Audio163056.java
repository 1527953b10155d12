/*
 * Shows a playlist of audio tracks built from resource arrays and controls playback through a
 * bound AudioService, mirroring the service's state in a control bar with transport, seek, shuffle
 * and repeat controls. Expandable playlists are loaded, expanded and saved by
 * Audio163056_PlaylistManager, whose results come back as broadcasts handled by
 * PlaylistManagerReceiver, while AudioServiceReceiver follows playback state, position and title.
 * onStart binds the service and registers the receivers; onStop saves the playlist, unbinds and
 * unregisters them. Shuffle and repeat choices live in shared preferences and are reread whenever
 * needed. A long-press menu sets sounds, shares, shows track info and manages the cache.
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
 * Acts as the click listener for every control-bar button wired in onCreate, and as both the row
 * listener and the context-menu listener handed to PlaylistAdapter in refreshList. Taps on rows
 * therefore arrive in onItemClick and long presses in onCreateContextMenu, which both act on the
 * shared playlist field.
 */
public class Audio163056 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.ContextMenuListener {
// FIELDS
    int stationId = -1;

    /**
     * Set by playerConnection once the bind completes and cleared in onDestroy, so almost every
     * use is guarded by a null check; between the bind request and the connection, commands such
     * as play, pause and stop are skipped without any message.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrackAt uses it to
     * choose between refreshing the seek bar and requesting a new bind.
     */
    private boolean serviceBound = false;
    /**
     * Reconciles the activity's playlist with the service's when the bind completes. The receivers
     * are unregistered while the activity is stopped, so no broadcasts arrive for what happened
     * meanwhile; the seek bar, blink state and indicators are brought up to date here instead.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the running service object through serviceReference, so later
            // calls go straight to the service rather than through intents.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Needs audioService already assigned: updateSeekBar enables the bar, sets its range
            // and starts the one-second progress polling only when the service holds this
            // playlist.
            updateSeekBar();
            // onStop stopped the blink timer; if the service was left paused on this playlist,
            // blinking of the current time starts again so the paused state shows.
            if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkRunner != null) {
                    blinkRunner.start();
                }
            }

            // Three outcomes: the service already holds a non-empty playlist matching this one,
            // and its instance replaces the local one so both sides share current index and state;
            // the service holds no list or an empty one, and the local playlist is handed over
            // without autoplay; or it holds a different non-empty playlist, which is left as it
            // is.
            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the service's instance too, otherwise the rows
                        // would keep showing the index and state of the replaced local object.
                        PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A playback request left over from a refresh is honoured once the service exists
                // by starting the first track, and the flag is cleared so a later reconnection
                // does not start it again.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicators follow the values saved in preferences rather than the service's own
            // modes, so the bar shows the user's last choice.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops here; the service reference itself is kept until onDestroy
            // clears it.
            serviceBound = false;
        }
    };
    /**
     * Created and registered in onStart, unregistered and set to null in onStop; the null check in
     * onStart keeps a second registration from happening while one is live.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheServiceBound;
    /**
     * Filled by cacheConnection when the cache service connects. While it is null, the download
     * and delete menu actions start AudioCacheService with an intent instead, the cancel action
     * does nothing, and CacheStatusTask skips its reconciliation.
     */
    private AudioCacheService audioCacheService;

    private CacheHandle playlistAdapterHolder;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Registered alongside the other receivers in onStart and removed in onStop, for the two
     * outcome actions of SetRingtoneService.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * The playlist shown by the list and acted on by the controls. It may be replaced by the
     * service's own instance in onServiceConnected or by the manager's result in
     * PlaylistManagerReceiver; comparisons with the service's list go through matches.
     */
    private Playlist playlist;
    /**
     * Decided from the track type and file arrays in onCreate. When true, the playlist manager
     * loads, expands and saves the list, and onRestart and onStop act on it; when false, onCreate
     * builds the list synchronously from resources.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshList or onServiceConnected to start the first track; it is reset to false in
     * onCreate and cleared by whichever of those two acts on it.
     */
    private boolean refreshPending;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string, so that stopping blanks a track name but leaves the 'no track' message in
     * place.
     */
    private String statusText;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Feature switches for the context menu: each decides both whether its entry is added in
     * onCreateContextMenu and whether onContextItemSelected acts on its group.
     */
    private boolean showTrackMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;

    /**
     * Keeps the share action in the toolbar; when false, onCreateOptionsMenu removes it from the
     * menu.
     */
    private boolean showShareAction = true;
    /**
     * The toolbar refresh item whose action view is expanded while the playlist manager works. It
     * stays null until onCreateOptionsMenu runs and whenever no refresh action is needed, in which
     * case showRefreshItem only records the wish in progressWanted.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh item belongs in the menu; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;

    /**
     * Set when progress should show before the menu exists; onCreateOptionsMenu calls
     * showRefreshItem for it, and hideRefreshItem clears it.
     */
    private boolean progressWanted;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and list position of a set-as-sound
     * request waiting on permissions, or -1 each when none. They survive the trip to the system
     * settings screen and recreation through the instance state, and the completion and decline
     * paths reset both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Cache reconciliation task; onStop cancels it and drops the reference, and its loop checks
     * isCancelled between items.
     */
    private CacheStatusTask cacheStatusTask;

// INTERFACES
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored; any other
        // position is made current and played through playTrackAt.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid row. The group id picks the action (6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share) and the item id carries the row position,
        // which onContextItemSelected reads back as its index; a long press on row 5 yields a
        // ringtone entry with group 1 and id 5.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                // The track info entry is offered only when the row has an item; otherwise the
                // header falls back to a generic title string.
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Setting a ringtone is offered only on devices that report a phone radio, as decided
            // by hasTelephony.
            if (showTrackMenu && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

// INNER CLASSES
    final class CacheStatusTask extends AsyncTask {
        /**
         * Owning activity, read from the background thread for its playlist, both services and the
         * file check.
         */
        Audio163056 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean needRefresh = false;
            String url;
            boolean currentItem;

            // Nothing is checked unless both the playlist and the bound cache service exist; the
            // result is then false and the list is not redrawn.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both settings are read once at the start of the pass, so a change made while the
                // loop runs takes effect on the next run.
                boolean cacheStreams = CacheSettings.isCacheEnabled();
                boolean download = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Only when the service holds this playlist can one of its rows be current;
                    // otherwise a placeholder from AudioItem.empty() stands in for the current
                    // item, so matches can be called on every row without a null.
                    boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = (playingPlaylist ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty());

                    int audioItemCount = activity.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the pass at the next item.
                    for (int i = 0; i < audioItemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            url = audioItem.url;
                            currentItem = audioItem.matches(currentAudioItem);

                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A record marked downloaded is kept only while caching is on and
                                // its file still exists on storage; with caching off every such
                                // mark is cleared, and each clearing asks for a redraw.
                                if (cacheItem.downloaded) {
                                    boolean cached = (cacheStreams ?
                                        activity.isCachedFilePresent(url) :
                                        false);
                                    if (!cached) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        needRefresh = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, records still queued are submitted again,
                                // skipping items that are not cacheable or are live streams; the
                                // flags passed are the same as the 'cache but don't play' menu
                                // action.
                                if (download && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.url, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!playingPlaylist || !currentItem) {
                                        activity.audioCacheService.setStatus(
                                            url, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }

                            // The current row's record is rewritten from the service on every
                            // pass: streaming versus local playback chooses STREAMING or PLAYING,
                            // and paused gives PAUSED. needRefresh is set even when the state did
                            // not change, so the list is redrawn on each pass while a track is
                            // active.
                            if (playingPlaylist && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    boolean streaming = activity.audioService.isStreaming();
                                    if (streaming) {
                                        activity.audioCacheService.setStatus(
                                            url, CacheItem.CacheState.STREAMING);
                                        needRefresh = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(
                                            url, CacheItem.CacheState.PLAYING);
                                        needRefresh = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                        url, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the downloaded flags are reconciled; playback
                    // marks are left as they are.
                    int audioItemCount = activity.playlist.size();
                    for (int i = 0; i < audioItemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            url = audioItem.url;
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(url);

                                if (cacheItem.downloaded) {
                                    boolean cached = (cacheStreams ?
                                        activity.isCachedFilePresent(url) :
                                        false);
                                    if (!cached) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        needRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService acs = activity.audioCacheService;
                }
            }

            // Boxed so the raw AsyncTask can return it as Object; onPostExecute casts it back to
            // Boolean.
            return new Boolean(needRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the list only when a record changed, the task was not cancelled and the list
            // view exists.
            Boolean needRefresh = (Boolean) result;

            if (false == isCancelled()) {
                if (needRefresh && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Listens for the two outcome actions of SetRingtoneService, registered in onStart with
     * exactly these actions; neither outcome changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the results of Audio163056_PlaylistManager. LOADED and EXPANDED both take the
     * manager's current playlist as the new list; NOT_LOADED starts an expansion; an ERROR with
     * ERROR_EXPANDING status hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163056.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, because it compares the service's list with
                // the old one: the service is repointed only if it had no list or was already on
                // this one, so a service playing another list keeps it.
                boolean updatePlaylist = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist)));

                // The saved shuffle and repeat modes are stamped on the new list, so a reload does
                // not undo the user's choice.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio163056_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    newPlaylist.repeatMode = repeatMode;
                    newPlaylist.shuffleMode = shuffleMode;
                    playlist = newPlaylist;

                    // Carries the service's current track and playback state into the new list
                    // before it is shown, so the highlighted row stays on the track being played.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // A freshly loaded list is saved back; the EXPANDED branch has no such call
                    // because expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // As in onServiceConnected, a service paused on this list restarts the
                    // blinking time display.
                    if ((audioService != null) && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                        }
                    }
                }
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be loaded, so the list is rebuilt by expanding it from the
                // resource arrays.
                expandPlaylist();
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163056.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlaylist = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio163056_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    newPlaylist.repeatMode = repeatMode;
                    newPlaylist.shuffleMode = shuffleMode;
                    playlist = newPlaylist;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh progress started by expandPlaylist ends here whether or not a
                // playlist came back.
                hideRefreshItem();
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163056.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163056.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status arrives as an enum name; valueOf throws for a name PlaylistStatus
                    // lacks. Only ERROR_EXPANDING ends the refresh progress; other error statuses
                    // leave the menu as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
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
     * Follows the audio service's broadcasts, but only while the service holds this activity's
     * playlist; when it plays another list every broadcast is ignored and this screen's controls
     * stay as they are.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                    // The state travels as an enum name; Enum.valueOf throws when the extra is
                    // absent or names no PlaybackState.
                    String playerStateStr = intent.getStringExtra(
                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra(
                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

                    AudioService.PlaybackState playerState =
                        AudioService.PlaybackState.valueOf(playerStateStr);

                    switch (playerState) {
                        // A new track is preparing: its title is shown, buttons reflect playback,
                        // any blinking stops with the time left visible, and the position resets
                        // to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if ((blinkRunner != null) && (currentTimeView != null)) {
                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            // The field may have been cleared by onStop, so the seek bar is looked
                            // up again before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if ((blinkRunner != null) && (currentTimeView != null)) {
                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked on stop unless it already shows the 'no track'
                            // text.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }

                            break;

                        case Playing:
                            // updateSeekBar resets range and position for the now-playing track
                            // and starts the one-second progress polling.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if ((blinkRunner != null) && (currentTimeView != null)) {
                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            // Paused shows the play button and blinks the current time until
                            // another state arrives.
                            updatePlayPauseButtons(false);
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                            break;
                    }

                    // Any state change redraws all rows so they pick up the new playback state;
                    // recyclerView is assumed present here.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position uses the same units as the duration given to setMax in
                        // updateSeekBar, so it is fed straight to the bar and to TimeFormatter.
                        int position = intent.getIntExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra(
                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the 'no track' message; while the service is stopped any
                    // other text is blanked unless the title already shows that message, matching
                    // the Stopped branch above.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
                    // A service error message takes the place of the track title; when the extra
                    // is absent the title is left unchanged.
                    String text = intent.getStringExtra(
                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

// DELEGATES
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio163056_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sDefaultState.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionItem != -1)) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionItem);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }

        // The base class always sees the result as well, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
    // This method handles all our widget clicks. We check which widget
    // was clicked and how the user is currently controlling playback,
    // then make the requested change.
        if (view != null) {
            int buttonId = view.getId();
            // Play hands the current playlist to the service every time and asks it to play the
            // playlist's current index, or 0 with no playlist; after next moved the local index to
            // 3 while stopped, play starts track 3. Nothing happens until the service is bound.
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent audioServiceIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackPos = (playlist != null ? playlist.getCurrentIndex() : 0);
                    audioServiceIntent.putExtra(
                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", trackPos);
                    audioServiceIntent.putExtra(
                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    startService(audioServiceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    // pause
                    Intent audioServiceIntent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
                }
            }
            else if (buttonId == R.id.stop) {
                // Stop is delegated to the service through its own action string; with no bound
                // service the tap is ignored.
                if (audioService != null) {
                    Intent audioServiceIntent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
                }
            }
            else if (buttonId == R.id.prev) {
                // The user has hit the back button for skipping songs
                // back one at a time.
                if (isPlayingPlaylist()) {
                    // When the service plays this list, skipping goes through the service so
                    // playback follows; otherwise only the local index moves and the rows are
                    // redrawn, and the next play starts from there.
                    Intent audioServiceIntent = new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (buttonId == R.id.next) {
                // The user has hit the forward button for skipping songs
                // ahead one at a time.
                if (isPlayingPlaylist()) {
                    // Same split as for previous; the local advance is tagged with the MANUAL
                    // reason.
                    Intent audioServiceIntent = new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (buttonId == R.id.indicator_shuffle) {
            // The user has hit the shuffle button to toggle shuffle.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The toggle reads the persisted mode rather than the playlist field, so it flips
                // whatever the preferences last recorded.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (buttonId == R.id.indicator_repeat) {
            // The user has hit the repeat button to cycle the repeat mode.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, persisting each step and
                // toasting its name.
                switch (repeatMode) {
                    case OFF:
                    // repeat the current track
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                    // the current track is repeating; go to all tracks
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                    // all tracks are repeating; turn it off
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position set in onCreateContextMenu and the group id the action.
        // An id of -1 goes to the base class; every recognised group returns true even when its
        // guard skips the action.
        boolean itemWasHandled = false;

        int index = menuItem.getItemId();
        if (index != -1) {
            itemWasHandled = true;

            switch (menuItem.getGroupId()) {
                // Setting a sound needs two grants in order: on API 23 and later the
                // write-settings grant first, then storage. The group number 1, 2 or 3 travels as
                // the type through both steps and the permission result.
                case 1:
                    if (showTrackMenu) {
                        boolean allowed = canWriteSettings();
                        if (allowed) {
                            requestStoragePermission(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationMenu) {
                        boolean allowed = canWriteSettings();
                        if (allowed) {
                            requestStoragePermission(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmMenu) {
                        boolean allowed = canWriteSettings();
                        if (allowed) {
                            requestStoragePermission(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                // Share sends describeItem's text, or 'listening to' plus the station name when
                // the item gives none, to any handler of ACTION_SEND plain text.
                case 4:
                    if (showShareMenu) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                        ThemeHelper.getThemeName(this, stationId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Track info: the item is parked in pendingInfoItem and dialog 3 is shown;
                // onPrepareDialog for dialog 3 starts the fetch, and showTrackInfoDialog later
                // replaces it with dialog 2.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            boolean isStream = audioItem.type.isLiveStream();
                            pendingInfoItem = audioItem;
                            showDialog(3); // retrieving track info
                        }
                    }
                    break;

                case 11:
                // Cache and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Only cacheable, non-live items are downloaded. With the cache
                            // service bound the download is requested directly with autoplay;
                            // otherwise AudioCacheService is started with a DOWNLOAD intent
                            // carrying the URL and AUTOPLAY true.
                            if (audioItem.isCacheable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(
                                            audioItem.url, false, true);
                                    }
                                    else {
                                        Intent audioCacheServiceIntent = new Intent(
                                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                        audioCacheServiceIntent.putExtra(
                                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                        audioCacheServiceIntent.putExtra(
                                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                                        startService(audioCacheServiceIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;

                case 12:
                // Cache but don't play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Same as the previous case but with autoplay off in both routes.
                            if (audioItem.isCacheable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(
                                            audioItem.url, false, false);
                                    }
                                    else {
                                        Intent audioCacheServiceIntent = new Intent(
                                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                        audioCacheServiceIntent.putExtra(
                                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                        audioCacheServiceIntent.putExtra(
                                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                                        startService(audioCacheServiceIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 13:
                // Cancel
                    if ((playlist != null) && (audioCacheService != null)) {
                        // Cancel needs the bound cache service; there is no intent route for it.
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                case 14:
                // Play
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                // Play
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                // Pause
                    if (audioService != null && playlist != null) {
                        // Pause acts only on the current row of the list the service is playing; a
                        // press on any other row does nothing.
                        boolean handled = (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index));

                        if (handled) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent audioServiceIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());

                            startService(audioServiceIntent);
                        }
                    }
                    break;

                case 17:
                // Stop
                    if (audioService != null && playlist != null) {
                        // Stop uses the same guard as pause: this list must be the service's and
                        // the row must be current.
                        boolean handled = (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index));

                        if (handled) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent audioServiceIntent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                            startService(audioServiceIntent);
                        }
                    }
                    break;

                case 18:
                // Reset the playback position
                    if (audioService != null && playlist != null) {
                        boolean handled = false;

                        // For the playing row the service seeks to 0 and the cached progress
                        // resets; for any other row only the cached progress resets, which needs
                        // the cache service. The list is redrawn only if something was reset.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            handled = true;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                        }
                        else if (audioCacheService != null) {
                            handled = true;
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                // Remove from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletion goes to the bound cache service, or to AudioCacheService
                            // started with a DELETE intent for the URL.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.url);
                            }
                            else {
                                Intent audioCacheServiceIntent = new Intent(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                audioCacheServiceIntent.putExtra(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                startService(audioCacheServiceIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        else {
            return super.onContextItemSelected(menuItem);
        }

        return itemWasHandled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio163056_activity_title);

        boolean gettingTrackInfo = false;
        // The control bar comes from a ViewStub; NO_ID lets the inflated root keep the id given in
        // its own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are wired only if present in the control layout; play and pause are kept in
        // fields because updatePlayPauseButtons swaps their visibility.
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list view is required: it is used without null checks here and in many handlers
        // below.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = ThemeHelper.getThemeId(this);
        }

        // Restores the track-info dialog state, pending permission request, status text and menu
        // flags; a saved pendingInfoItem means a fetch was under way when the activity went away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingPermissionItem = savedInstanceState.getInt("PendingPermissionItem", -1);

            pendingInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            gettingTrackInfo = (pendingInfoItem != null);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWanted = savedInstanceState.getBoolean(PROGRESS_IS_WANTED);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        refreshPending = false;

        // When the manager is idle, the list is either requested from the manager (expandable) or
        // built at once from the resource arrays. The load's maximum age is 24 * 60 * 60 * 1000 =
        // 86,400,000 ms, one day, or 0 while a track-info dialog is shown or being fetched.
        if (!Audio163056_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio163056_track_types,
                R.array.Audio163056_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad((showingTrackInfo || gettingTrackInfo) ?
                    0 : 24 * 60 * 60 * 1000);
            }
            else {
                // Non-expandable lists come straight from the file, title, description and type
                // arrays, with the saved modes applied, and are shown immediately without any
                // manager broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio163056/playlist_593566_417767_163056";
                expander = expander.fromResources(this, R.array.Audio163056_track_files,
                    R.array.Audio163056_track_titles, R.array.Audio163056_track_descriptions,
                    R.array.Audio163056_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // The manager is already working: only on a fresh start is expandability recomputed,
            // and progress shows if an expansion is running; the result arrives through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio163056_track_types,
                    R.array.Audio163056_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio163056_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's primary colour; onToolbarSwatchReady later applies the
        // colours again with its swatch.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 shows collected track info and 3 is the indeterminate progress shown
     * while it is fetched. Both get their content in onPrepareDialog, which runs on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // trackInfoView is read later by onPrepareDialog and onSaveInstanceState, so it must
            // be set before dialog 2 is prepared.
            case 2:
                // trackInfoView is initialized here as well
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true);
                dialog = builder
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so saved state no longer
                            // records the dialog as open.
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

            case 3: // getting track info
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops the fetch and removes dialog 3, so the
                        // next request builds it afresh; with no task, the dialog simply closes.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the toolbar with its icon when enabled, otherwise removed.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed; a progress request made before the menu
        // existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWanted) {
                showRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running metadata fetch is cancelled and dropped along with the item it was for.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This entry only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list's scroll position is saved first, then the playlist is expanded afresh
                // with progress shown.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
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

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String statusTrackText = "";

                // With a track loaded in the service, share text is 'listening to' plus its
                // now-playing text, then the URL for a remote item. Example: text 'Song' and
                // remote URL u give listening_to('Song') + ' ' + u; a 'no track' text contributes
                // nothing but the URL.
                if ((audioService != null) && audioService.hasTrack()) {
                    statusTrackText = audioService.getNowPlayingText();
                    if ((statusTrackText == null) ||
                            (statusTrackText.length() == 0) ||
                            statusTrackText.equals(getString(R.string.no_track))) {
                        statusTrackText = "";
                    }
                    else {
                        statusTrackText = getString(R.string.listening_to,
                            statusTrackText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (statusTrackText.length() > 0) {
                            statusTrackText += " ";
                        }

                        statusTrackText += audioItem.url;
                    }
                }
                else if (playlist != null) {
                    // Without a service track, the playlist's current item is described instead,
                    // provided an index is set.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        statusTrackText = describeItem(audioItem);
                    }
                }

                // Falls back to 'listening to' the station name when nothing else produced text.
                if (statusTrackText.length() == 0) {
                    statusTrackText = getString(R.string.listening_to,
                        ThemeHelper.getThemeName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusTrackText);
                startActivity(intent);
                handled = true;
                break;

            // handled stays false for the shuffle entries, so the base class also receives them
            // after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent audioServiceIntent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
                }
                handled = true;
                break;
        }

        return (handled ? handled : super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list's scroll position and playlist state are written whenever the activity leaves
        // the front.
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Fills each section of the info dialog from the trackInfo fields; a section's
                // heading, divider and text show only when its text is non-empty. The local
                // TextView named trackInfoView shadows the field, which is reached as
                // this.trackInfoView.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView trackInfoView;
                        TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                                titleView.setText(getString(R.string.track_has_no_title));
                            }
                            else {
                                titleView.setText(trackInfoTitle);
                            }
                        }

                        View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                        View line = this.trackInfoView.findViewById(R.id.artist_line);
                        View text = this.trackInfoView.findViewById(R.id.artist_text);

                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                trackInfoView = (TextView )text;
                                trackInfoView.setText(trackInfoArtist);
                                trackInfoView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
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
                        text = this.trackInfoView.findViewById(R.id.album_text);

                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                trackInfoView = (TextView )text;
                                trackInfoView.setText(trackInfoAlbum);
                                trackInfoView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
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
                        text = this.trackInfoView.findViewById(R.id.year_text);

                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                trackInfoView = (TextView )text;
                                trackInfoView.setText(trackInfoYear);
                                trackInfoView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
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
                        text = this.trackInfoView.findViewById(R.id.shoutcast_text);

                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                trackInfoView = (TextView )text;
                                trackInfoView.setText(trackInfoShoutcast);
                                trackInfoView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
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

                        heading = this.trackInfoView.findViewById(R.id.description_heading);
                        line = this.trackInfoView.findViewById(R.id.description_line);
                        text = this.trackInfoView.findViewById(R.id.description_text);

                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                trackInfoView = (TextView )text;
                                trackInfoView.setText(trackInfoDescription);
                                trackInfoView.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the dialog lays out its
                                // content, restoring the offset saved in onSaveInstanceState.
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
                        }
                        else {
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
                }
                break;

            case 3: // fetching track info
                // Starts the fetch for pendingInfoItem. Live streams are queried only if their URL
                // differs from lastBadHtml, the last stream that gave no metadata; a repeat shows
                // the dialog with empty metadata straight away.
                final AudioItem audioItem = pendingInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.url)) {
                            pendingInfoItem = audioItem;
                            MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
                                @Override
                                public final void onMetadataLoaded(TrackMetadata metadata) {
                                    showTrackInfoDialog(audioItem, metadata);
                                }
                            };

                            metadataTask = new MetadataFetchTask(listener);
                            metadataTask.execute(new String[] { audioItem.url });
                        }
                        else {
                            showTrackInfoDialog(audioItem, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingInfoItem = audioItem;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(TrackInfo info) {
                                // The file's tags are not shown: the dialog gets no stream metadata.
                                showTrackInfoDialog(audioItem, TrackMetadata.empty());
                            }
                        };

                        // Asset tracks are opened from the app's assets, prefixed with the
                        // playlist folder when one is set: folder 'a' and URL 'b.mp3' open
                        // 'a/b.mp3'. Other tracks are fetched by URL.
                        if (audioItem.isAsset()) {
                            metadataTask = new AssetMetadataTask(listener);
                            try {
                                String file = audioItem.url;
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    file = folder + "/" + file;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(file);
                                metadataTask.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened, fetch state is cleared and, on
                                // the UI thread, the progress dialog is removed and an error
                                // naming the track is shown.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingInfoItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            String msg = Audio163056.this.getString(
                                                R.string.error_retrieving_track_info,
                                                audioItem.title);
                                            Toast.makeText(Audio163056.this, msg, Toast.LENGTH_LONG)
                                                .show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            metadataTask = new RemoteMetadataTask(listener);
                            metadataTask.execute(new String[] { audioItem.url });
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to fetch; only an error toast for
                    // 'this track' is posted.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                String msg = Audio163056.this.getString(
                                    R.string.error_retrieving_track_info,
                                    Audio163056.this.getString(R.string.this_track));
                                Toast.makeText(Audio163056.this, msg, Toast.LENGTH_LONG)
                                    .show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entry matching the saved shuffle mode, and below that the saved repeat
        // mode, each time the menu opens.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleSubMenuItem;

                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleSubMenuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    shuffleSubMenuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }


                if (shuffleSubMenuItem != null) {
                    shuffleSubMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch (repeatMode) {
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


                MenuItem repeatSubMenuItem = repeatSubMenu.findItem(id);
                if (repeatSubMenuItem != null) {
                    repeatSubMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        boolean permissionGranted;

        // Request codes 1, 2 and 3 are the sound types passed by requestStoragePermission; they
        // map to RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4), so
        // code 3 sets type 4.
        switch (requestCode) {
            case 1:
                permissionGranted =
                    ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED));

                if (permissionGranted) {
                    setAsRingtone(pendingPermissionItem, 1);
                }
                break;

            case 2:
                permissionGranted =
                    ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED));

                if (permissionGranted) {
                    setAsRingtone(pendingPermissionItem, 2);
                }
                break;

            case 3:
                permissionGranted =
                    ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED));

                if (permissionGranted) {
                    setAsRingtone(pendingPermissionItem, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }


        // The pending request is cleared for every request code, granted or not.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react to a return: a list the manager reports as EXPANDED is
        // expanded again, while a SAVED one is reloaded with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus listStatus = Audio163056_PlaylistManager.readStatus(this);
            if (listStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (listStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingInfoItem is saved only while a fetch is under way; onCreate reads its presence as
        // 'getting track info'.
        if (pendingInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);
        }

        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putInt("PendingPermissionType", pendingPermissionType);
        outState.putInt("PendingPermissionItem", pendingPermissionItem);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing; otherwise the last
        // value in trackInfoScrollY is left out of the bundle.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(PROGRESS_IS_WANTED, progressWanted);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);

        // Binding is requested once per start; serviceStarted is set before the connection arrives
        // so a second request is not made meanwhile. BIND_AUTO_CREATE creates the service if it is
        // not running.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Receivers are registered here and removed in onStop, so broadcasts are handled only
        // while the activity is started.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163056.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163056.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163056.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Usually runs before the service connects, leaving the seek bar disabled until
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            boolean working = Audio163056_PlaylistManager.isSavingOrExpanding(this);
            if (!working) {
                savePlaylist();
            }
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinds if bound or if a bind is pending, and clears both flags so the next onStart
        // binds again.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        // onServiceConnected starts the blinking again when paused.
        if (blinkRunner != null) {
            blinkRunner.stop();
            if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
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

        // View references are dropped so the next use looks them up again, and the refresh
        // progress is hidden.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int titleTextColor) {
        // -1 means no vibrant swatch; otherwise the control bar background takes it and it is kept
        // in toolbarColor.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

// FILE-LOCAL INTERNAL HELPERS
    private static String getEventName() {
        // Returns 'audio_event'.
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Sets toolbarThemeColor to the theme's primary colour when swatchColor is -1, or to the
     * swatch, and iconTintColor to the theme's inactive variant of it. Play, pause, skip and the
     * time texts take the full colour; shuffle and repeat take the inactive tint, which their
     * updaters override when a mode is on.
     */
    private final void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int contentThemeResId = ThemeUtils.getAttrResourceId(this, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.attr.toolbar_theme);
            if (contentThemeResId != 0) {
                this.toolbarThemeColor = ThemeUtils.getPrimaryColor(
                    ThemeUtils.getThemedContext(this, contentThemeResId));
            }
        }
        else {
            this.toolbarThemeColor = swatchColor;
        }
        this.iconTintColor = this.toolbarThemeColor;

        int contentThemeResId = ThemeUtils.getAttrResourceId(this, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.attr.toolbar_theme);
        if (contentThemeResId != 0) {
            this.iconTintColor = ThemeUtils.getInactiveColor(
                ThemeUtils.getThemedContext(this, contentThemeResId), toolbarThemeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.toolbarThemeColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.toolbarThemeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.toolbarThemeColor);
        }
    }

    private final void expandPlaylist() {
        // Ask the playlist manager to expand the playlist and save it afterwards.
        Intent audioIntent = new Intent(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163056.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio163056_PlaylistManager.class);

        // The manager is seeded with an empty playlist carrying the id, saved modes and activity
        // class; the intent names the four resource arrays to expand from and the file to save
        // into.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio163056/playlist_593566_417767_163056";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();

        Audio163056_PlaylistManager.setCurrentPlaylist(expander.build());
        audioIntent.putExtra(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio163056_track_files);
        audioIntent.putExtra(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio163056_track_titles);
        audioIntent.putExtra(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio163056_track_descriptions);
        audioIntent.putExtra(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio163056_track_types);
        audioIntent.putExtra(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
            "Audio163056_playlist.json");
        audioIntent.putExtra(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(audioIntent);

        // Progress shows until an EXPANDED or ERROR_EXPANDING broadcast hides it.
        showRefreshItem();
    }

    /**
     * Builds share text for one item: the title, then artist, album and year in parentheses for
     * those present, then the web address when the item has one. For title "T", artist "A", no
     * album and year "1999", the text is "T (A, 1999)". Without a title, only the uri is used. A
     * non-empty result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            if ((audioItem.title != null) &&
                    (audioItem.title.length() > 0)) {
                String artistText = audioItem.artist;
                String albumText = audioItem.album;
                String releaseText = audioItem.year;
                boolean hasArtist = (artistText != null) && (artistText.length() > 0);
                boolean hasAlbum = (albumText != null) && (albumText.length() > 0);
                boolean hasRelease = (releaseText != null) && (releaseText.length() > 0);

                text = audioItem.title;
                if (hasArtist || hasAlbum || hasRelease) {
                    text += " (";

                    if (hasArtist) {
                        text += artistText;

                        if (hasAlbum) {
                            text += ", " + albumText;
                        }

                        if (hasRelease) {
                            text += ", " + releaseText;
                        }
                    }
                    else if (hasAlbum) {
                        text += albumText;

                        if (hasRelease) {
                            text += ", " + releaseText;
                        }
                    }
                    else if (hasRelease) {
                        text += releaseText;
                    }

                    text += ")";
                }

                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += audioItem.url;
                }
            }
            else if ((audioItem.url != null) &&
                    (audioItem.url.length() > 0)) {
                text = audioItem.url;
            }
        }

        // An item that is null or has neither title nor URL gives an empty string, which callers
        // replace with the station text.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private final void requestStoragePermission(int type, int index) {
        // The request is recorded first so the permission result and the rationale dialog can find
        // it.
        pendingPermissionType = type;
        pendingPermissionItem = index;

        int permissionCheck = ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a confirmation dialog explains first; OK
            // asks for the permission with the type as request code, and cancel or dismissal drop
            // the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio163056.this,
                                        new String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingPermissionType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionItem = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                        }
                    });

            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            // Already granted: the type is mapped to RingtoneManager's constant and the sound is
            // set at once, then the pending request is cleared.
            switch (type) {
                case 1: // ringtone
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // notification sound
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // alarm sound
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    private final void savePlaybackPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible (-1);
            // refreshList scrolls back to it. The current track and playback state are written too
            // when a playlist exists.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // Write out the start of the saved audio list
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
     * Setting a sound requires mounted external storage, a playlist, a valid row, a non-live
     * track, and for ringtones a phone radio; each failure shows a toast. The work itself is done
     * by SetRingtoneService with the item, the playlist folder and the type.
     */
    private final void setAsRingtone(int index, int type) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                        intent.putExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE",
                            type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up once and keeps it; the blink runner only toggles the view once this
     * field is set.
     */
    private final void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Applies the mode to the service and the local list, updates the indicator, persists it under
     * REPEAT_MODE in the preferences file that loadRepeatMode reads, then toasts text if given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences sharedPrefs = getSharedPreferences(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
            Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Shuffling reorders the local list immediately. The service's list is shuffled too unless it
     * already has the same order as the local one, as when both are one instance, so one list is
     * not shuffled twice.
     */
    private final void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist savePlaylist = null;

        if (audioService != null) {
            savePlaylist = audioService.getPlaylist();
        }

        if (savePlaylist != null) {
            savePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (!((playlist != null) && savePlaylist.hasSameOrder(playlist))) {
                    savePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences sharedPrefs = getSharedPreferences(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
            Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    private final void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private final void setTrackTitle(String text) {
        // statusText is kept even when the title view is absent, so the text survives in saved
        // state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private final void showConfirmDialog(final String message,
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

    private final void showRefreshItem() {
        // Expanding the refresh item's action view shows progress; without the item yet,
        // progressWanted defers it to onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWanted = false;
        }
        else {
            progressWanted = true;
        }
    }

    private final void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            // One Toast is reused, so a new message replaces the one showing rather than queueing
            // behind it.
            if (lastToast == null) {
                lastToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (lastToast != null) {
                lastToast.setText(msg);
                lastToast.show();
            }
        }
    }

    /**
     * Called from the fetch listeners, possibly off the UI thread, so the work is posted to
     * uiHandler after fetch state is cleared. With metadata, the title gains the song title after
     * a blank line and the statistics section lists status, listeners, peak, maximum and bitrate;
     * artist, album and year are blanked. A live stream with no metadata is remembered in
     * lastBadHtml.
     */
    final void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata metadata) {
        metadataTask = null;
        pendingInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        boolean hasTitle = (metadata.getSongTitle().length() > 0);
                        trackInfoTitle =
                            (hasTitle ?
                                (audioItem.title + lineSeparator +
                                    lineSeparator + metadata.getSongTitle()) :
                                audioItem.title);

                        boolean online = (metadata.online != 0);
                        String statusLabel =
                            (online ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline));
                        trackInfoShoutcast =
                            statusLabel + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                    metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                    metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                    metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (audioItem.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())) {
                        lastBadHtml = audioItem.url;
                    }
                }
            });
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxCacheAgeMillis as the maximum
     * age; the outcome arrives as a LOADED or NOT_LOADED broadcast.
     */
    private final void startPlaylistLoad(long maxCacheAgeMillis) {
        Intent audioIntent = new Intent(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163056.PlaylistManager.action.LOAD", null,
            this, Audio163056_PlaylistManager.class);

        audioIntent.putExtra(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
            "Audio163056_playlist.json");
        audioIntent.putExtra(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxCacheAgeMillis);
        startService(audioIntent);
    }

    /**
     * The list index moves even when playback cannot start. Playback needs an item at that
     * position in the adapter and a service; the service then gets the list without autoplay and a
     * play intent for the position.
     */
    private final void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = (adapter != null ?
            (adapter.getItem(position)) :
            null);

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent audioServiceIntent = new Intent(
                audioService.getPlayAction(), null, this, audioService.getClass());
            audioServiceIntent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", position);
            startService(audioServiceIntent);

            // Clearing trackTitleView makes updateSeekBar look the view up again and set the
            // now-playing title.
            trackTitleView = null;

            if (serviceBound) {
                updateSeekBar();
            }
            else {
                // Unbound: the play intent doubles as the bind intent, and onServiceConnected
                // refreshes the controls.
                serviceStarted = true;
                bindService(audioServiceIntent, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Only the three RingtoneManager types are named; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Before API 23 the write-settings grant comes with installation, so true is returned; later
     * versions ask Settings.System.canWrite.
     */
    private final boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) : true);
    }

    /**
     * Records the request, then offers to open the system write-settings page for this package;
     * the answer comes back in onActivityResult with code 50. Negative or cancel drops the
     * request.
     */
    private final void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionItem = index;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse(
                                "package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                            Audio163056.this.startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
            });
    }

    /**
     * PHONE_TYPE_NONE means no phone radio; an absent TelephonyManager counts as having one.
     */
    private final boolean hasTelephony() {
        boolean result = false;

        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        else {
            result = true; // be permissive
        }

        return result;
    }

    private void updatePlayPauseButtons(boolean forceCheck) {
        // Exactly one of play and pause is visible: pause only when forceCheck is true and the
        // service holds this list, play otherwise.
        boolean isPlaying = (forceCheck && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility((isPlaying ? View.GONE : View.VISIBLE));
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility((isPlaying ? View.VISIBLE : View.GONE));
        }
    }

    /**
     * True only for a non-null URL differing from lastBadHtml; a null URL never starts a fetch.
     */
    private final boolean isNewBadHtml(String url) {
        boolean isNew = false;

        if (url != null) {
            isNew = (false == url.equals(lastBadHtml));
        }

        return isNew;
    }

    // True when the cache service has a file for this URL on storage.
    private final boolean isCachedFilePresent(String url) {
        return ((audioCacheService != null) && (url != null) && (url.length() > 0) &&
            new File(audioCacheService.getFilePath(url)).exists());
    }

    /**
     * 'Playing' here means the service holds a list matching this one; it says nothing about
     * whether audio is sounding.
     */
    private final boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null) &&
            playlist.matches(audioService.getPlaylist()));
    }

    // Hands the given playlist to the audio service, keeping the service's
    // current track and player state when it is playing a matching playlist.
    private final void syncServicePlaylist(Playlist newPlaylist) {
        // Works only with a service and a list. When the service's list is not the current
        // playlist field but matches the new one, the service's current track is carried over: its
        // index if it still points at the service's current item, else the item looked up in the
        // new list, then by URL. Example: service on index 2 whose current item sits at 5 in the
        // new list gives 5. A non-matching list returns without handing over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if ((currentTrack == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                                audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            currentTrack = newPlaylist.indexOf(currentAudioItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentAudioItem.url);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The service's playback state is copied whenever it has a list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; valueOf throws if a stored name is not a RepeatMode.
     * The fallbacks to the list, the service or OFF apply only when preferences are unavailable.
     */
    private final Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences sharedPrefs = getSharedPreferences(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
            Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                sharedPrefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private final Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences sharedPrefs = getSharedPreferences(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
            Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                sharedPrefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Creates the adapter on first use, passing this activity as context and both listeners, and
     * otherwise swaps in the current playlist; the saved scroll index is then restored.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio163056));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && (playlist != null) && (audioService != null)) {
                boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
                // A pending refresh starts track 0 when the service is stopped, or paused on
                // another list; either way the flag is cleared.
                boolean playRequested = audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying);
                if (playRequested) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The manager reads the list from its static slot, so setCurrentPlaylist must run before the
     * service is started.
     */
    private final void savePlaylist() {
        Intent audioPlayerIntent = new Intent(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163056.PlaylistManager.action.SAVE", null,
            this, Audio163056_PlaylistManager.class);
        audioPlayerIntent.putExtra(
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
            "Audio163056_playlist.json");
        Audio163056_PlaylistManager.setCurrentPlaylist(playlist);
        startService(audioPlayerIntent);
    }

    /**
     * progressWanted is cleared even without a menu item, so a later onCreateOptionsMenu does not
     * show progress.
     */
    private final void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWanted = false;
    }

    /**
     * Finds the seek bar again each call since onStop clears the field. It is enabled only while
     * the service holds this list; then the range is the track duration, position and times are
     * refreshed (-1 shown as 0:00), and polling is scheduled one second later while playing. A new
     * change listener is installed on every call.
     */
    private final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                }
                else {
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
                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                        // User drags always update the time label, but seek only while the service
                        // plays this list.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                boolean forceCheck = audioService.isPlaying();
                updatePlayPauseButtons(forceCheck);
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * SHUFFLE only recolours the current icon with the theme colour; any other mode restores the
     * shuffle icon with the inactive tint.
     */
    private final void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain icon, both ending in the theme
     * colour; OFF and others show the plain icon with the inactive tint.
     */
    private final void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this,
                        com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.attr.colorPrimary));
                    repeatImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

// FIELDS
    private int lastRotation = -1;

    /**
     * Set when a bind is requested and cleared in onStop; stops a second bind request before the
     * connection callback.
     */
    private boolean serviceStarted = false;

    private int toolbarThemeColor = -1 -  0x20000000;

    private int iconTintColor = -1 - 0x20000000;

    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * fetch listeners run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The current track-info fetch, or null when none runs; cleared on completion, failure, cancel
     * and destroy.
     */
    TrackInfoTask metadataTask;
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * URL of the last live stream whose fetch gave no metadata; written in a runnable posted to
     * the UI thread and saved in instance state.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending, and it is saved in
     * instance state.
     */
    AudioItem pendingInfoItem;
    /**
     * Texts shown by dialog 2, set by showTrackInfoDialog and restored after recreation together
     * with the dialog's scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Phase of the blink; each tick shows or hides the current time and flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Ticks while the service is paused on this list; stopped by Preparing, Stopped, Playing and
     * onStop with the time left visible.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second and stops rescheduling as soon as playback ends;
     * updateSeekBar starts it again.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio163056.this.progressRunner, 1000L);
                    }
                }
            }
        }
    };

// CONSTANTS
    private static final String GETTING_TRACK_INFO		= "GettingTrackInfo";
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; both sides must use the same
     * constant.
     */
    private static final String LAST_BAD_HTML			= "LastBad7Html";
    private static final String SHOWING_TRACK_INFO		= "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE		= "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM		= "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST		= "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR			= "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST	= "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION	= "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY		= "TrackInfoScrollY";
    private static final String PROGRESS_IS_WANTED		= "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION		= "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE	= "PlaylistIsExpandable";
    private static final String STATUS_TEXT				= "StatusText";
    /**
     * Replaced in onStart by the stored play mode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it.
     */
    private static AndromoActivity.ParentChecker sDefaultState = new AndromoActivity.ParentChecker();

    private Toast lastToast = null;
    /**
     * On connection stores the cache service and asks it to load its records from
     * Audio163056_cache.dat; disconnection clears the bound flag and the adapter holder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.requestLoad("Audio163056_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistAdapterHolder = null;
        }
    };

    /**
     * Last vibrant swatch colour applied to the control bar background.
     */
    private int toolbarColor;
    private static boolean firstLaunch = true;
}
