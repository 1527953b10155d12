/*
 * Runs the screen for one audio playlist. It builds the playlist, or loads it in the background,
 * shows it in a RecyclerView and drives playback by sending intents to a bound AudioService.
 * Results come back as broadcasts: AudioServiceReceiver updates the title, seek bar, times and
 * buttons, and PlaylistManagerReceiver swaps in playlists that Audio163059_PlaylistManager has
 * loaded or expanded. The activity's playlist and the service's playlist are compared with
 * matches(), and most controls steer the service only when the two match. Shuffle and repeat modes
 * persist in shared preferences, and service binding and receivers live between onStart and
 * onStop.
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
 * The activity is the click listener for the music control buttons and the adapter's item and
 * context-menu listener. Row taps arrive in onItemClick with the row index, and long-presses
 * arrive in onCreateContextMenu(ContextMenu, int), which puts that index into each menu item's id.
 */
public class Audio163059 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {

    /**
     * One checker is shared by every instance of the screen; isParentReachable asks it about the
     * key "material" together with this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background pass that brings the cache service's records for this playlist in line with the
     * files on disk and with what the player service is doing. The activity field must be set
     * before execute, because doInBackground reads it without a null check. The Boolean result
     * says whether any record changed, and only a changed pass redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio163059 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            AudioItem currentItem;
            boolean sameService;
            boolean changed = false;
            // Until both the playlist and the cache service exist, nothing is reconciled, changed
            // stays false and onPostExecute leaves the list alone.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When the cache setting is off, the file check below is skipped, so exists stays
                // false and every record marked downloaded is reset to not downloaded.
                boolean deleteEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The service's current item counts only when the service holds a playlist
                    // matching this one; otherwise rows are compared with AudioItem.empty(), and
                    // sameService alone keeps the later branches from treating any row as the
                    // playing one.
                    sameService = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (sameService) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    int index = 0;
                    // isCancelled is checked before each index, so the cancel(true) in onStop ends
                    // the pass between items; records already changed by then stay changed.
                    while (index < size) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            boolean isLastPlayedItem;
                            String uri = item.url;
                            isLastPlayedItem = item.matches(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    // The file path is only built for a non-empty uri; a null or
                                    // empty uri leaves exists false and the record is marked not
                                    // downloaded.
                                    if (deleteEnabled && activity.audioCacheService != null && uri != null && uri.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(uri));
                                        if (file.exists()) {
                                            exists = true;
                                        }
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED record is sent to download again when auto download is
                                // on, but only for cacheable items that are not live streams; the
                                // two false flags match the plain download that context group 12
                                // starts.
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                } else {
                                    // A record left in PLAYING or STREAMING is reset to STOPPED
                                    // unless the service is on this playlist and this row is its
                                    // current item, so a state from an earlier track does not
                                    // linger on its row.
                                    if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!sameService || !isLastPlayedItem)) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item then gets its live state, streaming,
                            // playing or paused, whether or not the cache held a record for it
                            // before; a stopped service writes nothing here.
                            if (sameService && isLastPlayedItem) {
                                if (activity.audioService.isPlaying()) {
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
                        ++index;
                    }
                } else {
                    // Without a bound player only the downloaded flags are checked; playback
                    // states are left as they are, since there is no current item to compare them
                    // with.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (deleteEnabled && activity.audioCacheService != null && uri != null && uri.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(uri));
                                        if (file.exists()) {
                                            exists = true;
                                        }
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }
            // The boolean is boxed into the Object result, which onPostExecute unboxes back to a
            // Boolean.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            // A cancelled pass never touches the list, and a pass that changed nothing skips the
            // full rebind of every row.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Connection to AudioService. onStart binds with it, playTrack binds with it when not yet
     * bound, and onStop unbinds it. When the service connects, this decides which playlist object
     * the screen and the service share.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over a reference to the service instance, so the calls below go
            // straight to the service object instead of through intents.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused stops the blink timer, the same as the Paused case
            // in AudioServiceReceiver.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches ours replaces our object, so the
                // screen and the service share one current index and playback state; a non-empty
                // one that does not match is left alone and this screen stays apart from playback.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Switch to the service's playlist and hand it to the adapter
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A missing or empty service playlist is replaced by ours, with the start
                    // index reset and autoplay switched off.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A play request made before binding finished is carried out now, from the first
                // track, and then cleared.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Both indicators are drawn from the stored preferences, which getShuffleMode and
            // getRepeatMode read first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps the old object until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it stores the service and asks it to load the
     * records kept in CACHE_FILE_NAME. Code that reads audioCacheService checks it for null and,
     * in the context menu, falls back to intents sent to AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.requestLoad(CACHE_FILE_NAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible, so two runs make one blink.
     * Nothing happens until setCurrentTime has looked the view up; blinkOn only changes once the
     * view exists.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
     * Created with the activity, so posted runnables run on the thread that built the activity. It
     * defers dialog removal, toasts and the track info display until the current callback returns.
     */
    private final Handler handler = new Handler();
    private boolean serviceBound = false;
    /**
     * Set on cache service connect and cleared on disconnect.
     */
    private boolean cacheServiceBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Only the cache disconnect callback writes this; it is cleared there together with
     * cacheServiceBound.
     */
    private CacheHandle cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text given to setTrackTitle. It is saved in the bundle and restored in onCreate,
     * and the stopped-state handlers compare it with the no_track string before clearing the
     * title.
     */
    private String statusText;
    /**
     * Replaced in onStart by the play mode stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * -1 until onCreate asks ThemeHelper; the share actions use the theme name at this index when
     * they have no other text.
     */
    int themeIndex = -1;
    /**
     * Replaced in applyToolbarTheme by a palette color or the toolbar theme's primary color; it
     * keeps this initial value only when no swatch is given and the toolbar_theme attribute
     * resolves to 0.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * True from the moment a bind is requested until onStop, so a second onStart before
     * onServiceConnected does not bind again; onStop unbinds when either this or serviceBound is
     * set.
     */
    private boolean bindRequested = false;
    /**
     * Toggled by each blinkTimer run to decide whether the next run shows or hides the current
     * time.
     */
    private boolean blinkOn = false;

    /**
     * These flags gate both the context menu entries in onCreateContextMenu and the matching
     * branches of onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu shows the share item as an always-visible action with its
     * icon; when false, the item is removed from the menu.
     */
    private boolean shareActionVisible = true;

    /**
     * Bundle key for lastBadHtml, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String LAST_BAD_HTML_BUNDLE_KEY = "LastBad7Html";

    /**
     * Private preferences file holding the shuffle and repeat modes under the two keys below, so
     * the modes survive restarts and apply to every playlist this screen loads.
     */
    private static final String AUDIO_PREFERENCES_NAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity";
    private static final String PLAYLIST_MODE_PREFERENCES_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREFERENCES_KEY = "REPEAT_MODE";

    /**
     * Passed to the playlist manager on load, save and expand, so all three act on the same stored
     * playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Audio163059_playlist.json";
    /**
     * Handed to the cache service when it connects, naming the file its records are loaded from.
     */
    private static final String CACHE_FILE_NAME = "Audio163059_cache.dat";

    private static boolean autoPlayEnabled = true;

    /**
     * Ids for the managed dialogs: 3 is the progress dialog while metadata is fetched, 2 is the
     * dialog that shows the result.
     */
    private static final int GET_TRACK_INFO_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * Sent with the start intent in onStart and used as the default when STATE_CHANGED carries no
     * player type.
     */
    private static final int DEFAULT_PLAYER_TYPE = 0;

    /**
     * Group ids for the context menu entries that onCreateContextMenu adds; the item id holds the
     * row index, and onContextItemSelected picks the action by group.
     */
    private static final int CONTEXT_RINGTONE_GROUP = 1;
    private static final int CONTEXT_NOTIFICATION_SOUND_GROUP = 2;
    private static final int CONTEXT_ALARM_SOUND_GROUP = 3;
    private static final int CONTEXT_SHARE_GROUP = 4;
    private static final int CONTEXT_TRACK_INFO_GROUP = 6;

    /**
     * Request code for the system write-settings screen; it is kept apart from the storage
     * permission request codes 1 to 3, which are the ringtone menu types.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and dropped in onStop so a running pass stops with the screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 means nothing is pending. The pair carries a ringtone choice across the permission
     * dialog, the system settings screen and activity recreation, where onSaveInstanceState stores
     * it.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Takes a menu type (1 ringtone, 2 notification, 3 alarm) and a row index. With storage
     * permission already granted it maps 1 and 2 to themselves and 3 to 4 for setRingtone and
     * clears the pending pair; without it the pair stays pending until onRequestPermissionsResult.
     * Example: alarm on row 5 with permission granted calls setRingtone(5, 4).
     */
    private void setRingtoneWithPermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the user first confirms through
            // showConfirmDialog; otherwise the request goes out at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The request code is the pending menu type, so
                            // onRequestPermissionsResult can tell which tone to set; the pending
                            // pair stays in place until that callback clears it.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission
                                ActivityCompat.requestPermissions(Audio163059.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            // Neutral is not one of the buttons showConfirmDialog adds, so in
                            // practice the default branch and negative both just drop the pending
                            // choice.
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog with back or by tapping outside also drops the
                        // pending choice, so a later permission result does not act on it.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, dialogClickListener, cancelListener);
            } else {
                // Same request code scheme as the confirmed path: 1, 2 or 3 comes back in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // No need to request the permission because it's already granted
            switch (ringtoneType) {
                // An unknown type sets nothing but still clears the pending pair below.
                default:
                    break;

                case 1:
                    setRingtone(index, 1);
                    break;

                case 2:
                    setRingtone(index, 2);
                    break;

                case 3:
                    setRingtone(index, 4);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent screen can be reached from here, keyed by
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Receives the playlist manager's broadcasts while the activity is started. Loaded and
     * expanded playlists are not carried in the intent; they are read from
     * Audio163059_PlaylistManager.getCurrentPlaylist(). A missing playlist leads to expansion, and
     * an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163059.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                Playlist playlistFromService;
                boolean usingServicePlaylist;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                usingServicePlaylist = true;
                // The && binds tighter than ||: the service keeps using our list only when it
                // exists and its playlist is null or matches the playlist we held before this
                // broadcast, which is read before the field is replaced.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    usingServicePlaylist = false;
                }

                // The stored modes win over whatever modes the loaded file held, so the user's
                // current shuffle and repeat settings carry over.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                playlistFromService = Audio163059_PlaylistManager.getCurrentPlaylist();
                if (playlistFromService != null) {
                    playlist = playlistFromService;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing before refreshList lets the service's current track index be carried
                    // into the new list before the rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved back with the current modes applied.
                    savePlaylist();

                    if (usingServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // After the swap the seek bar is reset against the new list, and a paused
                    // service stops the blink timer as on connect.
                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.stop();
                                }
                            }
                        }
                    }
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No stored playlist could be used, so the list is rebuilt from the resource
                // arrays; the result returns as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163059.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                Playlist playlistFromService;
                boolean usingServicePlaylist;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                usingServicePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    usingServicePlaylist = false;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                playlistFromService = Audio163059_PlaylistManager.getCurrentPlaylist();
                if (playlistFromService != null) {
                    playlist = playlistFromService;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // This branch does not call savePlaylist, because expandPlaylist asks the
                    // manager to save after expanding.
                    if (usingServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops even when the manager published no playlist.
                stopRefreshAnimation();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163059.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {

            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163059.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                final String statusStringValue = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if (statusStringValue != null) {
                    // valueOf needs an exact PlaylistStatus name; any other extra value throws
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStringValue);
                    switch (status) {
                        // Only an expansion error has a visible effect: the refresh spinner stops;
                        // other statuses are ignored.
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

    /**
     * Receives the two result actions of SetRingtoneService while the activity is started; neither
     * action changes any state in this class.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {

            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(intentAction)) {

            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing a playlist that matches ours, so
     * playback started from another screen never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (isPlayingThisPlaylist()) {

                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(intentAction)) {
                    AudioService.PlaybackState newState;
                    String stateString = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", DEFAULT_PLAYER_TYPE);

                    // The STATE extra must be present and hold a PlaybackState name; valueOf
                    // throws on null or on any other string.
                    newState = AudioService.PlaybackState.valueOf(stateString);
                    switch (newState) {
                        // A new track is starting: the title comes from the service, the pause
                        // button replaces play, the time label starts blinking and progress resets
                        // to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // updateSeekBar reads the duration and position again and restarts the
                        // one-second progress updater.
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            break;

                        // Pause swaps the buttons back and stops the blink timer.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                            break;

                        case Stopped:
                            // onStop drops the cached seek bar, so it is looked up again before
                            // its progress is reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // The title is cleared on stop unless it already shows the no_track
                            // string, which stays visible.
                            if (statusText != null) {
                                if (!(statusText.equals(getString(R.string.no_track)))) {
                                    setTrackTitle("");
                                }
                            }
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws all rows so each row's play-state marker follows
                    // the service; recyclerView is expected to exist, as onCreate sets it.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    // The position is in the same units as the seek bar's maximum, which
                    // updateSeekBar sets from the service's duration; TimeFormatter turns it into
                    // the elapsed label.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        String elapsed = TimeFormatter.format(seekPosition);
                        setCurrentTime(elapsed);
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    String nowPlaying = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    // Non-empty text is shown, except that a stopped service blanks it unless the
                    // title currently reads no_track; empty or missing text becomes the no_track
                    // string.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null) {
                            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                            if (playbackState == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!(statusText.equals(getString(R.string.no_track)))) {
                                        nowPlaying = "";
                                    }
                                }
                            }
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(intentAction)) {

                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(intentAction)) {
                    // An error message takes the title slot and, through setTrackTitle, becomes
                    // statusText, so it is restored after recreation.
                    String message = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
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
     * Wires up the controls, restores dialog and permission state from the bundle, then gets a
     * playlist in one of three ways: a background load through the manager, a synchronous build
     * from resources, or, when the manager is already loading, waiting for its broadcast once
     * onStart registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean gettingTrackInfo;
        boolean useDelay;
        ImageButton ib;
        Display display;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio163059_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Setting NO_ID as the inflated id leaves the inflated root with the id from its own
            // layout, which onToolbarSwatchReady relies on when it looks up R.id.music_controls as
            // a LinearLayout.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view the stub is hidden, and the null checks below leave the
            // missing buttons unwired.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Find buttons and link to events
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

        ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // Set up RecyclerView
        gettingTrackInfo = false;
        // The layout must contain R.id.recycler, since it is used without a null check here and in
        // later list refreshes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeIndex is read once; share text falls back to this theme's name.
        if (themeIndex == -1) {
            themeIndex = ThemeHelper.getThemeId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_BUNDLE_KEY);
            pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            gettingTrackInfo = false;
            // A saved item means a metadata fetch was running when the activity was destroyed;
            // here it only affects the load delay chosen below.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown right away instead of waiting for the service to broadcast
            // it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingAutoPlay = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file in the
        // background, and any other playlist is built here from the resource arrays.
        if (!(Audio163059_PlaylistManager.isLoading(this))) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio163059_track_types, R.array.Audio163059_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The stored playlist may be up to 24 hours old (86,400,000 ms) in the normal
                // case; when a track info dialog is showing or being fetched, the max age passed
                // is 0.
                if (!showingTrackInfo && !gettingTrackInfo) {
                    useDelay = true;
                } else {
                    useDelay = false;
                }
                loadPlaylist(useDelay ? 86400000L : 0L);
            } else {
                // A playlist that cannot be expanded is built in memory from the four resource
                // arrays, using the same id and stored modes as expandPlaylist, and is never
                // loaded from or saved to the file.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio163059/playlist_593566_417767_163059";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio163059_track_files, R.array.Audio163059_track_titles, R.array.Audio163059_track_descriptions, R.array.Audio163059_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }
        } else {
            // With the manager already busy, the expandable flag is only recomputed on a fresh
            // start; after recreation it comes from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio163059_track_types, R.array.Audio163059_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion that is still running shows the refresh spinner again; if the menu is
            // not built yet, startRefreshAnimation defers it.
            if (Audio163059_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adView);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The rotation at creation time is kept in displayRotation.
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme there is no palette color yet, so the toolbar theme's primary
        // color is used.
        int color = -1;
        applyToolbarTheme(color);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; the metadata progress
     * dialog is removed after every fetch, so it is rebuilt each time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        ProgressDialog progressDialog;
        DialogInterface.OnCancelListener cancelListener;

        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);

                // Both OK and cancel clear showingTrackInfo, so later prepares skip filling and
                // the next onCreate may use the delayed load.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case GET_TRACK_INFO_DIALOG:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog aborts the fetch and forgets the item; the dialog
                // is removed only when a task was running.
                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                };

                progressDialog.setOnCancelListener(cancelListener);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, also for a reused dialog, so the content always reflects the
        // current fields.
        super.onPrepareDialog(id, dialog);

        View view;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Fields are only written into the view while showingTrackInfo is set, which
                // showTrackInfo does just before showing.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleLabel = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleLabel != null) {
                            // An empty or missing title shows the track_has_no_title string
                            // instead of a blank line.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleLabel.setText(trackInfoTitle);
                            } else {
                                titleLabel.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // Each section's heading, divider line and label are shown or hidden
                        // together according to whether its text is non-empty; showTrackInfo sets
                        // artist, album and year to empty, so on that path those three sections
                        // stay hidden.
                        view = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistLabel = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistLabel != null) {
                                artistLabel.setText(trackInfoArtist);
                                artistLabel.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistLabel != null) {
                                artistLabel.setVisibility(View.GONE);
                            }
                        }

                        view = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumLabel = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumLabel != null) {
                                albumLabel.setText(trackInfoAlbum);
                                albumLabel.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumLabel != null) {
                                albumLabel.setVisibility(View.GONE);
                            }
                        }

                        view = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearLabel = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearLabel != null) {
                                yearLabel.setText(trackInfoYear);
                                yearLabel.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearLabel != null) {
                                yearLabel.setVisibility(View.GONE);
                            }
                        }

                        view = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastLabel = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLabel != null) {
                                shoutcastLabel.setText(trackInfoShoutcast);
                                shoutcastLabel.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastLabel != null) {
                                shoutcastLabel.setVisibility(View.GONE);
                            }
                        }

                        view = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionLabel = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLabel != null) {
                                descriptionLabel.setText(trackInfoDescription);
                                descriptionLabel.setVisibility(View.VISIBLE);

                                // The saved scroll offset is applied in a posted runnable, after
                                // the dialog has laid out the text, so the scroll has a height to
                                // move within.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionLabel != null) {
                                descriptionLabel.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case GET_TRACK_INFO_DIALOG:
                // trackInfoItem is set by the context menu or restored from the bundle; its type
                // decides between a stream metadata fetch and a file or asset lookup.
                AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Only a url different from lastBadHtml is fetched; a url that last
                        // produced a bad page goes straight to the dialog with empty metadata.
                        if (isNewHtml(item.url)) {
                            trackInfoItem = item;
                            final AudioItem passItem = item;
                            MetadataFetchTask.DownloadListener fetchHandler = new MetadataFetchTask.DownloadListener() {
                                // Set by onError and read in onMetadataLoaded, so each fetch gets
                                // its own listener and its own flag.
                                boolean badHTML = false;

                                // An unreachable server or an empty page is not treated as bad:
                                // lastBadHtml is cleared. A page that doesn't parse, or an HTTP
                                // error, is bad, and its url is recorded. The task reports the
                                // error before the metadata.
                                @Override
                                public final void onError(String url, int code) {
                                    badHTML = code == MetadataFetchTask.ERROR_BAD_PAGE || code == MetadataFetchTask.ERROR_HTTP;
                                }

                                @Override
                                public final void onMetadataLoaded(TrackMetadata trackMetadata) {
                                    if (!badHTML) {
                                        lastBadHtml = "";
                                    } else {
                                        lastBadHtml = passItem.url;
                                    }

                                    showTrackInfo(passItem, trackMetadata);
                                }
                            };
                            // The task is kept in trackInfoTask so the progress dialog's cancel
                            // and onDestroy can stop it.
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(fetchHandler);
                            trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(new String[]{item.url});
                        } else {
                            TrackMetadata trackMetadata = TrackMetadata.empty();
                            showTrackInfo(item, trackMetadata);
                        }
                    } else {
                        // Display description and other metadata for a local file
                        trackInfoItem = item;
                        final AudioItem passItem = item;
                        final TrackInfoListener infoHandler = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(TrackInfo info) {
                                // The file's tags are not shown: the dialog gets no stream metadata.
                                showTrackInfo(passItem, TrackMetadata.empty());
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(infoHandler);
                            trackInfoTask = assetMetadataTask;

                            try {
                                String assetPath = item.url;
                                String folder = playlist.folder;
                                // A non-empty playlist folder prefixes the asset name; for example
                                // folder "audio" and url "track.mp3" open the asset
                                // "audio/track.mp3".
                                if (folder != null && !("".equals(folder))) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                // The AsyncTask takes its input as varargs, so the single
                                // descriptor is wrapped in a one-element array.
                                AssetFileDescriptor[] descriptors = new AssetFileDescriptor[1];
                                descriptors[0] = getAssets().openFd(assetPath);
                                assetMetadataTask.execute(descriptors);
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            infoHandler.onTrackInfo(null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are neither live streams nor assets are passed by url to
                            // RemoteMetadataTask.
                            RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(infoHandler);
                            trackInfoTask = remoteMetadataTask;
                            remoteMetadataTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no item the dialog is removed and a toast shown from a posted runnable,
                    // after the current showDialog call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG);

                                showToast(getString(R.string.error_could_not_get_selected_item));
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is shown, the share item is pinned to the toolbar with its icon; otherwise
        // it is taken out of the menu.
        if (shareActionVisible) {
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

        // The refresh item exists only for expandable playlists; if an expansion asked for the
        // spinner before the menu existed, it starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and menu to finish setting up the toolbar menu.
        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id;
        MenuItem item;
        SubMenu subMenu;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                // The stored repeat mode checks its radio entry; an unexpected value checks "off".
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
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running metadata task is cancelled so it does not report to a destroyed activity, and
        // the blink timer is stopped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and playlist cursor are stored on every pause; retainingInstance is
        // set again only by onRetainCustomNonConfigurationInstance.
        savePlaylistPosition();
        retainingInstance = false;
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Only an unfinished fetch is saved; onCreate uses its presence to pick the load delay.
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        bundle.putString(LAST_BAD_HTML_BUNDLE_KEY, lastBadHtml);
        bundle.putInt("PendingRingtoneType", pendingRingtoneType);
        bundle.putInt("PendingTrackIndex", pendingTrackIndex);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing, otherwise the last
        // stored offset is saved.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // The bundle keys here must match the ones onCreate reads back.
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        IntentFilter filter;

        super.onStart();

        // The play mode is read on every start, so a change made elsewhere applies when the user
        // returns.
        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent serviceIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
                serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", DEFAULT_PLAYER_TYPE);
                // BIND_AUTO_CREATE creates the service if it is not running; the intent also
                // carries the start action and the default player type.
                bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
            }
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so start and stop stay paired.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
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
            filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163059.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163059.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163059.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, filter);
            }
        }

        // The seek bar is refreshed now; if the service is not bound yet, onServiceConnected
        // refreshes it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable) {
            if (!Audio163059_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that was requested but not yet connected, and both flags
        // are reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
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

        // The cached title view and seek bar are dropped so the next use looks them up afresh.
        trackTitleView = null;
        seekBar = null;

        // The spinner stops when the screen is hidden; onCreate starts it again if the manager is
        // still expanding.
        stopRefreshAnimation();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean consumed;

        consumed = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                consumed = true;
                // This item always shows the no_current_track toast and does not move the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                consumed = true;
                // The scroll position is stored before the playlist is rebuilt from resources.
                savePlaylistPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            // Shuffle choices are not marked consumed, so the base class also sees them after the
            // mode is changed.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat choices are consumed only when a playlist exists; without one, the mode is
            // not set and the base class handles the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.stop:
                consumed = true;
                if (audioService != null) {
                    // Stopping goes through an intent to the service rather than a direct call,
                    // like the pause and play controls.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.share:
                consumed = true;

                String shareText = "";
                // The service's now-playing text is preferred unless it is the no_track string,
                // and a remote track's url follows after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!(title.equals(getString(R.string.no_track)))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (item.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += item.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(item);
                }

                if (shareText.length() == 0) {
                    // When nothing else produced text, the share says the user is listening to the
                    // theme's name.
                    shareText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;

            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Refreshes the seek bar and elapsed time from the service position once a second, reposting
     * itself only while the service reports playing, so pause or stop ends the loop until
     * updateSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition;
                    String message;

                    seekPosition = audioService.getPosition();
                    // -1 means the service has no position yet; the label then shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);

                        message = TimeFormatter.format(seekPosition);
                        setCurrentTime(message);
                    } else {
                        seekBar.setProgress(seekPosition);

                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View view) {
        int id;
        int position;
        Playlist.ShuffleMode newMode;

        if (view != null) {
            id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Pressing play hands our playlist to the service and asks for our current
                    // index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    position = 0;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only our own cursor moves and the rows are redrawn, and nothing starts
                // playing.
                if (isPlayingThisPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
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
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        // The advance is marked MANUAL, as a user step rather than the end of a
                        // track.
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
                String release;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The button toggles between SEQUENTIAL and SHUFFLE, and the toast text reflects
                // the new mode.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    release = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    release = getString(R.string.audio_shuffle_is_off);
                }
                setPlaylistMode(newMode, release);
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // toasting each new mode.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                switch (oldRepeatMode) {
                    default:
                        break;

                    case OFF:
                        String messageOff = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, messageOff);
                        break;

                    case ONE_TRACK:
                        String messageSingle = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, messageSingle);
                        break;

                    case ALL_TRACKS:
                        String messageAll = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, messageAll);
                        break;
                }
            }
        }
    }

    /**
     * The manager service reads the playlist file named by PLAYLIST_FILENAME and accepts it only
     * if it is younger than the given age in milliseconds; it answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163059.PlaylistManager.action.LOAD", null, this, Audio163059_PlaylistManager.class);
        loadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163059.PlaylistManager.action.SAVE", null, this, Audio163059_PlaylistManager.class);
        saveIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is handed over through the manager's static setter before the intent
        // starts, since the intent carries only the file name.
        Audio163059_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163059.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio163059_PlaylistManager.class);

        // Only the id, source, modes and class name are set here; the manager fills in the tracks
        // from the four resource ids in the intent.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio163059/playlist_593566_417767_163059";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Playlist expandablePlaylist = playlistExpander.build();
        Audio163059_PlaylistManager.setCurrentPlaylist(expandablePlaylist);

        expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163059_track_files);
        expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163059_track_titles);
        expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163059_track_descriptions);
        expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163059_track_types);
        expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves the expanded list itself, so the PLAYLIST_EXPANDED handler does not
        // save again.
        expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        AudioItem item;

        // An invalid index or missing playlist leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for an existing item; a null item gets the generic
                // header and no info entry.
                menu.add(CONTEXT_TRACK_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with phone hardware, as hasPhoneService
            // reports.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(CONTEXT_RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_NOTIFICATION_SOUND_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_ALARM_SOUND_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(CONTEXT_SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        AudioItem item;
        boolean consumed;

        // Each entry's id is the row index; -1 is not a row, so such items go to the base class.
        if (index != -1) {
            int group = menuItem.getGroupId();
            switch (group) {
                default:
                    // Unknown groups return the base class result directly, without setting
                    // consumed.
                    return super.onContextItemSelected(menuItem);

                // Groups 11 to 19 are not added by onCreateContextMenu and are handled here
                // by number, so the group constants above must not reuse them.
                case 14:
                    // Groups 14 and 15 both play the row.
                    playTrack(index);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(index);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;

                case 17:
                    // Stop only acts when the service holds this playlist and the row is its
                    // current track.
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean restarted;
                        // On the playing row the service seeks to 0 and the cached progress is
                        // reset; on any other row only the cached progress is reset, which needs
                        // the cache service. The rows are redrawn only when one of these ran.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            restarted = true;
                        } else if (audioCacheService != null) {
                            // Not the playing track; reset its cached position
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            restarted = true;
                        } else {
                            restarted = false;
                        }

                        if (restarted) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 16:
                    // Pause, like stop, only acts on the row the service is playing from this
                    // playlist.
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling a download needs a bound cache service; with none, nothing
                    // happens.
                    if (playlist != null && audioCacheService != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.url);
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            // Downloads are only started for cacheable items that are not live
                            // streams; without a bound cache service an intent to
                            // AudioCacheService does the same work.
                            if (item.isCacheable()) {
                                if (!(item.type.isLiveStream())) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item.url, false, false);
                                    } else {
                                        Intent downloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", item.url);
                                        downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            if (item.isCacheable()) {
                                if (!(item.type.isLiveStream())) {
                                    if (audioCacheService != null) {
                                        // This download passes true as its third flag and, on the
                                        // intent path, AUTOPLAY true, unlike group 12.
                                        audioCacheService.download(item.url, false, true);
                                    } else {
                                        Intent downloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", item.url);
                                        downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                                        startService(downloadIntent);
                                    }

                                    getEventPrefix();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                // The cached copy is deleted directly or, without a bound cache
                                // service, by intent.
                                audioCacheService.deleteItem(item.url);
                            } else {
                                Intent deleteIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", item.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                case CONTEXT_RINGTONE_GROUP:
                    if (ringtoneMenuEnabled) {
                        // System write-settings permission comes first; once it is held, the
                        // storage permission check follows in setRingtoneWithPermission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsThenSet(1, index);
                        }
                    }
                    break;

                case CONTEXT_NOTIFICATION_SOUND_GROUP:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsThenSet(2, index);
                        }
                    }
                    break;

                case CONTEXT_ALARM_SOUND_GROUP:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsThenSet(3, index);
                        }
                    }
                    break;

                case CONTEXT_SHARE_GROUP:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        String message;
                        if (playlist != null) {
                            item = playlist.getItem(index);
                            if (item != null) {
                                // The share text is built from the row's item, with the theme name
                                // as fallback when it is empty.
                                String shareText = buildNowPlayingText(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case CONTEXT_TRACK_INFO_GROUP:
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            item.type.isLiveStream();
                            // The chosen item is stored first, because the GET_TRACK_INFO_DIALOG
                            // prepare step reads it to decide which fetch to run.
                            trackInfoItem = item;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
            }
            // Every handled group counts as consumed, even when its guards let nothing happen.
            consumed = true;
        } else {
            consumed = super.onContextItemSelected(menuItem);
        }

        return consumed;
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void setContentView() {
        // The base class calls this to supply the layout, which must hold the stub, list and
        // control ids used in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int matchingTextColor) {
        // -1 means no palette color was found; the controls' background is then left as it is, but
        // the text color is still applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(matchingTextColor);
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio163059_activity_title);
    }

    private static String getEventPrefix() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int i) {
        // Negative positions are ignored; any other row plays at once.
        if (i >= 0) {
            playTrack(i);
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;

        if (audioService != null) {
            if (playlist != null) {
                // Matching is by Playlist.matches, not object identity, so a loaded copy of the
                // same playlist counts as this one.
                if (playlist.matches(audioService.getPlaylist())) {
                    isPlaying = true;
                }
            }
        }

        return isPlaying;
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as both listeners; later refreshes
            // only swap its playlist.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio163059);
                recyclerView.setAdapter(playlistAdapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // The first fully visible row stored by savePlaylistPosition is scrolled to, or
                // row 0 if none was stored.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingAutoPlay) {
                if (playlist != null) {
                    if (audioService != null) {
                        boolean isSame = playlist.matches(audioService.getPlaylist());
                        // The && binds first: autoplay starts the first track when the service is
                        // stopped, or when it is paused on another playlist. The request is
                        // cleared once a service exists, whether or not it played.
                        if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                            playTrack(0);
                        }
                        pendingAutoPlay = false;
                    }
                }
            }
        }
    }

    // Hands the newly loaded playlist to the service, keeping the current track position where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // equals spots the same object shared already; matches accepts a different copy of
                // the same playlist. A service list that neither equals nor matches makes the
                // method return before handing anything over.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the service's
                    // current item; otherwise the item is looked up in the new list, first as the
                    // same item, then by url. Example: service index 3 but the item sits at 5 in
                    // the new list gives 5.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentTrack.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state whenever the service had a list,
                // matched or shared.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // When the service had no list, the new one is handed over without any index sync.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateSeekBar() {
        // The view is looked up again on each call, because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service holds this playlist; otherwise it is
            // disabled and left unchanged.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The maximum is the service's duration, so progress values from the service
                    // and from the user share one scale.
                    seekBar.setMax(audioService.getDuration());

                    // With no title view cached, as after onStop or playTrack, the service's
                    // now-playing text is shown again.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);

                        String elapsed = TimeFormatter.format(seekPosition);
                        setCurrentTime(elapsed);
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String total = TimeFormatter.format(duration);
                        setTotalTime(total);
                    } else {
                        setTotalTime("0:00");
                    }

                    // The once-per-second updater is posted only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call; user drags seek the service only while
                // it holds this playlist, but the elapsed label follows the thumb whenever a
                // service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                String elapsed = TimeFormatter.format(progress);
                                setCurrentTime(elapsed);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons are set from the service's playing state, which
                // updatePlayPauseButtons combines with the playlist match.
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences;
        Playlist.RepeatMode repeatMode;

        repeatMode = null;
        preferences = getSharedPreferences(AUDIO_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            // valueOf never returns null, so the fallbacks below apply only when the preferences
            // object is null; a stored name that is not a RepeatMode throws.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_PREFERENCES_KEY, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences;
        Playlist.ShuffleMode shuffleMode;

        shuffleMode = null;
        preferences = getSharedPreferences(AUDIO_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            // Same order as getRepeatMode: stored preference first with SEQUENTIAL as default,
            // then playlist, then service, then SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE_PREFERENCES_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After coming back, an expandable playlist refreshes ads and follows the manager's last
        // status: EXPANDED is expanded again, SAVED is reloaded with the 24-hour age, and other
        // statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio163059_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    private void savePlaylistPosition() {
        int firstVisibleItemPosition;
        SharedPreferences preferences;

        if (layoutManager != null) {
            // -1, when no row is fully visible, is stored as 0.
            firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == -1) {
                firstVisibleItemPosition = 0;
            }

            preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    if (playlist != null) {
                        // Besides the scroll row, the playlist's playback state name and current
                        // index are stored in the activity's own preferences.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept through a configuration change; onPause clears the
        // mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private String getRingtoneTypeName(int type) {
        String typeName = null;

        // Accepts 1, 2 and 4, the types setRingtone receives; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;

            case 2:
                typeName = getString(R.string.notification_sound);
                break;

            case 4:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    private void setTrackTitle(String text) {
        // The text is stored even when the view is missing, so it can still be saved and restored.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        // The view is looked up once and kept; a missing view makes the call do nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void applyToolbarTheme(int swatchColor) {
        int themeId;

        // -1 selects the toolbar theme's primary color; any other value is taken as the palette
        // color.
        if (swatchColor == -1) {
            // No palette color; use the toolbar theme's color
            themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            // Use palette color
            accentColor = swatchColor;
        }

        iconColor = accentColor;
        // The shuffle and repeat icons use an inactive variant of the accent from the toolbar
        // theme; when that theme attribute is 0 they use the accent itself.
        themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        // Play, pause, previous, next, the title and both time labels all take the accent color.
        ImageView accentImageView = (ImageView) findViewById(R.id.play);
        if (accentImageView != null) {
            accentImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        accentImageView = (ImageView) findViewById(R.id.pause);
        if (accentImageView != null) {
            accentImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView accentTextView = (TextView) findViewById(R.id.track_title);
        if (accentTextView != null) {
            accentTextView.setTextColor(accentColor);
        }
        accentTextView = (TextView) findViewById(R.id.time_current);
        if (accentTextView != null) {
            accentTextView.setTextColor(accentColor);
        }
        accentImageView = (ImageView) findViewById(R.id.prev);
        if (accentImageView != null) {
            accentImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        accentImageView = (ImageView) findViewById(R.id.next);
        if (accentImageView != null) {
            accentImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView playStateImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (playStateImageView != null) {
            playStateImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        playStateImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (playStateImageView != null) {
            playStateImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        accentTextView = (TextView) findViewById(R.id.time_total);
        if (accentTextView != null) {
            accentTextView.setTextColor(accentColor);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        int activePlaylistIsPlaying;

        // Pause shows only when playing is true and the service holds this playlist; in every
        // other case play shows.
        activePlaylistIsPlaying = 0;
        if (playing) {
            if (isPlayingThisPlaylist()) {
                activePlaylistIsPlaying = 1;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (activePlaylistIsPlaying != 0) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (activePlaylistIsPlaying != 0) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView v;

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            // OFF uses the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon
            // in the accent color, and ALL_TRACKS the plain icon finishing with the accent color;
            // other values draw like OFF.
            switch (mode) {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffler) {
        ImageButton v;

        v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            switch (shuffler) {
                case SEQUENTIAL:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE only recolors the icon and keeps the drawable already set, which the
                // layout or the SEQUENTIAL case supplied.
                case SHUFFLE:
                    v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                // One toast is created and reused, so a new message replaces the text of one still
                // showing instead of queueing behind it.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        // The mode goes to the service, to our playlist, to the indicator and to preferences, so
        // getRepeatMode returns it from then on.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        preferences = getSharedPreferences(AUDIO_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCES_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null) {
            showToast(message);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;
        boolean matchPlaylist;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders our list at once; turning it off only changes the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                matchPlaylist = false;
                if (playlist != null) {
                    if (servicePlaylist.hasSameOrder(playlist)) {
                        matchPlaylist = true;
                    }
                }

                // A service list in the same order as ours is not shuffled a second time.
                if (!matchPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        preferences = getSharedPreferences(AUDIO_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFERENCES_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Builds the share line: the title, then whichever of artist, album and year are present in
     * parentheses, then the uri if the item allows it. For example, title "T", artist "A", year
     * "Y" and no album give "T (A, Y)". Without a title the uri alone is used. A non-empty
     * result is formatted through listening_to; an empty one is returned as is.
     */
    private String buildNowPlayingText(AudioItem item) {
        boolean hasArtist;
        String artist;
        String album;
        String year;
        boolean hasAlbum;
        boolean hasYear;
        String shareTitle;

        if (item != null) {
            shareTitle = item.title;
            if (shareTitle != null && shareTitle.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;

                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                // With only album "B" and year "Y" the bracket reads "(B, Y)"; with only a year it
                // reads "(Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    shareTitle += " (";
                    if (hasArtist) {
                        shareTitle += artist;
                        if (hasAlbum) {
                            shareTitle += ", " + album;
                        }
                        if (hasYear) {
                            shareTitle += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            shareTitle += album;
                            if (hasYear) {
                                shareTitle += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                shareTitle += year;
                            }
                        }
                    }
                    shareTitle += ")";
                }

                // For remote items the url follows the title after a space.
                if (item.isRemote()) {
                    if (shareTitle.length() > 0) {
                        shareTitle += " ";
                    }
                    shareTitle += item.url;
                }
            } else {
                // Without a title the url alone is used, or an empty string when there is no url
                // either.
                shareTitle = item.url;
                if (shareTitle != null && shareTitle.length() > 0) {
                    shareTitle = item.url;
                } else {
                    shareTitle = "";
                }
            }
        } else {
            shareTitle = "";
        }

        // The listening_to wrapper is applied only to non-empty text, so callers can test the
        // result for length 0 to choose their fallback.
        return shareTitle.length() > 0 ? getString(R.string.listening_to, shareTitle) : "";
    }

    private boolean isNewHtml(String uri) {
        boolean isNew;
        isNew = false;

        // A null uri is never new, so a live stream without a url skips the fetch.
        if (uri != null) {
            if (!(uri.equals(lastBadHtml))) {
                isNew = true;
            }
        }

        return isNew;
    }

    /**
     * Stores the pending choice and asks the user, through showConfirmDialog, to open the system
     * write-settings screen; onActivityResult picks up the pending pair when the user returns.
     */
    private void requestWriteSettingsThenSet(int toneType, int toneIndex) {
        pendingRingtoneType = toneType;
        pendingTrackIndex = toneIndex;

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings page for this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, dialogClickListener, cancelListener);
    }

    private void playTrack(int index) {
        AudioItem itemToPlay;

        if (playlist != null) {
            // The cursor moves first, so the adapter and the service see the new index.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) (recyclerView.getAdapter());
        itemToPlay = null;
        if (playlistAdapter != null) {
            // The item comes from the adapter at the same index; without an adapter or item
            // nothing is sent.
            itemToPlay = playlistAdapter.getItem(index);
        }
        if (itemToPlay != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                // The play intent names the index; the service receives our playlist just before
                // it.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);
                startService(playIntent);

                // The title view is dropped so updateSeekBar shows the service's new title.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    // If not yet bound, the same play intent is used to bind, and the seek bar
                    // refresh waits for onServiceConnected.
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        boolean can;

        can = true;
        // Before Android M there is no runtime write-settings permission, so it always counts as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }

        return can;
    }

    private boolean hasPhoneService() {
        boolean hasPhoneService;
        TelephonyManager telephonyManager;

        hasPhoneService = true;
        // Without a telephony manager the device is treated as having a phone; only
        // PHONE_TYPE_NONE returns false.
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = false;
            }
        }

        return hasPhoneService;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen, a granted permission resumes the pending choice through
        // the storage check; a denial drops it.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone menu types from setRingtoneWithPermission, mapped
        // to setRingtone types 1, 2 and 4; a denied or empty result sets nothing.
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
        }

        // The pending choice is cleared after every result, including codes this class does not
        // handle.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    private void setRingtone(int index, int ringtoneType) {
        String extState;
        AudioItem item;
        Intent setRingtoneIntent;
        String message;

        extState = Environment.getExternalStorageState();
        // Setting a tone requires mounted external storage; otherwise a toast names the refused
        // type.
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams cannot become tones; the toast names the type through
                    // getRingtoneTypeName.
                    if (item.type.isLiveStream()) {
                        message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Type 1 needs phone hardware; notification and alarm sounds work on any
                        // device.
                        if (hasPhoneService() || ringtoneType != 1) {
                            setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            // The service gets the item together with the playlist folder, which
                            // it needs for asset items.
                            setRingtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        } else {
                            message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * playlistExpandable says whether the playlist is built by the manager from resources, which
     * turns on loading, saving and the refresh action; pendingAutoPlay asks for the first track
     * once list and service are ready.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean retainingInstance;

    /**
     * Shared with the adapter setup and scroll code; both are created in onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is built, or when there is no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner should start once the menu exists; it is saved in the bundle.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable and is saved
     * in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; it is saved so the dialog content is refilled after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * The screen's own playlist; the service may hold the same object or a matching copy.
     */
    private Playlist playlist;

    private int displayRotation = -1;

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(prompt);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void startRefreshAnimation() {
        // Before the menu exists the request is only remembered; onCreateOptionsMenu starts the
        // spinner later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // The remembered request is cleared even when there is no menu item to collapse.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Takes the result of any metadata path and shows it. The task and item are cleared right
     * away, so a save during the posted wait does not restart the fetch; the dialog swap then runs
     * on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        Runnable r;

        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            r = new Runnable() {
                @Override
                public final void run() {
                    String message;

                    removeDialog(GET_TRACK_INFO_DIALOG);
                    // Non-empty metadata adds the song title and the listener counts; otherwise
                    // only the item's title is shown.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // Build display strings
                        message = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + message + message + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero online flag shows the online string; the current, unique,
                        // peak and max listener counts and the bitrate follow on separate lines.
                        trackInfoShoutcast = metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += message + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + message + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + message + getString(R.string.metadata_max_listeners, metadata.maxListeners) + message + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always empty here, so their sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.url);
                }
            };

            handler.post(r);
        }
    }

    /**
     * Written from the metadata listener and read when a fetch is chosen; the volatile keeps the
     * latest url visible across threads.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the track info text, saved and restored so the text opens where it was.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is wanted; non-null means a fetch is pending or running.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The inflated content of the track info dialog, filled in onPrepareDialog.
     */
    private View trackInfoView;
}
