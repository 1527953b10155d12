/*
 * Runs an audio playlist screen: it lists tracks in a RecyclerView, drives playback through a
 * bound AudioService, and gets its playlist either straight from resource arrays or from
 * Audio163038_PlaylistManager, which it asks by intent to load, expand or save and which answers
 * by broadcast. The local playlist field and the service's playlist are reconciled when the
 * service connects and on every playlist broadcast, and isPlayingCurrentPlaylist decides whether a
 * control acts on the service or only on the local list. Shuffle and repeat modes persist in a
 * named shared preferences file, while the list scroll position persists in the activity's own
 * preferences. onStart binds the player and registers three receivers, onStop saves the playlist,
 * unbinds and unregisters them, and context-menu actions add a permission flow for setting
 * ringtones and a dialog flow that fetches and shows track details.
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
 * Acts as the click listener for the transport and mode buttons and as both adapter callbacks;
 * bindPlaylistList passes this instance to PlaylistAdapter three times, so row taps arrive in
 * onItemClick and row long-presses in onCreateContextMenu(ContextMenu, int). Almost every handler
 * checks audioService for null, because the reference exists only from onServiceConnected until
 * onDestroy.
 */
public class Audio163038
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog ids for showDialog, onCreateDialog, onPrepareDialog and removeDialog: the
     * track info id is the result dialog, and the player info id is the indeterminate progress
     * dialog whose preparation starts the metadata fetch.
     */
    private static final int ID_SHOW_TRACK_INFO = 2;
    private static final int ID_GET_PLAYER_INFO = 3;

    private static boolean initialized = true;

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means the theme has not been resolved yet; onCreate fills it from ThemeHelper, and both
     * share paths use it to name the theme when no track text can be built.
     */
    int themeResId = -1;

    /**
     * Set from the binder in onServiceConnected and set to null only in onDestroy, so it keeps its
     * last value after a disconnect; every use is null-checked.
     */
    private AudioService audioService;
    /**
     * cacheBound and cacheService are set by cacheConnection. Download and purge actions call
     * cacheService directly when it is present and fall back to intents otherwise, while
     * cancelling a download and resetting progress are skipped without it.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * True when showRefreshAction ran before the options menu existed; onCreateOptionsMenu replays
     * the progress display from it, and it is saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * The refresh menu item, or null before the menu is built or when needRefreshAction removed
     * it; showRefreshAction and hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * The list this screen shows and edits; PlaylistManager broadcasts replace it, and
     * onServiceConnected swaps in the service's own instance when the two match.
     */
    private Playlist playlist;
    /**
     * Dropped together with the cache connection flag when the cache service disconnects.
     */
    private CacheHandle pendingLoader;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * and survives recreation through the bundle.
     */
    private boolean needRefreshAction;

    /**
     * Vertical scroll offset of the track info dialog's scroll view; read from the view in
     * onSaveInstanceState, reset to 0 for each new dialog, and reapplied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is absent; it is saved
     * in the bundle and compared with the no_track string before the title is blanked on stop.
     */
    private String statusText;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Last toolbar background from onToolbarSwatchReady, also painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * When true, onServiceConnected and bindPlaylistList start track 0 and then clear it; onCreate
     * resets it to false.
     */
    private boolean startProgressPending;
    /**
     * Both stay -1 while nothing is pending. They carry the chosen request code and the row
     * position across the rationale dialog, the system permission prompt, the write-settings
     * screen and activity recreation, where they are saved in the bundle. Callers pass the
     * context-menu row position as the ringtoneType argument, so pendingRingtoneType reaches
     * setAsRingtone as its position.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast already on
     * screen instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * selectedColor tints the transport buttons, title, times and the indicators of active modes;
     * inactiveColor tints indicators of inactive modes. Both keep these defaults until
     * applyThemeColors replaces them.
     */
    int selectedColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Before Android 6.0 (API 23) the write-settings permission is granted at install time, so
     * this is true there; from API 23 on it asks Settings.System.canWrite, which reflects the
     * user's choice on the ACTION_MANAGE_WRITE_SETTINGS screen.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
               Settings.System.canWrite(this) : true;
    }

    /**
     * serviceBound follows the connection callbacks, while serviceStarted is set as soon as
     * bindService is called; onStop unbinds when either is true, so a bind that has not yet
     * connected is still released, and onStart skips binding while a bind is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /** Track title */
    private TextView trackTitleView;
    /**
     * Phase of the pause blink: the next tick shows the time when true and hides it when false.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread; metadata
     * results and dialog removals go through it.
     */
    private final Handler handler = new Handler();
    /** Current time */
    private TextView currentTimeView;
    /** Total track time */
    private TextView totalTimeView;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * True when the track resource arrays need Audio163038_PlaylistManager to expand them; it
     * selects the load path in onCreate and enables the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True from showTrackInfo until the user dismisses the track info dialog; it survives
     * recreation, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched; set before showDialog(ID_GET_PLAYER_INFO) so
     * onPrepareDialog knows what to load, and cleared when results arrive, when an asset fails to
     * open, or when the progress dialog is cancelled during a fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Texts shown by the track info dialog; they are saved in the bundle so the dialog can be
     * rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Url of the last live stream whose info dialog opened without metadata; hasNewErrorHtml
     * compares against it so the same stream is not fetched again, and it is saved under
     * SAVED_LAST_BAD7_HTML.
     */
    volatile String lastErrorHtml;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    // Layout elements
    /** Seekbar elements */
    private SeekBar seekBar;

    /**
     * Cached lookups of the play and pause buttons; updatePlayPauseButtons keeps exactly one of
     * them visible when both exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each receiver is registered in onStart only while its field is null and is unregistered and
     * nulled in onStop, so a start-stop cycle does not register one twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Codes 1 to 3 serve both as permission request codes and as the switch that picks the
     * RingtoneManager type; 50 identifies the return from the write-settings screen in
     * onActivityResult.
     */
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE = 1;
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION = 2;
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_ALARM = 3;
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Context menu group ids; the item id of each entry is the row position, which
     * onContextItemSelected reads back.
     */
    private static final int ID_RINGTONE_GROUP = 1;
    private static final int ID_NOTIFICATION_GROUP = 2;
    private static final int ID_ALARM_GROUP = 3;
    private static final int ID_SHARE_GROUP = 4;
    private static final int ID_TRACK_INFO_GROUP = 6;

    /**
     * Further group ids handled by onContextItemSelected for cache downloads, per-track playback
     * control and cache cleanup of one row.
     */
    private static final int ID_DOWNLOAD_AND_PLAY = 11;
    private static final int ID_DOWNLOAD = 12;
    private static final int ID_CANCEL_DOWNLOAD = 13;
    private static final int ID_PLAY_AS_TRACK = 14;
    private static final int ID_PLAY_AS_LIVE_STREAM = 15;
    private static final int ID_PAUSE_TRACK = 16;
    private static final int ID_STOP_TRACK = 17;
    private static final int ID_MARK_AS_UNPLAYED = 18;
    private static final int ID_PURGE_TRACK = 19;

    /**
     * Switches for the ringtone, notification, alarm and share context entries and for the toolbar
     * share action; onContextItemSelected checks the entry flags again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SAVED_PENDING_TRACK_ITEM = "GettingTrackInfo";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_LAST_BAD7_HTML = "LastBad7Html";
    private static final String SAVED_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATUS_TEXT = "StatusText";
    private static final String SAVED_PENDING_REQUEST_CODE = "PendingRequestCode";
    private static final String SAVED_PENDING_RINGTONE_TYPE = "PendingRingtoneType";

    /**
     * Connection to the player service. On connect it reconciles the local playlist with the
     * service's, then refreshes the mode indicators.
     */
    private ServiceConnection playerConnection =
        new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name,
                                                 IBinder binder) {

                // The binder carries a reference to the service instance, so later calls go
                // straight to that object in this process.
                audioService =
                    (AudioService)((ServiceBinder)binder).serviceReference.get();
                serviceBound = true;

                // Runs before the playlist reconciliation, so the seek bar first reflects whatever
                // the service was already playing.
                updateSeekBar();

                // Resumes the blinking time display when the service is paused on this screen's
                // playlist.
                if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() ==
                    AudioService.PlaybackState.Paused) {
                    startBlinking();
                }

                // Reconciliation needs both a local list and the service.
                if ((playlist != null) && (audioService != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // Three cases: the service holds a non-empty list matching this one, so the
                    // activity adopts that very instance and both sides share its current index
                    // and order; it holds a non-empty list that does not match, which is left
                    // untouched so its playback continues; or it holds nothing, so the local list
                    // is handed over.
                    if ((servicePlaylist != null) &&
                        (servicePlaylist.size() != 0)) {

                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // startIndex 0 and autoplay off make the hand-over select a list
                            // without starting playback.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();

                            if (adapter != null) {
                                // Rebinds the adapter to the adopted instance so the rows read the
                                // same object as the service.
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }

                    // A pending start request plays track 0 once and is then cleared.
                    if (startProgressPending) {
                        playTrackAt(0);

                        startProgressPending = false;
                    }
                }

                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag changes; audioService keeps its last value.
                serviceBound = false;
            }
        };

    /**
     * Connection to the cache service; on connect it asks the service to load the file
     * Audio163038_cache.dat.
     */
    private ServiceConnection cacheConnection =
        new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name,
                                                 IBinder binder) {

                cacheService =
                    (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                cacheBound = true;
                cacheService.requestLoad("Audio163038_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // The loader handle belongs to the lost connection, so it is dropped together with
                // the flag.
                pendingLoader = null;
            }
        };

    // Toggles the current time view while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the current phase and then flips it: starting from false, the
            // first tick hides the time, the second shows it, and so on. With no time view the
            // tick does nothing and the phase stays.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = ! blinkOn;
            }
        }
    });

    /**
     * Self-rescheduling progress refresher: each run moves the seek bar and time text to the
     * service position and posts itself on the seek bar one second later only while the service is
     * playing, so the chain ends on its own when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    // -1 is the service's value for no position; the time text then shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));

                    } else {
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

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the time visible, so a stop during a hidden phase does not leave it
     * invisible; it acts only when the time view exists.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads both modes from preferences, not from the playlist, so the indicators show the
     * persisted choice.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Builds share text wrapped in the listening_to string. Title "A", artist "B", no album, year
     * "1999" and a remote item with url U give "A (B, 1999) U". Without a title the url alone is
     * used, and a null item, or one with neither title nor url, gives "", left unwrapped.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";

        if (item != null) {
            title = item.title;

            if ((title != null) &&
                (title.length() > 0)) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean artistExists = (artist != null) && (artist.length() > 0);
                boolean albumExists = (album != null) && (album.length() > 0);
                boolean yearExists = (year != null) && (year.length() > 0);

                // Parentheses appear only when at least one of artist, album or year is non-empty,
                // and the parts join with ", " in that fixed order: title "A" with only album "C"
                // gives "A (C)".
                if (artistExists || albumExists || yearExists) {
                    title += " (";

                    if (artistExists) {
                        title += artist;

                        if (albumExists) {
                            title += ", " + album;
                        }

                        if (yearExists) {
                            title += ", " + year;
                        }

                    } else if (albumExists) {
                        title += album;

                        if (yearExists) {
                            title += ", " + year;
                        }

                    } else if (yearExists) {
                        title += year;
                    }

                    title += ")";
                }

                // Remote items get their url appended after a space; local items do not.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.url;
                }

            } else if (((title = item.url) == null) ||
                       (title.length() == 0)) {

                // Reached when the title is null or empty: the else-if condition assigns item.url
                // to title before testing it, so a null or empty url ends here with an empty
                // result.
                title = "";
            } else {
                // A non-empty url stands alone, without the isRemote test applied to titled items.
                title = item.url;
            }
        }

        // Callers test for length 0 to choose their own fallback text.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Stores the request first so the dialog callbacks and onRequestPermissionsResult can find it.
     * Three outcomes: a permission already held acts at once and clears the request; after an
     * earlier denial a rationale dialog comes first; otherwise the system prompt opens directly.
     */
    private void requestStoragePermissionFor(final int requestCode,
                                             final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        final String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted

            // See if user has denied permission in the past
            boolean showRequestPermissionRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // shouldShowRequestPermissionRationale is true after the user has denied the
            // permission without choosing not to be asked again.
            if (showRequestPermissionRationale) {
                String message =
                    getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Only OK continues to the system prompt, using the stored request
                            // code; Cancel, any other button and a back-press all clear the
                            // pending request.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    // Show the system permission request
                                    ActivityCompat.requestPermissions(Audio163038.this,
                                                                      permissions,
                                                                      pendingRequestCode);
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }

                    };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }

                    };

                showConfirmDialog(message, listener, cancelListener);

            } else {
                // The result arrives in onRequestPermissionsResult under this request code, which
                // then reads the row position from pendingRingtoneType.
                ActivityCompat.requestPermissions(this,
                                                  permissions,
                                                  requestCode);
            }
        } else {
            // Permission already granted
            switch (requestCode) {
                case WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE:
                    setAsRingtone(ringtoneType,
                                  RingtoneManager.TYPE_RINGTONE);
                    break;

                case WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION:
                    setAsRingtone(ringtoneType,
                                  RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case WRITE_EXTERNAL_STORAGE_REQUEST_ALARM:
                    setAsRingtone(ringtoneType,
                                  RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks Audio163038_PlaylistManager to load the saved playlist file with the given age limit.
     * The manager replies by broadcast: PLAYLIST_LOADED installs the result, and
     * PLAYLIST_NOT_LOADED makes the receiver call expandPlaylist, so a not-loaded reply ends in a
     * fresh expansion.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent msg =
            new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163038.PlaylistManager.action.LOAD",
                       null,
                       this,
                       Audio163038_PlaylistManager.class);

        msg.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                     "Audio163038_playlist.json");

        msg.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                     maxAgeMillis);

        startService(msg);
    }

    /**
     * Receives the outcome of a metadata fetch. The task and pending item are cleared at once, so
     * a recreation after this point starts no second fetch, and the dialog work is posted to
     * handler so it runs on the main thread whichever thread the listener calls from.
     */
    void showTrackInfo(final AudioItem item,
                               final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // Closes the progress dialog before the result dialog opens.
                    removeDialog(ID_GET_PLAYER_INFO);

                    // Metadata counts only when it is non-null and not the shared
                    // TrackMetadata.empty() instance, compared by identity.
                    if ((metadata != null) &&
                        (metadata != TrackMetadata.empty())) {

                        final String LINE_SEPARATOR =
                            System.getProperty("line.separator");

                        // A song title goes two line separators under the item title: item "Radio
                        // One" with song "Track X" gives "Radio One", a blank line, then "Track
                        // X".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                item.title +
                                LINE_SEPARATOR +
                                LINE_SEPARATOR +
                                metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines of stream statistics: online or offline status, current and
                        // unique listeners, peak, maximum and bitrate, each formatted by its
                        // string resource.
                        trackInfoShoutcast =
                            "" +
                            ((metadata.online != 0) ?
                             getString(R.string.metadata_status_online) :
                             getString(R.string.metadata_status_offline)) +
                            LINE_SEPARATOR +
                            getString(R.string.metadata_current_listeners,
                                      metadata.currentListeners,
                                      metadata.uniqueListeners) +
                            LINE_SEPARATOR +
                            getString(R.string.metadata_peak_listeners,
                                      metadata.peakListeners) +
                            LINE_SEPARATOR +
                            getString(R.string.metadata_max_listeners,
                                      metadata.maxListeners) +
                            LINE_SEPARATOR +
                            getString(R.string.metadata_bitrate,
                                      metadata.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are reset to empty here, so onPrepareDialog hides
                    // those three sections; the description comes from the item and the scroll
                    // starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showDialog builds the dialog on first use through onCreateDialog and calls
                    // onPrepareDialog on each showing, which copies the fields above into the
                    // views.
                    showDialog(ID_SHOW_TRACK_INFO);

                    // A live stream that yielded no metadata records its url; hasNewErrorHtml then
                    // reports false for it, and the next request opens the dialog at once with
                    // empty metadata instead of fetching again.
                    if (item.type.isLiveStream() && ((metadata == null) || (metadata == TrackMetadata.empty()))) {
                        lastErrorHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle icon and apply the inactive tint; SHUFFLE
     * only applies the selected tint to the icon already present.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode everywhere it lives: the local playlist, the service's playlist, the
     * indicator and the PLAYLIST_MODE preference, then shows the message if one was given. Menu
     * callers pass null, so no toast appears for them.
     */
    private void applyShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;

            // Switching to SHUFFLE reshuffles the local order at once; switching back to
            // SEQUENTIAL only changes the mode field here.
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;

            // After onServiceConnected the service may hold the very instance stored in playlist.
            // hasSameOrder then holds, so a list already shuffled above is not shuffled a second
            // time.
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) ||
                    !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newShuffleMode);

        // Both mode preferences live in this named file, separate from the activity preferences
        // that hold the scroll position; commit writes synchronously before the toast.
        SharedPreferences prefs =
            getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                                 Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and the other modes the plain repeat icon; OFF and
     * unknown modes get the inactive tint, ONE_TRACK and ALL_TRACKS the selected tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this,
                                R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator and the REPEAT_MODE
     * preference, in that order, then shows the message if one was given.
     */
    private void applyRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIndicator(newRepeatMode);

        SharedPreferences prefs =
            getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                                 Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog by back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * The pause button shows only while playing is true and the service is playing this screen's
     * playlist; in every other case the play button shows. Example: the service is playing a
     * different list, so playing is true but the play button stays visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean niceHack = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (niceHack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (niceHack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    // Returns true when the URL differs from the last URL that returned bad HTML.
    private boolean hasNewErrorHtml(String url) {
        // A null url gives false, so an item without a url opens the dialog at once with empty
        // metadata.
        return ((url != null) && (!url.equals(lastErrorHtml)));
    }

    /**
     * Records the request, then offers to open the system write-settings screen for this package.
     * The return lands in onActivityResult under WRITE_SETTINGS_REQUEST, which rechecks
     * canWriteSettings and, if granted, continues with the storage permission step using the
     * stored values.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        final String message =
            getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // OK opens the settings screen and keeps the pending values for the return;
                    // Cancel, other buttons and back-presses clear them.
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            Uri uri = Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan");

                            intent.setData(uri);

                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }

            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }

            };

        showConfirmDialog(message, listener, cancelListener);
    }

    // Brings the service's playlist in line with a freshly loaded or expanded playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service and a new list. A service holding a non-matching list
        // is left alone; otherwise the new list inherits the service's current track and playback
        // state and is installed in the service.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                // The receivers have already stored the new list in the playlist field, so this
                // compares the service's list with the new one: an equal list skips the index
                // mapping below.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Starts from the service list's own current index; if that is -1 or points at
                    // an item other than the one the service is playing, the service's current
                    // item is searched in the new list, first as an item and then by url. Example:
                    // the service list says 4 but the playing item sits at 7 in the new list,
                    // giving 7.
                    int newTrackIndex = servicePlaylist.getCurrentIndex();

                    if ((newTrackIndex == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(newTrackIndex),
                                               audioService.getCurrentItem())) {

                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            newTrackIndex = newPlaylist.indexOf(serviceItem);

                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfUri(serviceItem.url);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }

                // Copies the playback state so the rows show the service's state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Installed even when the service had no list; autoplay is not touched here.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) &&
            (message.length() > 0)) {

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
     * origColor -1 means no toolbar swatch: the selected color then comes from the primary color
     * of the toolbar theme, and stays as it was when that attribute is not set. The inactive color
     * is derived from the selected one through the toolbar theme, or equals it without one.
     * Buttons, title and times get the selected color, and both mode indicators the inactive one.
     */
    private void applyThemeColors(int origColor) {
        if (origColor == -1) {
            int toolbarThemeResId =
                ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeResId != 0) {
                selectedColor =
                    ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this,
                                                                      toolbarThemeResId));
            }
        } else {
            selectedColor = origColor;
        }

        inactiveColor = selectedColor;

        int toolbarThemeResId =
            ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                                ThemeUtils.getThemedContext(this,
                                                            toolbarThemeResId),
                                selectedColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(selectedColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(selectedColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator =
            (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(selectedColor);
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid position holding an item,
     * not a live stream, and for TYPE_RINGTONE the device check; the first failure shows a long
     * toast. Success starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int position, final int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem selectedItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        int duration = Toast.LENGTH_LONG;

                        // getRingtoneTypeName throws for any type but the three RingtoneManager
                        // constants; every caller here passes one of them.
                        String typeString = getRingtoneTypeName(ringtoneType);

                        String message =
                            getString(R.string.unable_to_set_live_stream,
                                      typeString);

                        Toast.makeText(this, message, duration).show();

                    } else if (!(isNoPhoneDevice()) &&
                               (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {

                        // Reached for TYPE_RINGTONE when isNoPhoneDevice returns false, that is
                        // when a TelephonyManager exists and reports PHONE_TYPE_NONE.
                        int duration = Toast.LENGTH_LONG;

                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       duration).show();

                    } else {
                        Intent intent =
                            new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM",
                                        selectedItem);

                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);

                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE",
                                        ringtoneType);

                        startService(intent);
                    }
                } else {
                    int duration = Toast.LENGTH_LONG;

                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   duration).show();
                }
            } else {
                int duration = Toast.LENGTH_LONG;

                Toast.makeText(this, R.string.error_no_playlist, duration).show();
            }
        } else {
            int duration = Toast.LENGTH_LONG;

            String typeString = getRingtoneTypeName(ringtoneType);

            String message =
                getString(R.string.unable_to_set_no_external_storage,
                          typeString);

            Toast.makeText(this, message, duration).show();
        }

    }

    /**
     * Looks the view up lazily and keeps it; without the view the call does nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the local current index first, then reads the item through the adapter; with no
     * adapter, no item or no service, only the local index changes. Otherwise the whole local list
     * goes to the service and a play intent carries the position as TRACK_INDEX.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Reading the item through the adapter means playback cannot start before bindPlaylistList
        // has created one.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent msg =
                new Intent(audioService.getPlayAction(),
                           null,
                           this,
                           audioService.getClass());

            msg.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
                         position);

            startService(msg);

            // Forgetting the title view makes the next updateSeekBar look it up again and fill it
            // from the service's now-playing text.
            trackTitleView = null;

            // Without a binding the same intent is used to bind, and serviceStarted marks the bind
            // as pending; with one, the controls refresh at once.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(msg, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static
    String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String retval = null;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                retval = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                retval = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                retval = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " +
                                                   ringtoneType);
        }

        return retval;
    }

    /**
     * statusText is recorded before the view lookup, so the text survives recreation even without
     * a view.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Hands the manager a playlist built with this screen's id, source, stored modes and class
     * name, then asks it to expand the track resource arrays and save the result to the playlist
     * file. The manager answers with PLAYLIST_EXPANDED or ERROR, and the refresh progress shown
     * here is hidden by the expanded reply or by an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent =
            new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163038.PlaylistManager.action.EXPAND",
                       null,
                       getApplicationContext(),
                       Audio163038_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);

        // Same id as the list built from resources in onCreate.
        expander.id = "Audio163038/playlist_593566_417767_163038";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();

        Audio163038_PlaylistManager.
        setCurrentPlaylist(expander.build());

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio163038_track_files);

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio163038_track_titles);

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio163038_track_descriptions);

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio163038_track_types);

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                        "Audio163038_playlist.json");

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
     * row saved by savePlaybackState, 0 when nothing was saved. A pending start then plays track 0
     * when the service is stopped, or paused on a different list; a service busy with this list is
     * left alone, and the pending flag is cleared either way.
     */
    private void bindPlaylistList() {

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                                                              this,
                                                              this,
                                                              playlist,
                                                              R.layout.audio_list_row_audio163038);

                recyclerView.setAdapter(adapter);

            } else {
                PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Activity-private preferences, separate from the named file that holds the modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int listIndex =
                    prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (startProgressPending && (playlist != null) &&
                (audioService != null)) {

                boolean samePlaylist =
                    playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {

                    playTrackAt(0);
                }

                startProgressPending = false;
            }
        }
    }

    /**
     * The REPEAT_MODE preference wins, defaulting to OFF when absent, so the playlist and service
     * fallbacks apply only when no preferences object is returned. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs =
            getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                                 Context.MODE_PRIVATE);

        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                                          Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same order as loadRepeatMode: the PLAYLIST_MODE preference with SEQUENTIAL as its default,
     * then playlist, service and SEQUENTIAL only without preferences; an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs =
            getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                                 Context.MODE_PRIVATE);

        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                                          Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Writes the first fully visible row, 0 when none is fully visible, plus the playlist's
     * playback state and current index, to the activity preferences; only the row index is read
     * back, by bindPlaylistList. Nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState",
                                         playlist.playbackState.name());

                        int currentTrack = playlist.getCurrentIndex();

                        editor.putInt("currentTrack",
                                      currentTrack);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with a service whose playlist matches this one. Most controls use it to choose
     * between driving the service and changing only the local playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean retval = false;

        if ((audioService != null) && (playlist != null) &&
            (playlist.matches(audioService.getPlaylist()))) {

            retval = true;
        }

        return retval;
    }

    /**
     * Returns true when no TelephonyManager is available or when the phone type is anything other
     * than PHONE_TYPE_NONE; the ringtone context entry is offered only when it returns true.
     */
    private boolean isNoPhoneDevice() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With the menu built, the refresh item's action view is expanded now; otherwise the request
     * is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }

    }

    private void hideRefreshAction() {

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar on each call. With the service playing this screen's list it enables
     * the bar, sets max, progress and both time texts from the service, fills a forgotten title,
     * starts the one-second refresher if playing, installs the drag listener and updates the play
     * and pause buttons; otherwise it only disables the bar.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            int currentPosition;
            int duration;

            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    if (trackTitleView == null) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 is shown as 0:00.
                    duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Each call that finds the service playing posts another refresher run.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the programmatic setProgress calls of the refresher
                        // and the broadcasts, so only a drag seeks; dragging while another list
                        // plays moves the time text but not playback.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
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

    /**
     * Publishes the current list to the manager and asks it to write the playlist file; the
     * PLAYLIST_SAVED reply is ignored by the receiver.
     */
    private void savePlaylist() {

        Intent intent =
            new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163038.PlaylistManager.action.SAVE",
                       null,
                       this,
                       Audio163038_PlaylistManager.class);

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                        "Audio163038_playlist.json");

        Audio163038_PlaylistManager.
        setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);

            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a valid row. Each entry uses the row position as its item id;
     * the track info entry needs a non-null item and the ringtone entry a true isNoPhoneDevice,
     * while the other entries follow only their enable flags.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) &&
            playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(ID_TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isNoPhoneDevice()) {
                menu.add(ID_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(ID_NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ID_ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(ID_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The same string resource also serves as the toolbar title in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio163038_activity_title);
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
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings return is handled here. If the user granted it, the stored request
     * continues to the storage permission step; if not, the request is dropped. The super call
     * runs for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {

        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) &&
                    (pendingRingtoneType != -1)) {

                    requestStoragePermissionFor(pendingRequestCode,
                                                pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the local list to the service before starting it, so it starts
                    // this screen's list even when another list was loaded; the track index is the
                    // local current index, 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent msg =
                        new Intent(audioService.getPlayAction(),
                                   null,
                                   this,
                                   audioService.getClass());
                    // PLAYER_TYPE is sent as 0, the same value onStart uses.
                    int playerType = 0;
                    int currentItemIndex = 0;

                    if (playlist != null) {
                        currentItemIndex = playlist.getCurrentIndex();
                    }

                    msg.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
                                 currentItemIndex);

                    msg.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE",
                                 playerType);

                    startService(msg);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent msg =
                        new Intent(audioService.getPauseAction(),
                                   null,
                                   this,
                                   audioService.getClass());
                    startService(msg);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent msg =
                        new Intent(audioService.getStopAction(),
                                   null,
                                   this,
                                   audioService.getClass());
                    startService(msg);
                }
            } else if (id == R.id.prev) {

                // isPlayingCurrentPlaylist being true implies a non-null audioService. With
                // another list playing, previous and next only move the local current index and
                // redraw the rows.
                if (isPlayingCurrentPlaylist()) {
                    Intent msg =
                        new Intent(audioService.getPreviousAction(),
                                   null,
                                   this,
                                   audioService.getClass());

                    startService(msg);

                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    int duration = Toast.LENGTH_LONG;

                    Toast.makeText(this, R.string.error_no_playlist, duration).show();
                }

            } else if (id == R.id.next) {

                if (isPlayingCurrentPlaylist()) {
                    Intent msg =
                        new Intent(audioService.getNextAction(),
                                   null,
                                   this,
                                   audioService.getClass());

                    startService(msg);

                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    int duration = Toast.LENGTH_LONG;

                    Toast.makeText(this, R.string.error_no_playlist, duration).show();
                }

            } else if (id == R.id.indicator_shuffle) {

                // Toggles against the stored mode, not the playlist field.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message =
                        getString(R.string.audio_shuffle_is_on);

                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message =
                        getString(R.string.audio_shuffle_is_off);

                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode.
                switch (repeatMode) {
                    case OFF:
                        {
                            String message =
                                getString(R.string.repeating_current_song);

                            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        }

                        break;

                    case ONE_TRACK:
                        {
                            String message =
                                getString(R.string.repeating_all_songs);

                            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        }

                        break;

                    case ALL_TRACKS:
                        {
                            String message =
                                getString(R.string.repeat_is_off);

                            applyRepeatMode(Playlist.RepeatMode.OFF, message);
                        }

                        break;

                    default:
                        break;
                }

            }

        }

    }

    /**
     * The item id is the row position; -1 and unknown groups go to super. Every known group
     * returns true even when its checks let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        final int position = item.getItemId();

        if (position != -1) {

            switch (item.getGroupId()) {
                case ID_RINGTONE_GROUP:
                    // For the three sound types the write-settings permission comes first, where
                    // canWriteSettings is false, and the storage permission second; both paths
                    // carry the row position.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE,
                                                        position);
                        } else {
                            requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE,
                                                           position);
                        }
                    }
                    break;

                case ID_NOTIFICATION_GROUP:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION,
                                                        position);
                        } else {
                            requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION,
                                                           position);
                        }
                    }
                    break;

                case ID_ALARM_GROUP:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(WRITE_EXTERNAL_STORAGE_REQUEST_ALARM,
                                                        position);
                        } else {
                            requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_REQUEST_ALARM,
                                                           position);
                        }
                    }
                    break;

                case ID_SHARE_GROUP:
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);

                            if (shareItem != null) {
                                // An empty text falls back to listening_to with the theme name.
                                String content = buildNowPlayingText(shareItem);

                                if (content.length() == 0) {
                                    String component =
                                            ThemeHelper.getThemeName(this, themeResId);

                                    content =
                                        getString(R.string.listening_to, component);
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");

                                intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
                            } else {
                                int duration = Toast.LENGTH_LONG;

                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        duration).show();
                            }

                        } else {
                            int duration = Toast.LENGTH_LONG;

                            Toast.makeText(this, R.string.error_no_playlist, duration).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case ID_TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(position);

                        if (infoItem != null) {
                            infoItem.type.isLiveStream();

                            // The progress dialog's onPrepareDialog reads pendingTrackItem and
                            // starts the fetch.
                            pendingTrackItem = infoItem;

                            showDialog(ID_GET_PLAYER_INFO);
                        }
                    }
                    break;

                case ID_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);

                        // Only cacheable, non-live items are downloaded: directly through the
                        // bound cache service, or else by starting it with a DOWNLOAD intent. The
                        // two download entries differ only in the autoplay flag, true here and
                        // false for the plain download.
                        if ((downloadItem != null) &&
                            downloadItem.isCacheable() &&
                            !downloadItem.type.isLiveStream()) {

                            if (cacheService != null) {
                                cacheService.download(downloadItem.url, false, true);
                            } else {
                                Intent msg =
                                    new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);

                                msg.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                             downloadItem.url);
                                msg.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
                                             true);
                                startService(msg);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case ID_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);

                        if ((downloadItem != null) &&
                            downloadItem.isCacheable() &&
                            !downloadItem.type.isLiveStream()) {

                            if (cacheService != null) {
                                cacheService.download(downloadItem.url, false, false);
                            } else {
                                Intent msg =
                                    new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);

                                msg.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                             downloadItem.url);
                                msg.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
                                             false);
                                startService(msg);
                            }
                        }
                    }
                    break;

                case ID_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it nothing is sent.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem cancelItem = playlist.getItem(position);

                        if (cancelItem != null) {
                            cacheService.cancelDownload(cancelItem.url);
                        }
                    }
                    break;

                // Both play entries call playTrackAt; the chosen entry does not change how the
                // track is played here.
                case ID_PLAY_AS_TRACK:
                    {
                        playTrackAt(position);

                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case ID_PLAY_AS_LIVE_STREAM:
                    {
                        playTrackAt(position);

                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case ID_PAUSE_TRACK:
                    if ((audioService != null) &&
                        (playlist != null)) {

                        // Pause, stop and mark-unplayed act on the service only when it is playing
                        // this list and the row is the current one.
                        boolean playable =
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);

                        if (playable) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent msg =
                                new Intent(audioService.getPauseAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                            startService(msg);
                        }
                    }
                    break;

                case ID_STOP_TRACK:
                    if ((audioService != null) &&
                        (playlist != null)) {

                        boolean playable =
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);

                        if (playable) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent msg =
                                new Intent(audioService.getStopAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                            startService(msg);
                        }
                    }
                    break;

                case ID_MARK_AS_UNPLAYED:
                    if ((audioService != null) &&
                        (playlist != null)) {

                        boolean playable =
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);

                        boolean modified;

                        // For the current row the player also seeks to 0; in both branches the
                        // cache's stored progress for the row's uri goes to 0 when the cache
                        // service is bound, and the rows redraw only when something changed.
                        if (playable) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position),
                                                         0);
                            }

                            modified = true;

                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position),
                                                     0);
                            modified = true;
                        } else {
                            modified = false;
                        }

                        if (modified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case ID_PURGE_TRACK:
                    if (playlist != null) {
                        AudioItem purgeItem = playlist.getItem(position);

                        if (purgeItem != null) {
                            // Deletes the cached copy through the bound service, or by starting
                            // the cache service with a DELETE intent.
                            if (cacheService != null) {
                                cacheService.deleteItem(purgeItem.url);
                            } else {
                                Intent msg =
                                    new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);

                                msg.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                             purgeItem.url);
                                startService(msg);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;

        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the screen in this order: toolbar title, music controls stub and their listeners,
     * list and layout manager, theme id, saved state, the playlist source, volume stream, ad
     * banner, rotation and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio163038_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id of its own root instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; setHasFixedSize tells it that adapter changes do
        // not alter its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeResId == -1) {
            themeResId = ThemeHelper.getThemeId(this);
        }

        // True when a track info fetch or dialog is being restored; it selects an age limit of 0
        // instead of one day for the load request below.
        boolean playerState = false;

        if (savedInstanceState != null) {
            showingTrackInfo =
                savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);

            lastErrorHtml = savedInstanceState.getString(SAVED_LAST_BAD7_HTML);

            // The pending item is a Parcelable, so it is rebuilt whole from the bundle.
            pendingTrackItem = savedInstanceState.getParcelable(SAVED_PENDING_TRACK_ITEM);
            playerState = (pendingTrackItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);

            // Restores the last title text to the view before any service state arrives.
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
            // Default -1 means nothing pending when the keys are absent.
            pendingRequestCode = savedInstanceState.getInt(SAVED_PENDING_REQUEST_CODE, -1);
            pendingRingtoneType = savedInstanceState.getInt(SAVED_PENDING_RINGTONE_TYPE, -1);
        }

        startProgressPending = false;

        // When the manager is idle, expandable arrays go through a load request answered by
        // broadcast, while plain arrays are turned into a playlist here and bound at once. When
        // the manager is busy, its broadcast will deliver the playlist, so only the flags are set
        // and the refresh progress is shown if it is expanding.
        if (!Audio163038_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                                        R.array.Audio163038_track_types,
                                        R.array.Audio163038_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                playerState = playerState || showingTrackInfo;

                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                final long oneDayOrMore = 24L * 60L * 60L * 1000L;

                long maxAgeMillis;

                if (playerState) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = oneDayOrMore;
                }

                loadPlaylistIfStale(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);

                expander.id = "Audio163038/playlist_593566_417767_163038";

                expander = expander.fromResources(this,
                                                  R.array.Audio163038_track_files,
                                                  R.array.Audio163038_track_titles,
                                                  R.array.Audio163038_track_descriptions,
                                                  R.array.Audio163038_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();

                playlist = expander.build();

                bindPlaylistList();
            }

        } else {
            // A restored bundle already carries playlistExpandable and needRefreshAction, so they
            // are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                                            R.array.Audio163038_track_types,
                                            R.array.Audio163038_track_files);

                needRefreshAction = playlistExpandable;
            }

            // An expansion still running shows progress until the PLAYLIST_EXPANDED or ERROR
            // broadcast arrives.
            if (Audio163038_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerLayout =
            (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.attach(this, bannerLayout);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the colors from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are built once per id and reused; onPrepareDialog fills them each time they
     * are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case ID_SHOW_TRACK_INFO:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).
                             setCancelable(true).
                             setView(trackInfoView).
                             setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                 @Override
                                 public final void onClick(DialogInterface dialog, int which) {
                                     // Both OK and cancel end the shown state, so the dialog is
                                     // not restored after a rotation.
                                     showingTrackInfo = false;
                                 }

                             }).
                             setOnCancelListener(new DialogInterface.OnCancelListener() {

                                 @Override
                                 public final void onCancel(DialogInterface dialog) {
                                     showingTrackInfo = false;
                                 }

                             }).
                             create();
                break;

            case ID_GET_PLAYER_INFO:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;

                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(
                            new DialogInterface.OnCancelListener() {

                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    // Cancelling the progress dialog stops the running fetch,
                                    // allowing interruption, and removes the dialog so the next
                                    // request builds a fresh one; without a task it does nothing.
                                    if (trackInfoTask != null) {
                                        trackInfoTask.cancel(true);

                                        // AsyncTask can't be reused.
                                        trackInfoTask = null;
                                        pendingTrackItem = null;

                                        removeDialog(ID_GET_PLAYER_INFO);
                                    }
                                }

                            });
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share is forced into the toolbar with the share icon, or removed; refresh is kept only when
     * needRefreshAction, and then a progress request made before the menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops the blinker, cancels any metadata fetch with interruption, and drops the pending item
     * and the service reference.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        if (blinker != null) {
            blinker.stop();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);

            // AsyncTask can't be reused
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Handled items return true; the repeat entries count as handled only with a playlist, and the
     * shuffle entries leave handled false, so super also sees them after the mode is applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        boolean handled = false;

        switch (id) {
            case R.id.goto_current_track:
                {
                    // This entry only reports no_current_track.
                    int duration = Toast.LENGTH_LONG;

                    Toast.makeText(this, R.string.no_current_track, duration).show();
                }
                handled = true;
                break;

            case R.id.refresh:
                {
                    // The scroll position is saved before expanding so the rebuilt list can return
                    // to it.
                    savePlaybackState();

                    expandPlaylist();

                    getEventKey();
                    getActivityTitleForAnalytics();
                }

                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                {
                    String content = "";

                    // Prefers the service's now-playing text unless it is the no_track string,
                    // appending the current item's url when remote; without a track it builds text
                    // from the local current item. Example: text "Song" with a remote url U gives
                    // the listening_to text for "Song", a space, then U.
                    if ((audioService != null) &&
                        audioService.hasTrack()) {

                        String trackTitle = audioService.getNowPlayingText();

                        if ((trackTitle != null) &&
                            (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {

                            content = getString(R.string.listening_to, trackTitle);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();

                        if ((currentItem != null) && currentItem.isRemote()) {
                            if (content.length() > 0) {
                                content += " ";
                            }

                            content += currentItem.url;
                        }
                    } else {
                        if ((playlist != null) &&
                            (playlist.getCurrentIndex() != -1)) {

                            content = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }

                    // An empty result is replaced by the theme-name text before sending.
                    if (content.length() == 0) {
                        String component =
                                ThemeHelper.getThemeName(this, themeResId);

                        content =
                            getString(R.string.listening_to, component);
                    }

                    Intent intent =
                        new Intent(android.content.Intent.ACTION_SEND);

                    intent.setType("text/plain");

                    intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
                    startActivity(intent);
                }

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent msg =
                        new Intent(audioService.getStopAction(),
                                   null,
                                   this,
                                   audioService.getClass());
                    startService(msg);
                }

                handled = true;
                break;

            default:

        }

        // super runs only when nothing above handled the item.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause, so the list position is current whenever the screen leaves the
        // foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Fills dialogs just before each showing. The track info dialog sets its title, falling back
     * to track_has_no_title, and shows artist, album, year, stream statistics and description,
     * each with its heading and rule, only when non-empty. The progress dialog starts the fetch
     * that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case ID_SHOW_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView =
                        (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null) {
                        if ((trackInfoTitle != null) &&
                            (trackInfoTitle.length() > 0)) {

                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) &&
                        (trackInfoArtist.length() > 0)) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) &&
                        (trackInfoAlbum.length() > 0)) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) &&
                        (trackInfoYear.length() > 0)) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0)) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0)) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has laid out its
                            // new text.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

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

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case ID_GET_PLAYER_INFO:
                // Three sources: a live stream url goes to MetadataFetchTask unless
                // hasNewErrorHtml rules it out, an asset opens through the asset manager for
                // AssetMetadataTask, and anything else goes by url to RemoteMetadataTask. Each
                // listener ends in showTrackInfo.
                final AudioItem item = pendingTrackItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String urlString = item.url;

                        if (hasNewErrorHtml(urlString)) {
                            pendingTrackItem = item;

                            MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {

                                @Override
                                public void onMetadataLoaded(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                            };

                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(urlString);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;

                        TrackInfoListener listener = new TrackInfoListener() {

                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // The file's tags are not shown: the dialog gets no stream metadata.
                                showTrackInfo(item, TrackMetadata.empty());
                            }

                        };

                        if (item.isAsset()) {
                            AssetMetadataTask metadataTask =
                                new AssetMetadataTask(listener);

                            trackInfoTask = metadataTask;

                            try {
                                String relUrl = item.url;
                                // A non-empty playlist folder prefixes the asset path: folder
                                // "audio" and url "a.mp3" give "audio/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;

                                if ((folder != null) && !("".equals(folder))) {
                                    relUrl = folder + "/" + relUrl;
                                }

                                AssetFileDescriptor afd =
                                    getAssets().openFd(relUrl);

                                metadataTask.execute(afd);
                            } catch (IOException e) {
                                // An asset that cannot be opened clears the fetch state and closes
                                // the progress dialog through a post, so the removal runs after
                                // this preparation.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            removeDialog(ID_GET_PLAYER_INFO);
                                        }

                                    });
                                }
                            }

                        } else {
                            RemoteMetadataTask remoteTask =
                                new RemoteMetadataTask(listener);

                            trackInfoTask = remoteTask;

                            remoteTask.execute(item.url);
                        }
                    }
                } else if (handler != null) {
                    // No pending item, as after a recreation that follows a finished fetch: the
                    // progress dialog is closed through a post.
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {
                            removeDialog(ID_GET_PLAYER_INFO);
                        }

                    });
                }
                break;

            default:
        }

    }

    /**
     * Checks the radio entries to match the stored modes; any shuffle mode other than SEQUENTIAL
     * checks the on entry, and unknown repeat modes check off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem =
            menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenuItem != null) {
            SubMenu submenu = shuffleModeMenuItem.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode playlistMode = loadShuffleMode();

                int id = R.id.shuffle_mode_off;

                if (playlistMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem menuItem = submenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }

        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null) {
            SubMenu submenu = repeatModeMenuItem.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                int menuItemId;

                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = submenu.findItem(menuItemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }

        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Empty grant arrays mean the prompt was cancelled. A grant runs setAsRingtone with the stored
     * row position, and the pending request is cleared afterwards for every code, including those
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setAsRingtone(pendingRingtoneType,
                                  RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingRingtoneType,
                                  RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case WRITE_EXTERNAL_STORAGE_REQUEST_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingRingtoneType,
                                  RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode,
                                                 permissions,
                                                 grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Only expandable playlists act here, after an ad refresh: a manager status of EXPANDED starts
     * a new expansion, SAVED requests a load with a one-day age limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status =
                Audio163038_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylistIfStale(24L * 60L * 60L * 1000L);
                }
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

    /**
     * Records that a configuration change is retaining this instance; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is written only when present, so a restored bundle without it reads null.
     * The dialog scroll is read from the live view only while the dialog is shown; otherwise no
     * offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(SAVED_PENDING_TRACK_ITEM,
                                             pendingTrackItem);
        }

        savedInstanceState.putString(SAVED_LAST_BAD7_HTML, lastErrorHtml);
        savedInstanceState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                savedInstanceState.putInt(SAVED_TRACK_INFO_SCROLL_Y,
                                          trackInfoScrollY);
            }
        }

        savedInstanceState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(SAVED_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(SAVED_STATUS_TEXT, statusText);
        savedInstanceState.putInt(SAVED_PENDING_REQUEST_CODE, pendingRequestCode);
        savedInstanceState.putInt(SAVED_PENDING_RINGTONE_TYPE, pendingRingtoneType);
    }

    /**
     * Reloads the play mode, binds the player with a START intent unless a bind is active or
     * pending, registers the three receivers, and refreshes the seek bar with whatever state is
     * known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayMode(this);

        if (! serviceBound) {
            if (! serviceStarted) {
                // Marking the bind as pending before the callback keeps a later onStart from
                // binding again and lets onStop unbind it.
                serviceStarted = true;

                Intent msg =
                    new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
                               null, this, AudioService.class);

                msg.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

                bindService(msg, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                // registerAppReceiver pairs with unregisterReceiver in onStop.
                registerAppReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163038.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163038.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163038.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163038.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, intentFilter);
            }
        }

        // With a binding kept from before, this shows the current state at once instead of waiting
        // for a broadcast.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache scan, unbinds the player, unregisters the receivers, forgets the cached title and seek
     * bar views, and hides the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
            !Audio163038_PlaylistManager.isSavingOrExpanding(this)) {

            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound or when a bind is still pending, then clears both flags so onStart
        // binds again.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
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

        // Forgotten views make the next updateSeekBar look them up again and reload the title from
        // the service.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A background of -1 means no swatch; the foreground goes to applyThemeColors, where -1 again
     * means derive the colors from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout when the base class asks for the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Applies the manager's replies. Loaded and expanded playlists replace the local list, take
     * the stored repeat and shuffle modes and are synced into the service; a load also saves the
     * list, refreshes the seek bar and resumes blinking if paused, and an expansion hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163038.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playerServiceBound = false;

                // Decided before the local list is replaced, because matching is tested against
                // the old list: the service is updated afterwards only if it held nothing or that
                // old list.
                if ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     audioService.getPlaylist().matches(playlist))) {

                    playerServiceBound = true;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist managerPlaylist =
                    Audio163038_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    // The manager's instance becomes the local list, and the stored modes override
                    // its own.
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    bindPlaylistList();
                    updateModeIndicators();

                    // A loaded list is saved back through the manager right away.
                    savePlaylist();

                    if (playerServiceBound) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if ((audioService != null) &&
                        isPlayingCurrentPlaylist() &&
                        audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Paused) {

                        startBlinking();
                    }

                }

            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt by expansion.
                expandPlaylist();

            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163038.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerServiceBound = false;

                if ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     audioService.getPlaylist().matches(playlist))) {

                    playerServiceBound = true;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist managerPlaylist =
                    Audio163038_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    bindPlaylistList();
                    updateModeIndicators();

                    if (playerServiceBound) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs whether or not a playlist came back, ending the progress display for this
                // reply.
                hideRefreshAction();

            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163038.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163038.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name goes through valueOf, so it must be a PlaylistStatus constant;
                // only ERROR_EXPANDING has an effect, hiding the refresh progress.
                String errorStatusName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");

                if (errorStatusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatusName);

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Mirrors the player's broadcasts into the controls, but only while the service is playing
     * this screen's list; broadcasts that arrive while another list plays are dropped.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName =
                    intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");

                intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(playbackStateName);

                // Preparing shows the new title, the pause button and a reset time; Stopped resets
                // the time and shows play; Playing refreshes the whole seek bar and restarts the
                // refresher; Paused shows play and starts the blink.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // The title is blanked on stop unless it already reads no_track.
                        if ((statusText != null) &&
                            ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlinking();

                        break;

                    default:
                        break;
                }

                // Rows redraw after every state change so their per-track state follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the bar and time to the broadcast seek position, 0 when the extra is
                // absent.
                if (seekBar != null) {
                    int seekPosition =
                        intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text =
                    intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track; a non-empty text arriving while stopped becomes
                // blank unless the title already reads no_track. Example: stopped with title
                // "Song", an incoming "Song" gives an empty title.
                if ((text == null) ||
                    (text.length() == 0)) {

                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) &&
                            ! statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);

            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
                String error =
                    intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");

                if (error != null) {
                    // Error messages replace the title text.
                    setTrackTitle(error);
                }
            }

        }

    }

    /**
     * Background reconciliation of cache records with the playlist's rows. With a player it clears
     * download flags whose files are gone, starts queued auto-downloads, stops stale PLAYING or
     * STREAMING states and sets the current track's state from the player; without one it only
     * checks files. It returns whether any record changed, and onPostExecute redraws the rows if
     * so.
     */
    final class CacheSyncTask
    extends AsyncTask {

        /**
         * The activity whose playlist, services and recycler the task reads.
         */
        Audio163038 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updated;

            if ((activity.playlist != null) &&
                (activity.cacheService != null)) {

                // With the cache setting off, fileExists is false for every row, so each
                // downloaded record is marked not downloaded.
                boolean cleanup = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playerPlaylistMatches =
                        activity.playlist.matches(activity.audioService.getPlaylist());

                    // When the player is on another list, a placeholder from AudioItem.empty()
                    // stands in for the current item.
                    AudioItem scanItem = playerPlaylistMatches ?
                                         activity.audioService.getCurrentItem() :
                                         AudioItem.empty();

                    int playlistSize = activity.playlist.size();

                    updated = false;

                    // The loop stops before the next row once the task is cancelled.
                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;
                            boolean currentTrack =
                                item.matches(scanItem);

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.downloaded) {
                                    boolean fileExists =
                                        cleanup &&
                                        (activity.cacheService != null) &&
                                        (url != null) &&
                                        (url.length() > 0) &&
                                        new File(activity.cacheService.getFilePath(url)).exists();

                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // A queued record starts downloading only with auto-download on
                                // and only for cacheable, non-live items; playing and streaming
                                // states on a row that is not the player's current track fall back
                                // to STOPPED.
                                if (autoDownload &&
                                    (state == CacheItem.CacheState.QUEUED)) {

                                    if (item.isCacheable() &&
                                        !item.type.isLiveStream()) {

                                        activity.cacheService.download(item.url, false, false);
                                    }

                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                           (state == CacheItem.CacheState.STREAMING)) {

                                    if (! (playerPlaylistMatches && currentTrack)) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }

                            }

                            // The current track's state is set from the player: STREAMING or
                            // PLAYING while playing, PAUSED when paused, unchanged otherwise.
                            if (playerPlaylistMatches && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        updated = true;

                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }

                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }

                        }
                    }

                } else {
                    // Without a player only the file check runs.
                    int playlistSize = activity.playlist.size();

                    updated = false;

                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;

                            if (activity.cacheService.contains(url) &&
                                activity.cacheService.getItem(url).downloaded) {

                                boolean fileExists =
                                    cleanup &&
                                    (activity.cacheService != null) &&
                                    (url != null) &&
                                    (url.length() > 0) &&
                                    new File(activity.cacheService.getFilePath(url)).exists();

                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(url, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }

            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }

                updated = false;
            }

            return new Boolean(updated);

        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Results of a cancelled task are dropped; otherwise the rows redraw only when a record
         * changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;

            if (!isCancelled() && updated && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

    }

}
