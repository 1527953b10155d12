/*
 * Shows one audio playlist with transport, shuffle and repeat controls, driving a bound player
 * service by intents and mirroring its state, position, title and errors through broadcasts only
 * while that service holds a matching list. The list is built directly from resource arrays or,
 * when those arrays mark it expandable, requested from a playlist manager service whose load and
 * expand broadcasts replace it, sync it with the player and refresh the adapter. Shuffle and
 * repeat modes persist in shared preferences. Context-menu actions share items, show metadata
 * dialogs, manage cached downloads, or set a track as a system sound after a two-step permission
 * chain. onStart binds the player and registers receivers, and onStop reverses both.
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
import android.text.format.DateUtils;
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
 * Activity for one audio playlist with music controls. Playback runs in AudioService and caching
 * in AudioCacheService, both bound here. Audio162619_PlaylistManager loads, expands and saves the
 * playlist and reports back through broadcasts. This screen drives or mirrors playback only while
 * the service holds a list that matches this one.
 */
public class Audio162619 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sInitialized = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with this activity and the key "material".
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /**
     * Named preferences file holding only the shuffle and repeat modes; the list scroll position
     * and player snapshot written by saveListPosition go to the separate per-activity
     * getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity";
    /**
     * Both keys store an enum constant's name(); the getters read them back with valueOf, which
     * throws IllegalArgumentException for any stored text that is not a constant of that enum.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Playlist file name sent as the FILENAME extra with every load, save and expand request, so
     * all three manager actions work on the same stored playlist.
     */
    private static final String PLAYLIST_NAME = "Audio162619_playlist.json";
    /**
     * Name of the cache store passed to requestLoad once the cache service connects.
     */
    private static final String CACHE_NAME = "Audio162619_cache.dat";
    /**
     * Prefix of the expander id assigned in onCreate and in expandPlaylistFromResources; both
     * build the same id string, so a directly built list and a manager-expanded one carry the same
     * id.
     */
    private static final String PLAYLIST_JSON_FOLDER = "Audio162619";

    // Dialog id's
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls: 2 is the
     * finished track info dialog, 3 the spinner shown while metadata loads.
     */
    private static final int GETTING_INFO_DIALOG = 3;

    // Permission request codes
    private static final int WRITE_RINGTONE_PERMISSION = 1;
    /**
     * These codes serve three roles at once: context-menu group ids, requestPermissions request
     * codes and the pendingPermissionCode value. onContextItemSelected, requestStoragePermission
     * and onRequestPermissionsResult all switch on the same numbers, so changing one value changes
     * all three.
     */
    private static final int WRITE_NOTIFICATION_PERMISSION = 2;
    private static final int WRITE_ALARM_PERMISSION = 3;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is non-null only while registered: onStart creates and registers it when null,
     * onStop unregisters and clears it, so a start-stop cycle never registers the same receiver
     * twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Item whose track info is being fetched. It must be set before
     * showDialog(GETTING_INFO_DIALOG), because onPrepareDialog reads it to choose the fetch;
     * showTrackInfoDialog and a cancelled spinner clear it. It is saved as a parcelable so a
     * recreated activity loads the playlist immediately.
     */
    AudioItem pendingTrackItem;

    /**
     * Inflated for the track info dialog in onCreateDialog; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset. Null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * True when the options menu should keep the refresh item; set for expandable playlists and
     * saved across recreation, because onCreateOptionsMenu reads it before any new playlist result
     * arrives.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation requested while refreshMenuItem was still null;
     * onCreateOptionsMenu starts the animation once the item exists, and both starting and
     * stopping the animation clear it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the resource arrays describe a playlist the manager must expand. It selects the
     * asynchronous load and expand path over the direct build, and gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;

    // These fields are used to preserve track info dialog in case of activity shutdown
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description area; captured only while the dialog is open, reset to 0
     * for each newly shown dialog, and re-applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Background cache-state pass; onStop cancels it and clears the reference.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    /**
     * The running metadata task, or null when none is running. Cancelling the spinner cancels it
     * only when this is non-null, and showTrackInfoDialog clears it as soon as a result arrives.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Url of the last item whose dialog was shown with empty metadata. For a live stream with that
     * url, onPrepareDialog skips the network fetch and shows empty metadata at once; after stream
     * X returns nothing, a second request for X opens the dialog straight away while stream Y is
     * still fetched.
     */
    volatile String lastBadHtml;

    /**
     * The list this screen shows and drives. It is replaced whole: by the service's own instance
     * when the lists match on connect, by the manager's result after a load or expand, or by a
     * directly built list in onCreate, and the adapter is repointed each time.
     */
    private Playlist playlist;

    // Request codes when asking for permission to write to system settings
    private int pendingPermissionCode = -1;
    /**
     * Set together and cleared together to -1. onActivityResult continues only when both are set,
     * and both are saved across recreation because the settings screen and the permission prompt
     * run while this activity is in the background.
     */
    private int pendingPermissionIndex = -1;

    // Handle to the system toast popup, suitable for reuse
    private Toast statusToast = null;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string in the Stopped and now-playing
     * handlers.
     */
    private String statusText;

    private AudioService audioService;

    private PlayerType playerType = PlayerType.STREAM;

    // Booleans for cache service binding and data retention
    private boolean cacheBound;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    private AudioCacheService cacheService;

    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before onServiceConnected arrives. It stops onStart
     * from binding a second time and lets onStop unbind a connection that was requested but has
     * not arrived yet.
     */
    private boolean bindRequested = false;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheHandle pendingCacheHandle;

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeHelper, and both share paths use it
     * to name the theme in their fallback "listening to" text.
     */
    int themeColor = -1;
    private int toolbarColor;

    /**
     * True from the moment showTrackInfoDialog shows the dialog until its OK button or a cancel;
     * it is saved so a recreated activity loads the playlist without an age limit.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, present only when needRefreshAction kept it in the menu; null before
     * the menu is created, in which case startRefreshAnimation records the request in
     * startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * When true, the next service connection or adapter refresh starts track 0; onCreate resets it
     * to false.
     */
    private boolean refreshPending;

    /**
     * Feature switches for the context menu and the toolbar share action; each one both leaves its
     * entry out and turns a selection of that entry into a consumed no-op.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private SeekBar seekBar;

    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Starting tints only; applyThemeColors replaces both in onCreate and again when the toolbar
     * swatch arrives, and the shuffle and repeat indicators read them whenever a mode changes.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Visibility the next blink tick applies before flipping; starting from false, tick one hides
     * the current time and tick two shows it again.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run
     * there; it carries spinner removal and dialog display after metadata work.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; stays -1 when no default display is returned.
     */
    private int lastRotation = -1;

    // ServiceConnection to connect to the AudioService
    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connection the service is taken from the binder, the seek bar is refreshed against
        // the current local list, blinking starts when that list is paused in the service, then
        // the two lists are reconciled and the mode indicators redrawn. If the playlist is still
        // null, reconciliation is skipped and the playlist receiver hands the list to the service
        // later.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Get the AudioService and update the SeekBar
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshSeekBar();
            if (isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service already has this playlist, use the service's copy; otherwise give
            // the service our playlist
            if (playlist != null && audioService != null) {
                // A non-empty service list that matches ours wins: its instance is adopted, so
                // the adapter shows the player's current index and state. A non-empty but
                // different list changes neither side, and the service keeps its own. A null or
                // empty service list is replaced with ours. setAutoPlay(false) is applied
                // wherever the service list is touched, so binding alone does not start playback;
                // only refreshPending below does.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicators show the stored preference modes, not the service's, so they are drawn
            // the same whether or not the service kept a different list.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    // ServiceConnection to connect to the AudioCacheService
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Same binder pattern as the player connection; once connected, the cache store named by
        // CACHE_NAME is requested with requestLoad.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Load the cached files
            cacheService.requestLoad(CACHE_NAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The pending handle belongs to the lost connection, so it is dropped together with
            // it.
            pendingCacheHandle = null;
        }
    };

    // Timer for alternating the display of the current time
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies the current flag and then flips it, so the current-time label
        // alternates between shown and hidden while playback is paused; stopBlinking stops the
        // timer and forces the label visible.
        @Override
        public final void run() {
            // Before the label has been looked up, a tick changes nothing, not even the flag.
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        // Polls the service once per second while it plays: each run writes the position to the
        // seek bar and label, then reposts itself only if isPlaying is still true, so the loop
        // ends by itself on pause or stop. refreshSeekBar starts it.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(getTimeText(currentPosition));
                    } else {
                        // -1 is passed to the seek bar unchanged; ProgressBar clamps progress into
                        // its range, so the bar shows its start while the label reads "0:00".
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the event name "audio_event" from the lower-cased type prefix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Package-visible formatter for millisecond positions, shared by the seek bar listener,
     * position broadcasts and the progress poller.
     */
    static String getTimeText(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Looks the label up once and caches it; when the layout has no such view the call does
     * nothing. The total-time and title setters follow the same pattern.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * statusText is stored before the view lookup, so the text survives in saved state even when
     * no title view exists. onStop clears trackTitleText, so the next call after a restart looks
     * the view up again.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    /**
     * Row taps play the tapped position; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        // Start playing the selected track
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id carries the row position and its group id names the action, which is
     * how onContextItemSelected recovers both. For row 3 with every feature on, the menu holds
     * track info (group 6), ringtone (1), notification (2), alarm (3) and share (4), all with id
     * 3; an invalid position or no playlist gives an empty menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Build the context menu
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only when hasTelephony reports a phone type other than
            // none.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(WRITE_RINGTONE_PERMISSION, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(WRITE_NOTIFICATION_PERMISSION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(WRITE_ALARM_PERMISSION, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called when a context menu item is selected.
     *
     * @param item The item that was selected.
     * @return boolean Return false to allow normal context menu processing to proceed,
     * true to consume it here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the index in the list of the selected item
        int position = item.getItemId();
        // The item id carries the track position set in onCreateContextMenu; -1 is passed on
        // to super. Every recognised group returns true even when its feature is turned off, so
        // the selection is consumed either way.
        if (position != -1) {
            switch (item.getGroupId()) {
                case WRITE_RINGTONE_PERMISSION:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            // With write access to system settings already granted, the flow goes
                            // straight to the storage permission; otherwise the settings screen is
                            // opened first and onActivityResult resumes with the saved code and
                            // position. Notification and alarm below repeat the same pattern.
                            requestStoragePermission(WRITE_RINGTONE_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(WRITE_RINGTONE_PERMISSION, position);
                        }
                    }
                    return true;

                case WRITE_NOTIFICATION_PERMISSION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(WRITE_NOTIFICATION_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(WRITE_NOTIFICATION_PERMISSION, position);
                        }
                    }
                    return true;

                case WRITE_ALARM_PERMISSION:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(WRITE_ALARM_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(WRITE_ALARM_PERMISSION, position);
                        }
                    }
                    return true;

                case 4:
                    if (shareMenuEnabled) {
                        // Shares the long-pressed item, not the playing one; buildNowPlayingText
                        // gives "" for an item with neither title nor url, and the theme-name text
                        // replaces it.
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    return true;

                case 6:
                    // Show the track info for the selected item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stored before showDialog, since onPrepareDialog reads
                            // pendingTrackItem to start the matching fetch.
                            pendingTrackItem = audioItem;
                            showDialog(GETTING_INFO_DIALOG);
                        }
                    }
                    return true;

                case 11:
                    // Download the remote file and play when ready
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only remote, non-live items are downloadable; for local assets and live
                        // streams this entry is consumed with no effect.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // The third argument is true here and false under group 12,
                                // matching the AUTOPLAY extra each sends when the cache service is
                                // not connected.
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                // The AudioCacheService has not yet been started
                                Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                // Without a connected cache service the same request goes out as a
                                // DOWNLOAD intent carrying the url and the autoplay flag;
                                // startService creates the service if it is not running.
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;

                case 12:
                    // Download the remote file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            } else {
                                // The AudioCacheService has not yet been started
                                Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;

                case 13:
                    // Cancel the caching of this item
                    if (playlist != null && cacheService != null) {
                        // Cancelling needs a connected cache service and a playlist; otherwise the
                        // selection is consumed with no effect.
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    return true;

                case 14:
                    // Groups 14 and 15 both play the long-pressed position, exactly like a row
                    // tap.
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case 16:
                    // Pause the selected item
                    if (audioService != null && playlist != null) {
                        // Pausing applies only when the service holds a matching list and the
                        // chosen row is its current track; any other row leaves playback alone.
                        // Stop under group 17 uses the same test.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    return true;

                case 17:
                    // Stop the selected item
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    return true;

                case 18:
                    // Reset the playback position of the selected item to 0
                    if (audioService != null && playlist != null) {
                        // Resets the saved playback position: for the current track of a matching
                        // list, both the live player and the cached progress go to 0; for any
                        // other row, only the cached progress. Choosing row 2 while row 5 plays
                        // clears row 2's stored progress and leaves the player where it is. The
                        // list is redrawn only when something was reset.
                        boolean needRefresh;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            needRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            needRefresh = true;
                        } else {
                            needRefresh = false;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;

                case 19:
                    // Delete the selected item's file from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletion goes through the connected service, or otherwise as a
                            // DELETE intent that carries the url.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    return true;
            }
        }

        // An id of -1 or an unrecognised group falls through to the base class.
        return super.onContextItemSelected(item);
    }

    /**
     * Called when the activity is starting.
     *
     * @param savedInstanceState Previously saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: controls are inflated and wired, the list and its layout manager set
        // up, saved state restored, and only then is the playlist loaded or built, because
        // refreshAdapter needs recyclerView and layoutManager in place.
        super.onCreate(savedInstanceState);

        // Set the title of this Activity
        setToolbarTitle(R.string.Audio162619_activity_title);

        // Inflate the layout for the "controls" view
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated root has in its own layout instead of assigning
            // a new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set the onClick listener for the play button
        if (playButton == null) {
            // Play and pause are kept in fields because updatePlayPauseButtons swaps their
            // visibility on every state change; the other buttons are only wired here.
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

        // Set the onClick listener for the previous button
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        // Set the onClick listener for the next button
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Set the onClick listener for the shuffle indicator
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        // Set the onClick listener for the repeat indicator
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up the RecyclerView and its layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The lookup result is used without a null check, so the layout must contain
        // R.id.recycler; setHasFixedSize tells the view that adapter content changes do not change
        // its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeId(this);
        }

        // Restore saved state if possible
        boolean getTrackInfo;
        if (savedInstanceState != null) {
            // Restores the values onSaveInstanceState wrote under the same keys; missing
            // permission keys default to -1, meaning no pending request.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // getTrackInfo is true when a metadata fetch was in progress or the dialog was open,
            // and forces a playlist load without an age limit below.
            getTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionCode = savedInstanceState.getInt("PendingPermissionCode", -1);
            pendingPermissionIndex = savedInstanceState.getInt("PendingPermissionIndex", -1);
        } else {
            getTrackInfo = false;
        }

        // A recreated activity never inherits a pending auto-start.
        refreshPending = false;

        // If the playlist is not being loaded or expanded, then see if we can load it, or
        // build it from the resources
        if (!Audio162619_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable inspects the type and file arrays, and its answer selects the manager
            // path or the direct build.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio162619_track_types, R.array.Audio162619_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean loadImmediately = false;
                if (showingTrackInfo || getTrackInfo) {
                    // If we are showing track info or getting track info, then load the playlist
                    // regardless of its age
                    loadImmediately = true;
                }
                // The argument is the maximum age sent to the manager: 0 while track info is
                // involved, otherwise DateUtils.DAY_IN_MILLIS, 86,400,000 ms. The receiver
                // registered in onStart handles the loaded and not-loaded outcomes.
                loadPlaylist(loadImmediately ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = PLAYLIST_JSON_FOLDER + "/playlist_593566_417767_162619";
                // A non-expandable list is built synchronously from the four resource arrays,
                // takes the stored shuffle and repeat modes, and goes straight into the adapter,
                // with no manager round trip and no refresh item.
                Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this, R.array.Audio162619_track_files, R.array.Audio162619_track_titles,
                        R.array.Audio162619_track_descriptions, R.array.Audio162619_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = this.getClass().getName();
                playlist = trackExpander.build();
                refreshAdapter();
            }
        } else {
            // The playlist is being loaded or expanded; the broadcast receivers will let
            // us know when the task is complete
            if (savedInstanceState == null) {
                // Will need to show a progress indicator when the action bar is ready
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio162619_track_types, R.array.Audio162619_track_files);
                // Only a fresh start recomputes these two values; after recreation the restored
                // ones are kept.
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion in progress shows the refresh animation; a plain load in progress
            // does not.
            if (Audio162619_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the volume control to stream music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // getDefaultDisplay may return null, in which case lastRotation keeps its -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's primary color as the active tint.
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the user presses a button in the music controls.
     *
     * @param view The View that's calling this onClick() handler
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // Play hands the local list to the service, replacing any list it held, and asks it to
            // play the local current index, or 0 when there is no list. Unlike playTrackAt,
            // autoplay is not reset here, and nothing happens while the service is unbound.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (playlist == null) ? 0 : playlist.getCurrentIndex();
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go through the service only when it holds a matching list;
                // otherwise they just move the local current index and redraw, without starting
                // playback. With no playlist a toast reports it.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL switches to SHUFFLE, and any other mode switches to
                // SEQUENTIAL, each with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step showing a
                // toast that names the new mode.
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
            }
        }
    }

    /**
     * Called during startup to create the Options menu.
     *
     * @param menu The Menu that will contain options menu items
     * @return boolean as defined by android
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item becomes a toolbar action when enabled and is removed otherwise; the
        // refresh item is kept only when needRefreshAction is set and is stored in refreshMenuItem
        // so the animation can attach to it.
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the Share menu item as an action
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

        // Keep the refresh item if playlist is expandable
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh animation requested before the menu existed starts now.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Generate the dialog for track info (2) and the progress dialog while getting it (3).
     *
     * @param id ID of dialog to generate
     * @return The Dialog created
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Associate a custom layout with this Dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both the OK button and a cancel clear showingTrackInfo, so later saved state no
                // longer records the dialog as open.
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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
                break;
            case GETTING_INFO_DIALOG:
                // Show an indeterminate spinner while the track info is being retrieved
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running task, forgets the item and removes
                // the dialog so a later request builds it afresh; with no task running, a cancel
                // does none of this.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_INFO_DIALOG);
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
     * Called when an options item has been selected.
     *
     * @param item The item that was selected
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result true consumes the selection; false passes it on to the base handler. The shuffle
        // items apply their change and still return false, and the repeat items return false only
        // when there is no playlist, in which case the mode is left unchanged.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before expansion replaces the list, so
                // refreshAdapter can scroll back to the same row.
                saveListPosition();
                expandPlaylistFromResources();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share:
                // Prefers the service's now-playing text plus the current item's url when remote,
                // else the local current item through buildNowPlayingText. Stream text "News" with
                // remote url U gives the listening_to string filled with "News", then a space and
                // U.
                String sendText = "";
                // Get the title from the player if possible; otherwise describe the current
                // playlist item
                if (audioService != null && audioService.hasTrack()) {
                    String streamTitle = audioService.getNowPlayingText();
                    if (streamTitle != null && streamTitle.length() > 0) {
                        // The no_track placeholder is left out, so only the url may remain.
                        if (!streamTitle.equals(getString(R.string.no_track))) {
                            sendText = getString(R.string.listening_to, streamTitle);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (sendText.length() > 0) {
                                sendText += " ";
                            }
                            sendText += audioItem.url;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        sendText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Nothing describable was found, so the theme name is shared instead.
                if (sendText.length() == 0) {
                    sendText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                startActivity(shareIntent);
                break;

            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Construct a string describing the given item for the benefit of the share intent
     *
     * @param item the AudioItem to format
     * @return A "listening to" String describing the item
     */
    private String buildNowPlayingText(AudioItem item) {
        // Examples: title "T", album "A", artist "B" and year "Y" give "T (A, B, Y)"; artist and
        // year only give "T (B, Y)". Without a title the uri is used alone, or "" when it is empty
        // too. A shareable uri is appended after a space. A non-empty result is wrapped in the
        // listening_to string.
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // Only remote items add their url; local items share the description alone.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start, so a play mode changed elsewhere applies on return.
        playerType = PodcastPreferences.getPlayMode(this);

        // Bind to the player service
        if (!serviceBound && !bindRequested) {
            // Marked before bindService so a repeated onStart cannot bind twice while the
            // connection is pending; BIND_AUTO_CREATE creates the service when it is not running.
            bindRequested = true;

            Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // If the BroadcastReceiver for the AudioService broadcast intent hasn't been set up,
        // then do so
        if (audioServiceReceiver == null) {
            // The filter covers state, now-playing text, position, track-change and error actions
            // in the default category.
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

        // If the BroadcastReceiver for the SetRingtoneService broadcast intent hasn't been set up,
        // then do so
        if (ringtoneReceiver == null) {
            // Result and error broadcasts from the ringtone service.
            IntentFilter intentFilter = new IntentFilter(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // If the BroadcastReceiver for the PlaylistManager broadcast intent hasn't been set
        // up then do so
        if (playlistReceiver == null) {
            // Covers all five manager outcomes; the receiver acts on loaded, not-loaded, expanded
            // and error, and ignores saved.
            IntentFilter intentFilter = new IntentFilter(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162619.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162619.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162619.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs on every start, even before the service connects; the bar stays disabled until a
        // matching list is found.
        refreshSeekBar();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // An in-flight metadata item is saved so onCreate can force an immediate playlist load.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the dialog is open; otherwise no offset is
        // written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The dialog text is saved already formatted, so onPrepareDialog can redraw it with no new
        // fetch.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingPermissionCode", pendingPermissionCode);
        savedInstanceState.putInt("PendingPermissionIndex", pendingPermissionIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called as part of the activity lifecycle when an activity is going into
     * the background, but has not (yet) been killed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen records the first fully visible row and the player snapshot, which
        // refreshAdapter later restores.
        saveListPosition();

        // No longer retaining Activity
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload or re-expand the playlist depending on its last status
        if (playlistExpandable) {
            AdManager.refresh();
            // On return from the background an expandable list follows the manager's last status:
            // re-expanded after EXPANDED, reloaded with a one-day age limit after SAVED, and left
            // alone for any other status.
            PlaylistStatus status = Audio162619_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // If playlist is expandable and not being saved or expanded, save it
        if (playlistExpandable && !Audio162619_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Release the player service
        if (serviceBound || bindRequested) {
            // bindRequested also covers a bind whose connection never arrived, which still has to
            // be released.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister the broadcast receivers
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

        // Reset variables
        trackTitleText = null;
        // Cached views are dropped so the next start looks them up again, and the refresh
        // animation is collapsed.
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Called before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any metadata task, forgets the pending item and stops blinking; the service
        // reference is dropped last.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingTrackItem = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the five sections from the saved trackInfo fields rather than from an item, which
        // lets a recreated activity show the same content. The title falls back to
        // track_has_no_title; every other section shows its heading, divider and text only when
        // its value is non-empty, and hides all three otherwise.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoArtist);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoAlbum);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoYear);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoShoutcast);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoDescription);
                            infoText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the description text is laid
                            // out; it is restored only when a description is present.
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == GETTING_INFO_DIALOG) {
            // Start an AsyncTask to get the track info, which we will display when it is done
            final AudioItem audioItem = pendingTrackItem;
            // Chooses the fetch by item kind: live streams use MetadataFetchTask unless the url
            // matches lastBadHtml, assets read the packaged file, and everything else goes through
            // RemoteMetadataTask. Each path ends in showTrackInfoDialog.
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (differsFromLastBadHtml(audioItem.url)) {
                        pendingTrackItem = audioItem;
                        MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata result) {
                                showTrackInfoDialog(audioItem, result);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoLoader = task;
                        task.execute(new String[]{audioItem.url});
                    } else {
                        showTrackInfoDialog(audioItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // The file's tags are not shown: the dialog gets no stream metadata.
                            showTrackInfoDialog(audioItem, TrackMetadata.empty());
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoLoader = task;
                        try {
                            String audioFile = audioItem.url;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // Folder "audio" and file "a.mp3" give "audio/a.mp3"; a null or empty
                            // folder leaves "a.mp3".
                            String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + audioFile : audioFile;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException exc) {
                            exc.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_INFO_DIALOG);
                                        showTrackInfoDialog(audioItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        trackInfoLoader = task;
                        task.execute(new String[]{audioItem.url});
                    }
                }
            } else if (handler != null) {
                // Dismiss the dialog
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Called before the options menu is shown.  This method can be invoked
     * multiple times during the show/hide cycle.
     *
     * @param menu The menu that is about to be displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the shuffle menu item based on the saved value
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entries that match the stored modes each time the menu is prepared,
        // so changes made through the indicator buttons show up here.
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int shuffleToCheck = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(shuffleToCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Check the repeat menu item based on the saved value
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int repeatToCheck;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatToCheck = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatToCheck = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(repeatToCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when the user responds to a permission request for file-write permission
     *
     * @param requestCode the request code passed to requestPermissions()
     * @param permissions the requested permissions
     * @param grantResults an array of PERMISSION_GRANTED or PERMISSION_DENIED for each permission
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The track position comes from pendingPermissionIndex, not from the result, which is why
        // that field is saved across recreation. Denial, an empty result array or an unknown code
        // leaves every sound unchanged, and both pending fields are cleared in every case.
        switch (requestCode) {
            case WRITE_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case WRITE_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case WRITE_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * A null url counts as not differing, so such a live stream skips the fetch.
     */
    private boolean differsFromLastBadHtml(String audioFile) {
        return audioFile != null && !audioFile.equals(lastBadHtml);
    }

    /**
     * Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition returns
     * NO_POSITION, plus the playback state name and current index when a list exists; commit
     * writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            // Save the current visible list position to preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Hands the load to the manager service with the age limit as a millisecond extra; the outcome
     * comes back through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maximumAge) {
        // Ask the PlaylistManager to load the playlist
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162619.PlaylistManager.action.LOAD",
                null, this, Audio162619_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge);
        startService(intent);
    }

    /**
     * The list is passed through the manager's static setPlaylist before the service starts, so
     * the SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        // Ask the PlaylistManager to save the playlist
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162619.PlaylistManager.action.SAVE",
                null, this, Audio162619_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        Audio162619_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * The expander gets the id, source, modes and class name but no resource arrays; their ids
     * travel in the intent for the manager, with SAVE_AFTER_EXPANDING set. The refresh animation
     * runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylistFromResources() {
        // Ask the PlaylistManager to expand the playlist
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162619.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio162619_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = PLAYLIST_JSON_FOLDER + "/playlist_593566_417767_162619";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = this.getClass().getName();
        Audio162619_PlaylistManager.setPlaylist(playlistExpander.build());

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio162619_track_files);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio162619_track_titles);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio162619_track_descriptions);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio162619_track_types);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        // Save this playlist after expanding
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Set the playlist into the RecyclerView's adapter, and restore the saved list position
     */
    private void refreshAdapter() {
        // Creates the adapter on first use, otherwise repoints it at the current list, then
        // scrolls to the row saved by saveListPosition, or 0 when none was saved.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // Create a new adapter
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio162619));
            } else {
                // Update the existing adapter
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // Restore the saved list view position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // If the player is stopped, or is paused on another playlist, start playing this one
            if (refreshPending && playlist != null && audioService != null) {
                // A pending auto-start plays track 0 only when the player is stopped, or paused on
                // a different list; a player busy with this list is left alone. The flag is
                // cleared whenever the check runs.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    // Stop blinking and show the current time
    private void stopBlinking() {
        // Does nothing until the time label has been looked up.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    // Start blinking the current time
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Used when the service reports Stopped: the bar goes to 0 and the label to "0:00", while the
     * total time is left as it was.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The local current index is set first; playback starts only when the adapter has an item at
     * that position and the service reference exists. The service's autoplay is turned off before
     * the play intent goes out.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // Verify that the list's selected item is valid
        AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            // Set Playlist in the AudioService
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes refreshSeekBar fetch the now-playing text again
            // for the new track.
            trackTitleText = null;

            // When the service is not bound yet, the play intent doubles as the bind intent, and
            // the connection callback then refreshes the seek bar.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    /**
     * Update the SeekBar, the times and the title from the AudioService.
     */
    private void refreshSeekBar() {
        // Re-finds the seek bar on each call because onStop clears it. With a matching list it
        // enables the bar, sets maximum and progress from the service, the total time, the title
        // if not yet set, starts the one-second poller while playing and reinstalls the drag
        // listener; otherwise the bar is disabled.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service holds the
                        // matching list; the label follows the thumb in both cases.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(getTimeText(progress));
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
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A service playing a different list still shows the play button, because the
        // matching-list test is applied on top of the flag.
        boolean isPlaying = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a list that matches this one, whatever its playback
        // state.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Reads the stored name, defaulting to SEQUENTIAL. valueOf returns a constant or throws, so
     * the fallback chain below runs only when prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        // If we still don't know, use what's being used by the playlist or the player; lastly, use sequential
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

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // SHUFFLE reshuffles the local list on each call, even when it was already shuffled.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Re-shuffle the playlist
                playlist.shuffle();
            }
        }
        // Set the shuffle mode in the player's playlist too
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            // The service's copy is reshuffled when there is no local list, or when
            // hasSameOrder reports that it does not follow the local one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true)) {
                // Re-shuffle the playlist
                audioPlaylist.shuffle();
            }
        }
        // The preference is written after both lists are updated, and a toast appears only for a
        // non-empty message; the menu paths pass null and stay silent.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode reaches the service through setRepeatMode and the local list through its field,
     * then the indicator, preference and optional toast follow as for shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the stored name, defaulting to OFF; as with shuffle, the fallback chain runs only when
     * prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        // If we still don't know, use what's being used by the playlist or the player; lastly, use off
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

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE only retints, keeping the current drawable, while SEQUENTIAL and any other
            // value restore the shuffle icon in the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS keeps the plain repeat icon and
            // differs from OFF by the active tint, which the last setColorFilter call leaves in
            // place.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is created and reused, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Below Android M there is no runtime check for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Stores the code and position, then asks the user; OK opens the system write-settings screen
     * for this app with request code 50, which onActivityResult matches. The negative button, any
     * other button or a cancel clears both pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Open the Permission activity to ask for WRITE_SETTINGS permission,
        // and send the result to onActivityResult
        pendingPermissionCode = requestCode;
        pendingPermissionIndex = trackIndex;

        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionIndex = -1;
            }
        };

        showPermissionDialog(rationale, clickListener, cancelListener);
    }

    /**
     * Second step of the chain. The code and position are stored first because the asynchronous
     * paths read them back: the rationale dialog passes pendingPermissionCode to
     * requestPermissions, and onRequestPermissionsResult reads pendingPermissionIndex. With
     * permission already held, the sound is set at once and both fields are cleared.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        // Set the request and track index
        pendingPermissionCode = requestCode;
        pendingPermissionIndex = trackIndex;

        // Get permission so we can save the file, then return the request to
        // onRequestPermissionsResult
        String fileWritePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionState = ContextCompat.checkSelfPermission(this, fileWritePermission);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown when the platform reports that it should be, and its OK
            // button re-requests the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, fileWritePermission)) {
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio162619.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                showPermissionDialog(rationale, clickListener, cancelListener);
            } else {
                // Request the file-write permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // We already have permission; set the sound
            switch (requestCode) {
                case WRITE_RINGTONE_PERMISSION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case WRITE_NOTIFICATION_PERMISSION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case WRITE_ALARM_PERMISSION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; a
     * cancel goes to the separate cancel listener.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Called when the system settings screen returns, to determine whether permission was granted
     * to write to system settings
     *
     * @param requestCode the code associated with the request
     * @param resultCode the action taken by the user
     * @param data intent data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings screen: when write access is now granted and a request is
        // still pending, the storage step runs; when it is not granted, the pending request is
        // dropped. Other request codes only reach the base class.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionIndex != -1) {
                    requestStoragePermission(pendingPermissionCode, pendingPermissionIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * BroadcastReceiver that handles the PlaylistManager broadcast intent
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread for each manager broadcast. Load and expand results replace the
         * local list with the manager's static copy, impose the stored modes, sync it with the
         * player and redraw; a failed load falls back to expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162619.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to the player if it has none or the same one
                boolean playlistLoading = true;
                // playlistLoading is decided against the old local list, before it is replaced:
                // true when the service exists and holds no list or a matching one. A service
                // holding a different list gives false, and that list stays in the player.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playlistLoading = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio162619_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs after playlist has been reassigned, and its equality test
                    // compares the player's list against this new list.
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // A loaded list is saved again at once, now carrying the stored modes and any
                    // player index applied by syncPlaylist.
                    savePlaylist();

                    if (playlistLoading) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshSeekBar();
                    // Blinking resumes when the reconciled list is paused in the service.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist couldn't be loaded; expand it from the resources
                expandPlaylistFromResources();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162619.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistLoading = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playlistLoading = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio162619_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (playlistLoading) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the manager returned no list.
                stopRefreshAnimation();
            } else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162619.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162619.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The type of error is in the status extra
                String statusString = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect, ending the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    /**
     * BroadcastReceiver that handles the AudioService broadcast intent
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every action is ignored unless the service holds a list matching this screen's, so
         * playback of a different list never changes these controls. A state change also redraws
         * the list so row indicators follow it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws for
                    // anything else, including null.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the pause button early and zeroes the position while the
                        // track loads.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();

                            // Set the seek bar and time indicator to 0
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is blanked unless it already shows the no_track
                            // placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            refreshSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Paused keeps the position and blinks the time label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra reads as 0.
                        int seekPosition = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(getTimeText(seekPosition));
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String streamText = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes no_track; non-empty text is blanked when the
                    // service is stopped and the current title is something other than no_track.
                    if (streamText != null && streamText.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            streamText = "";
                        }
                    } else {
                        streamText = getString(R.string.no_track);
                    }
                    setTrackTitle(streamText);
                } else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)
                        && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
                    // Error condition reported by the AudioService; display it
                    String error = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    // TRACK_CHANGED triggers nothing here; a null error message leaves the title
                    // unchanged.
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * BroadcastReceiver that handles the SetRingtoneService broadcast intent
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /* broadcast receiver that handles the AudioCacheService broadcast intent */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
     * Synchronize the given playlist with the player's playlist, then hand it to the player
     */
    private void syncPlaylist(Playlist newPlaylist) {
        // Reconciles a freshly loaded or expanded list with the player before handing it over. A
        // player list that is a different object and does not match leaves everything unchanged.
        // Otherwise the new list takes the player's playback state, and, for a different object,
        // the player's current track: when the player's index no longer points at its current
        // item, that item is sought with indexOf, then indexOfUri. With no player list, the new
        // list is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                if (!audioPlaylist.equals(playlist)) {
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Use the player's current track as the current track of the new playlist
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    // The player's list says index 2 but its current item sits at 5 in the new
                    // list: indexOf returns 5 and the new list's current index becomes 5; if
                    // neither lookup finds it, -1 fails isValidIndex and the index is left as it
                    // was.
                    if (trackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null) {
                            trackIndex = newPlaylist.indexOf(playerItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(playerItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    //////////////////////  Track operations //////////////////////////

    private boolean hasTelephony() {
        // Check whether the device is a phone
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A phone is assumed when no TelephonyManager is returned; only a reported PHONE_TYPE_NONE
        // counts as no telephony.
        boolean result = true;
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    private void setTrackAsSound(int position, int ringtoneType) {
        // Ask the SetRingtoneService to set the track as the given sound type; live streams
        // can't be used and ringtones can only be set on phones
        String extState = Environment.getExternalStorageState();
        // Checks run in order: external storage mounted, a playlist, a valid item, not a live
        // stream, and a phone for ringtones; each failure shows its own toast. The playlist folder
        // travels with the item to the ringtone service.
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(Audio162619.this, errorMessage, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio162619.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio162619.this, SetRingtoneService.class);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio162619.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio162619.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(Audio162619.this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by setTrackAsSound are valid; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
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

    /**
     * True only with a connected cache service, a non-empty uri and a file present at the
     * service's path for that uri.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Turns a result into the saved dialog fields. Real metadata puts the song title two line
     * separators below the item title and builds the stream status block from online state,
     * listeners, peak, maximum and bitrate; title "Radio" and song "Tune" give "Radio", two
     * separators, "Tune". Empty metadata keeps the item title and an empty status block. Artist,
     * album and year are always emptied, so those sections hide; the description comes from the
     * item.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Metadata is compared with == against the value of TrackMetadata.empty().
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String sep = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Any nonzero online value counts as online.
            String description = metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            description += sep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            description += sep + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            description += sep + getString(R.string.metadata_max_listeners, metadata.maxListeners);
            description += sep + getString(R.string.metadata_bitrate, metadata.bitrate);
            trackInfoShoutcast = description;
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
     * May be called from a task callback: the task and pending item are cleared at once, while the
     * dialog work is posted to the handler, where the spinner is removed, the fields filled, the
     * scroll reset and the info dialog shown. Empty or null metadata records the url in
     * lastBadHtml.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_INFO_DIALOG);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * Derives the active tint from the given color, or from the toolbar theme's primary color when
     * -1; the inactive tint is computed from it with the same theme, and equals the active one
     * when the theme attribute is missing. Transport buttons and time labels take the active tint,
     * and the shuffle and repeat indicators start inactive.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // Get the foreground color of the toolbar theme
            int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;

        int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeAttr), activeColor);
        }

        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView timeText = (TextView) this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is
     * remembered so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when present and cancels any remembered request in every case.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Candidate parent activity class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Set this Activity's content view
        setContentView(R.layout.audio_main);
    }

    /**
     * Analytics type and title for this screen; the title is the same string resource the toolbar
     * uses in onCreate.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio162619_activity_title);
    }

    /**
     * A dominant color of -1 leaves the controls' background alone; the accent is passed on, so an
     * accent of -1 falls back to the toolbar theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int dominant, int accent) {
        if (dominant != -1) {
            toolbarColor = dominant;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accent);
    }

    /**
     * Updates the cache state of the playlist's items from the cache and the player
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * The task reads the activity's playlist and services through this reference, so it must
         * be set before execute.
         */
        Audio162619 activity;

        /**
         * Walks the playlist off the main thread, correcting cache records against local files and
         * the player, and returns whether anything changed so onPostExecute can redraw. The loop
         * checks isCancelled at each step, so the cancel in onStop ends it early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updatedData;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For a list that does not match, a placeholder item stands in, and the
                    // current-item branch below also requires isCurrentList.
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    updatedData = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Forget cached files that are no longer in local storage
                                if (cacheItem.downloaded && !(cacheEnabled && activity.cachedFileExists(uri))) {
                                    // A downloaded record whose file is gone, or any downloaded
                                    // record while caching is disabled, is marked not downloaded.
                                    activity.cacheService.setDownloaded(uri, false);
                                    updatedData = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued remote non-live items are sent for
                                // download; otherwise a PLAYING or STREAMING record that is not
                                // the player's current item on this list is set to STOPPED.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentList || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updatedData = true;
                                }
                            }
                            // Update this item's state based on the current state of the AudioService
                            if (isCurrentList && isCurrentItem) {
                                // The player's current item is marked STREAMING or PLAYING while
                                // playing and PAUSED while paused; a stopped player leaves its
                                // record unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updatedData = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updatedData = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updatedData = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the downloaded-file check runs.
                    int trackCount = activity.playlist.size();
                    updatedData = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && activity.cachedFileExists(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                updatedData = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                updatedData = false;
            }
            // Wraps the flag as an object for the untyped AsyncTask result.
            return new Boolean(updatedData);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object retval) {
            // Redraws only when something changed, the task was not cancelled and the list view
            // exists.
            Boolean updatedData = (Boolean) retval;
            if (!isCancelled() && updatedData && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
