/*
 * Shows one playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService. It sends the service play, pause, stop, next and previous intents and follows its
 * state, position, now-playing text and error broadcasts. The playlist is either built at once
 * from resource arrays or, when those arrays call for expansion, loaded or expanded by
 * Audio162590_PlaylistManager, which reports back through broadcasts; the activity saves it back
 * through the same service. Shuffle and repeat modes are kept in shared preferences and pushed to
 * both the local playlist and the service's copy. Context-menu actions open a track info dialog
 * fed by background metadata tasks, share a track description, or pass write-settings and storage
 * permission steps before handing a track to SetRingtoneService.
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
 * Implements the adapter's click and context-menu callbacks, so a tap on a row arrives in
 * onItemClick and a long press in onCreateContextMenu(ContextMenu, int).
 */
public class Audio162590 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the managed dialogs passed to showDialog. GET_INFO_DIALOG is the spinner shown while
     * metadata is fetched and TRACK_INFO_DIALOG shows the result. They share no namespace with the
     * permission request codes below.
     */
    private static final int GET_INFO_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;


    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the open
     * dialog, onCreate restores it, onPrepareDialog reapplies it, and showTrackInfo resets it to 0
     * for each newly shown track.
     */
    int trackInfoScrollY;

    /**
     * These three codes serve both as permission request codes and as context-menu group ids.
     * onRequestPermissionsResult and ensureStoragePermission map them to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int FILE_PERMISSION_REQUEST_CODE = 50;

    // Context menu group ids.
    private static final int SHARE_TRACK = 4;
    /**
     * Context-menu group ids. Each menu item's id is the list position and its group id is the
     * action, so onContextItemSelected reads both from one MenuItem. They must stay distinct from
     * the request codes 1 to 3, which are also used as groups.
     */
    private static final int TRACK_INFO = 6;
    private static final int CACHE_PLAYLIST_ITEM = 11;
    private static final int PRECACHE_PLAYLIST_ITEM = 12;
    private static final int CANCEL_CACHE_PLAYLIST_ITEM = 13;
    private static final int PLAY_AT_LOCATION = 14;
    private static final int START_PLAYBACK = 15;
    private static final int PAUSE_PLAYBACK = 16;
    private static final int STOP_PLAYBACK = 17;
    private static final int RESTART_PLAYBACK = 18;
    private static final int DELETE_CACHE_PLAYLIST_ITEM = 19;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It is the max age sent to the playlist manager
     * with a load request. onCreate sends 0 instead when a track info dialog or fetch is being
     * restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Shown as the current or total time when the service reports -1 or playback is stopped or
     * preparing.
     */
    private static final String UNKNOWN_TRACK_TIME = "0:00";

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String SAVE_STATUS_TEXT = "StatusText";
    private static final String SAVE_IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVE_DID_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SAVE_DID_DO_INITIAL_REFRESH = "NeedRefreshAction";

    private static final String SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";


    /**
     * Holds lastSeenString across recreation, so a live stream whose metadata came back empty is
     * not fetched again after rotation.
     */
    private static final String SAVE_BAD_HTML = "LastBad7Html";
    /**
     * Holds pendingItem, the item whose info is being fetched. Restoring it also makes onCreate
     * ask for a fresh playlist load.
     */
    private static final String SAVE_GETTING_INFO = "GettingTrackInfo";

    /**
     * Name of the shared preferences file that keeps the shuffle and repeat modes. The list
     * position and playback state go to the activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity";

    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys in the getPreferences file written by savePlaylistState. refreshList reads back only
     * the visible index.
     */
    private static final String PREF_PLAYBACK_STATE = "playerState";
    private static final String PREF_VISIBLE_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYLIST_CURRENT_ITEM = "currentTrack";

    /**
     * File name sent to the playlist manager with every load, expand and save request.
     */
    private static final String PLAYLIST_FILENAME = "Audio162590_playlist.json";
    /**
     * Id given to each playlist built here, both in onCreate and in startPlaylistExpand.
     */
    private static final String PLAYLIST_KEY = "Audio162590/playlist_593566_417767_162590";
    /**
     * Passed to cacheService.requestLoad when the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio162590_cache.dat";

    /**
     * The activity sends the ACTION_ intents with these EXTRA_ values to
     * Audio162590_PlaylistManager and listens for the BROADCAST_ values in
     * PlaylistManagerReceiver, so each string has to match the one the manager uses.
     */
    private static final String ACTION_PLAYLIST_LOAD =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162590.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162590.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162590.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RESID =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162590.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162590.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162590.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162590.PlaylistManager.broadcast.ERROR";

    /**
     * Intent actions and extras exchanged with AudioService. The BROADCAST_ values are registered
     * in onStart and handled in AudioServiceReceiver.
     */
    private static final String ACTION_START_SERVICE =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START";
    private static final String EXTRA_PLAYER_TYPE =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX";
    private static final String EXTRA_STATE =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE";
    private static final String EXTRA_SEEK_POSITION =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR";

    /**
     * Broadcasts registered for SetRingtoneService results, and the extras setAsRingtone puts on
     * its request.
     */
    private static final String BROADCAST_RINGTONE_SET =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Used to start AudioCacheService with an intent when cacheService is not bound. When it is
     * bound, its methods are called directly instead.
     */
    private static final String ACTION_CACHE_ITEM =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE_ITEM =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY =
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY";

    private static boolean initialState = true;

    /**
     * Text for the track info dialog. showTrackInfoBody fills these fields, onPrepareDialog reads
     * them, and they are saved across recreation. An empty or null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Set when the refresh animation is requested before the options menu exists.
     * onCreateOptionsMenu then starts the animation once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept. It is true for expandable playlists, which are the
     * only ones the manager can rebuild.
     */
    private boolean needRefresh;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Static, so every instance of this screen uses the same checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The list the UI shows. It may be null until the manager's broadcast arrives. It is replaced
     * by manager broadcasts and, when they match, by the service's copy on connect.
     */
    private Playlist playlist;
    private View trackInfoView;

    /**
     * -1 means the theme has not been read yet. onCreate sets it once, and it is later used to
     * name the theme in share text.
     */
    private int themeColor = -1;
    /**
     * Pending permission flow: the menu action (ringtone, notification or alarm code) and the list
     * position it was chosen for. Both stay -1 when nothing is pending and are reset on every
     * refusal, cancel or completion.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // The playlist manager receiver is used to receive notifications from the
    // playlist manager service when a playlist has been loaded, expanded or
    // saved, or when there was an error.
    //
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text written to the title view. It is saved across recreation and compared with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Created once and reused, so quick toggles replace the text of one toast instead of queueing
     * several.
     */
    private Toast toast = null;

    /**
     * Placeholder tints. applyThemeColors replaces both from onCreate and onToolbarSwatchReady.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Whether the playlist goes through the manager. It decides whether onRestart reloads or
     * re-expands and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * serviceStarting covers the gap between bindService and onServiceConnected. It stops onStart
     * from binding twice and lets onStop unbind a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    // Which device audio settings and sharing are offered in the context menu.
    //
    private boolean ringtoneAllowed = true;
    /**
     * Each flag gates both adding its context-menu item and acting on it in onContextItemSelected.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;

    private boolean shareAllowed = true;
    /**
     * Controls the toolbar share item. shareAllowed controls the per-track share in the context
     * menu.
     */
    private boolean shareVisible = true;

    /**
     * Views looked up on first use. onStop clears trackTitleView and seekBar so they are looked up
     * again after the next start.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;

    private boolean cacheBound;
    /**
     * When true, the next refreshList or service connection starts track 0. onCreate resets it to
     * false.
     */
    private boolean refreshPending;
    /**
     * True while the track info dialog is open. Both dialog buttons clear it, and a restored true
     * value makes onCreate skip the one-day playlist age.
     */
    boolean showingTrackInfo;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Url of the last live stream shown with empty metadata. isNewHtml returns false for it, so
     * the next request for the same url opens the dialog without fetching. It is volatile because
     * it is read while the fetch callbacks may be running.
     */
    volatile String lastSeenString;
    /**
     * Item whose info is being fetched. It is parcelled on save so the progress dialog can restart
     * the fetch after recreation. It is cleared on cancel, on failure and in showTrackInfo.
     */
    AudioItem pendingItem;

    /**
     * The refresh menu item, or null when the menu is not built yet or the item was removed.
     */
    private MenuItem refreshItem;

    private CacheHandle cacheConnectionHolder;
	private int statusColor;
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread and used to post dialog work from the metadata
     * callbacks back to that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate. It stays -1 if no display is returned.
     */
    private int rotation = -1;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources()).getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * A profileColor of -1 means no swatch was found, so the control bar keeps its background.
     */
    @Override
    protected void onToolbarSwatchReady(int profileColor, int statusColor) {
        if (profileColor != -1) {
        	this.statusColor = profileColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.statusColor);
            }
        }

        // The parameter statusColor, which shadows the field, is passed on. A value of -1 makes
        // applyThemeColors take the toolbar theme's primary color instead.
        applyThemeColors(statusColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio162590_activity_title);
        // Inflates the music controls layout in place of the stub. With NO_ID, the inflated root
        // keeps the id from its own layout rather than taking the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already cached, and each listener is attached only
        // when its view exists in the layout.
        if(playButton == null){
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null){
             playButton.setOnClickListener(this);
        }
        if(pauseButton == null){
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null){
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null){
             prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null){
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

        // recyclerView is used later without a null check, so the audio_main layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use setHasFixedSize() to tell the RecyclerView that modifications in
        // content do not change the layout size of the RecyclerView.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only read the first time, so the value stays the same for this instance.
        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeId(this);
        }

        // Restores dialog, fetch and permission state. The keys that may be absent default to 0,
        // null or -1, which all mean nothing pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
            lastSeenString = savedInstanceState.getString(SAVE_BAD_HTML);

            pendingItem = savedInstanceState.getParcelable(SAVE_GETTING_INFO);

            trackInfoTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);

            // The last title is shown at once, before the service connects and before any
            // now-playing broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(SAVE_DID_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(SAVE_DID_DO_INITIAL_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(SAVE_IS_PLAYLIST_EXPANDABLE);
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
        }

        refreshPending = false;

        // Three start-up paths. With the manager idle, an expandable list is loaded or expanded
        // by the playlist manager in the background. A plain list is built at once from the
        // resource arrays. While the manager loads or expands, the list waits for its broadcast.
        if (!Audio162590_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track types and files arrays. Only expandable lists go through the
            // manager; the rest are built synchronously below.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio162590_track_types,
                    R.array.Audio162590_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // A track info dialog being restored forces a fresh load.
                long refreshInterval = 0L;
                // With no dialog or fetch being restored, the one-day age is sent, for example
                // 86,400,000 ms. Otherwise refreshInterval stays 0.
                if (!showingTrackInfo && pendingItem == null) {
                    refreshInterval = PLAYLIST_MAX_AGE_MILLISECS;
                }
                loadPlaylist(refreshInterval);
            }
            else {
                // Only the id is set on builder. fromResources returns the expander whose fields
                // are set next, and that one builds the playlist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = PLAYLIST_KEY;

                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this,
                        R.array.Audio162590_track_files,
                        R.array.Audio162590_track_titles,
                        R.array.Audio162590_track_descriptions,
                        R.array.Audio162590_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();

                // Installs the adapter at once, since no broadcast will arrive for a list built
                // here.
                refreshList();
            }
        }
        else {

            // A playlist was already saved by the playlist manager; wait for
            // its broadcast before refreshing the list.

            if (savedInstanceState == null) {
                // On a fresh launch while the manager is busy, both flags come from the resource
                // arrays. After recreation, the values restored from the bundle are kept.
                needRefresh = Playlist.isExpandable(this,
                        R.array.Audio162590_track_types,
                        R.array.Audio162590_track_files);
                playlistExpandable = needRefresh;
            }

            // Shows the refresh animation, or defers it until the menu exists, while an expansion
            // is still running.
            if (Audio162590_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys change the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tints the controls from the toolbar theme until onToolbarSwatchReady supplies a
        // palette color.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int menuId = R.menu.audio_list_options_menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(menuId, menu);

        if (this.shareVisible) {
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

        // The refresh item is kept only for expandable playlists. If an animation was requested
        // before the menu existed, it starts now that refreshItem is set.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops the blink timer and cancels any metadata fetch with interruption. The service itself
     * is unbound in onStop, so here only the reference is dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.blinkHelper != null) {
            this.blinkHelper.stop();
        }

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
    }

    /**
     * Runs each time the menu opens, so the checked radio item always reflects the stored modes.
     * For example, a stored repeat mode of ONE_TRACK checks repeat_mode_single, while OFF or any
     * other mode checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem manageItem = menu.findItem(R.id.shuffle_mode);
        if (manageItem != null) {
            SubMenu manageMenu = manageItem.getSubMenu();
            if (manageMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem selectionItem = manageMenu.findItem(itemId);
                if (selectionItem != null) {
                    selectionItem.setChecked(true);
                }
            }
        }

        manageItem = menu.findItem(R.id.repeat_mode);
        if (manageItem != null) {
            SubMenu manageMenu = manageItem.getSubMenu();
            if (manageMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode) {
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;

                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                case OFF:
                default:
                    itemId = R.id.repeat_mode_off;
                    break;
                }

                MenuItem selectionItem = manageMenu.findItem(itemId);
                if (selectionItem != null) {
                    selectionItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On returning to the screen, an expandable list whose manager status is EXPANDED is
        // expanded again, and one that is SAVED is reloaded with the one-day age. Any other status
        // leaves the list alone.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus state = Audio162590_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on each start, so a change made elsewhere in the app applies to this screen.
        this.playerType = PodcastPreferences.getPlayMode(this);

        // BIND_AUTO_CREATE creates the service if needed. The connection callback sets
        // audioService and serviceBound, and serviceStarting blocks a second bind until it
        // arrives.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;

            Intent intent = new Intent(ACTION_START_SERVICE,
                    null, this, AudioService.class);

            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so registrations stay paired across start/stop cycles.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);

            intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(BROADCAST_POSITION_CHANGED);
            intentFilter.addAction(BROADCAST_TRACK_CHANGED);
            intentFilter.addAction(BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {
                this.registerAppReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
            		BROADCAST_RINGTONE_SET);

            intentFilter.addAction(BROADCAST_RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();

            if (this.ringtoneReceiver != null) {
                this.registerAppReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    BROADCAST_PLAYLIST_LOADED);

            intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            intentFilter.addAction(BROADCAST_PLAYLIST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();

            if (this.playlistReceiver != null) {
                this.registerAppReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // Syncs the seek bar with whatever service reference is held now. onServiceConnected calls
        // it again once the binding completes.
        updateSeekBar();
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

    /**
     * pendingItem is stored only when non-null, so its absence restores as null. The scroll offset
     * is read live from the dialog only while it is showing; otherwise the key is absent and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable(SAVE_GETTING_INFO, pendingItem);
        }

        savedInstanceState.putString(SAVE_BAD_HTML, lastSeenString);
        savedInstanceState.putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt(SAVE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(SAVE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(SAVE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SAVE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SAVE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SAVE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SAVE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(SAVE_DID_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(SAVE_DID_DO_INITIAL_REFRESH, needRefresh);
        savedInstanceState.putBoolean(SAVE_IS_PLAYLIST_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(SAVE_STATUS_TEXT, statusText);
        savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
        savedInstanceState.putInt("PendingRingtoneType", pendingRingtoneType);
    }

    @Override
    protected void onPause() {
        // Saves the first visible row and the playlist's playback state whenever the screen leaves
        // the foreground.
        super.onPause();
        savePlaylistState();

        this.retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only expandable playlists are saved through the manager, and only when the manager is
        // not already saving them.
        if (this.playlistExpandable) {
            if (!Audio162590_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Teardown mirrors onStart: stop the sync task, unbind if bound or binding, then
        // unregister all three receivers and null them so the next onStart registers fresh ones.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound || this.serviceStarting) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cleared so the next start looks the views up again instead of reusing ones from before.
        this.trackTitleView = null;
        this.seekBar = null;

        // Collapses the refresh animation and clears startProgressWhenReady, so it does not
        // restart on the next menu build.
        stopRefreshAnimation();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Managed dialogs are built once per id and reused. onPrepareDialog fills them each time
        // they are shown.
        switch (id) {
        case TRACK_INFO_DIALOG:
            LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
            // scroll position.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear the flag, so a closed dialog is not reopened
                        // after recreation.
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

        case GET_INFO_DIALOG:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;

            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling stops the task and clears pendingItem so recreation does not restart the
            // fetch. removeDialog discards this dialog, so the next showDialog builds a new one
            // and onPrepareDialog starts a new fetch.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;

                        removeDialog(GET_INFO_DIALOG);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each of the five sections works the same way: a non-empty value shows its heading,
        // divider line and text, and an empty or null value hides all three. A title-less track
        // shows the track_has_no_title string instead.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    }
                    else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                }
                else {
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

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                }
                else {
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

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                }
                else {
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

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                }
                else {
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

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved offset is restored in a posted runnable so it runs after the
                        // dialog's layout. The restore is only posted when a description is shown.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == GET_INFO_DIALOG) {
            // Chooses how to get info for pendingItem. A live stream with a new url is fetched
            // with MetadataFetchTask, and one whose url equals lastSeenString opens with empty
            // metadata. An asset is read with AssetMetadataTask and any other item with
            // RemoteMetadataTask.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.url)) {
                        pendingItem = item;
                        MetadataFetchTask.DownloadListener callback = new MetadataFetchTask.DownloadListener() {
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };

                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    // For non-stream items, the TrackInfo passed to the callback is not used: the
                    // dialog always opens with empty stream metadata.
                    pendingItem = item;

                    // The file's tags are not shown: the dialog gets no stream metadata.
                    TrackInfoListener callback = new TrackInfoListener() {
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    };

                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;

                        try {
                            String assetString = item.url;

                            // The asset path is prefixed with the playlist folder when one is set.
                            // For example, folder "audio" and url "a.mp3" give "audio/a.mp3"; a
                            // null or empty folder leaves "a.mp3".
                            String aFolder = playlist != null ? playlist.folder : null;
                            String assetPath = aFolder != null && ! "".equals(aFolder)
                                    ? aFolder + "/" + assetString : assetString;

                            task.execute(this.getAssets().openFd(assetPath));
                        }
                        catch (IOException ex) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // dialog opens with empty metadata instead of leaving the spinner up.
                            ex.printStackTrace();

                            trackInfoTask = null;
                            pendingItem = null;

                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }

                    }
                    else {
                        RemoteMetadataTask task = new RemoteMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                }
            }
            else {
                // No item to fetch, for example after recreation without a saved item: an empty
                // info dialog is posted, which also removes the spinner.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        public void run() {
                            showTrackInfo(AudioItem.empty(), TrackMetadata.empty());
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
        case R.id.refresh:
            handled = true;

            // Records the visible row first, then asks the manager to rebuild the playlist from
            // the resource arrays and starts the refresh animation.
            savePlaylistState();
            startPlaylistExpand();

            getEventName();
            getActivityTitleForAnalytics();

            break;

        case R.id.goto_current_track:
            handled = true;

            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.share:
        {
            handled = true;

            String text = "";

            // The share text comes from the service's now-playing text when it has a track, with
            // the item's url appended for remote items. Otherwise it comes from the local
            // playlist's current item through describeItem. If both give nothing, the theme name
            // fills listening_to.
            if (audioService != null && audioService.hasTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0
                &&  !nowPlayingText.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, nowPlayingText);
                }

                AudioItem nowPlaying = audioService.getCurrentItem();
                if (nowPlaying != null && nowPlaying.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += nowPlaying.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem nowPlaying = playlist.getCurrentItem();
                text = describeItem(nowPlaying);
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to,
                        ThemeHelper.getThemeName(this, themeColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            break;
        }

        case R.id.shuffle_mode_off:
            // The shuffle cases return false, so after setting the mode the item also reaches
            // super.onOptionsItemSelected.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.repeat_mode_off:
            // Handled only when a playlist exists. Without one the mode is not set and the item
            // goes to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            else {
                handled = false;
            }
            break;

        case R.id.stop:
            handled = true;

            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }

            break;

        default:
            handled = false;
        }

        // Items not handled here fall through to the base activity.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            Intent intent;

            if (viewId == R.id.play) {
                // The playlist is handed to the service before the play intent, so playback starts
                // with this list even if the service has not yet had the change broadcast. The
                // track index is the playlist's current index, or 0 without a playlist.
                if (audioService != null) {
                    // Update the playlist in case the audio service starts
                    // playing before it receives the broadcast notification
                    // saying the playlist has changed. Then, start playing.
                    //
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX,
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // Next and previous go through the service only while it plays this playlist.
                // Otherwise they just move the local current index and redraw the rows, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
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
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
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
            else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String toastMessage;
                // Toggles between SEQUENTIAL and SHUFFLE. setShuffleMode stores the new mode and
                // toasts it.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastMessage = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastMessage = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(shuffleMode, toastMessage);
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Each step stores the mode and shows
                // its toast.
                switch (repeatMode) {
                case ALL_TRACKS:
                    // let it roll over
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeat_is_off));
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_all_songs));
                    break;

                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_current_song));
                    break;

                default:
                    break;
                }
            }
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Built only for a valid position. The position becomes every item's id, and the group id
        // names the action.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);

            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item also needs telephony; notification and alarm items do not.
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(RINGTONE_REQUEST_CODE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(NOTIFICATION_REQUEST_CODE, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(ALARM_REQUEST_CODE, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(SHARE_TRACK, position, 0,
                        R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An item id of -1 cannot carry a list position, so the base class handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        // The group id selects the action and the position comes from the item id.
        switch (item.getGroupId()) {
        case PLAY_AT_LOCATION:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case START_PLAYBACK:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case SHARE_TRACK:
            if (shareAllowed) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String text = describeItem(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                    ThemeHelper.getThemeName(this, themeColor));
                        }


                        intent = new Intent(Intent.ACTION_SEND);

                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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

        case RINGTONE_REQUEST_CODE:
            // Each sound type goes through two gates in turn: write-settings access (on API 23 and
            // later the user grants it on a system screen), then the external storage permission.
            // Only then does setAsRingtone run.
            if (ringtoneAllowed) {
            	if (this.canWriteSettings()) {
                    ensureStoragePermission(RINGTONE_REQUEST_CODE, position);
            	}
            	else {
        			this.requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, position);
            	}
            }
            break;

        case NOTIFICATION_REQUEST_CODE:
            if (notificationAllowed) {
            	if (this.canWriteSettings()) {
                    ensureStoragePermission(NOTIFICATION_REQUEST_CODE, position);
            	}
            	else {
        			this.requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, position);
            	}
            }
            break;

        case ALARM_REQUEST_CODE:
            if (alarmAllowed) {
            	if (this.canWriteSettings()) {
                    ensureStoragePermission(ALARM_REQUEST_CODE, position);
            	}
            	else {
        			this.requestWriteSettingsPermission(ALARM_REQUEST_CODE, position);
            	}
            }
            break;

        case TRACK_INFO :
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();

                    // Sets the item to fetch before the spinner opens. onPrepareDialog for
                    // GET_INFO_DIALOG reads pendingItem and starts the fetch.
                    this.pendingItem = audioItem;
                    this.showDialog(GET_INFO_DIALOG);
                }
            }

            break;

        case PAUSE_PLAYBACK:
            // Pause and stop act only when the service plays this same playlist and the chosen row
            // is its current track. Other rows are left alone.
            if (audioService != null && playlist != null) {
                boolean same = playlist.matches(audioService.getPlaylist());
                if (same && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

        case STOP_PLAYBACK:
            if (audioService != null && playlist != null) {
                boolean same = playlist.matches(audioService.getPlaylist());
                if (same && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

        case RESTART_PLAYBACK:
        {
            // For the current track of the playing list, playback seeks to 0 and cached progress
            // is reset. For any other row only the cached progress is reset, and that needs a
            // bound cache service. The rows are redrawn only if something changed.
            if (audioService != null && playlist != null) {
                boolean advanced = false;
                boolean same = playlist.matches(audioService.getPlaylist());
                if (same && playlist.isCurrentIndex(position) ) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        cacheService.setProgress(
                                playlist.getUri(position), 0);
                    }

                    advanced = true;
                }
                else if (cacheService != null) {
                    cacheService.setProgress(
                            playlist.getUri(position), 0);

                    advanced = true;
                }

                if (advanced) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        break;

        case CACHE_PLAYLIST_ITEM:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                // Only cacheable items that are not live streams are downloaded. The last argument
                // to download, or the AUTOPLAY extra when the service is not bound, is true here
                // and false in the precache case below.
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(audioItem.url, false, true);
                    }
                    else {
                        intent = new Intent(ACTION_CACHE_ITEM,
                                null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra(EXTRA_FROM_URI, audioItem.url);
                        intent.putExtra(EXTRA_AUTOPLAY, true);

                        startService(intent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

        case PRECACHE_PLAYLIST_ITEM:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(audioItem.url, false, false);
                    }
                    else {
                        intent = new Intent(ACTION_CACHE_ITEM,
                                null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra(EXTRA_FROM_URI, audioItem.url);
                        intent.putExtra(EXTRA_AUTOPLAY, false);

                        startService(intent);
                    }
                }
            }
            break;

        case CANCEL_CACHE_PLAYLIST_ITEM:
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.url);
                }
            }
            break;

        case DELETE_CACHE_PLAYLIST_ITEM:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteItem(audioItem.url);
                    }
                    else {
                        intent = new Intent(ACTION_DELETE_ITEM,
                                null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra(EXTRA_FROM_URI, audioItem.url);

                        startService(intent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio162590_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the write-settings screen. If access was granted and a request is pending, the
        // flow continues to the storage permission step with the stored action and position.
        // Otherwise the pending request is dropped.
        if (requestCode == FILE_PERMISSION_REQUEST_CODE) {
            if (this.canWriteSettings()) {
            	if (this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
                    // The user came back from the settings screen having granted the
                    // permission, so continue setting the ringtone.
                    //
                    ensureStoragePermission(this.pendingRequestCode, this.pendingRingtoneType);
            	}
            }
            else {
            	this.pendingRequestCode = -1;
            	this.pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // An empty result array means the request was cancelled and a denial does nothing. Any
        // other result sets the sound type matching the request code for the stored list position.
        switch (requestCode) {
        case RINGTONE_REQUEST_CODE:
            // If request is cancelled, the result arrays are empty.
            //
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case NOTIFICATION_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case ALARM_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending request is cleared on every outcome, including codes handled by the
        // superclass.
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 for a row with no position, are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Every broadcast is ignored unless the service's playlist matches this screen's, so
            // playback started from another list does not change these controls.
            if (isPlayingThisPlaylist()) {
                if (BROADCAST_STATE_CHANGED.equals(action)) {
                    String stateString = intent.getStringExtra(EXTRA_STATE);
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                    // AudioService.PlaybackState.valueOf requires the extra to be the exact name
                    // of one of its constants.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                    // Preparing resets the position and shows pause. Playing resyncs the seek bar
                    // and schedules ticks. Paused shows play and blinks the time. Stopped resets
                    // everything and blanks the title unless it already reads no_track.
                    switch (newState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime(UNKNOWN_TRACK_TIME);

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

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime(UNKNOWN_TRACK_TIME);

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null
                        &&  !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                    }

                    // Rows are redrawn after any state change so each row's play state indicator
                    // follows the service.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                    // Position updates are dropped while the seek bar is not cached, for example
                    // between onStop and the next updateSeekBar.
                    if (seekBar != null) {
                        int newPos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);

                        seekBar.setProgress(newPos);
                        setCurrentTime(TimeFormatter.format(newPos));
                    }
                }
                else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                    // Empty text becomes no_track. Real text arriving while the service is stopped
                    // is blanked instead, unless the title already reads no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }

                    setTrackTitle(text);
                }
                else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                }
                else if (BROADCAST_ERROR.equals(action)) {
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                    // Service errors replace the track title. A missing message leaves the title
                    // unchanged.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_RINGTONE_SET.equals(action)) {
            }
            else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Decided before the playlist is replaced: the service takes the new list only if
                // it has none, or if its list matches the one this screen showed until now.
                boolean doSetPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        doSetPlaylist = true;
                    }
                    else if (audioService.getPlaylist().matches(playlist)) {
                        doSetPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the loaded list over through a static field, not through the
                // intent. The stored modes are reapplied because the saved list may carry others.
                Playlist loadedPlaylist = Audio162590_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keeps the service's current track and playback state on the new list before
                    // the adapter redraws.
                    ensureUiPlaylistSetup(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saves the list back through the manager with the modes just applied.
                    savePlaylist();

                    // doSetPlaylist can only be true when audioService was non-null above.
                    if (doSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused service playing this list makes the time blink again after the
                    // reload.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                startPlaylistExpand();
            }
            else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean doSetPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        doSetPlaylist = true;
                    }
                    else if (audioService.getPlaylist().matches(playlist)) {
                        doSetPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio162590_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    ensureUiPlaylistSetup(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (doSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            }
            else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String status;

                if ((status = intent.getStringExtra(
                        EXTRA_STATUS)) != null) {
                    // The status extra must be a PlaylistStatus constant name. Only
                    // ERROR_EXPANDING needs handling here: the animation started by
                    // startPlaylistExpand is stopped.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    private void showTrackInfoBody(AudioItem item, TrackMetadata metadata) {
        // Metadata counts as real only when it is a different object from TrackMetadata.empty().
        // In that case the title gets the stream's song on a line after a blank line, for example
        // "Station", blank line, "Song".
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title
                + lineSeparator + lineSeparator
                + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // Builds five lines: online or offline status, current and unique listeners, peak,
            // maximum, and bitrate. The numbers come straight from the metadata fields through the
            // format strings.
            trackInfoShoutcast = (metadata.online != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
            + lineSeparator
            + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)
            + lineSeparator
            + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
            + lineSeparator
            + getString(R.string.metadata_max_listeners, metadata.maxListeners)
            + lineSeparator
            + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked, so those sections stay hidden. The
        // description always comes from the playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            // SHUFFLE only recolors the button and keeps its current drawable. Every other mode
            // resets the shuffle icon and uses the inactive tint.
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (repeatMode) {
            case OFF:
            	repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;


            // The second setColorFilter replaces the first, so ALL_TRACKS ends with the active
            // tint on the plain repeat icon. ONE_TRACK switches to the repeat-one icon.
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
            	repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updatePlayPauseButtons(boolean showPause) {
        boolean displayPauseButton = false;

        // Pause is shown only when asked for and the service plays this list. Exactly one of play
        // and pause is visible afterwards.
        if (showPause && isPlayingThisPlaylist()) {
            displayPauseButton = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (displayPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (displayPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateSeekBar() {
        // Always looked up again, because onStop clears the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this playlist. Its maximum is the
            // service's duration, and a position or duration of -1 shows 0:00.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null title view means playTrack or onStop cleared it, so the title is
                    // refreshed from the service here.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int newPosition = audioService.getPosition();
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        setCurrentTime(TimeFormatter.format(newPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime(UNKNOWN_TRACK_TIME);
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime(UNKNOWN_TRACK_TIME);
                    }

                    // Starts the one-second progress ticks while audio plays; progressUpdater
                    // keeps rescheduling itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service plays this list.
                        // The time label follows the drag either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void playTrack(int position) {
        AudioItem nextTrack = null;

        if (playlist != null) {
            // Sets the local current index first, so the adapter and later playlist pushes carry
            // the chosen track.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            nextTrack = adapter.getItem(position);
        }

        // Nothing is sent unless the adapter has an item at this position and the service
        // reference is held.
        if (nextTrack != null && audioService != null) {
            // Update the playlist in case the audio service starts playing before it
            // receives the broadcast notification saying the playlist has changed.
            // Then, start playing.
            //
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);

            // Cleared so updateSeekBar reloads the title from the service.
            this.trackTitleView = null;

            // If the service is not bound, it is bound with the same play intent and
            // onServiceConnected syncs the controls. Otherwise the seek bar is refreshed now.
            if (!serviceBound) {
                this.serviceStarting = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Cleared at once so a cancel on the progress dialog no longer has a task to stop. The
        // dialog swap itself runs on the handler's thread.
        trackInfoTask = null;
        pendingItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    removeDialog(GET_INFO_DIALOG);

                    showTrackInfoBody(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);
                    // A live stream that came back with empty metadata has its url remembered, so
                    // the next info request for it skips the fetch.
                    if (item.type.isLiveStream() && metadata == TrackMetadata.empty()) {
                        lastSeenString = item.url;
                    }
                }
            });
        }
    }

    private void ensureStoragePermission(int requestCode, int position) {
        // The list position is stored in pendingRingtoneType. Both fields survive the permission
        // dialogs and are read back in onRequestPermissionsResult.
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial, the rationale is shown first: OK asks for the permission
            // with the stored code, while Cancel or dismissing clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again.
                //
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio162590.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // The user selected no. Fully discount the request.
                            //
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            }
            else {
                // The answer comes back through onRequestPermissionsResult with the same request
                // code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
        	// The permission is already held: the request code is mapped to its RingtoneManager
        	// type and applied right away, then the pending state is cleared.
        	switch (requestCode) {
        	case RINGTONE_REQUEST_CODE:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

        	case NOTIFICATION_REQUEST_CODE:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        		break;

        	case ALARM_REQUEST_CODE:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
        		break;

        	default:
        		break;
        	}

        	this.pendingRequestCode = -1;
        	this.pendingRingtoneType = -1;
        }
    }

    private boolean canWriteSettings() {
    	boolean canWrite;
    	// Before API 23 (M), write-settings access is granted at install time, so it is reported
    	// as held.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
    	} else {
    		canWrite = true;
    	}
    	return canWrite;
    }

    /**
     * Stores the pending action and position, then asks before opening the system write-settings
     * screen for this package. The outcome arrives in onActivityResult under
     * FILE_PERMISSION_REQUEST_CODE.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
    	this.pendingRequestCode = requestCode;
    	this.pendingRingtoneType = position;

    	// The user has to grant this permission on the system settings screen.

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                    Audio162590.this.startActivityForResult(intent, FILE_PERMISSION_REQUEST_CODE);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // The user selected no. Fully discount the request.
                    //
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons go to one listener, which tells them apart by the which argument. Back or a
        // touch outside goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(confirmMessage)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener) // cancel button goes to the listener too
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void loadPlaylist(long refreshIntervalMillisecs) {
        // The manager answers with BROADCAST_PLAYLIST_LOADED or NOT_LOADED. A max age of 0 is what
        // onCreate passes when it wants no saved list to count as recent.
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null,
                this, Audio162590_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,
                PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, refreshIntervalMillisecs);

        startService(intent);
    }

    private void setTotalTime(String format) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(format);
        }
    }

    private void setCurrentTime(String format) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(format);
        }
    }

    private void ensureUiPlaylistSetup(Playlist thePlaylist) {
        // Nothing happens without a service or a new list. When the service already has a list and
        // it is not equal to this screen's current one, the new list must match it or the method
        // returns without touching the service.
        if (this.audioService != null && thePlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.matches(thePlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist.
                    int maxItem = servicePlaylist.getCurrentIndex();
                    if (maxItem == -1 || !AudioItem.areSame(servicePlaylist.getItem(maxItem),
                            audioService.getCurrentItem())) {
                        AudioItem lastPlayed = audioService.getCurrentItem();
                        if (lastPlayed != null) {
                            maxItem = thePlaylist.indexOf(lastPlayed);
                            if (maxItem == -1 ) {
                                maxItem = thePlaylist.indexOfUri(lastPlayed.url);
                            }
                        }
                        else {
                            maxItem = -1;
                        }
                    }

                    if (thePlaylist.isValidIndex(maxItem)) {
                        thePlaylist.setCurrentIndex(maxItem);
                    }
                }

                // The list takes the service's playback state, and then the service gets the list.
                thePlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(thePlaylist);
            audioService.startIndex = 0;
        }
    }

    private void refreshList() {
        if (this.recyclerView != null) {
            // The adapter is created the first time and only has its playlist swapped afterwards,
            // so the RecyclerView keeps one adapter.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        this.playlist,
                        R.layout.audio_list_row_audio162590));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences state = this.getPreferences(MODE_PRIVATE);
            if (state != null) {
                // Scrolls to the row saved by savePlaylistState, or row 0 if nothing was saved.
                int firstItem = state.getInt(PREF_VISIBLE_LIST_INDEX, 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(firstItem);
                }
            }

            // A pending refresh starts track 0 when the service is stopped, or paused on a
            // different list. The flag is then cleared whether or not playback started.
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean nowPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !nowPlaying)) {
                    playTrack(0);
                }

                this.refreshPending = false;
            }
        }
    }

    private void setTrackTitle(String text) {
        // Stored even when the view is missing, so the text is still saved and restored.
        statusText = text;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;

        switch (ringtoneType) {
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
            // Only the three RingtoneManager types used by the context menu are valid here. Any
            // other value throws.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    private boolean isCachedFilePresent(String url) {
        // False without a bound cache service or with a null or empty url. Otherwise the path
        // comes from the cache service and is checked on disk.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    private void setAsRingtone(int itemIndex, int ringtoneType) {
        // Needs mounted external storage. A live stream is refused, and so is a ringtone on a
        // device with no phone radio; each refusal explains itself in a toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem selectedItem =
                        playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The item, the playlist's folder and the type go to SetRingtoneService.
                        // Its outcome comes back as the RINGTONE_SET or ERROR broadcasts
                        // registered in onStart.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(EXTRA_AUDIO_ITEM, selectedItem);
                        intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);

                        this.startService(intent);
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
        } else {

			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
    }

    private void startPlaylistExpand() {
        Intent svcIntent = new Intent(ACTION_PLAYLIST_EXPAND,
                null, this.getApplicationContext(),
                Audio162590_PlaylistManager.class);

        // Built without fromResources, so it only carries the id, source, modes and class name. It
        // becomes the manager's current playlist before the service starts, and the files, titles,
        // descriptions and types arrive as resource ids in the intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Audio162590_PlaylistManager.setCurrentPlaylist(builder.build());

        svcIntent.putExtra(EXTRA_FILES_RESID,
                R.array.Audio162590_track_files);

        svcIntent.putExtra(EXTRA_TITLES_RESID,
                R.array.Audio162590_track_titles);

        svcIntent.putExtra(EXTRA_DESCRIPTIONS_RESID,
                R.array.Audio162590_track_descriptions);

        svcIntent.putExtra(EXTRA_TRACK_TYPES_RESID,
                R.array.Audio162590_track_types);

        svcIntent.putExtra(EXTRA_FILENAME,
                PLAYLIST_FILENAME);

        svcIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(svcIntent);

        // Expanding the playlist may take some time, so show the progress
        // animation on the refresh button if it exists.
        //
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // Without a menu the animation is deferred: the flag makes onCreateOptionsMenu start it
        // once refreshItem exists.
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt(PREF_VISIBLE_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        // The playback state and current index are written only when a playlist
                        // exists. commit writes synchronously before onPause returns.
                        editor.putString(PREF_PLAYBACK_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_PLAYLIST_CURRENT_ITEM, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_SAVE,
                null, this, Audio162590_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME,
                PLAYLIST_FILENAME);

        // The list goes to the manager through its static current-playlist field; the intent
        // itself carries only the file name.
        Audio162590_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // The stored mode wins. getString defaults to OFF, so the fallbacks below only run if no
        // preferences object is returned. A stored string that is not a RepeatMode constant name
        // makes valueOf throw.
        SharedPreferences state = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (state != null) {
            repeatMode = Playlist.RepeatMode.valueOf(state.getString(PREF_REPEAT_MODE,
                        Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Same precedence as getRepeatMode, with SEQUENTIAL as the default.
        SharedPreferences state = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (state != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(state.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isNewHtml(String url) {
        // A null url counts as seen, so it never starts a fetch.
        boolean isNew = url != null && !url.equals(lastSeenString);
        return isNew;
    }

    private boolean isPlayingThisPlaylist() {
        // The guard used by the receivers, the seek bar and the prev/next buttons: the service
        // must hold a list that matches this screen's.
        boolean isPlaying = this.audioService != null && this.playlist != null
                && playlist.matches(this.audioService.getPlaylist());

        return isPlaying;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE means there is no
        // phone radio, so the ringtone option is hidden.
        boolean hasTelephony = (manager == null ? true : manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return hasTelephony;
    }

    /**
     * Applies the mode to the service and to the local list, redraws the indicator and stores it,
     * so getRepeatMode returns it from now on. A null or empty toastText shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences state = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // SHUFFLE reorders the local list. SEQUENTIAL only sets the mode, and no reordering
            // call is made here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is shuffled too, unless the local list exists and
                // hasSameOrder reports the same order as the service's.
                if (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences state = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Created once and retargeted, so repeated toggles update one toast.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Example: title "Song", artist "Band", album "Live" gives "Song (Band, Live)", followed by a
     * space and the url for network items. Without a title the url alone is used, else an empty
     * name. A non-empty result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem playing) {
        String name;

        if (playing != null) {
            name = playing.title;
            if (name != null && name.length() > 0) {
                String artist = playing.artist;
                String album = playing.album;
                String year = playing.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only the parts present are added, separated by ", ". For example, title "Song"
                // with only year "1999" gives "Song (1999)", and artist "Band" with year "1999"
                // gives "Song (Band, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;

                        if (hasAlbum) {
                            name += ", " + album;
                        }

                        if (hasYear) {
                            name += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        name += album;

                        if (hasYear) {
                            name += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        name += year;
                    }

                    name += ")";
                }

                // Remote items get their url appended after a space; local items do not.
                if (playing.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }

                    name += playing.url;
                }
            }
            else if (playing.url != null && playing.url.length() > 0){
                name = playing.url;
            }
            else {
                name = "";
            }
        }
        else {
            name = "";
        }

        // An empty name gives an empty string, so callers can fall back to the theme name.
        String intro = name.length() > 0 ? getString(R.string.listening_to, name) : "";

        return intro;
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void stopBlinking() {
        // Visibility is restored only while the time view is cached, since a blink tick may have
        // left it invisible.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The service instance comes from the binder's reference. serviceBound is set before
            // the UI sync, which depends on it.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A paused service playing this list makes the time blink again after reconnecting.
            if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // When the service has a non-empty matching list, this screen adopts the service's
                // copy and points the adapter at it. When the service has no list or an empty one,
                // it gets this screen's. A list that does not match is left alone.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {

                        // The playlist in the service is likely a newer version.
                        // Update our copy.
                        //
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {

                    // The service does not have a playlist, so give it ours.
                    //
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh that waited for the service now starts track 0.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
            cacheBound = true;

            // Asks the cache service to load its records from CACHE_FILENAME as soon as it
            // connects.
            cacheService.requestLoad(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnectionHolder = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Each tick flips the current time between visible and invisible, so it blinks while
            // paused.
            if (currentTimeView != null)  {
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
     * Runs in the background to bring cache records in line with files on disk and with the
     * player. It returns whether any record changed, and onPostExecute redraws the rows. activity
     * must be set before execute, as doInBackground uses it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio162590 activity;

        @Override
        protected final Object doInBackground(Object[] notUsed) {
            boolean update;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheExternal = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
    
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Items are compared against the service's current item only when it plays
                    // this list; otherwise AudioItem.empty() is used.
                    AudioItem playingItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
    
                    int listSize = activity.playlist.size();
                    update = false;
                    // The loop stops early once the task is cancelled.
                    for (int index = 0; index < listSize && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            boolean isPlaying = item.matches(playingItem);
    
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
    
                                // A record stays marked downloaded only when
                                // CacheSettings.isCacheEnabled() is true and the cached file
                                // exists.
                                if (cacheItem.downloaded && !(cacheExternal && activity.isCachedFilePresent(url))) {
                                    // The cache record still shows downloaded.
                                    //
                                    activity.cacheService.setDownloaded(url, false);
                                    update = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, a queued item that is cacheable and not a
                                // live stream starts a background download with no autoplay.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isPlaying)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }
    
                            // The current track's record follows the player: streaming or playing
                            // while audio plays, paused while paused.
                            if (isPlayingPlaylist && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        update = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        update = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded flags are corrected; playback states
                    // are left unchanged.
                    int listSize = activity.playlist.size();
                    update = false;
                    for (int index = 0; index < listSize && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.contains(url)
                                    && activity.cacheService.getItem(url).downloaded
                                    && !(cacheExternal && activity.isCachedFilePresent(url))) {
                                // The cache record still shows downloaded.
                                //
                                activity.cacheService.setDownloaded(url, false);
                                update = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService dbAccess = activity.cacheService;
                }
                update = false;
            }

            return new Boolean(update);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needToUpdate = (Boolean) result;
            // A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && needToUpdate && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // Ticks once a second and reschedules itself only while audio plays. A position of -1
            // sets progress to -1 and shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int difference = audioService.getPosition();
                    if (difference != -1) {
                        seekBar.setProgress(difference);
                        setCurrentTime(TimeFormatter.format(difference));

                    }
                    else {
                        seekBar.setProgress(difference);
                        setCurrentTime(UNKNOWN_TRACK_TIME);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void applyThemeColors(int primaryColor) {
    	// -1 takes the primary color of the toolbar theme when that attribute resolves, and
    	// otherwise keeps the current active color. Any other value is used as the active color
    	// directly.
    	if (primaryColor == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
            	this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
            }
    		
    	}
    	else {
        	this.activeColor = primaryColor;
    	}

    	// Inactive starts equal to active and is then derived from it through the toolbar theme
    	// when one is set.
    	this.inactiveColor = this.activeColor;

        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), this.activeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint. updateShuffleIndicator and
        // updateRepeatIndicator switch them to active when their mode is on.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }
}
