/*
 * Shows an audio playlist in a RecyclerView, with play, pause, skip, shuffle and repeat controls,
 * and drives a bound AudioService by sending it start-service intents. The playlist is either
 * built at once from resource arrays in onCreate or loaded and expanded by
 * Audio163082_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver and are merged into
 * the service's playlist. Shuffle and repeat modes are kept in a named SharedPreferences file,
 * while the list scroll position, playback state and current track are saved to the activity's own
 * preferences on pause. Context menu actions set a track as ringtone, notification or alarm sound
 * through SetRingtoneService once the write-settings and storage permissions are in place; other
 * actions share a track, manage cache downloads, or open a track info dialog filled by async
 * metadata tasks. onStart binds to the service and registers the receivers, and onStop unbinds,
 * unregisters them and saves an expandable playlist.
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

import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioService.PlaybackState;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.CacheItem.CacheState;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.AdvanceReason;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.PlaylistExpander;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.PlaylistSource;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.RepeatMode;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Single activity that handles clicks on the control buttons itself and receives item clicks and
 * context menu creation from PlaylistAdapter. Most state lives in fields shared by the lifecycle
 * callbacks, the two service connections and the inner broadcast receivers, so the order in which
 * onCreate, onStart and onStop set and clear these fields matters when any of them is changed.
 */
public class Audio163082 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Name of the file the playlist manager loads from, saves to and expands into; the same name
     * goes with the LOAD, EXPAND and SAVE intents, so all three work on one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio163082_playlist.json";
    /**
     * Name of the SharedPreferences file that holds the shuffle and repeat modes; it is separate
     * from getPreferences, which holds the list index, player state and current track.
     */
    private static final String PLAYLIST_PREFS_NAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity";
    /**
     * Key under which setShuffleMode stores the ShuffleMode enum name; getShuffleMode parses it
     * back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Key under which setRepeatMode stores the RepeatMode enum name; getRepeatMode parses it back
     * with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Managed dialog id for the track info sheet, built in onCreateDialog and filled in
     * onPrepareDialog from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog id for the indeterminate progress dialog; its onPrepareDialog branch is what
     * actually starts the metadata fetch.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult checks it before
     * retrying the pending sound request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Sound types passed to the ringtone service
    private static final int TYPE_RINGTONE = 1;
    /**
     * The three sound types go to SetRingtoneService and getSoundTypeName. Context menu groups 1,
     * 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, so group 3 becomes the value
     * 4 and is not passed through unchanged.
     */
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    private static boolean sFirstRun = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set in playerConnection.onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service after onStop has unbound; most callers check it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; playTrack checks
     * it to decide between binding and just refreshing the seek bar.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call so that onStart does not bind twice while a connection
     * is pending; onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Cache service instance taken from cacheConnection; when it is null, the download and delete
     * actions fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Receives the AudioService binding, adopts the service's playlist when it matches ours or
     * installs ours when the service has none, and then refreshes the seek bar and mode
     * indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference, so code that checks only
            // for null can still reach the old instance.
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // AudioService; updateSeekBar then runs right after the flag is set so the controls
            // show the service's state.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Update everything
            updateSeekBar();

            // If the service is paused on this playlist when we connect, the current time label
            // starts blinking, as it does when a Paused broadcast arrives.
            if (isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused && blinkTimer != null) {
                blinkTimer.start();
            }

            // Playlist reconciliation needs both sides; when the playlist has not arrived yet,
            // PlaylistManagerReceiver does this work later through mergePlaylist.
            if (playlist != null && audioService != null) {
                Playlist upcomingPlaylist = audioService.getPlaylist();

                // A null or empty service playlist is replaced by ours. A non-empty one that
                // matches ours is adopted so the activity and the service share one Playlist
                // object, keeping the current index and shuffle order in step. A non-empty one
                // that does not match is left playing untouched.
                if (upcomingPlaylist != null && upcomingPlaylist.size() != 0) {

                    // matches decides whether the two lists are the same playlist; when it fails,
                    // neither side is changed.
                    if (playlist.matches(upcomingPlaylist)) {
                        playlist = upcomingPlaylist;

                        // Reset the track index
                        audioService.startIndex = 0;

                        // Set auto advance
                        audioService.setAutoPlay(false);

                        // The adapter gets the service's instance too, so the playing indicator in
                        // the list follows the service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(upcomingPlaylist);
                        }
                    }
                } else {
                    // Set the playlist
                    audioService.setPlaylist(playlist);

                    // Reset the track index
                    audioService.startIndex = 0;

                    // Set auto advance
                    audioService.setAutoPlay(false);
                }

                // Starts track 0 once, as soon as both the playlist and the service are available,
                // and then clears the request so a later reconnect does not restart playback.
                if (needsInitialPlay) {
                    playTrack(0);
                    needsInitialPlay = false;
                }
            }

            // Indicators are refreshed from the saved preferences, not from the service, so they
            // show the persisted modes even when the service plays another playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
    };
    /**
     * Receives the cache service binding, keeps the instance and asks it to load the cache data
     * file named by CACHE_DATA_FILENAME.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The cache state file is loaded as soon as the binding arrives, before any download,
            // delete or progress call can use it.
            audioCacheService.requestLoad(CACHE_DATA_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropping the handle on disconnect stops code from using cache state that belonged to
            // the lost connection.
            cacheHandle = null;
        }
    };

    /**
     * Set in onCreate before any playlist code runs; playTrack, onClick and the receivers call
     * getAdapter on it without a null check.
     */
    protected RecyclerView recyclerView;
    /**
     * Its first completely visible item is saved by savePosition, and setupRecycler scrolls back
     * to the saved index.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up again in each updateSeekBar call and cleared in onStop; progressUpdater and the
     * POSITION_CHANGED branch skip their work while it is null.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTime; the blink timer only toggles it once it has been looked up.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached by setTrackTitle; playTrack and onStop null it so that updateSeekBar writes a fresh
     * now-playing title on the next call.
     */
    private TextView trackTitleView;
    /**
     * Last title passed to setTrackTitle; saved in instance state and compared against the
     * no_track string to decide when to blank the title after a stop.
     */
    private String statusText;

    /**
     * Play and pause share one slot in the layout: updatePlayPauseButtons shows exactly one of
     * them, depending on whether this playlist is playing.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * While playback is paused, each tick of this timer flips the current time label between
     * visible and invisible. It is started on Paused and stopped on Preparing, Playing, Stopped
     * and in onDestroy, and the code that stops it also forces the label back to visible so it is
     * never left hidden.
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

                // The flag flips after it is applied, so the first tick after blinkOn is false
                // hides the label and the next tick shows it again.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Playlist this screen shows. It is built in onCreate or replaced by the manager's playlist in
     * PlaylistManagerReceiver, and it may become the same object as the service's playlist when
     * onServiceConnected adopts it.
     */
    private Playlist playlist;
    /**
     * One Toast is reused by showToast, so a new message replaces the current text instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Tint for the active controls; applyToolbarTheme replaces this default with the toolbar
     * theme's primary color or with the color it is given.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when off; derived from accentColor in
     * applyToolbarTheme.
     */
    private int inactiveColor = 0xdfffffff;
    private boolean blinkOn = false;

    /**
     * The four menu flags decide which context menu entries onCreateContextMenu adds, and
     * onContextItemSelected checks them again before acting on a selection.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls whether the share item stays in the options menu, shown always as an action; when
     * false, onCreateOptionsMenu removes it.
     */
    private boolean shareActionEnabled = true;

    /**
     * Created with the activity, so the Runnables it posts run on the main thread; showTrackInfo
     * relies on this to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();   // Handler used to execute code on the UI thread
    /**
     * Rotation read from the default display at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Refresh menu item kept only while a refresh action is needed; null before the menu is built
     * or when the item has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to expand the refresh item that came before the menu existed;
     * onCreateOptionsMenu honors it, and it is saved across configuration changes.
     */
    private boolean startProgressWhenReady;
    /**
     * True while the playlist can be refreshed by the manager; decides whether onCreateOptionsMenu
     * keeps the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that the manager must expand; it switches
     * onCreate, onRestart and onStop into manager mode.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist; setupRecycler and
     * onServiceConnected each clear it after acting on it.
     */
    private boolean needsInitialPlay;
    /**
     * Refreshes the seek bar and time label once per second. It posts itself again only while the
     * service reports playing, so the loop ends on its own after pause or stop, and updateSeekBar
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Get the current seek position and update the seek bar
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    // A position of -1 means the service has none; in that case the label shows
                    // 0:00 instead of a formatted time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The 1000 ms delay matches the one-second resolution of the time label.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Context menu group (1, 2 or 3) of a sound request waiting on a permission; -1 means none. It
     * also serves as the request code for requestPermissions and survives rotation through
     * instance state.
     */
    private int pendingType = -1;
    /**
     * Playlist index of the track that is waiting to become a sound; -1 means none, and it is
     * reset together with pendingType.
     */
    private int pendingPosition = -1;

    // Cache support
    private static final String CACHE_DATA_FILENAME = "Audio163082_cache.dat";
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHandle cacheHandle;

    /**
     * Key for the first completely visible list row, stored in the activity's own preferences by
     * savePosition and read by setupRecycler.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * Key for the playlist's PlaybackState name, written by savePosition.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * Key for the playlist's current index, written by savePosition; -1 is stored when no track is
     * current.
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Set when the activity hands over a non-configuration instance for a configuration change,
     * and reset in every onPause.
     */
    private boolean retainingConfig;

    // Theme support
    int themeId = -1;
    /**
     * Last non-white toolbar color from onToolbarSwatchReady, applied to the music controls
     * background.
     */
    private int toolbarColor;

    // Handlers and threads
    private CacheSyncTask cacheSyncTask;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can stop it;
     * set to null when the result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Play mode read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Track info
    boolean showingTrackInfo;
    /**
     * Item whose track info is being fetched. It is saved as a Parcelable, so a rotation during
     * the fetch restores it and onPrepareDialog can start the fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * URL of the last live stream whose fetch returned no metadata; isNewHtml compares against it
     * so the same stream is not fetched again, and it is saved across configuration changes.
     */
    volatile String lastBad7Html;
    /**
     * View inflated for the track info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo strings are filled by fillTrackInfo, copied into the dialog in onPrepareDialog
     * and kept in instance state so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog; saved from the ScrollView in onSaveInstanceState and
     * restored by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Second permission step for a sound request; callers have already checked write-settings
     * access. Without storage permission it asks for it, with a rationale dialog first when the
     * platform suggests one, and the menu group becomes the request code handled in
     * onRequestPermissionsResult. With permission it sets the sound at once and clears the pending
     * request.
     */
    private void checkPermissionThenSet(final int ringtoneType, int position) {
        // Stored first so that the rationale dialog, the permission callback and a configuration
        // change can all recover the request.
        pendingType = ringtoneType;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission must be granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK button requests the permission; Cancel, any other
                // button and dismissing the dialog all drop the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType is used as the request code, so
                                        // onRequestPermissionsResult's cases 1 to 3 line up with
                                        // the context menu groups.
                                        ActivityCompat.requestPermissions(Audio163082.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the system prompt appears at once; the answer comes
                // back through onRequestPermissionsResult with ringtoneType as its code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // No need to request the permission
            switch (ringtoneType) {
                // Maps menu groups to sound types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3
                // to TYPE_ALARM (value 4). Any other group is ignored.
                case 1:
                    setAsSound(position, TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request is finished either way once the sound has been handed to setAsSound.
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The result comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one makes the receiver
     * expand the playlist from resources. maxAge is passed as MAX_AGE_MILLISECS; onCreate uses 0
     * while track info is being restored and 86,400,000 (24 hours) otherwise.
     */
    private void startPlaylistLoad(long maxAge) {
        // Execute the Intent
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163082.PlaylistManager.action.LOAD", null, this, Audio163082_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the trackInfo fields that onPrepareDialog shows. TrackMetadata.empty() is compared by
     * identity, so only that instance or null count as no metadata. With metadata, the title gets
     * the song name after a blank line, for example "Station", a blank line and then "Song", and
     * the Shoutcast text lists status, listeners, peak, maximum and bitrate, one per line.
     */
    private void fillTrackInfo(final AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            // The platform line separator joins the title and the status lines.
            String newline = System.getProperty("line.separator");

            // Set title
            if (metadata.getSongTitle().length() > 0) {
                // The song title is added only when it is non-empty; otherwise the plain item
                // title is used.
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            String status;

            // Any non-zero online value counts as online.
            if (metadata.online != 0) {
                status = getString(R.string.metadata_status_online);
            } else {
                status = getString(R.string.metadata_status_offline);
            }

            // Set Shoutcast info
            trackInfoShoutcast = status + newline +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            // Set title
            trackInfoTitle = item.title;
            // An empty Shoutcast string makes onPrepareDialog hide that section.
            trackInfoShoutcast = "";
        }

        // Clear other fields
        trackInfoArtist = "";
        // Artist, album and year are always cleared here, so the dialog hides those sections
        // whatever the source of the info.
        trackInfoAlbum = "";
        trackInfoYear = "";

        // Set description
        trackInfoDescription = item.description;
    }

    /**
     * Called from the metadata task callbacks and from the asset error path. It clears the task
     * and pending item at once, so instance state stops carrying the fetch, and it posts the
     * dialog change to the main thread: the progress dialog is removed, the fields are filled,
     * scrolling resets to the top and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed instead of dismissed, so the next request
                    // goes through onCreateDialog again and gets a fresh cancel listener.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream that gave no metadata has its URL remembered; the next request
                    // for it skips the fetch and shows the basic info at once.
                    if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())) {
                        lastBad7Html = item.url;
                    }
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle drawable and use the inactive tint; SHUFFLE
     * only switches to the accent tint and keeps the current drawable.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, saves it to
     * preferences, updates the indicator and shows the toast when one is given. Switching to
     * SHUFFLE makes a new random order.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, final String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Each switch to SHUFFLE makes a new order, even if the playlist was already shuffled.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Create a new shuffle order
                playlist.shuffle();
            }
        }

        Playlist upcomingPlaylist = null;

        if (audioService != null) {
            upcomingPlaylist = audioService.getPlaylist();
        }

        if (upcomingPlaylist != null) {
            upcomingPlaylist.shuffleMode = shuffleMode;

            // The service playlist is reshuffled only when its order differs from ours, or when we
            // have none. When both are one shared object, the first shuffle already changed it,
            // hasSameOrder is true and a second shuffle is skipped.
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !upcomingPlaylist.hasSameOrder(playlist) : true)) {
                // Create a new shuffle order
                upcomingPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save the new shuffle mode
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes at once, so a getShuffleMode call right after this reads the new
                // value.
                editor.commit();
            }
        }

        // The options menu passes null, so changing shuffle there shows no toast; the indicator
        // button passes a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon with the inactive tint; ONE_TRACK switches
     * to the repeat-one icon, and ALL_TRACKS shows the plain icon with the accent tint.
     */
    private void updateRepeatIndicator(RepeatMode mode) {

        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on this playlist, updates the indicator, saves the enum
     * name to preferences and shows the toast when a message is given. The service is told even
     * when it plays another playlist.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the new repeat mode
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The same listener serves both buttons, so callers tell OK from Cancel by the which argument;
     * the cancel listener covers the back key and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when the caller says playback is active and the service holds this
     * playlist; in every other case, Play is shown. Views are looked up lazily and cached in the
     * fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingThisPlaylist = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty uri whose cache file path exists on
     * disk.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * A null uri gives false, so no fetch starts for it; any other uri is new unless it equals the
     * last stream whose metadata came back empty.
     */
    private boolean isNewHtml(String uri) {
        boolean result = uri != null && !uri.equals(lastBad7Html);
        return result;
    }

    /**
     * First permission step for a sound request, used when canWriteSettings is false. OK opens the
     * system write-settings screen for this package, and onActivityResult then continues with
     * checkPermissionThenSet if access was granted. Cancel or dismissing the dialog drops the
     * request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        // Stored before the dialog opens, because onActivityResult needs both values when the user
        // returns from the settings screen.
        pendingType = type;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Installs upcomingPlaylist in the service while keeping the service's current track. If the
     * service holds no playlist, the upcoming one is installed as is. If the service already holds
     * this activity's playlist, no index is carried over and only the playback state is copied. If
     * it plays a different playlist that does not match the upcoming one, the method returns early
     * and the service keeps its own list.
     */
    private void mergePlaylist(Playlist upcomingPlaylist) {
        if (audioService != null && upcomingPlaylist != null) {
            // The service's playlist may be a different object from this activity's playlist
            // field, a matching copy, or an unrelated list.
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                // Check if the current playlist is the one we just loaded
                if (!currentPlaylist.equals(playlist)) {
                    // Nothing to merge if the current playlist is a different one
                    if (!currentPlaylist.matches(upcomingPlaylist)) {
                        return;
                    }

                    // The current index is trusted only if it still points at the item the service
                    // is playing. Otherwise that item is looked up in the upcoming list, first as
                    // an item and then by URL. For example, when the service plays the item that
                    // the new list holds at index 5, the new list's current index becomes 5.
                    int currentPosition = currentPlaylist.getCurrentIndex();

                    if (currentPosition == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentPosition), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null) {
                            currentPosition = upcomingPlaylist.indexOf(currentTrack);

                            // If the current track is not in the new playlist, search by URI
                            if (currentPosition == -1) {
                                currentPosition = upcomingPlaylist.indexOfUri(currentTrack.url);
                            }
                        } else {
                            // No current item means there is no position to carry over; -1 fails
                            // isValidIndex below.
                            currentPosition = -1;
                        }
                    }

                    // An invalid index, such as -1 when the track is not found, leaves the
                    // upcoming list's own current index unchanged.
                    if (upcomingPlaylist.isValidIndex(currentPosition)) {
                        // Update the current track
                        upcomingPlaylist.setCurrentIndex(currentPosition);
                    }
                }

                // The playback state is copied so the list's playing indicator agrees with the
                // service after the swap.
                upcomingPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Put the new track list in the player
            audioService.setPlaylist(upcomingPlaylist);

            // Reset the track index
            audioService.startIndex = 0;
        }
    }


    /**
     * Empty or null messages are ignored. The one Toast is created lazily and then only has its
     * text replaced.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    // Event handler when the app bar color is updated
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeId) {
        // White (0xffffffff) is treated as no swatch and leaves the controls background alone; the
        // theme is applied in either case.
        if (toolbarColor != 0xffffffff) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        // Apply the selected colors
        applyToolbarTheme(themeId);
    }

    /**
     * The value 0xffffffff selects the primary color of the toolbar_theme attribute's theme as the
     * accent, when that attribute is set; any other value is used directly as the accent color.
     * The inactive tint is then derived from the accent, and each control found in the layout is
     * tinted.
     */
    private void applyToolbarTheme(int themeId) {
        if (themeId == 0xffffffff) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeResId != 0)
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
        } else {
            // Use the input color for text and controls
            accentColor = themeId;
        }

        // The inactive tint falls back to the accent when no toolbar theme attribute is set.
        inactiveColor = accentColor;

        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null)
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null)
            trackTitle.setTextColor(accentColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null)
            currentTime.setTextColor(accentColor);

        ImageView skipBackButton = (ImageView) findViewById(R.id.prev);

        if (skipBackButton != null)
            skipBackButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView skipForwardButton = (ImageView) findViewById(R.id.next);

        if (skipForwardButton != null)
            skipForwardButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null)
            totalTime.setTextColor(accentColor);
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the position is valid, the
     * track is not a live stream, and ringtones are set only on devices with a phone radio. When
     * every check passes, the item, the playlist folder and the sound type go to
     * SetRingtoneService; each failure shows its own long toast instead.
     */
    private void setAsSound(int position, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // Live streams are refused for every sound type, and the toast names the type
                    // through getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && soundType == TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Do this as a service so it can continue after
                        // the user leaves the app
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // Runs as a service so the ringtone work continues after the activity
                        // leaves; the playlist folder tells the service where asset tracks live.
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; a layout without the view leaves the call a no-op.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Play the track at the given position
     *
     * @param position Zero-based position of item in the playlist
     */
    private void playTrack(int position) {
        // Set the current track in the playlist
        if (playlist != null) {
            // The playlist's current index is set before the service gets it. The item comes from
            // the adapter, so a position the adapter cannot resolve plays nothing but still moves
            // the cursor.
            playlist.setCurrentIndex(position);
        }

        // Get the selected AudioItem
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;

        if (adapter != null) {
            selectedItem = adapter.getItem(position);
        }

        if (selectedItem != null) {
            // Play the track, even if paused
            if (audioService != null) {
                // The whole playlist goes to the service before each play, so selecting a track
                // also claims the service for this playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                // Set auto advance
                audioService.setAutoPlay(false);    // This playlist uses manual advancing

                // The play intent targets the service's own play action and class, with
                // TRACK_INDEX naming the track; the bind below reuses the same intent.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", position);
                startService(playIntent);

                // Nulling the cached view makes the next updateSeekBar fetch the now-playing text
                // again.
                trackTitleView = null;  // Forces the track title to be refreshed

                // Bind to the service if we're not already bound
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Update the seek bar since we're bound to the service
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Builds the string "audio_event" from a lower-cased "Audio" and a suffix.
     */
    private static String getEventName() {
        StringBuilder buf = new StringBuilder();

        buf.append("Audio".toLowerCase());
        buf.append("_event");

        return buf.toString();
    }

    /**
     * Maps the three TYPE constants to localized names; any other value throws
     * IllegalArgumentException, so callers must pass one of the constants.
     */
    private String getSoundTypeName(int type) {
        String result = "";

        switch (type) {
            case TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * Also records the title in statusText, which is saved in instance state and checked when
     * playback stops.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The playlist built here carries the id, the saved modes and this class name, and
     * it is handed over through the static setCurrentPlaylist before the intent goes out. The
     * refresh progress is shown until the PLAYLIST_EXPANDED or ERROR broadcast hides it.
     */
    private void expandPlaylist() {
        // Execute the Intent
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163082.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio163082_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);

        // The id is a fixed string, so every load and expansion produces a playlist under the same
        // id; matches comparisons depend on this.
        expander.id = "Audio163082/" + "playlist_593566_417767_163082";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // Handed over through static state, so it must be set before startService runs.
        Audio163082_PlaylistManager.setCurrentPlaylist(expander.build());

        // Each resource id names a string array, passed as an id so the manager reads the arrays
        // itself.
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163082_track_files);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163082_track_titles);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163082_track_descriptions);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163082_track_types);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter the first time, or gives the existing one the new playlist, then scrolls
     * to the saved list index.
     */
    private void setupRecycler() {
        if (recyclerView != null) {
            // Create the recycler
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio163082));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                // The saved index defaults to 0, so a first run starts at the top.
                int savedPosition = prefs.getInt(PREF_LIST_INDEX, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedPosition);
                }
            }

            // Play the initial selection if prompted
            if (needsInitialPlay && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                // The && binds tighter than ||, so track 0 plays when the service is stopped, or
                // when it is paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }

                // Cleared even when nothing played, so the initial play is tried only once.
                needsInitialPlay = false;
            }
        }
    }

    /**
     * The saved preference wins and defaults to OFF when missing. valueOf throws on a stored name
     * that is not a RepeatMode, and the playlist and service fallbacks are reached only when the
     * preferences object is null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            result = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same pattern as getRepeatMode: the saved name defaults to SEQUENTIAL, and valueOf throws on
     * an unknown name.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            result = ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Saves the first completely visible row, or 0 when no row is fully visible (-1); with a
     * playlist, it also saves its playback state name and current index. Runs in onPause and
     * before a manual refresh.
     */
    private void savePosition() {
        // Save the player position
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, position);

                    if (playlist != null) {
                        // playbackState.name() needs a non-null state on the playlist.
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // Commit the edits!
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that matches ours, whether it is playing, paused or
     * stopped; the broadcast receiver and the prev and next buttons are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
        return result;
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
        // Asks the shared checker, with the key "material", whether the parent activity can be
        // reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio163082_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Back from the write-settings screen: with access granted and a request pending, the storage
     * permission step runs; without access, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Settings been granted
                if (pendingType != -1 && pendingPosition != -1) {
                    checkPermissionThenSet(pendingType, pendingPosition);
                }
            } else {
                // Permission has not been granted
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        // The superclass gets every result, including this request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Play installs this playlist in the service and plays its current index (0 without a
     * playlist). Prev and next go to the service only when it holds this playlist; otherwise they
     * just move this playlist's cursor and redraw the list, without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Put the new track list in the player
                        audioService.setPlaylist(playlist);
                        // startIndex is reset before each play, as at every other place that
                        // installs a playlist.
                        audioService.startIndex = 0;

                        // Cue up the specified item.  If it's the current item, it will re-start.
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Pass the track index
                        int position = 0;

                        // getCurrentIndex may return -1 when no track is current; that value is
                        // sent as TRACK_INDEX as it is.
                        if (playlist != null) {
                            position = playlist.getCurrentIndex();
                        }

                        playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        // Send the pause intent
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        // Send the stop intent
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        // Send the skip backward intent
                        Intent backIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(backIntent);
                    } else if (playlist != null) {
                        // Only the local cursor moves; the list redraws so the selection marker
                        // follows it.
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        // Send the skip forward intent
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        // MANUAL is the advance reason given to the playlist when the user taps
                        // Next.
                        playlist.advance(AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE from the saved mode, with a toast
                    // stating the new state.
                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycle thru repeat modes
                    RepeatMode repeatMode = getRepeatMode();

                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; each step is saved and
                    // announced by toast.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The item id carries the playlist position, as onCreateContextMenu adds every entry with the
     * position as its id, and the group id selects the action. An id of -1, or an unknown group,
     * goes to the superclass. The method returns true for every handled group, even when the
     * action did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:    // Ringtone menu item
                    if (!ringtoneMenuEnabled) {
                        break;
                    }
                    // Write-settings access is checked first; the storage permission follows in
                    // checkPermissionThenSet, with the group number as request code.
                    if (canWriteSettings()) {
                        // Permission has been granted
                        checkPermissionThenSet(1, position);
                    } else {
                        // The settings screen route keeps the group and position in the pending
                        // fields until onActivityResult.
                        requestWriteSettingsPermission(1, position);
                    }

                    break;
                case 2:    // Notification sound menu item
                    if (!notificationMenuEnabled) {
                        break;
                    }

                    if (canWriteSettings()) {
                        // Permission has been granted
                        checkPermissionThenSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }

                    break;
                case 3:    // Alarm sound menu item
                    if (!alarmMenuEnabled) {
                        break;
                    }

                    if (canWriteSettings()) {
                        // Permission has been granted
                        checkPermissionThenSet(3, position);
                    } else {
                        // Request the permission
                        requestWriteSettingsPermission(3, position);
                    }

                    break;
                case 4:     // Share menu item
                    if (!shareMenuEnabled) {
                        break;
                    }

                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null) {
                            // buildTitle gives "" when the track has neither title nor URL, and
                            // the fallback then names the app theme.
                            String shareMessage = buildTitle(track);

                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }

                    break;
                case 6:    // Get Track Info
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            // The item is stored before showDialog because onPrepareDialog reads
                            // it to start the metadata fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:    // Download to cache and play
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);

                        // Only cacheable, non-live items are downloaded. A bound cache service is
                        // called directly; otherwise an intent starts AudioCacheService. Here the
                        // third argument and the AUTOPLAY extra are true, while group 12 passes
                        // false.
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!(audioItem.type.isLiveStream())) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, true);
                                } else {
                                    // Use a background service intent
                                    Intent downloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }

                                // Log the event
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:    // Download to Cache
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!(audioItem.type.isLiveStream())) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, false);
                                } else {
                                    // Use a background service intent
                                    Intent downloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13:    // Cancel download
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14:    // Play track
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:    // Play track
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:    // Pause track
                    if (audioService != null && playlist != null) {
                        // playlistHasChanged holds the matches result: true when the service holds
                        // this playlist. Pause is sent only for that playlist's current track.
                        boolean playlistHasChanged = playlist.matches(audioService.getPlaylist());

                        // Both conditions must hold: the service holds this playlist, and the
                        // chosen row is its current track.
                        if (playlistHasChanged && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;

                            // Set auto advance
                            audioService.setAutoPlay(false);    // This playlist uses manual advancing

                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:    // Stop track
                    if (audioService != null && playlist != null) {
                        boolean playlistHasChanged = playlist.matches(audioService.getPlaylist());

                        if (playlistHasChanged && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;

                            // Set auto advance
                            audioService.setAutoPlay(false);    // This playlist uses manual advancing

                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // For the current track of this playlist in the service, playback seeks to 0 and
                // the cached progress resets. For any other row, only the cached progress resets.
                // The list redraws in either case when a cache service is bound.
                case 18:    // Restart track
                    if (audioService != null && playlist != null) {
                        boolean needsNotifyDatasetChanged = false;
                        boolean playlistHasChanged = playlist.matches(audioService.getPlaylist());

                        if (playlistHasChanged && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;

                            // Set auto advance
                            audioService.setAutoPlay(false);

                            // Re-start cued track
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }

                            needsNotifyDatasetChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);

                            needsNotifyDatasetChanged = true;
                        }

                        if (needsNotifyDatasetChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:    // Delete item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deletes the cached copy by URL, through the bound service when
                                // there is one or through a DELETE intent otherwise.
                                audioCacheService.deleteItem(audioItem.url);
                            } else {
                                // Use a background service intent
                                Intent deleteIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Order matters: the controls stub is inflated before listeners are attached, the recycler and
     * its layout manager exist before any playlist code, the theme id is resolved before saved
     * state is read, and the playlist source is chosen last. The volume keys then control the
     * music stream, ads attach, and the toolbar theme is applied.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio163082_activity_title);
        // Set up the stub and register an event handler since we must
        // explicitly set all click handlers for the library
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id of its own layout root instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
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

        ImageButton skipBackButton = (ImageButton) findViewById(R.id.prev);

        if (skipBackButton != null) {
            skipBackButton.setOnClickListener(this);
        }

        ImageButton skipForwardButton = (ImageButton) findViewById(R.id.next);

        if (skipForwardButton != null) {
            skipForwardButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; later calls on recyclerView do not check it for
        // null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // This is set to improve performance if changes
        // in content do not change the layout size of
        // the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean hasTrackInfo = false;

        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // hasTrackInfo is true when a fetch was pending or the info dialog was open, and it
            // makes the playlist load ignore cached data below.
            hasTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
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
            pendingType = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingPosition = savedInstanceState.getInt("PendingTrackIndex", -1);
        }

        // Cleared on every create, so no track starts by itself from this screen unless the flag
        // is set again.
        needsInitialPlay = false;

        // When the playlist manager is neither loading nor expanding, an expandable playlist is
        // loaded in the background and arrives through PlaylistManagerReceiver. A fixed playlist
        // is built from the resource arrays right away and shown. When the manager is busy, its broadcasts deliver the
        // playlist; on a fresh start only the expandable flags are computed here.
        if (!Audio163082_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio163082_track_types, R.array.Audio163082_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is 0 while track info is being restored and otherwise 1000 × 60 × 60 × 24
                // = 86,400,000 ms, that is one day.
                startPlaylistLoad(showingTrackInfo || hasTrackInfo ? 0 : (1000 * 60 * 60 * 24));
            } else {
                // Build the playlist right now
                PlaylistExpander expander = new PlaylistExpander(this);

                expander.id = "Audio163082/" + "playlist_593566_417767_163082";
                // A playlist that cannot be expanded is built straight from the four resource
                // arrays, under the same id that expandPlaylist uses.
                expander = expander.fromResources(this, R.array.Audio163082_track_files, R.array.Audio163082_track_titles, R.array.Audio163082_track_descriptions, R.array.Audio163082_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();

                setupRecycler();
            }
        } else {
            // After a rotation these flags come from the saved state; they are computed only on a
            // fresh start while the manager is busy.
            if (savedInstanceState == null) {
                // Determine if playlist is expandable
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio163082_track_types, R.array.Audio163082_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the refresh progress again, or marks it pending until the
            // menu is built.
            if (Audio163082_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set the volume control stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Store the display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // 0xffffffff selects the toolbar theme's primary color as the accent.
        applyToolbarTheme(0xffffffff);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so a later rotation does not reopen
                // the dialog.
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progDialog = new ProgressDialog(this);

                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);

                // Cancelling stops the running task with interruption and removes the dialog; if
                // no task is running, the cancel only dismisses it.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the async task
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is shown as an action with the share icon; when sharing is off, it is
        // removed from the menu.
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

        // The refresh item is kept only while a refresh is needed; a pending progress request from
        // showRefreshAction is applied now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Calls the superclass's three-argument variant with this inflater.
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /**
     * Cancels any running metadata task and drops the pending item, the service reference and the
     * blink timer, so late callbacks find nothing to act on.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clean up the track info task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        // Dereference the service
        audioService = null;
        blinkTimer.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // Stop sends the service's stop action, whichever playlist it holds.
            case R.id.stop:
                // Stop clears the cued audio
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                result = true;
                break;
            // The shuffle entries leave result false, so the superclass also sees the selection.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat entries act only when a playlist exists; with none, the selection passes
            // to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            // Always shows the no-current-track toast and marks the selection handled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt.
                savePosition();

                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // With a track in the service, the message is listening_to with the now-playing text,
            // skipped when that text equals no_track, followed by the item URL for remote items.
            // Otherwise the playlist's current track goes through buildTitle. An empty result
            // falls back to a message naming the theme.
            case R.id.share:
                String shareMessage = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }

                        shareMessage += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    shareMessage = buildTitle(currentTrack);
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                result = true;
                break;
            default:
                break;
        }

        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    /**
     * Saves the scroll position, state and current track on each pause, and clears the
     * retained-config flag.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog, it fills title, artist,
     * album, year, Shoutcast and description, hiding each section whose text is empty. For the
     * progress dialog, it starts the fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The info dialog is filled only while it is meant to be visible and its view has been
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {
                // Set the title
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                // An empty or null title shows the track_has_no_title text instead.
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Set the artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Heading, divider and text are shown or hidden together, so the dialog never
                // shows an empty section heading.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Set the album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Set the year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Set the shoutcast info
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Set the desc
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null)
                        descHeading.setVisibility(View.VISIBLE);

                    if (descLine != null)
                        descLine.setVisibility(View.VISIBLE);

                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);

                        // Scroll to correct position
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // scrolling earlier would be limited by the old layout height.
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null)
                        descHeading.setVisibility(View.GONE);

                    if (descLine != null)
                        descLine.setVisibility(View.GONE);

                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Copied to a final local so the task callbacks capture this item even if the field
            // changes later.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                // Live streams fetch stream metadata from their URL unless that URL is the last
                // one that returned nothing, in which case the basic info shows at once.
                if (item.type.isLiveStream()) {
                    // Look up the title
                    if (isNewHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        // Create the metadata generated task
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        });

                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.url);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    // Create the metadata generated listener
                    TrackInfoListener listener = new TrackInfoListener() {
                        // The listener receives the file's tag info but calls showTrackInfo with
                        // empty metadata, so the dialog shows the title and description only.
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // The file's tags are not shown: the dialog gets no stream metadata.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    };

                    // Asset tracks are opened from the APK assets; other files are fetched by URL
                    // with RemoteMetadataTask.
                    if (item.isAsset()) {
                        // Create the metadata generated task
                        AssetMetadataTask metadataTask = new AssetMetadataTask(listener);

                        trackInfoTask = metadataTask;
                        try {
                            String assetFilename = item.url;

                            // The playlist folder is put in front when it is set; for example,
                            // folder "audio" and url "a.mp3" open "audio/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                assetFilename = playlist.folder + "/" + assetFilename;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                            metadataTask.execute(afd);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task is dropped and the info
                            // dialog shows the item without metadata.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }


                    } else {
                        // Create the metadata generated task
                        RemoteMetadataTask metadataTask = new RemoteMetadataTask(listener);

                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.url);
                    }
                }
            } else {
                // With nothing pending, for example after a rotation that finished the fetch, the
                // progress dialog just removes itself.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int menuItemId;

        // Set the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }

                MenuItem menuItem = shuffleMenu.findItem(menuItemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Set the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null) {
                RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = repeatMenu.findItem(menuItemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // Request codes 1, 2 and 3 are the menu groups that checkPermissionThenSet passed;
            // each maps to its sound type and uses the stored pendingPosition.
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after any result, granted or not, and also for codes
        // handled by the superclass.
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status starts a new
        // expansion, and SAVED reloads the file with a one-day maximum age (86,400,000 ms).
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio163082_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(1000 * 60 * 60 * 24);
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
        // Marks that a configuration change is keeping an instance; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // The keys written here are the ones onCreate reads when savedInstanceState is not null.
        super.onSaveInstanceState(savedState);

        // Track Info
        if (pendingTrackInfoItem != null) {
            // The pending item is written only while a fetch is running, so getParcelable returns
            // null after a finished one.
            savedState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedState.putString("LastBad7Html", lastBad7Html);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // If showing track info, save the scroller position
        if (showingTrackInfo && trackInfoView != null) {
            // The live scroll position is read only while the info dialog is showing; otherwise
            // the last stored value is saved.
            View scroll = trackInfoView.findViewById(R.id.scrollview);

            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
        // A sound request waiting on the settings screen or a permission prompt survives rotation
        // through these two values.
        savedState.putInt("PendingRequestCode", pendingType);
        savedState.putInt("PendingTrackIndex", pendingPosition);
    }

    /**
     * Reads the play mode, binds to AudioService with a START intent unless bound or binding,
     * registers the three receivers that are not yet registered, and refreshes the seek bar.
     * onStop undoes each registration and the binding.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Retrieve audio media player
        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            // Start and bind to the playback service
            serviceBinding = true;

            // Binding with BIND_AUTO_CREATE creates the service if needed; playerConnection
            // receives the result.
            Intent playIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();

            // The receiver takes state, now-playing text, position, track-change and error
            // broadcasts from the player.
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();

            // The receiver takes the ringtone service's success and error broadcasts.
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();

            // The receiver takes load, not-loaded, saved, expanded and error broadcasts for this
            // playlist's manager.
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163082.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163082.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163082.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs even before the binding completes; without the service, the seek bar is only
        // disabled.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Order: save the playlist, cancel cache sync, unbind, unregister receivers, then clear
        // cached views and hide the refresh progress.
        super.onStop();

        // Save the playlist, if appropriate
        if (playlistExpandable) {
            // The playlist is saved unless the manager is already saving or expanding it.
            if (!Audio163082_PlaylistManager.isSavingOrExpanding(this)) {
                // Skipped while the manager is saving or expanding, so a save here does not
                // collide with one in progress.
                savePlaylist();
            }
        }

        // Stop the cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unregister from the audio service
        if (serviceBound || serviceBinding) {
            // Unbinds when bound or binding. A service that was started through startService keeps
            // running.
            unbindService(playerConnection);

            // Both flags are cleared so the next onStart binds again.
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the broadcast receiver
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // A null reference makes updateSeekBar write the now-playing text again after the restart.
        trackTitleView = null;    // Insures fresh title (if independently updated)

        // Defensive dereference
        seekBar = null;

        // Also clears startProgressWhenReady, so a stopped screen does not show the progress when
        // it comes back.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Expands the refresh item when the menu exists; otherwise the request is kept in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the item when it exists and always clears the pending request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        startProgressWhenReady = false;
    }

    /**
     * The playlist goes through the manager's static setter before the SAVE intent, because the
     * manager saves the playlist handed over that way into PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163082.PlaylistManager.action.SAVE", null, this, Audio163082_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio163082_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The seek bar is enabled only when the service holds this playlist. With a track, max is the
     * duration, progress and labels follow the service, a -1 position or duration shows 0:00, and
     * the once-per-second updater starts while playing. The change listener seeks only for touches
     * by the user.
     */
    private void updateSeekBar() {
        // Bind to the seek bar and set its progress
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Set the max duration
                    seekBar.setMax(audioService.getDuration());

                    // Update the title
                    if (trackTitleView == null) {
                        // The title is written only when no view is cached, which happens after
                        // playTrack or onStop cleared it.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update the progress and current time label
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Update the total duration time label
                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist;
                        // the label follows the thumb in both cases.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Play and pause visibility is synced on every update for this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other position is passed to playTrack.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses the row position as its item id and a group id that selects the action in
     * onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. Invalid
     * positions or a missing playlist produce an empty menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);

            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);    // Get Track Info
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Determine whether or not to show the ringtone menu item in context menu
            if (ringtoneMenuEnabled && isPhoneDevice()) {
                // The ringtone entry is offered only on devices with a phone radio.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Determine whether or not to show the share menu option
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean isPhoneDevice() {
        boolean result;

        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports a device
        // without one.
        if (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    private boolean canWriteSettings() {
        boolean result = true;
        int sdkVersion = Build.VERSION.SDK_INT;

        // Before API 23 no special access is needed, so the result stays true.
        if (sdkVersion >= 23) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Builds the share message for the given item
     *
     * @param item
     */
    private String buildTitle(AudioItem item) {
        // Example: title "T", artist "A", no album and year "Y" give "T (A, Y)", with the uri
        // added after a space when shouldShareUri allows it. Without a title, the uri alone is
        // used, or "" if that is empty too. A non-empty result is wrapped in listening_to.
        String msg = null;

        if (item != null) {
            msg = item.title;

            // Append the song name
            if (msg != null && msg.length() > 0) {
                // The parenthesized part lists, in order, those of artist, album and year that are
                // non-empty, separated by ", ".
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean headerVisible = (artist != null && artist.length() > 0) ||
                        (album != null && album.length() > 0) ||
                        (year != null && year.length() > 0);

                if (headerVisible) {
                    boolean bArtistValid = (artist != null && artist.length() > 0);
                    boolean bAlbumValid = (album != null && album.length() > 0);
                    boolean bYearValid = (year != null && year.length() > 0);

                    msg += " (";

                    if (bArtistValid) {
                        msg += artist;

                        if (bAlbumValid) {
                            msg += ", " + album;
                        }

                        if (bYearValid) {
                            msg += ", " + year;
                        }
                    } else if (bAlbumValid) {
                        msg += album;

                        if (bYearValid) {
                            msg += ", " + year;
                        }
                    } else if (bYearValid) {
                        msg += year;
                    }

                    msg += ")";
                }

                // Remote items get their URL after a space.
                if (item.isRemote()) {
                    if (msg.length() > 0)
                        msg += " ";

                    msg += item.url;
                }
            } else {
                // Without a title, the URL stands alone, or the message stays empty when there is
                // no URL either.
                String url = item.url;

                if (url != null && url.length() > 0)
                    msg = item.url;
                else
                    msg = "";
            }
        } else {
            msg = "";
        }

        // Only a non-empty message is wrapped in listening_to; an empty one stays "" so callers
        // can supply their own fallback.
        String result = msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
        return result;
    }

    /**
     * Receives the ringtone service's success and error broadcasts and makes no change to the
     * activity for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces ours and is
     * merged into the service, a missing file starts an expansion, and an expansion error hides
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163082.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistHasChanged is true when the service has no playlist or one that matches
                // our old one; in that case the new playlist is installed in the service after the
                // merge.
                boolean playlistHasChanged = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
                        playlistHasChanged = true;
                    }
                }

                // Get the shuffle and repeat modes before we merge the new playlist into the old one
                RepeatMode repeatMode = getRepeatMode();
                // The modes are read from preferences before the playlist is replaced, so the
                // saved choices override whatever modes the loaded playlist carried.
                ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist comes through the manager's static field; a null result
                // leaves the current playlist alone.
                Playlist result = Audio163082_PlaylistManager.getCurrentPlaylist();

                if (result != null) {
                    playlist = result;

                    // Set shuffle and repeat modes on the merged in playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merging first carries the service's current track into the new list before
                    // the adapter shows it.
                    mergePlaylist(playlist);

                    setupRecycler();

                    // Update the shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // Put the new track list in the player
                    if (playlistHasChanged) {
                        // audioService is not null here, since playlistHasChanged can only be true
                        // when the service was present.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The seek bar and buttons are refreshed because the service may now hold this
                    // playlist.
                    updateSeekBar();

                    // When the merged playlist is paused in the service, the current time label
                    // blinks, as on a Paused broadcast.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist not loaded, expand it
                expandPlaylist();

            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163082.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion complete, load playlist
                boolean playlistHasChanged = false;

                // Same decision as in the loaded branch: install the expanded playlist only when
                // the service has none or held a matching one.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
                        playlistHasChanged = true;
                    }
                }

                // Get the shuffle and repeat modes before we merge the new playlist into the old one
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist result = Audio163082_PlaylistManager.getCurrentPlaylist();

                if (result != null) {
                    playlist = result;

                    // Set shuffle and repeat modes on the merged in playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    setupRecycler();

                    // Update the shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Put the new track list in the player
                    if (playlistHasChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh progress is hidden after an expansion even when no playlist came
                // back.
                hideRefreshAction();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163082.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist saved
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163082.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; valueOf throws on any other
                // name, and only ERROR_EXPANDING changes the UI.
                String statusString = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the player's broadcasts, but only while the service holds this playlist; otherwise
     * every broadcast is ignored, so another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If track isn't playing, don't interpret broadcasts
            if (!isPlayingThisPlaylist())
                return;

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                // Get the new state
                String stateName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                @SuppressWarnings("unused")
                int playerTypeOrdinal = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws when the STATE extra is missing or is not a
                // constant name.
                PlaybackState state = PlaybackState.valueOf(stateName);

                // Preparing resets progress to 0:00 and shows the title; Stopped resets progress
                // and blanks the title; Playing refreshes the seek bar; Paused starts the blink.
                // Every state except Paused stops the blink and shows the label.
                switch (state) {
                    case Preparing:
                        // Update the title
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Update the progress and current time label
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // After a stop, the title is blanked unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clear the track title until the service is restarted
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    default:
                        break;
                }

                // Refresh the list view to show the new playing indicator
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // Each state change redraws the list so the playing indicator follows the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position broadcasts default to 0 when the extra is missing, and they are
                    // ignored while no seek bar is bound.
                    int seekPosition = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows no_track; a new text that arrives while the
                // service is stopped is blanked, unless the title currently shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for track changes
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
                // Errors replace the track title with the service's message when one is given.
                String message = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");

                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Reconciles cache entries with disk and player state in the background. A downloaded entry
     * whose file is missing, or whose cache is disabled, is marked not downloaded; with the
     * service present, queued items may start downloading and stale playing states are corrected.
     * It returns whether the list needs a redraw, which onPostExecute applies on the main thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, services and recycler the task reads; it must be set before
         * execute runs.
         */
        Audio163082 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needsNotifyDatasetChanged;

            // Without a playlist or a bound cache service, nothing is checked and no redraw is
            // requested.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cacheOnSdCard = CacheSettings.isCacheEnabled();
                boolean playQueued = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in as
                    // current item so no row here counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = owner.playlist.size();
                    needsNotifyDatasetChanged = false;

                    // The loop checks isCancelled on each pass so onStop's cancel ends it early.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentItem = item.matches(currentItem);

                            // Set the cache state
                            if (owner.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                                // Mark as not downloaded if the cached file is missing
                                if (cacheItem.downloaded && !(cacheOnSdCard && owner.cachedFileExists(uri))) {
                                    owner.audioCacheService.setDownloaded(uri, false);
                                    needsNotifyDatasetChanged = true;
                                }

                                CacheState cacheState = cacheItem.state;

                                // Queued entries start downloading when auto download is on, and
                                // only for cacheable tracks that are not live streams.
                                if (playQueued && cacheState == CacheState.QUEUED) {
                                    // Start queued downloads
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.url, false, false);
                                    }
                                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // Not the currently selected item, stop it
                                    owner.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                    needsNotifyDatasetChanged = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing,
                            // and PAUSED while paused; a stopped service leaves its state
                            // unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                        needsNotifyDatasetChanged = true;
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                        needsNotifyDatasetChanged = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                    needsNotifyDatasetChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Audio service not connected
                    int numItems = owner.playlist.size();
                    needsNotifyDatasetChanged = false;

                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.url;

                            if (owner.audioCacheService.contains(uri) && owner.audioCacheService.getItem(uri).downloaded
                                    && !(cacheOnSdCard && owner.cachedFileExists(uri))) {
                                owner.audioCacheService.setDownloaded(uri, false);
                                needsNotifyDatasetChanged = true;
                            }
                        }
                    }
                }
            } else {
                needsNotifyDatasetChanged = false;
            }

            return new Boolean(needsNotifyDatasetChanged);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean needsNotifyDatasetChanged = (Boolean) result;

            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && needsNotifyDatasetChanged && owner.recyclerView != null) {
                // Update the adapter
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
