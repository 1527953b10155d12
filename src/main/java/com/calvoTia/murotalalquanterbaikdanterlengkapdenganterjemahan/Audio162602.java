/*
 * Runs the audio player screen: it shows one playlist in a list and lets the user play, pause,
 * seek, skip, shuffle and repeat it. It also offers per-track actions such as track info, sharing,
 * caching and setting a track as a ringtone, notification or alarm sound. Playback happens in
 * AudioService, which this activity binds in onStart and drives with intents; state comes back
 * through broadcasts to AudioServiceReceiver, which acts only while the service plays a playlist
 * matching this one. The playlist is either built at once from resource arrays or loaded or
 * expanded by the Audio162602_PlaylistManager service, whose results reach
 * PlaylistManagerReceiver, which installs them, syncs the service and redraws the list. Shuffle
 * and repeat modes live in shared preferences and are copied onto both the activity's and the
 * service's playlist, and onStart and onStop must stay paired because the binding and the three
 * receivers are set up on start and released and nulled on stop.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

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
import android.graphics.drawable.Drawable;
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

public class Audio162602 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back, so the track info
     * dialog, the refresh action and the status text survive recreation; each string must be the
     * same on both sides.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Keys in the activity's private preferences that savePlaybackState writes next to listIndex:
     * the name of the playlist's playback state and its current index.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Ids for the managed dialogs: showDialog with one of these reaches onCreateDialog when the
     * dialog is first built and onPrepareDialog on every showing, and removeDialog discards the
     * built dialog so the next showing builds it again.
     */
    private static final int AUDIO_DIALOG_TRACK_INFO = 2;
    private static final int AUDIO_DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context menu group ids: the group selects the action in onContextItemSelected while the item
     * id carries the track index. The first three also serve as permission request codes, so
     * onRequestPermissionsResult knows which kind of sound to set once storage access is granted.
     */
    private static final int AUDIO_CONTEXT_RINGTONE = 1;
    private static final int AUDIO_CONTEXT_NOTIFICATION = 2;
    private static final int AUDIO_CONTEXT_ALARM = 3;
    private static final int AUDIO_CONTEXT_SHARE = 4;
    private static final int AUDIO_CONTEXT_TRACK_INFO = 6;
    private static final int AUDIO_CONTEXT_DOWNLOAD_STREAM = 11;
    private static final int AUDIO_CONTEXT_DOWNLOAD = 12;
    private static final int AUDIO_CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int AUDIO_CONTEXT_PLAY = 14;
    private static final int AUDIO_CONTEXT_PLAY_DOWNLOADED = 15;
    private static final int AUDIO_CONTEXT_PAUSE = 16;
    private static final int AUDIO_CONTEXT_STOP = 17;
    private static final int AUDIO_CONTEXT_PLAY_DOWNLOADED_FROM_START = 18;
    private static final int AUDIO_CONTEXT_DELETE_DOWNLOADED = 19;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the pending ringtone request.
     */
    private static final int RINGTONE_SET_WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Preference file shared by getShuffleMode, getRepeatMode and their setters. REPEAT_MODE and
     * PLAYLIST_MODE hold enum constant names that are parsed back with valueOf, so a stored value
     * that is not a constant name of the enum throws IllegalArgumentException.
     */
    private static final String AUDIO_ACTIVITY_SHARED_PREFS = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Prefix of the broadcast actions below; the receivers registered in onStart match on these
     * full action strings, so each must equal the action the sending service uses.
     */
    private static final String BROADCAST_APP = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan";

    /**
     * Category added to every intent filter registered in onStart.
     */
    private static final String AUDIO_BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;

    private static final String STATE_CHANGED_ACTION = BROADCAST_APP + ".broadcast.STATE_CHANGED";

    private static final String STATE_EXTRA = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE";

    private static final String POSITION_CHANGED_ACTION = BROADCAST_APP + ".broadcast.POSITION_CHANGED";

    private static final String SEEK_POSITION_EXTRA = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION";

    private static final String NOW_PLAYING_TEXT_CHANGED_ACTION = BROADCAST_APP + ".broadcast.NOW_PLAYING_TEXT_CHANGED";

    private static final String NOW_PLAYING_TEXT_EXTRA = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT";

    /**
     * Extra naming the playlist index to play; playTrackAt and the play button put it on the play
     * intent sent to the service.
     */
    private static final String TRACK_INDEX_EXTRA = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX";

    /**
     * Extra for the player type; this activity puts 0 on each intent it sends that carries it.
     */
    private static final String PLAYER_TYPE_EXTRA = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE";

    private static final String ERROR_ACTION = BROADCAST_APP + ".broadcast.ERROR";

    private static final String ERROR_MESSAGE_EXTRA = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE";

    private static final String TRACK_CHANGED_ACTION = BROADCAST_APP + ".broadcast.TRACK_CHANGED";

    /**
     * Results of the playlist manager service: LOADED and EXPANDED install a new playlist, and
     * NOT_LOADED makes PlaylistManagerReceiver expand the playlist from resources instead.
     */
    private static final String PLAYLIST_LOADED_ACTION = BROADCAST_APP + ".Audio162602.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String PLAYLIST_NOT_LOADED_ACTION = BROADCAST_APP + ".Audio162602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_SAVED_ACTION = BROADCAST_APP + ".Audio162602.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String PLAYLIST_EXPANDED_ACTION = BROADCAST_APP + ".Audio162602.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Action for a set ringtone; SetRingtoneReceiver is registered for it together with the
     * ringtone service's error action.
     */
    private static final String RINGTONE_SET_ACTION = BROADCAST_APP + ".SetRingtoneService.RINGTONE_SET";

    /**
     * Milliseconds between seek bar refreshes while a track plays; progressUpdater and
     * updateSeekBar post with this delay.
     */
    private static final int PROGRESS_DELAY = 1000;

    private static boolean enabledFlag = true;
    /**
     * Shared checker that isParentReachable asks whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour last reported by onToolbarSwatchReady and applied to the controls bar.
     */
    private int toolbarColor;
    private String statusText;
    /**
     * Player service taken from the binder in onServiceConnected and cleared in onDestroy; it
     * stays null until the asynchronous bind completes, which is why nearly every use checks it
     * first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Cache service from cacheConnection; hasCachedFile, the download and delete actions and
     * CacheSyncTask use it, and the download and delete actions fall back to sending intents to
     * AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache check; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Text for the track info dialog's sections, filled by setTrackInfo, shown by onPrepareDialog
     * and saved in the bundle so a recreated activity can rebuild the dialog; trackInfoScrollY is
     * the dialog's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog is up; saved as a parcelable,
     * and cleared by showTrackInfo, by cancelling the dialog or by onDestroy.
     */
    AudioItem pendingTrackInfo;
    /**
     * Fetch task behind the progress dialog; cancelled when that dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Location of the last track whose info dialog was shown without stream metadata;
     * isDifferentFromLast compares against it so the same live stream is not fetched again.
     */
    volatile String lastHtml;
    /**
     * True when the track resource arrays need expanding by the playlist manager; it decides
     * whether onCreate loads a saved playlist or builds one directly, and whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is started as soon as both a playlist and the service are present;
     * onServiceConnected and refreshPlaylistView clear it after acting.
     */
    private boolean pendingAutoPlay;
    /**
     * Set while the activity hands over an instance for a configuration change and cleared again
     * in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only when needRefresh is set; refreshPending records an expand
     * request made before the menu existed so onCreateOptionsMenu can replay it.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean needRefresh;
    /**
     * True while the track info dialog is up; both of the dialog's close paths clear it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist this screen shows; after a bind or a load it may be the same object the service
     * plays, so cursor and mode changes then reach both.
     */
    private Playlist playlist;
    private CacheHandle cacheHelper;
    /**
     * Views looked up lazily and then kept. seekBar and trackTitleView are reset to null in
     * onStop, and trackTitleView also in playTrackAt, so the next lookup finds the current view
     * and updateSeekBar re-reads the service's now-playing text.
     */
    private SeekBar seekBar = null;
    private TextView currentTimeView = null;
    private TextView totalTimeView = null;
    private TextView trackTitleView = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    /**
     * Theme id used for the share fallback text; -1 means not yet resolved, and onCreate fills it.
     */
    int themeId = -1;
    /**
     * Ringtone request waiting on a permission: the context menu group and the track index, each
     * -1 when none. Both are saved in the bundle so a request survives recreation while a system
     * permission screen is in front.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Playback mode read through PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single toast reused by showToast, so a quick series of mode changes replaces the text
     * instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls; applyControlColors replaces both from the reported
     * control colour or the toolbar theme.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * serviceBound is set once the connection is up, serviceBindRequested once bindService has
     * been called. onStart binds only when both are clear, and onStop unbinds if either is set, so
     * a bind still in progress is released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * Visibility that the next blink tick applies to the current time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its runnables run on the main thread; showTrackInfo and the
     * asset error path in onPrepareDialog post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    private int screenRotation = -1;

    /**
     * Connection to the player service. On connect it adopts the service, refreshes the seek bar
     * and reconciles playlists: an empty service gets this screen's playlist without autoplay, a
     * service already playing a matching playlist lends its own instance to this screen and the
     * list adapter, and a service playing anything else is left alone. It ends by showing the
     * stored shuffle and repeat modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // Only the paused state needs action here: the time label resumes blinking, and only
            // when the paused playlist is this one.
            switch (audioService.getPlaybackState()) {
                case Paused:
                    if (isPlayingCurrentPlaylist() && blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                int serviceCount = (servicePlaylist != null) ? servicePlaylist.size() : 0;
                if (serviceCount == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Adopts the cache service and asks it to load its saved state from the named data
            // file.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.requestLoad("Audio162602_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Drops the flag and the helper; cacheService itself keeps its last value.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick applies blinkVisible and then flips it, so starting from false the
                // label hides on the first tick and shows again on the second.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Repeating seek bar refresh. It reposts itself only while the service reports playing, so it
     * stops by itself after a pause or a stop, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means none is known, and the label then shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_DELAY);
                    }
                }
            }
        }
    };

    /**
     * Example: title "T", artist "A", album "B", year "Y" gives "T (A, B, Y)". With no artist it
     * gives "T (B, Y)". With no title only the location is used. A non-empty result is passed
     * through listening_to; an empty one, as for a null item, is returned as it is.
     */
    private String describeTrack(AudioItem audioItem) {
        String describedText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote tracks also get their location after a space, so a remote item titled T
                // with artist A and location U gives "T (A) U".
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.url;
                }
                describedText = title;
            } else {
                String location = audioItem.url;
                if ((location != null) && (location.length() > 0)) {
                    describedText = audioItem.url;
                } else {
                    describedText = "";
                }
            }
        } else {
            describedText = "";
        }
        // listening_to is a format string resource that wraps the description.
        return describedText.length() > 0 ? getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.listening_to, describedText) : "";
    }

    /**
     * Starts or finishes a ringtone request that needs storage write access. It records the
     * request first, then shows a rationale dialog, asks the system directly, or, when access is
     * already held, sets the sound at once and clears the record. The group id doubles as the
     * request code so onRequestPermissionsResult can finish the job.
     */
    private void ensureStoragePermission(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The dialog answers later, so the request code comes from
                                        // the stored field; a refusal or any other answer clears
                                        // the stored request.
                                        ActivityCompat.requestPermissions(Audio162602.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Maps the context menu group to a RingtoneManager type; any other value sets nothing
            // but still clears the request.
            switch (ringtoneType) {
                case AUDIO_CONTEXT_RINGTONE:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case AUDIO_CONTEXT_NOTIFICATION:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case AUDIO_CONTEXT_ALARM:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the greatest age
     * in milliseconds the caller accepts. The answer comes back as a LOADED or NOT_LOADED
     * broadcast to PlaylistManagerReceiver, which expands from resources on NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162602.PlaylistManager.action.LOAD", null, Audio162602.this, Audio162602_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162602_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields from an item and optional stream metadata. Empty metadata is
     * detected by identity with TrackMetadata.empty(), so only that shared instance counts as
     * empty.
     */
    private void setTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String newlineString = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // With a song title, the title reads as the item title, a blank line and then the
                // song, joined with the platform line separator.
                trackInfoTitle = audioItem.title + newlineString + newlineString + metadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            String onlineString = (metadata.online != 0) ? getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.metadata_status_online) : getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.metadata_status_offline);
            String listenerString = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            String peakListenerString = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.metadata_peak_listeners, metadata.peakListeners);
            String maxListenerString = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.metadata_max_listeners, metadata.maxListeners);
            String bitrateString = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.metadata_bitrate, metadata.bitrate);
            // The stream text has five lines: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast = onlineString + newlineString + listenerString + newlineString + peakListenerString + newlineString + maxListenerString + newlineString + bitrateString;
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called from the fetch tasks' callbacks with their result. Pending state is cleared at once
     * so onSaveInstanceState no longer saves the item, and the dialog swap is posted through the
     * handler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        pendingTask = null;
        pendingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(AUDIO_DIALOG_TRACK_INFO);
                    // Without metadata the location is remembered, so asking again about the same
                    // live stream opens the dialog at once instead of fetching again.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        lastHtml = audioItem.url;
                    }
                }
            });
        }
    }

    /**
     * Shuffle on keeps the current icon and applies the active tint; sequential and any other mode
     * reset the icon and apply the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    Drawable shuffleDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(shuffleDrawable);
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleDrawable = getResources().getDrawable(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(shuffleDrawable);
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on both playlists, refreshes the indicator, stores the mode and shows the
     * toast when text is given. The service's playlist is reshuffled only when its order differs
     * from this screen's freshly shuffled list, so a service list already in the same order is not
     * reshuffled away from what the screen shows.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        boolean reshuffle;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    reshuffle = !servicePlaylist.hasSameOrder(playlist);
                } else {
                    reshuffle = true;
                }
                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs;
        prefs = getSharedPreferences(AUDIO_ACTIVITY_SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor;
            editor = prefs.edit();
            if (editor != null) {
                // Stores the enum name that getShuffleMode parses back with valueOf.
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both ending with the
     * active tint; OFF and anything else show the repeat icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    Drawable repeatOnce = getResources().getDrawable(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.drawable.ic_repeat_one_black_24dp);
                    repeatImage.setImageDrawable(repeatOnce);
                    repeatImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    Drawable repeatAll = getResources().getDrawable(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.drawable.ic_repeat_black_24dp);
                    repeatImage.setImageDrawable(repeatAll);
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.attr.colorPrimary));
                    repeatImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Drawable repeatOff = getResources().getDrawable(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.drawable.ic_repeat_black_24dp);
                    repeatImage.setImageDrawable(repeatOff);
                    repeatImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and to this screen's playlist, then updates the indicator,
     * the stored preference and the optional toast; a service or playlist that is absent is
     * skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs;
        prefs = getSharedPreferences(AUDIO_ACTIVITY_SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor;
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * cancelling the dialog reaches only the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when playback is running and the service plays this playlist;
     * otherwise play shows. Once both views are found, exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showingPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the cache service gives for that name.
     */
    private boolean hasCachedFile(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null location counts as not different, so no metadata fetch starts for it.
     */
    private boolean isDifferentFromLast(String sourceUrl) {
        boolean isDifferentFromLast = false;
        if (sourceUrl != null) {
            isDifferentFromLast = !sourceUrl.equals(lastHtml);
        }
        return isDifferentFromLast;
    }

    /**
     * Records the request and asks whether to open the system screen where the user lets this app
     * change system settings. That screen returns to onActivityResult under its request code,
     * which continues with ensureStoragePermission if the permission was granted; refusing clears
     * the request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                                startActivityForResult(intent, RINGTONE_SET_WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the freshly loaded playlist to the service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist targetPlaylist) {
        if ((audioService != null) && (targetPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // When the service's playlist differs from this screen's, the service is left as
                // it is unless its playlist matches the target; only then is the target's cursor
                // carried over.
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.matches(targetPlaylist)) {
                        return;
                    }
                    // The service's own index is used only if the item at it is the one being
                    // played; otherwise the playing item is looked up in the target, first as an
                    // item and then by location. For example, if the service's index is -1 but it
                    // plays X, which sits at index 5 of the target, the target's current index
                    // becomes 5; an index the target cannot hold is not applied.
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    if ((oldIndex == -1) || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            oldIndex = targetPlaylist.indexOf(audioItem);
                            if (oldIndex == -1) {
                                oldIndex = targetPlaylist.indexOfUri(audioItem.url);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    if (targetPlaylist.isValidIndex(oldIndex)) {
                        targetPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The playback state is copied whenever the service had a playlist, including when
                // it held this screen's own.
                targetPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(targetPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String toastString) {
        if ((toastString != null) && (toastString.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastString);
                toast.show();
            }
        }
    }

    /**
     * Sets the control tints. A colour of -1 takes the active tint from the primary colour of the
     * toolbar theme, keeping the old tint when there is no such theme; the inactive tint is
     * derived from the active one through that theme and equals it without one. Transport buttons,
     * title and times get the active tint, the shuffle and repeat indicators the inactive one,
     * which updateShuffleIndicator and updateRepeatIndicator later replace for an active mode.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            this.activeTint = color;
        }
        inactiveTint = this.activeTint;
        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), this.activeTint);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeTint);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeTint);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeTint);
        }
    }

    /**
     * Hands one track to SetRingtoneService to become a ringtone, notification or alarm sound. It
     * checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and, for a ringtone only, that the device has
     * telephony; each failed check shows a long toast instead.
     */
    private void setTrackAs(int trackIndex, int ringtoneType) {
        boolean isExternalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (isExternalStorageMounted) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Only ringtones need telephony; notification and alarm sounds are set on
                        // any device.
                        if ((hasTelephony()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent serviceIntent = new Intent(Audio162602.this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // getRingtoneTypeName throws for values other than the three
                        // RingtoneManager types, which are the only ones the callers here pass.
                        String type = getRingtoneTypeName(ringtoneType);
                        String content = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.unable_to_set_live_stream, type);
                        Toast.makeText(this, content, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String type = getRingtoneTypeName(ringtoneType);
            String content = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.unable_to_set_no_external_storage, type);
            Toast.makeText(this, content, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up once and keeps it; does nothing while the controls are not inflated.
     */
    private void setTotalTimeText(String totalTimeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeString);
        }
    }

    /**
     * Starts playback at a list index. The playlist cursor moves first, the item is read through
     * the adapter, and only with an item and a service does the service receive this playlist and
     * a play intent carrying the index. When not yet bound, the same intent is used to bind;
     * otherwise the seek bar is refreshed at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (listAdapter != null) ? (AudioItem) listAdapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio162602.this, audioService.getClass());
                serviceIntent.putExtra(TRACK_INDEX_EXTRA, index);
                startService(serviceIntent);
                // Clearing the cached title view makes the next updateSeekBar re-read the
                // service's now-playing text.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String currentTimeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeString);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Also records the text in statusText, which onSaveInstanceState saves and the Stopped
     * handling compares with the no_track string.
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
     * Rebuilds the playlist from the resource arrays through the playlist manager. A descriptor
     * with the fixed playlist id, the stored modes and this class name is handed to the manager
     * before the EXPAND intent starts; the intent names the files, titles, descriptions and types
     * arrays and asks for the result to be saved to the playlist file. The refresh action shows
     * progress until PLAYLIST_EXPANDED or an expansion error collapses it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162602.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio162602_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio162602/playlist_593566_417767_162602";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio162602_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.array.Audio162602_track_files);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.array.Audio162602_track_titles);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.array.Audio162602_track_descriptions);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.array.Audio162602_track_types);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162602_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        expandRefreshAction();
    }

    /**
     * Shows the playlist: the first call creates the adapter with this activity as click and
     * context menu listener, later calls swap the playlist into it. It then scrolls to the row
     * saved by savePlaybackState, 0 when none, and honours a pending autoplay only when the
     * service is stopped, or paused on a playlist that does not match.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio162602);
                recyclerView.setAdapter(playlistAdapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingAutoPlay) {
                if ((playlist != null) && (audioService != null)) {
                    boolean startTheSame = playlist.matches(audioService.getPlaylist());
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!startTheSame))) {
                        playTrackAt(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }
    }

    /**
     * Reads the stored repeat mode, OFF when nothing is stored. The playlist and service fallbacks
     * apply only when no preference object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs;
        prefs = getSharedPreferences(AUDIO_ACTIVITY_SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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

    /**
     * Same lookup for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs;
        prefs = getSharedPreferences(AUDIO_ACTIVITY_SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's
     * playback state name and current index. Nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and this playlist matches the service's by Playlist.matches, which
     * does not require the same object.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlayingCurrentPlaylist = false;
        if ((audioService != null) && (playlist != null)) {
            isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
        }
        return isPlayingCurrentPlaylist;
    }

    /**
     * Below Build.VERSION_CODES.M there is no runtime grant to check, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no telephony; without a telephony manager the device
     * is taken to have it.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /**
     * Shows the refresh progress now if the menu item exists, else records the request for
     * onCreateOptionsMenu.
     */
    private void expandRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the refresh item when present and drops any recorded request.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Ties the seek bar to the service. It is disabled unless the service plays this playlist;
     * with a track it takes the duration as maximum, fills the title once after it was reset,
     * shows position and total time (0:00 for -1), and starts progressUpdater while playing. The
     * listener installed here seeks only for moves made by the user.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if (trackTitleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_DELAY);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Example: dragging to 30000 seeks the service to 30000 when it plays this
                        // playlist and sets the label to that time as formatted by TimeFormatter;
                        // otherwise only the label changes.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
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
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Registers the current playlist with the manager, then asks it to save to the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162602.PlaylistManager.action.SAVE", null, Audio162602.this, Audio162602_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162602_playlist.json");
        Audio162602_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row index and its group
     * id the action, which onContextItemSelected decodes. Track info is offered only for a row
     * that has an item, and ringtone only when enabled and the device has telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(AUDIO_CONTEXT_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(AUDIO_CONTEXT_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(AUDIO_CONTEXT_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(AUDIO_CONTEXT_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(AUDIO_CONTEXT_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio162602_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: if the permission is now held, the recorded request
     * goes on to the storage check, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RINGTONE_SET_WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    ensureStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the controls bar. Play hands the playlist to the service and plays its current
     * index, 0 without a playlist; pause and stop go straight to the service. Previous and next go
     * to the service when it plays this playlist; otherwise they only move this playlist's cursor
     * and redraw the list, or show a toast when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra(TRACK_INDEX_EXTRA, (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
                    startService(serviceIntent);
                    getAnalyticsEventName();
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
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
            }
        }
    }

    /**
     * Runs a context menu action for the row whose index is the item id; an id of -1 and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Sound actions first need the write-settings permission, then storage access;
                // each step records the request so it can resume after the system answers.
                case AUDIO_CONTEXT_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(AUDIO_CONTEXT_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(AUDIO_CONTEXT_RINGTONE, index);
                        }
                    }
                    break;
                case AUDIO_CONTEXT_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(AUDIO_CONTEXT_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(AUDIO_CONTEXT_NOTIFICATION, index);
                        }
                    }
                    break;
                case AUDIO_CONTEXT_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(AUDIO_CONTEXT_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(AUDIO_CONTEXT_ALARM, index);
                        }
                    }
                    break;
                case AUDIO_CONTEXT_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // Sharing uses describeTrack, or listening_to with the theme name
                                // when that yields nothing.
                                String text = describeTrack(audioItem);
                                if (text.length() == 0) {
                                    String themeName = ThemeHelper.getThemeName(this, themeId);
                                    text = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.listening_to, themeName);
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case AUDIO_CONTEXT_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Only marks the item and opens the progress dialog; onPrepareDialog
                            // starts the actual fetch.
                            pendingTrackInfo = audioItem;
                            showDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case AUDIO_CONTEXT_DOWNLOAD_STREAM:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // With the cache service bound the download is requested directly; its
                            // third argument mirrors the AUTOPLAY extra used when it is not bound,
                            // true here and false for a plain download.
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case AUDIO_CONTEXT_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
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
                    break;
                case AUDIO_CONTEXT_CANCEL_DOWNLOAD:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case AUDIO_CONTEXT_PLAY:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case AUDIO_CONTEXT_PLAY_DOWNLOADED:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case AUDIO_CONTEXT_PAUSE:
                    // Pause and stop act only on the row that is current in a playlist the service
                    // is playing.
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio162602.this, audioService.getClass()));
                    }
                    break;
                case AUDIO_CONTEXT_STOP:
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio162602.this, audioService.getClass()));
                    }
                    break;
                case AUDIO_CONTEXT_PLAY_DOWNLOADED_FROM_START:
                    // Restarting a downloaded track seeks to 0 when it is the current track of the
                    // playing playlist, and with a cache service resets its stored progress to 0;
                    // the list is redrawn when either happened.
                    if ((audioService != null) && (playlist != null)) {
                        boolean mustRefresh;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            mustRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            mustRefresh = true;
                        } else {
                            mustRefresh = false;
                        }
                        if (mustRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletion goes to the bound cache service or, when unbound, as a DELETE intent.
                case AUDIO_CONTEXT_DELETE_DOWNLOADED:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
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
     * Sets up the screen. The controls stub is inflated and its buttons wired to onClick, the list
     * gets a linear layout, and saved dialog, refresh, status and ringtone state is restored. The
     * playlist then comes by one of three paths: while the manager is busy nothing is requested,
     * an expandable playlist is loaded from its saved copy, and otherwise it is built directly
     * from the resource arrays and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio162602_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            // If inflation yields no view the stub is hidden.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrackInfo = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            gettingTrackInfo = (pendingTrackInfo != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
            pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        } else {
            gettingTrackInfo = false;
        }
        pendingAutoPlay = false;
        // While the manager is loading or expanding, no new request is sent; its result arrives
        // through PlaylistManagerReceiver once onStart registers it.
        if (!Audio162602_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio162602_track_types, R.array.Audio162602_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A day-old saved playlist is reused unless track info is being shown.
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio162602/playlist_593566_417767_162602";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this,
                        R.array.Audio162602_track_files,
                        R.array.Audio162602_track_titles,
                        R.array.Audio162602_track_descriptions,
                        R.array.Audio162602_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.className = getClass().getName();
                playlist = loadedExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // A fresh start computes expandability and sets needRefresh to the same value; a
                // recreated activity keeps both from the bundle.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio162602_track_types, R.array.Audio162602_track_files);
            }
            if (Audio162602_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            screenRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyControlColors take its tints from the toolbar theme until
        // onToolbarSwatchReady supplies a colour.
        applyControlColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog inflates a view kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll; its OK button and a
     * cancel both clear showingTrackInfo. The progress dialog's cancel stops a running fetch,
     * clears the pending item and removes the dialog so the next showing builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case AUDIO_DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case AUDIO_DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackInfo = null;
                            removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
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
     * Share is shown as an always-visible action when shareAsAction is set and removed otherwise.
     * The refresh item is kept only when needRefresh is set, and a refresh recorded earlier is
     * replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops the blink, cancels any fetch, and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinkTimer.stop();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackInfo = null;
        audioService = null;
    }

    /**
     * Handles the options menu. Refresh saves the list position and re-expands the playlist. Share
     * uses the service's now-playing text, skipping the no_track placeholder and adding the
     * location of a remote item; without a track it describes the playlist's current item, and
     * with nothing it falls back to the theme name. Shuffle items leave handled false, so the
     * superclass sees them too; repeat items need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Going to the current track only shows the no_current_track toast.
                Toast.makeText(this, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) && !trackName.equals(getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.no_track))) {
                        shareText = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.listening_to, trackName);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (trackItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += trackItem.url;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    shareText = describeTrack(trackItem);
                }
                if (shareText.length() == 0) {
                    String themeName = ThemeHelper.getThemeName(this, themeId);
                    shareText = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.listening_to, themeName);
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio162602.this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause lets the next refreshPlaylistView scroll back to the same row.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog before each showing.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each info section is shown with its heading and divider only when its text is non-empty
        // and hidden otherwise; an empty title shows the no-title string instead.
        if (id == AUDIO_DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied in a runnable posted to the
                            // scroll view, so it runs after the new text has been set.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
        } else if (id == AUDIO_DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch for the pending item on each showing of the progress dialog. Live
            // streams fetch stream metadata unless the location equals lastHtml, in which case the
            // dialog opens at once without metadata; other tracks use AssetMetadataTask for assets
            // and RemoteMetadataTask otherwise. With no pending item the progress dialog is
            // removed.
            final AudioItem trackItem = this.pendingTrackInfo;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isDifferentFromLast(trackItem.url)) {
                        this.pendingTrackInfo = trackItem;
                        MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                showTrackInfo(trackItem, metadata);
                            }
                        };
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(listener);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.url});
                    } else {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackInfo = trackItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // The file's tags are not shown: the dialog gets no stream metadata.
                            showTrackInfo(trackItem, TrackMetadata.empty());
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        pendingTask = assetTask;
                        try {
                            String location = trackItem.url;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Assets are opened relative to the playlist folder: folder "audio"
                            // and location "a.mp3" give "audio/a.mp3", while an empty or missing
                            // folder uses the location as it is.
                            String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + location : location;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending state is dropped and
                            // the info dialog still opens, without metadata, after the progress
                            // dialog is removed.
                            e.printStackTrace();
                            pendingTask = null;
                            this.pendingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
                                        setTrackInfo(trackItem, TrackMetadata.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(AUDIO_DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask streamTask = new RemoteMetadataTask(listener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{trackItem.url});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeId;
                switch (shuffleMode) {
                    case SHUFFLE:
                        shuffleModeId = R.id.shuffle_mode_on;
                        break;
                    case SEQUENTIAL:
                        shuffleModeId = R.id.shuffle_mode_off;
                        break;
                    default:
                        shuffleModeId = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem shuffleModeItem = shuffleSubMenu.findItem(shuffleModeId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItemEntry = repeatModeSubMenu.findItem(repeatModeId);
                if (repeatModeItemEntry != null) {
                    repeatModeItemEntry.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request: with a grant, the stored track is set as the sound
     * named by the request code. The record is cleared whether or not the grant came, and for
     * codes handled by the superclass too.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case AUDIO_CONTEXT_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case AUDIO_CONTEXT_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case AUDIO_CONTEXT_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from the stopped state with an expandable playlist: ads refresh, an EXPANDED status
     * triggers a new expansion and a SAVED status a load accepting a copy up to one day old
     * (86400000 ms); other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio162602_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Saves dialog and screen state for onCreate. The scroll offset is read from the live info
     * view only while the info dialog shows; otherwise it is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfo != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfo);
        }
        savedInstanceState.putString(LAST_BAD7_HTML, lastHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
        savedInstanceState.putInt("PendingRingtoneType", pendingRingtoneType);
        savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    /**
     * Connects to the player and listens for broadcasts. The bind happens once, with a START
     * intent carrying player type 0, and serviceBindRequested keeps a second onStart from binding
     * again before the first connects. Each receiver is registered only while its field is null,
     * which onStop restores, so registrations do not pile up; updateSeekBar may run before the
     * connection exists and then disables the bar until onServiceConnected refreshes it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent serviceIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, Audio162602.this, AudioService.class);
                serviceIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(STATE_CHANGED_ACTION);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
            filter.addAction(POSITION_CHANGED_ACTION);
            filter.addAction(TRACK_CHANGED_ACTION);
            filter.addAction(ERROR_ACTION);
            filter.addCategory(AUDIO_BROADCAST_CATEGORY);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerAppReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET_ACTION);
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            filter.addCategory(AUDIO_BROADCAST_CATEGORY);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            filter.addAction(PLAYLIST_SAVED_ACTION);
            filter.addAction(PLAYLIST_EXPANDED_ACTION);
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162602.PlaylistManager.broadcast.ERROR");
            filter.addCategory(AUDIO_BROADCAST_CATEGORY);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved on stop only if it is expandable and the manager is neither saving nor
        // expanding it.
        if (playlistExpandable) {
            boolean playlistLoaded = Audio162602_PlaylistManager.isSavingOrExpanding(this);
            if (!playlistLoaded) {
                savePlaylist();
            }
        }
        // The rest undoes onStart: the cache task is cancelled, the player is unbound even if the
        // bind is still pending, and each receiver is unregistered and nulled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are cleared so the next start looks them up again and re-reads the title,
        // and any refresh progress is collapsed.
        trackTitleView = null;
        seekBar = null;
        collapseRefreshAction();
    }

    /**
     * A background of -1 leaves the controls bar colour as it is; the control colour, -1 included,
     * goes to applyControlColors, which falls back to the toolbar theme for -1.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout, which holds the controls stub, the list and the ad container
     * that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's result and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RINGTONE_SET_ACTION.equals(action)) {
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Installs playlists delivered by the manager service. On LOADED and EXPANDED the new playlist
     * takes the stored repeat and shuffle modes, is synced into the service, shown and reflected
     * in the indicators. A playlist not found on load is expanded from resources instead, and an
     * expansion error collapses the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_LOADED_ACTION.equals(action)) {
                // keepPlaylist is decided before the playlist field is replaced, so it tests the
                // service against the previous playlist: a service with no playlist or with the
                // old one gets the new one afterwards.
                boolean keepPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio162602_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the load path saves here; the expand request already asks the manager
                    // to save after expanding.
                    savePlaylist();
                    if (keepPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service playing this playlist restarts the blinking time label.
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        switch (audioService.getPlaybackState()) {
                            case Paused:
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                                break;
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
                boolean keepPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio162602_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (keepPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress ends whether or not a playlist came back.
                collapseRefreshAction();
            } else if (PLAYLIST_SAVED_ACTION.equals(action)) {
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162602.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must be a PlaylistStatus constant name, since valueOf
                    // throws otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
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
     * Mirrors player broadcasts into the controls, but only while the service plays a playlist
     * matching this one; broadcasts that arrive while it plays any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if (STATE_CHANGED_ACTION.equals(action)) {
                    String stateString = intent.getStringExtra(STATE_EXTRA);
                    intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);
                    // The state extra carries the name of a PlaybackState constant.
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateString);
                    switch (playerState) {
                        // Preparing shows the new title and the pause button, stops the blink with
                        // the label visible, and sets the position to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped rewinds the bar and label, shows play, stops the blink and
                        // clears the title unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && (!statusText.equals(getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing refreshes the seek bar, which restarts its periodic updates;
                        // Paused shows play and starts the blink.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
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
                    // The list is redrawn after each state change so its rows reflect the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (POSITION_CHANGED_ACTION.equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra reads as 0.
                        int position = intent.getIntExtra(SEEK_POSITION_EXTRA, 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if (NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action)) {
                    String nowPlayingText = intent.getStringExtra(NOW_PLAYING_TEXT_EXTRA);
                    // Empty text becomes no_track. While the player is stopped, a non-empty text
                    // is blanked unless the title currently reads no_track.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState playerState = audioService.getPlaybackState();
                            switch (playerState) {
                                case Stopped:
                                    if ((statusText != null) && (!statusText.equals(getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.no_track)))) {
                                        nowPlayingText = "";
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if (TRACK_CHANGED_ACTION.equals(action)) {
                } else if (ERROR_ACTION.equals(action)) {
                    // An error message replaces the title; a broadcast without a message changes
                    // nothing.
                    String errorMessage = intent.getStringExtra(ERROR_MESSAGE_EXTRA);
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the player and the files on disk.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, player and cache service the task reads.
         */
        Audio162602 activity;

        /**
         * Runs off the main thread and reports whether any cache entry changed. isCancelled is
         * checked before each track so a cancel from onStop ends the loop early.
         */
        @Override
        protected final Object doInBackground(Object[] arguments) {
            boolean madeChanges = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean deleteUnused = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int iTrack = 0; iTrack < trackCount; ++iTrack) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(iTrack);
                        if (audioItem != null) {
                            String trackUri = audioItem.url;
                            boolean isCurrentTrack = audioItem.matches(currentTrack);
                            if (activity.cacheService.contains(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackUri);
                                // A downloaded flag is cleared when caching is disabled or its
                                // file is missing; for example, with caching on, a track marked
                                // downloaded but with no file at its cache path is reset.
                                if (cacheItem.downloaded && !(deleteUnused && activity.hasCachedFile(trackUri))) {
                                    activity.cacheService.setDownloaded(trackUri, false);
                                    madeChanges = true;
                                }
                                // Queued tracks are restarted when automatic downloading is on and
                                // the item is cacheable and not a live stream. Otherwise an entry
                                // left as PLAYING or STREAMING is reset to STOPPED unless it is
                                // the track the service is currently playing from this playlist.
                                CacheItem.CacheState iTrackStatus = cacheItem.state;
                                if (resumeQueued && iTrackStatus == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.url, false, false);
                                    }
                                } else if ((iTrackStatus != CacheItem.CacheState.PLAYING) && (iTrackStatus != CacheItem.CacheState.STREAMING)) {
                                } else if (isPlayingCurrentPlaylist) {
                                    if (isCurrentTrack) {
                                    } else {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        madeChanges = true;
                                    }
                                } else {
                                    activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    madeChanges = true;
                                }
                            }
                            // The current track's entry then takes the service's state: STREAMING
                            // or PLAYING while playing, PAUSED while paused, and unchanged
                            // otherwise.
                            if (isPlayingCurrentPlaylist) {
                                if (isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                            madeChanges = true;
                                        } else {
                                            activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                            madeChanges = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                        madeChanges = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the downloaded flags are checked.
                    int trackCount = activity.playlist.size();
                    for (int iTrack = 0; iTrack < trackCount; ++iTrack) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(iTrack);
                        if (audioItem != null) {
                            String trackUri = audioItem.url;
                            if (activity.cacheService.contains(trackUri)
                                    && activity.cacheService.getItem(trackUri).downloaded
                                    && !(deleteUnused && activity.hasCachedFile(trackUri))) {
                                activity.cacheService.setDownloaded(trackUri, false);
                                madeChanges = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }
            return new Boolean(madeChanges);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list on the main thread only when something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean madeChanges = (Boolean) result;
            if (!isCancelled()) {
                if (madeChanges) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
