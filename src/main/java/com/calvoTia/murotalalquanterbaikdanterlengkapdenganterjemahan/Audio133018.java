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
import android.content.res.Resources;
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
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistAdapter.ContextMenuListener;
import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistAdapter.PlaylistItemListener;

import java.io.File;
import java.io.IOException;

public class Audio133018 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistItemListener,
        ContextMenuListener {
    /**
     * Sound types sent to SetRingtoneService as the RINGTONE_TYPE extra and turned into labels by
     * getSoundTypeName. getSoundTypeName throws for any value other than these three.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION_SOUND = 2;
    private static final int TYPE_ALARM_SOUND = 4;
    /**
     * Request code for the system write-settings screen opened with startActivityForResult;
     * onActivityResult reacts to this code alone.
     */
    private static final int REQUEST_WRITE_SETTINGS_RINGTONE = 50;
    /**
     * Storage permission request codes, also kept in pendingType. onRequestPermissionsResult and
     * setSoundWithPermission map each one to a sound type. The two sets do not line up: alarm is
     * request code 3 but sound type 4, so a request code must never be passed where a sound type
     * is expected.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
    /**
     * Playlist file name given to the playlist manager for load, expand and save. The cache file
     * name is sent to the cache service each time it connects, and PLAYLIST_ID becomes the id of
     * every expander this class builds.
     */
    private static final String PLAYLIST_DATA_FILENAME = "Audio133018_playlist.json";
    private static final String CACHE_DATA_FILENAME = "Audio133018_cache.dat";
    private static final String PLAYLIST_ID = "Audio133018/playlist_593566_417767_133018";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; a key renamed on one
     * side only makes that value come back empty or false.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Dialog ids for showDialog; onCreateDialog builds each dialog once and onPrepareDialog
     * refreshes it on every showing.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * -1 means the theme id is not yet known; onCreate fills it from ThemeHelper. Its theme name
     * is the fallback share text when no track text can be built.
     */
    int themeResId = -1;
    private static boolean sFirstRun = true;
    /**
     * Toolbar swatch colour, kept only when onToolbarSwatchReady reports one other than
     * 0xffffffff, and painted onto the music controls background.
     */
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Sound request waiting on a permission step: pendingType holds a storage request code and
     * pendingIndex the playlist row. -1 in either means no request; both go into the saved state
     * so a request survives recreation while a permission screen is open.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private CacheHandle cacheHandle;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the toast already showing instead of queuing another one.
     */
    private Toast toast = null;
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tints for the controls; both start as the same translucent white until applyToolbarColor
     * replaces them from the theme or the toolbar swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound turns true only in onServiceConnected. binding is set as soon as bindService is
     * called, so onStart does not bind a second time while the first bind is connecting. onStop
     * unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    /**
     * Both flags are cleared together in onStop, and onStart binds only while both are false.
     */
    private boolean binding = false;
    /**
     * Feature switches read by onCreateContextMenu and onContextItemSelected. With one set to
     * false its menu entry is left out, and a selection of that group is still reported as handled
     * but does nothing.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar; when false it removes
     * the share item.
     */
    private boolean shareInOptionsMenu = true;
    /**
     * The refresh menu item, present only after onCreateOptionsMenu has run with needRefreshAction
     * set. While it is null, startRefreshAnimation can only raise startProgressWhenReady for
     * later.
     */
    private MenuItem refreshItem;
    /**
     * needRefreshAction keeps the refresh item in the menu, startProgressWhenReady defers the
     * refresh animation until the menu exists, and playlistExpandable records whether the playlist
     * comes from the playlist manager. All three go into the saved state.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Request to play track 0 once both a list and the service are present; onServiceConnected or
     * updateList consumes it, whichever first sees what it needs. onCreate resets it to false.
     */
    private boolean pendingStart;
    /**
     * Visibility of the current-time label on the next blink tick.
     */
    private boolean blinkOn = false;
    /**
     * Each tick shows the label if blinkOn is set and hides it otherwise, then flips blinkOn, so
     * the label alternates between visible and invisible. The timer is started on Preparing,
     * Stopped and Playing broadcasts and stopped on Paused, on connection to a paused service, and
     * in onDestroy.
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
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper.
     * showTrackInfo and the asset failure path post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * URL of the last live stream whose metadata came back empty. needsRefresh compares against it
     * so that stream's info dialog opens without another fetch. It is kept in the saved state;
     * volatile makes a write by one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Refreshes seek position and current time once a second while the service is playing and
     * reposts itself with postDelayed on the seek bar. Once isPlaying is false it stops reposting,
     * so updatePlayerControls or a Playing broadcast must start it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // getPosition returns -1 when there is no position. The bar then gets -1 and
                    // the label shows 0:00 instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Connection to AudioService. The connect callback takes the service object from the binder,
     * refreshes the controls and reconciles the playlists; the disconnect callback only lowers
     * serviceBound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className,
                                             IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;

            // The binder's serviceReference yields the running AudioService itself, so later calls
            // on audioService go straight to the service object.
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;

            // Runs before the playlist reconciliation below, so it compares the activity's list as
            // it was before any adoption.
            updatePlayerControls();

            // A service that is already paused should not leave the current-time label blinking
            // from an earlier state.
            if (audioService.getPlaybackState() ==
                    PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            // Reconciles the activity's list with the service's. If the service holds a non-empty
            // list that matches this one, the activity adopts the service's object. If the
            // service has no list or an empty one, it receives this list. A different non-empty
            // list in the service is left alone. Each hand-over also sets startPosition to 0 and
            // turns auto-start off.
            if ((playlist != null) && (audioService != null)) {
                Playlist activePlaylist = audioService.getPlaylist();

                if ((activePlaylist != null) && (activePlaylist.size() != 0)) {
                    if (playlist.matches(activePlaylist)) {
                        playlist = activePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // pendingStart is consumed here only when both a list and a service exist;
                // otherwise updateList may take it later.
                if (pendingStart) {
                    playTrack(0);

                    pendingStart = false;
                }
            }

            // Indicators come from the stored modes, not from whichever list the service ended up
            // with.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only serviceBound is cleared. audioService keeps its last reference until onDestroy
        // nulls it, and binding stays as it was, so onStop still unbinds.
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Bound cache service; the null checks on it elsewhere decide between calling it directly and
     * sending it an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className,
                                             IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;

            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            cacheBound = true;

            // Each new connection asks the cache service to load its state from the cache data
            // file.
            audioCacheService.requestLoad(CACHE_DATA_FILENAME);
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;

            // The cache handle belongs to the connection and is dropped with it.
            cacheHandle = null;
        }
    };
    /**
     * Background cache check; onStop cancels it and drops the reference.
     */
    private CacheCheckTask cacheCheckTask;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored, and compared against the no_track string to decide whether a stopped player blanks
     * its title.
     */
    private String statusText;
    /**
     * Track info dialog state. trackInfoView is the dialog's inflated content, the strings are
     * what onPrepareDialog shows, and trackInfoScrollY is the description scroll offset.
     * pendingInfoItem is the item whose info is being fetched and trackInfoTask its running task;
     * showingTrackInfo is true while the info dialog is open.
     */
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingInfoItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * One checker is shared by all instances; isParentReachable asks it with the variant name.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Builds the share text: the title, then artist, album and year in parentheses with empty
     * parts left out, then the URL for remote items. Without a title, only the URL is used.
     * Example: title "T", no artist, album "B", year "2010" and remote URL u give "T (B, 2010) u",
     * which is then wrapped in the listening_to string. A null item or an empty text gives an
     * empty result.
     */
    private String describeItem(AudioItem audioItem) {
        String msg = "";

        if (audioItem != null) {
            msg = audioItem.title;

            if ((msg != null) && (msg.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist =
                        ((artist != null) && (artist.length() > 0));

                boolean hasAlbum =
                        ((album != null) && (album.length() > 0));

                boolean hasYear =
                        ((year != null) && (year.length() > 0));

                if (hasArtist || hasAlbum || hasYear) {
                    msg += " (";

                    if (hasArtist) {
                        msg += artist;

                        if (hasAlbum) {
                            msg += ", " + album;
                        }

                        if (hasYear) {
                            msg += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            msg += album;

                            if (hasYear) {
                                msg += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                msg += year;
                            }
                        }
                    }

                    msg += ")";
                }

                // The URL is added only for remote items, so a local item titled T with no other
                // fields gives plain T before the listening_to wrapping.
                if (audioItem.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }

                    msg += audioItem.url;
                }
            } else {
                // Without a title, artist, album and year are ignored and only a non-empty URL is
                // used.
                String url = audioItem.url;

                msg = "";

                if ((url != null) && (url.length() > 0)) {
                    msg = audioItem.url;
                }
            }
        }

        String customMsg =
                msg.length() > 0 ? getString(R.string.listening_to, msg) : "";

        return (customMsg);
    }

    /**
     * Records the request, then checks the storage permission. If it is already granted, the
     * request code is mapped to a sound type and setRingtone runs at once, for example request
     * code 3 with row 5 gives setRingtone(5, 4). If it is not granted, the request code goes to
     * requestPermissions, after an explanation dialog when the platform asks for one, and
     * onRequestPermissionsResult finishes the work using pendingIndex.
     */
    private void setSoundWithPermission(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int result = ContextCompat.checkSelfPermission(this, permission);

        if (result != PackageManager.PERMISSION_GRANTED) {
            // The platform asks for an explanation only after an earlier refusal; the permission
            // request then waits for the positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

                                        // The dialog callback reads pendingType, which holds the
                                        // same value as the type parameter stored above, as its
                                        // request code.
                                        ActivityCompat.requestPermissions(Audio133018.this,
                                                PERMISSIONS, pendingType);

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // A negative or any other button drops the pending
                                        // request, so a later permission result has no row to act
                                        // on.
                                        pendingType = -1;
                                        pendingIndex = -1;

                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

                // The request code is the type itself, so onRequestPermissionsResult can tell
                // ringtone, notification and alarm requests apart.
                ActivityCompat.requestPermissions(this, PERMISSIONS, type);
            }
        } else {
            switch (type) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setRingtone(index, TYPE_RINGTONE);

                    break;

                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                    setRingtone(index, TYPE_NOTIFICATION_SOUND);

                    break;

                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                    setRingtone(index, TYPE_ALARM_SOUND);

                    break;
            }

            // Pending values are cleared here only on the granted path; the other paths leave them
            // for the dialog or permission callbacks.
            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }

    /**
     * Sends the LOAD action to the playlist manager service with the playlist file name and an age
     * limit in milliseconds. The answer arrives as PLAYLIST_LOADED, which installs the list, or
     * PLAYLIST_NOT_LOADED, which leads PlaylistManagerReceiver to call expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs) {
        Intent expanderIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133018.PlaylistManager.action.LOAD",
                null, this, Audio133018_PlaylistManager.class);

        expanderIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                PLAYLIST_DATA_FILENAME);
        expanderIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);

        startService(expanderIntent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    /**
     * Fills the track info fields and swaps the progress dialog for the info dialog. The task and
     * pending item are cleared right away, so a state save after this call no longer records a
     * fetch in progress. All dialog and field work runs in a runnable posted to handler, whatever
     * thread the listener calls from.
     */
    void showTrackInfo(final AudioItem audioItem,
                               final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog instead of only hiding it, so its
                    // next showDialog builds it again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String separator = System.getProperty("line.separator");

                    // No stream data is either null or the shared TrackMetadata.empty() instance,
                    // compared by reference. In that case the title is the item title and the
                    // stream block stays empty.
                    if ((metadata == null) ||
                            (metadata == TrackMetadata.empty())) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With a song title the dialog title has the item title, a blank line and
                        // the song title, for example Radio then the song name two separators
                        // below it.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                    audioItem.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        trackInfoShoutcast = "";

                        String status = "";

                        // Any nonzero online value counts as online. The block has five lines:
                        // status, current and total listeners, peak, max and bitrate, with no
                        // separator after the last.
                        if (metadata.online != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }

                        trackInfoShoutcast += status +
                                separator;

                        trackInfoShoutcast +=
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) +
                                        separator;

                        trackInfoShoutcast +=
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) +
                                        separator;

                        trackInfoShoutcast +=
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) +
                                        separator;

                        trackInfoShoutcast +=
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }

                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those rows for every track shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // onPrepareDialog fills the dialog only while showingTrackInfo is true, so the
                    // flag is set before showDialog.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    // A live stream with no metadata has its URL remembered, and the next info
                    // request for it skips the network fetch through needsRefresh.
                    if (audioItem.type.isLiveStream() &&
                            ((metadata == null) || (metadata == TrackMetadata.empty()))) {
                        lastBadHtml = audioItem.url;
                    }
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, stores the mode name
     * under PLAYLIST_MODE in the shared preferences that getShuffleMode reads, repaints the
     * indicator and shows the optional toast. An empty or null message shows nothing.
     */
    private void setShuffleMode(ShuffleMode shuffleMode,
                                String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Only switching to SHUFFLE reorders; switching back to SEQUENTIAL changes the mode
            // field alone.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist activePlaylist = null;

        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }

        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean alreadyShuffled = false;

                // The service's list is shuffled only when it does not match the activity's list,
                // which was shuffled just above.
                if (playlist != null) {
                    alreadyShuffled = activePlaylist.matches(playlist);
                }

                if (!alreadyShuffled) {
                    activePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs =
                getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                        MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after this returns
                // the new mode.
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL and any unlisted mode restore the shuffle icon with the inactive tint; SHUFFLE
     * changes only the tint to the active colour and keeps the current icon.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);

                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * OFF and unlisted modes show the plain repeat icon in the inactive tint, ONE_TRACK shows the
     * repeat-one icon in the active tint, and ALL_TRACKS shows the plain repeat icon in the active
     * tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF:
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);

                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);

                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(Audio133018.this,
                            R.attr.colorPrimary));
                    repeatImage.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the activity's list, repaints the indicator, stores the
     * mode name under REPEAT_MODE for getRepeatMode and shows the optional toast. A null service
     * or list is skipped, but the preference is written in every case.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs =
                getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                        MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share okListener, which tells them apart by its which argument; cancelListener
     * runs when the dialog is dismissed without a button, for example with Back.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener okListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows either play or pause, never both. Pause appears only when playing is true and the
     * service holds a list that matches this one, so a service playing another list leaves the
     * play button visible. The buttons are looked up on first use.
     */
    private void updateControls(boolean playing) {
        playing = (playing && isPlayingCurrentPlaylist());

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
     * True for a non-null URL that differs from lastBadHtml. A null URL gives false, and with
     * lastBadHtml u a request for u also gives false, so the dialog opens without a fetch.
     */
    private boolean needsRefresh(String url) {
        boolean refresh = (url != null);

        if (refresh) {
            refresh = !url.equals(lastBadHtml);
        }

        return (refresh);
    }

    /**
     * Stores the request, then asks the user to allow system settings writes. The positive button
     * opens the system screen for this package with request code 50; onActivityResult rechecks the
     * permission there and resumes through setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog,
                                              int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                                startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS_RINGTONE);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;

                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Chooses the active tint and derives the inactive tint, then paints the play, pause,
     * previous, next and text controls with the active tint and the shuffle and repeat icons with
     * the inactive one. onCreate passes 0xffffffff, which takes the primary colour of the toolbar
     * theme.
     */
    private void applyToolbarColor(int swatchTextColor) {
        // 0xffffffff means no usable swatch colour; without a toolbar_theme attribute activeColor
        // keeps its previous value.
        if (swatchTextColor == 0xffffffff) {
            int toolbarVariantStyleResId =
                    ThemeUtils.getAttrResourceId(Audio133018.this,
                            R.attr.toolbar_theme);

            if (toolbarVariantStyleResId != 0) {
                Context contextThemeId =
                        ThemeUtils.getThemedContext(this,
                                toolbarVariantStyleResId);

                activeColor = ThemeUtils.getPrimaryColor(contextThemeId);
            }
        } else {
            activeColor = swatchTextColor;
        }

        // Without a toolbar theme the inactive tint equals the active one; with one, ThemeUtils
        // derives it from the active colour.
        inactiveColor = activeColor;

        int toolbarVariantStyleResId =
                ThemeUtils.getAttrResourceId(Audio133018.this,
                        R.attr.toolbar_theme);

        if (toolbarVariantStyleResId != 0) {
            Context contextThemeId =
                    ThemeUtils.getThemedContext(this, toolbarVariantStyleResId);

            inactiveColor =
                    ThemeUtils.getInactiveColor(contextThemeId, activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a list present, a valid row with an item, a
     * non-live track, and telephony when a ringtone is asked for. Each failed check shows its own
     * long toast. Otherwise it starts SetRingtoneService with the item, the list folder and the
     * type; its broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();

        // Storage is checked first, so with no storage mounted even a missing list reports the
        // storage message.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getSoundTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);

                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == TYPE_RINGTONE)) {
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);

                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        Intent createRingtoneIntent = new Intent(this, SetRingtoneService.class);

                        createRingtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", audioItem);
                        createRingtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        createRingtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(createRingtoneIntent);
                    }
                } else {
                    String msg = getString(R.string.error_could_not_get_selected_item);

                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                String msg = getString(R.string.error_no_playlist);

                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);

            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use; if it is missing the text is dropped.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects the row in the activity's list, hands the whole list to the service and sends a play
     * intent carrying the row index. With no service yet, only the selection changes. The recycler
     * view must exist, which onCreate guarantees.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;

            // The item is taken from the adapter, so a row outside the adapter gives no item and
            // nothing plays.
            audioItem = (AudioItem) playlistAdapter.getItem(index);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                // The service picks the track from this index extra, not from the list's current
                // index.
                playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);

                startService(playIntent);

                // Clearing the cached title view makes updatePlayerControls, which sets the title
                // only while the view reference is null, take the new track's title from the
                // service.
                trackTitleView = null;

                // If the service is not bound yet, the same play intent is used to bind;
                // onServiceConnected then refreshes the controls.
                if (!serviceBound) {
                    binding = true;

                    bindService(playIntent, audioConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases Audio and appends _event, giving audio_event.
     */
    private static String getEventPrefix() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Maps the three sound types to localized names for messages; other values throw
     * IllegalArgumentException, which reaches the caller.
     */
    private String getSoundTypeName(int type) {
        String name;

        switch (type) {
            case TYPE_RINGTONE:
                name = getString(R.string.ringtone);

                break;

            case TYPE_NOTIFICATION_SOUND:
                name = getString(R.string.notification_sound);

                break;

            case TYPE_ALARM_SOUND:
                name = getString(R.string.alarm_sound);

                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return (name);
    }

    private void setTrackTitle(String title) {
        // statusText is set even when the view cannot be found, so the text still reaches the
        // saved state.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it
     * afterwards, then starts the refresh animation, deferred while the menu does not exist. The
     * answer is PLAYLIST_EXPANDED or an ERROR broadcast, which ends the animation.
     */
    private void expandPlaylist() {
        Intent expanderIntent =
                new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133018.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio133018_PlaylistManager.class);

        // The expander gets no resource arrays here; it only carries id, modes and class name into
        // a list for the manager to fill.
        PlaylistExpander expander = new PlaylistExpander(this);

        expander.id = PLAYLIST_ID;
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // This local list shadows the field, so the activity's list changes only when
        // PLAYLIST_EXPANDED arrives.
        Playlist playlist = expander.build();

        Audio133018_PlaylistManager.setCurrentPlaylist(playlist);

        expanderIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio133018_track_files);

        expanderIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio133018_track_titles);

        expanderIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio133018_track_descriptions);

        expanderIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio133018_track_types);

        expanderIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                PLAYLIST_DATA_FILENAME);

        expanderIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expanderIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its list, restores the scroll
     * position savePosition stored, and serves a pending start request. Does nothing while the
     * recycler view is null.
     */
    private void updateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist,
                                R.layout.audio_list_row_audio133018));
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is a file private to this activity, separate from the shared file
            // that holds the modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingStart && (playlist != null)) {
                if (audioService != null) {
                    boolean playlistMatches =
                            playlist.matches(audioService.getPlaylist());

                    // Track 0 starts when the service is stopped, or paused on a different list; a
                    // service paused on this list or playing keeps its state.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlistMatches)) {
                        playTrack(0);
                    }

                    // The request is cleared only when a service was present; without one it stays
                    // for onServiceConnected.
                    pendingStart = false;
                }
            }
        }
    }


    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default. valueOf throws IllegalArgumentException
     * for a stored name that is not a constant, and it never returns null, so the fallback below
     * runs only when no preferences object is returned.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return (shuffleMode);
    }

    /**
     * Same scheme as getShuffleMode for REPEAT_MODE with OFF as the default.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return (repeatMode);
    }

    /**
     * Stores the first fully visible row under listIndex, and when a list exists also its playback
     * state and current row. updateList reads listIndex back on the next display.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example a single row taller than the screen; 0
            // is stored instead.
            if (listIndex == -1) {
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
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list that matches this activity's list, whether or not it is
     * playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing = false;

        if (audioService != null) {
            if (playlist != null) {
                playing = playlist.matches(audioService.getPlaylist());
            }
        }

        return (playing);
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }


        return (canWrite);
    }

    /**
     * Only a phone type of NONE counts as no telephony; a missing TelephonyManager still counts as
     * telephony present. A device reporting NONE gets no ringtone menu entry and setRingtone
     * refuses the ringtone type.
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        boolean telephony = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return (telephony);
    }

    /**
     * Expands the refresh item's action view at once if the menu exists; otherwise raises
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the flag also cancels a start that was still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Rebinds the seek bar to the service: enabled only while the service holds this list, with
     * its maximum set to the track duration, its progress, the time labels and the user seek
     * listener. The bar is looked up again on every call because onStop drops the reference.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The duration sets the bar's maximum, so progress values from getPosition and
                    // from POSITION_CHANGED must use the same unit.
                    int duration = audioService.getDuration();

                    seekBar.setMax(duration);

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    // A position of -1 shows as 0 and 0:00; a duration of -1 likewise shows the
                    // total as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Restarts the once-a-second refresh, which progressRunnable keeps going only
                    // while playback lasts.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress, boolean fromUser) {
                        // Only drags by the user seek; programmatic setProgress calls also reach
                        // this listener and are ignored here.
                        if (fromUser) {
                            if (audioService != null) {
                                // The label follows the drag even when the service holds another
                                // list, but the service seeks only for this list.
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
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

                boolean playing = audioService.isPlaying();

                updateControls(playing);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the activity's list as the manager's current list, then sends SAVE with the file
     * name; the PLAYLIST_SAVED broadcast that follows triggers nothing.
     */
    private void savePlaylist() {
        Intent expanderIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133018.PlaylistManager.action.SAVE",
                null, this, Audio133018_PlaylistManager.class);

        expanderIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                PLAYLIST_DATA_FILENAME);

        Audio133018_PlaylistManager.setCurrentPlaylist(playlist);

        startService(expanderIntent);
    }

    // Hands the refreshed playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist activePlaylist = audioService.getPlaylist();

            if (activePlaylist != null) {

                // If the service holds the very object the activity had been showing, the index
                // search is skipped and only the playback state is copied. Otherwise the service's
                // list must match the new one. If it does not, the method returns
                // and the service keeps its own list untouched.
                if (!activePlaylist.equals(playlist)) {
                    if (!activePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if its item is the one the service is
                    // actually playing. Otherwise the playing item is looked up in the new list,
                    // first as an item, then by URL. For example, playing track X with the
                    // service's index pointing elsewhere, X found at row 7 selects row 7.
                    int trackIndex = activePlaylist.getCurrentIndex();

                    if ((trackIndex == -1) ||
                            !AudioItem.areSame(activePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // A lookup that found nothing leaves -1, which fails isValidIndex, so the new
                    // list keeps its own selection.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also runs when the service had no list at all, so the service always ends up holding
            // the new list here.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a click on a row no longer in the adapter, are ignored.
        if (index >= 0) {
            playTrack(index);

            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row menu: the group id names the action and the item id is the row index, which
     * onContextItemSelected reads back. Groups used here are 6 for track info (only when the row
     * has an item), 1 ringtone, 2 notification, 3 alarm and 4 share; an invalid row gives an empty
     * menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1,
                        index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2,
                        index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3,
                        index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4,
                        index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio133018_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();

        return (resources.getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    /**
     * Asks the shared ParentChecker with the fixed variant name material.
     */
    @Override
    protected boolean isParentReachable() {
        String variant = "material";
        boolean reachable = parentChecker.isReachable(this, variant);

        return (reachable);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles only the write-settings screen. resultCode is not read; canWriteSettings is checked
     * directly. When the permission is now granted and a request is pending, it continues to the
     * storage permission step; otherwise the pending request is dropped. Every result is still
     * passed to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent resultIntent) {
        if (requestCode == REQUEST_WRITE_SETTINGS_RINGTONE) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingIndex != -1)) {
                    setSoundWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the music controls. Play hands the activity's list to the service and plays its
     * current row; pause and stop send the matching intents. Previous and next go to the service
     * when it holds this list and otherwise only move the activity list's selection. Shuffle
     * toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    // Track 0 is used when there is no list; otherwise the list's current row is
                    // sent.
                    int index = 0;

                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }

                    playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds another list, previous and next only move the selection
                // in the activity's list and redraw the rows, without touching playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());

                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());

                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the list's field, so the indicator and the
                // stored mode always move together.
                ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));

                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));

                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));

                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Maps a context menu choice back to its row and action: the item id is the row, the group id
     * the action. The sound entries go through write-settings and storage permission steps before
     * setRingtone. Share, track info, playback, reset, download, cache, cancel and delete act on
     * that row. An item id of -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();

        if (index != -1) {
            int category = item.getGroupId();

            switch (category) {
                case 1: // set as ringtone
                    if (ringtoneEnabled) {
                        // Without write-settings permission the write-settings screen is requested
                        // first; onActivityResult then resumes at setSoundWithPermission, which
                        // may in turn ask for storage permission.
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                        }
                    }

                    // Reported as handled even when the feature is switched off, so the base class
                    // never sees these groups.
                    handled = true;

                    break;

                case 2: // set as notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, index);
                        }
                    }

                    handled = true;

                    break;

                case 3: // set as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, index);
                        }
                    }

                    handled = true;

                    break;

                case 4: // share track
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                String msg = describeItem(audioItem);

                                // An item that yields no share text falls back to listening_to
                                // with the theme name.
                                if (msg.length() == 0) {
                                    String themeLabel =
                                            ThemeHelper.getThemeName(this,
                                                    themeResId);

                                    msg =
                                            getString(R.string.listening_to,
                                                    themeLabel);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    handled = true;

                    break;

                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            // Storing the item before showDialog matters: onPrepareDialog starts
                            // the fetch for pendingInfoItem, and a recreated activity finds it in
                            // the saved state.
                            pendingInfoItem = audioItem;

                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    handled = true;

                    break;

                case 14: // play track
                    playTrack(index);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    handled = true;

                    break;

                case 15: // play track from start
                    playTrack(index);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    handled = true;

                    break;

                case 16: // pause track
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean playlistMatches =
                                    playlist.matches(audioService.getPlaylist());

                            // Pause and stop apply only when the service holds this list and the
                            // chosen row is its current one.
                            if (playlistMatches && playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent stopIntent =
                                        new Intent(audioService.getPauseAction(),
                                                null, this, audioService.getClass());

                                startService(stopIntent);
                            }
                        }
                    }

                    handled = true;
                    break;

                case 17: // stop track
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean playlistMatches =
                                    playlist.matches(audioService.getPlaylist());

                            if (playlistMatches && playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent stopIntent =
                                        new Intent(audioService.getStopAction(),
                                                null, this, audioService.getClass());

                                startService(stopIntent);
                            }
                        }
                    }

                    handled = true;

                    break;

                case 18: // reset track
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean refresh = false;
                            boolean playlistMatches =
                                    playlist.matches(audioService.getPlaylist());

                            // The current row is rewound in the service and its cached progress
                            // reset; for any other row only the cached progress is reset, which
                            // needs the cache service to be bound.
                            if (playlistMatches && playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(index), 0);
                                }

                                refresh = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(index), 0);

                                    refresh = true;
                                }
                            }

                            if (refresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }

                    handled = true;

                    break;

                case 11: // download track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            // Live streams and items that are not cacheable are never downloaded.
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, true);
                                } else {
                                    // Without a bound cache service the download is sent as an
                                    // intent; AUTOPLAY true here marks it as a download to play,
                                    // while the cache entry sends false.
                                    Intent downloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);

                                    startService(downloadIntent);
                                }

                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }

                    handled = true;
                    break;

                case 12: // cache track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, false);
                                } else {
                                    Intent cacheIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    cacheIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                    cacheIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);

                                    startService(cacheIntent);
                                }
                            }
                        }
                    }

                    handled = true;
                    break;

                case 13: // cancel download
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; there is no intent path for
                        // it.
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.url);
                            }
                        }
                    }

                    handled = true;

                    break;

                // Deletion goes through the bound service when there is one, otherwise as a DELETE
                // intent to the cache service.
                case 19: // delete cached item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.url);
                            } else {
                                Intent deleteIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);

                                startService(deleteIntent);
                            }
                        }
                    }

                    handled = true;

                    break;

                default:
                    handled = super.onContextItemSelected(item);

                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return (handled);
    }

    /**
     * Inflates the music controls, wires their clicks, sets up the list and restores saved state.
     * Then it gets the playlist one of three ways: request a load from the manager, build it from
     * resources at once, or, while the manager is already loading, wait for its broadcast. Volume
     * keys, ads, display rotation and control tints are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio133018_activity_title);

        final ViewStub rootStub =
                (ViewStub) findViewById(R.id.music_controls);

        if (rootStub != null) {
            rootStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id it has in its own layout file.
            rootStub.setInflatedId(View.NO_ID);

            View rootView = rootStub.inflate();

            // If inflation returns nothing the stub is hidden so it takes no space.
            if (rootView == null) {
                rootStub.setVisibility(View.GONE);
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

        ImageButton prevButton =
                (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton =
                (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton playlistButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (playlistButton != null) {
            playlistButton.setOnClickListener(this);
        }

        ImageButton repeatButton =
                (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is required; a layout without R.id.recycler makes the next line throw.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (themeResId == -1) {
            themeResId = ThemeHelper.getThemeId(this);
        }

        boolean showingInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

            pendingInfoItem =
                    savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            // A pending item in the saved state means a track info fetch was under way, which
            // counts as showing info.
            boolean gettingInfo = false;

            if (pendingInfoItem != null) {
                gettingInfo = true;
            }

            showingInfo = gettingInfo || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                    savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);

            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
            pendingType = savedInstanceState.getInt("PendingType", -1);
            pendingIndex = savedInstanceState.getInt("PendingIndex", -1);
        }

        // A recreated activity never replays a start request.
        pendingStart = false;

        // When the manager is not already loading, expandable lists are requested from it and
        // others are built here.
        if (!Audio133018_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio133018_track_types,
                            R.array.Audio133018_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // one day
                long maxAgeMillisecs = 86400000L;

                // While an info dialog was open or being filled, the load is requested with an age
                // limit of 0 instead of one day.
                if (showingTrackInfo || showingInfo) {
                    maxAgeMillisecs = 0;
                }

                requestPlaylistLoad(maxAgeMillisecs);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);

                expander.id = PLAYLIST_ID;

                // fromResources returns the expander to use, so the result replaces the local
                // variable before the remaining fields are set.
                expander = expander.fromResources(this,
                        R.array.Audio133018_track_files,
                        R.array.Audio133018_track_titles,
                        R.array.Audio133018_track_descriptions,
                        R.array.Audio133018_track_types);

                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();

                playlist = expander.build();

                updateList();
            }
        } else {
            // With saved state the restored flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio133018_track_types,
                                R.array.Audio133018_track_files);

                needRefreshAction = playlistExpandable;
            }

            // An expand already under way gets its refresh animation back.
            if (Audio133018_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // 0xffffffff selects the theme colour path in applyToolbarColor until a swatch arrives.
        applyToolbarColor(0xffffffff);
    }

    /**
     * Builds each dialog once per id. The progress dialog cancels the running info task when
     * dismissed, and the info dialog clears showingTrackInfo on OK or cancel. Other ids go to the
     * base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        boolean alreadyHandled = true;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog =
                        new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling only acts while a task is running; removeDialog makes the
                        // next request build a new progress dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater =
                        LayoutInflater.from(this);

                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog,
                                              int which) {
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, closeListener).setOnCancelListener(cancelListener).create();

                break;

            default:
                alreadyHandled = false;
                break;
        }

        if (!alreadyHandled) {
            dialog = super.onCreateDialog(id);
        }

        return (dialog);
    }

    /**
     * Inflates the options menu, pins or removes share, and keeps the refresh item only for
     * expandable lists, starting an animation that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInOptionsMenu) {
            MenuItem shareItem =
                    menu.findItem(R.id.share);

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
            refreshItem = menu.findItem(R.id.refresh);

            // Consumes a deferred refresh request from startRefreshAnimation, including one
            // restored from saved state.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and the menu with false as its third argument.
        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingInfoItem = null;
        // The service reference is dropped here rather than in onServiceDisconnected.
        audioService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Handles refresh, share, current track, stop and the shuffle and repeat submenu items.
     * Shuffle items leave handled false, so the base class also sees them. Repeat items count as
     * handled only when a list exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        if (id == R.id.refresh) {
            // The scroll position is stored before the list is rebuilt so updateList can restore
            // it afterwards.
            savePosition();
            expandPlaylist();

            getEventPrefix();
            getActivityTitleForAnalytics();

            handled = true;
        } else if (id == R.id.share) {
            String msg = "";

            // With a loaded track the share text is the service's now-playing text, skipped when
            // it equals the no_track string, plus the URL for remote items. Without a track it is
            // describeItem of the list's current item.
            if ((audioService != null) && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();

                if ((trackTitle != null) &&
                        (trackTitle.length() > 0) &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, trackTitle);
                }

                AudioItem audioItem = audioService.getCurrentItem();

                if (audioItem != null) {
                    if (audioItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }

                        msg += audioItem.url;
                    }
                }
            } else {
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();

                    msg = describeItem(audioItem);
                }
            }

            if (msg.length() == 0) {
                String themeLabel =
                        ThemeHelper.getThemeName(this, themeResId);

                msg = getString(R.string.listening_to, themeLabel);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(shareIntent);

            handled = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                startService(stopIntent);
            }

            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);

                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);

                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);

                handled = true;
            }
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when the
        // activity is kept for a configuration change.
        retainingInstance = false;
    }

    /**
     * Refreshes a dialog each time it is shown. The info dialog shows each of the artist, album,
     * year, stream and description rows only when its text is non-empty, hiding heading, divider
     * and text together otherwise. The progress dialog starts the fetch that ends in
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info dialog is filled only while showingTrackInfo is set, which
                // showTrackInfo and onCreate's restore provide.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(
                            R.id.title_text);

                    if (titleText != null) {
                        if ((trackInfoTitle != null) &&
                                (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(
                                    R.string.track_has_no_title));
                        }
                    }

                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);

                    TextView artistText =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) &&
                            (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(
                                    trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);

                    TextView albumText =
                            (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) &&
                            (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(
                                    trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);

                    TextView yearText =
                            (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) &&
                            (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(
                                    trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);

                    TextView shoutcastText =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);

                    TextView descriptionText =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) &&
                            (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(
                                    trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll offset is applied in a posted runnable so it runs
                                // after the new description text is laid out.
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0,
                                                trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            // Starts the metadata fetch each time the progress dialog is shown, including after
            // recreation with a restored pending item. Live streams use MetadataFetchTask unless
            // their URL already failed, asset items use AssetMetadataTask and other items
            // RemoteMetadataTask.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem audioItem = pendingInfoItem;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (needsRefresh(audioItem.url)) {
                            pendingInfoItem = audioItem;

                            MetadataFetchTask.DownloadListener listener =
                                    new MetadataFetchTask.DownloadListener() {
                                        public final void onMetadataLoaded(
                                                TrackMetadata metadata) {
                                            showTrackInfo(audioItem, metadata);
                                        }
                                    };

                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);

                            trackInfoTask = fetchTask;

                            fetchTask.execute(new String[]{audioItem.url});
                        } else {
                            showTrackInfo(audioItem,
                                    TrackMetadata.empty());
                        }
                    } else {
                        pendingInfoItem = audioItem;

                        TrackInfoListener listener = new TrackInfoListener() {
                            public final void onTrackInfo(
                                    TrackInfo info) {
                                // The file's tags are not shown: the dialog gets no stream metadata.
                                showTrackInfo(audioItem, TrackMetadata.empty());
                            }
                        };

                        boolean isAsset =
                                audioItem.isAsset();

                        // Asset paths are relative to the list folder: folder audio and url a.mp3
                        // give audio/a.mp3, while a null or empty folder uses the URL as is.
                        if (isAsset) {
                            AssetMetadataTask assetTask =
                                    new AssetMetadataTask(listener);

                            trackInfoTask = assetTask;

                            try {
                                String url = audioItem.url;
                                String asset = url;
                                String folder = (playlist != null) ? playlist.folder : null;

                                if ((folder != null) && !"".equals(folder)) {
                                    asset = folder + "/" + url;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{
                                        getAssets().openFd(asset)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // If the asset cannot be opened, the dialog still opens;
                                // showTrackInfo with null metadata shows just the item title and
                                // description.
                                trackInfoTask = null;
                                pendingInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            showTrackInfo(audioItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask remoteTask =
                                    new RemoteMetadataTask(listener);

                            trackInfoTask = remoteTask;

                            remoteTask.execute(new String[]{audioItem.url});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed; the removal is posted rather than done while the dialog is being
                    // prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * is shown; an unlisted repeat mode checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();

            if (shuffleMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int checkId = R.id.shuffle_mode_on;

                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    checkId = R.id.shuffle_mode_off;
                }

                MenuItem menuItem = shuffleMenu.findItem(checkId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();

            if (repeatMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int checkId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        checkId = R.id.repeat_mode_off;

                        break;

                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;

                        break;

                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;

                        break;

                    default:
                        checkId = R.id.repeat_mode_off;

                        break;
                }

                MenuItem menuItem = repeatMenu.findItem(checkId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Turns a storage permission answer into setRingtone for the pending row. An empty result
     * array, as when the request is interrupted, or a refusal does nothing. The pending request is
     * cleared after every answer, including unknown codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingIndex, TYPE_RINGTONE);
                    }
                }

                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingIndex, TYPE_NOTIFICATION_SOUND);
                    }
                }

                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingIndex, TYPE_ALARM_SOUND);
                    }
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * On return to an expandable list the ad is refreshed and the manager's status decides the
     * next step: EXPANDED expands again and SAVED loads with a one-day age limit; other statuses
     * do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio133018_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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
     * Marks that the activity is being kept across a configuration change; the base class supplies
     * the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Saves the track info, permission and refresh state that onCreate reads back. The pending
     * item is written only when present, because onCreate treats its presence as a fetch in
     * progress.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);
        }

        savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The live scroll offset is read only while the info dialog is showing; otherwise the key
        // is not written and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y,
                        trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION,
                trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
        savedInstanceState.putInt("PendingType", pendingType);
        savedInstanceState.putInt("PendingIndex", pendingIndex);
    }

    /**
     * Binds AudioService with the START action unless a bind is already made or under way,
     * registers the three receivers that are not already registered, and refreshes the controls.
     * Until the service connects, the seek bar stays disabled.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // binding is raised before bindService so a second onStart during connection does not bind
        // again.
        if (!serviceBound && !binding) {
            binding = true;

            Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null; onStop unregisters and nulls them,
        // so every start and stop pair registers and unregisters once.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133018.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133018.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133018.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerControls();
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache check, unbinds
     * the service, unregisters the receivers, drops cached views and ends the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio133018_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);

            cacheCheckTask = null;
        }

        // Unbinds even when the connection was still pending, which binding alone reveals.
        if (serviceBound || binding) {
            unbindService(audioConnection);
            serviceBound = false;
            binding = false;
        }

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

        // Dropping these references makes the next start look the views up again and reload the
        // title from the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch of 0xffffffff leaves the controls background unchanged; the text colour always goes
     * to applyToolbarColor, where 0xffffffff means use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb,
                                        int swatchTextColor) {
        if (swatchRgb != 0xffffffff) {
            toolbarColor = swatchRgb;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(swatchTextColor);
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded list replaces the activity's list with
     * the stored modes applied and is reconciled with the service. A failed load leads to an
     * expand. An expand error ends the refresh animation. Saved notices are ignored.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();

            boolean playlistLoaded =
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133018.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);

            if (playlistLoaded) {
                // wasPlaying is computed against the old list, before it is replaced. It is true
                // when the service has no list or holds one that matches the activity's list.
                boolean wasPlaying = false;

                if (audioService != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    if ((activePlaylist == null) ||
                            activePlaylist.matches(playlist)) {
                        wasPlaying = true;
                    }
                }

                // The stored modes overwrite whatever modes the loaded list carries, so the user's
                // choice survives a reload.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist refreshedPlaylist =
                        Audio133018_PlaylistManager.getCurrentPlaylist();

                if (refreshedPlaylist != null) {
                    playlist = refreshedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is written back through the manager right away.
                    savePlaylist();

                    // wasPlaying can be true only when audioService was non-null, which this call
                    // relies on; it hands the new list over even when syncServicePlaylist returned
                    // early.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Reloading can change which list the service holds, so the controls are
                    // rebuilt, and a paused service gets its blink stopped.
                    updatePlayerControls();

                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        PlaybackState playbackState =
                                audioService.getPlaybackState();

                        if (playbackState == PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                        }
                    }
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the manager rebuilds it from resources.
                expandPlaylist();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133018.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded list, except that the list is not saved again
                // here and the player controls are not rebuilt; the refresh animation ends
                // afterwards.
                boolean wasPlaying = false;

                if (audioService != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    if ((activePlaylist == null) ||
                            activePlaylist.matches(playlist)) {
                        wasPlaying = true;
                    }
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist refreshedPlaylist = Audio133018_PlaylistManager.getCurrentPlaylist();

                if (refreshedPlaylist != null) {
                    playlist = refreshedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133018.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133018.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = broadcastIntent.getStringExtra(
                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(
                            statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio133018.this.stopRefreshAnimation();

                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
        }
    }

    /**
     * Mirrors service broadcasts on screen, but only while the service holds a list that matches
     * this one; everything else is ignored. Handles state changes, seek positions, now-playing
     * text and error messages.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();

            if (playingCurrentPlaylist) {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName =
                            broadcastIntent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");

                    broadcastIntent.getIntExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

                    // The STATE extra must name a PlaybackState constant; valueOf throws for any
                    // other name.
                    PlaybackState playbackState =
                            PlaybackState.valueOf(stateName);

                    switch (playbackState) {
                        // Preparing shows the new title, the pause button and a blinking zero
                        // time.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updateControls(true);

                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            break;

                        // Stopped resets the bar and time, shows play, blinks, and blanks the
                        // title unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updateControls(false);

                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;

                        // Playing rebuilds the controls, which also restarts progressRunnable, and
                        // keeps the time label blinking.
                        case Playing:
                            updatePlayerControls();
                            updateControls(true);

                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;

                        // Paused stops the blink, leaving the label in whatever visibility the
                        // last tick set.
                        case Paused:
                            updateControls(false);

                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }

                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after each state change so their state marks follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
                    // A broadcast without SEEK_POSITION moves the bar to 0.
                    if (seekBar != null) {
                        int position =
                                broadcastIntent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying =
                            broadcastIntent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");

                    // Empty text shows the no_track string. A stopped service blanks the title
                    // instead of showing new text, unless the no_track text is showing: with
                    // status Song and a stopped service, the title becomes empty.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) &&
                                (audioService.getPlaybackState() == PlaybackState.Stopped) &&
                                (statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }

                    setTrackTitle(nowPlaying);

                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
                    String errorMsg =
                            broadcastIntent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");

                    // The error text replaces the title and is saved with it as statusText.
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles cache records with files and playback state in the background and reports whether
     * any record changed. host is used without a null check, so it must be assigned before
     * execute.
     */
    final class CacheCheckTask
            extends AsyncTask {
        Audio133018 host;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;

            // Nothing is checked without a list or a bound cache service, and the result is false.
            if ((host.playlist != null) &&
                    (host.audioCacheService != null)) {
                boolean saveDownloads =
                        CacheSettings.isCacheEnabled();

                boolean autoDownload =
                        CacheSettings.isAutoDownloadEnabled();

                if (host.audioService != null) {
                    boolean playlistMatches =
                            host.playlist.matches(host.audioService.getPlaylist());

                    AudioItem currentItem = null;

                    // If the service holds another list, the empty item stands in for the current
                    // one, and the playlistMatches checks below keep any row from being marked as
                    // playing.
                    if (playlistMatches) {
                        currentItem = host.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = host.playlist.size();

                    // Cancellation is checked before each row, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = host.playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrentAudioItem = audioItem.matches(currentItem);

                            if (host.audioCacheService.contains(url)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(url);

                                // A downloaded mark is cleared when saving downloads is off, the
                                // URL is empty or the cached file no longer exists; for example,
                                // with saving off every downloaded row is reset and changed
                                // becomes true.
                                if (cacheItem.downloaded) {
                                    if (!saveDownloads ||
                                            (host.audioCacheService == null) ||
                                            (url == null) ||
                                            (url.length() <= 0) ||
                                            !new File(host.audioCacheService.getFilePath(url)).exists()) {
                                        host.audioCacheService.setDownloaded(url, false);

                                        changed = true;
                                    }
                                }

                                CacheState cacheState = cacheItem.state;

                                // With auto-download on, queued rows start downloading, again only
                                // when cacheable and not live. Otherwise a row still marked
                                // playing or streaming that is not the service's current item is
                                // set to STOPPED.
                                if (autoDownload &&
                                        (cacheState == CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() &&
                                            !audioItem.type.isLiveStream()) {
                                        host.audioCacheService.download(audioItem.url, false, false);
                                    }
                                } else {
                                    if ((cacheState == CacheState.PLAYING) ||
                                            (cacheState == CacheState.STREAMING)) {
                                        if (!playlistMatches || !isCurrentAudioItem) {
                                            host.audioCacheService.setStatus(url, CacheState.STOPPED);

                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The service's current row gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves its mark as it is.
                            if (playlistMatches && isCurrentAudioItem) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setStatus(url, CacheState.STREAMING);

                                        changed = true;
                                    } else {
                                        host.audioCacheService.setStatus(url, CacheState.PLAYING);

                                        changed = true;
                                    }
                                } else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setStatus(url, CacheState.PAUSED);

                                    changed = true;
                                }

                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded marks are checked.
                    int count = host.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = host.playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.url;

                            if (host.audioCacheService.contains(url)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(url);

                                if (cacheItem.downloaded) {
                                    if (!saveDownloads ||
                                            (url == null) ||
                                            (url.length() <= 0) ||
                                            !new File(host.audioCacheService.getFilePath(url)).exists()) {
                                        host.audioCacheService.setDownloaded(url, false);

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed for onPostExecute, which unboxes it.
            return (new Boolean(changed));
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object checkResult) {
            Boolean changed = (Boolean) checkResult;

            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed) {
                if (host.recyclerView != null) {
                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
