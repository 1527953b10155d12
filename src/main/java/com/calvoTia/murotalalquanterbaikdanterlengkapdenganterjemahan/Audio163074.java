/*
 * Runs a playlist screen for audio tracks. It builds or loads the track list, shows it in a
 * RecyclerView, and controls playback by sending intents to a bound AudioService, whose state
 * comes back as broadcasts. The playlist is built straight from resource arrays unless
 * Playlist.isExpandable says otherwise; in that case Audio163074_PlaylistManager loads, expands
 * and saves it in the background and replies with broadcasts handled by PlaylistManagerReceiver.
 * Binding and receiver registration start in onStart and are undone in onStop, so audioService
 * updates and broadcasts only reach the screen between those calls. Context-menu actions can set a
 * track as a ringtone, notification or alarm sound through a chain of permission steps, share a
 * description, or fetch track info shown in two managed dialogs. Shuffle and repeat modes are kept
 * in a shared preferences file and pushed to both the local playlist and the service's copy.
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

public class Audio163074 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Managed dialog ids passed to showDialog; onCreateDialog builds each dialog once and
     * onPrepareDialog refills it on every show. DIALOG_GETTING_TRACK_INFO is the progress dialog
     * that starts the metadata fetch, and DIALOG_TRACK_INFO displays the result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Keys inside the PREFS_AUDIO_ACTIVITY preferences file. Each holds the name() of a
     * Playlist.ShuffleMode or Playlist.RepeatMode, so renaming an enum constant breaks reading
     * older stored values through valueOf.
     */
    static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. Each key must match on
     * both sides, or the state is silently lost across a configuration change.
     */
    private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_STATE_STATUS_TEXT = "StatusText";
    private static final String SAVED_STATE_START_PROGRESS_WHEN_ACTION_BAR_READY = "StartProgressWhenActionReady";
    private static final String SAVED_STATE_NEED_REFRESH_ACTION_ITEM = "NeedRefreshAction";
    private static final String SAVED_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PRECACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_SELECT = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Permission request codes. They are also stored in pendingPermissionRequest to remember which
     * sound type the user asked for while the permission flow leaves and re-enters the activity.
     */
    static final int PERMISSION_REQUEST_RINGTONE = 1;
    static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    static final int PERMISSION_REQUEST_ALARM = 3;
    static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    // Ringtone types passed to SetRingtoneService
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Maximum age handed to the playlist manager on a normal load: 86,400,000 ms, which is 24
     * hours.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECONDS = 86400000L;

    /**
     * File name used by the playlist manager for load, save and expand. PLAYLIST_KEY becomes the
     * expander id, so playlists built here and in expandPlaylist share one identity.
     */
    private static final String PLAYLIST_FILENAME = "Audio163074_playlist.json";
    private static final String PLAYLIST_KEY = "Audio163074/playlist_593566_417767_163074";
    /**
     * Shared preferences file for the shuffle and repeat modes. The list scroll position is stored
     * separately, through getPreferences.
     */
    private static final String PREFS_AUDIO_ACTIVITY =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity";
    /**
     * Intent actions sent to Audio163074_PlaylistManager, with extras named below. The manager's
     * answers come back as the PLAYLIST_* broadcasts that PlaylistManagerReceiver filters on.
     */
    private static final String ACTION_PLAYLIST_LOAD =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163074.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163074.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163074.PlaylistManager.action.SAVE";
    private static final String EXTRA_PLAYLIST_FILENAME =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_MAX_AGE =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_STATUS =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS";
    /**
     * Broadcast actions from the playlist manager. onStart registers them all in one IntentFilter
     * with CATEGORY_DEFAULT.
     */
    private static final String PLAYLIST_LOADED =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163074.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163074.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163074.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163074.PlaylistManager.broadcast.ERROR";
    /**
     * Extras put on AudioService and AudioCacheService intents: track index, player type, the URI
     * of the item, and whether a cache download should start playback.
     */
    private static final String EXTRA_TRACK_INDEX =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY";
    /**
     * Actions for AudioCacheService. They are used only when the cache service is not bound and
     * its methods cannot be called directly.
     */
    private static final String ACTION_CACHE_DOWNLOAD =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE";
    /**
     * Action of the intent used to bind AudioService in onStart; BIND_AUTO_CREATE creates the
     * service if it is not running.
     */
    private static final String ACTION_AUDIO_START =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START";
    /**
     * Broadcasts from AudioService handled by AudioServiceReceiver, with the EXTRA_* keys below
     * carrying state name, seek position, now-playing text and error message.
     */
    private static final String AUDIO_STATE_CHANGED =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED";
    private static final String AUDIO_NOW_PLAYING_TEXT_CHANGED =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String AUDIO_POSITION_CHANGED =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED";
    private static final String AUDIO_TRACK_CHANGED =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED";
    private static final String AUDIO_ERROR =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR";
    private static final String EXTRA_STATE =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE";
    private static final String EXTRA_SEEK_POSITION =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE";
    /**
     * Result broadcasts from SetRingtoneService, received by SetRingtoneReceiver.
     */
    private static final String RINGTONE_SET =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR =
        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR";

    static private boolean firstLaunch = true;

    /**
     * Shared by every instance. isParentReachable asks it whether the parent activity can be
     * reached.
     */
    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last toolbar colour received in onToolbarSwatchReady and painted on the music controls
     * container.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle. It is saved in the instance state so the now-playing line
     * survives recreation, and the Stopped handling compares it with the "no track" string.
     */
    private String statusText;
    /**
     * Set in onServiceConnected from the binder's service reference and nulled in onDestroy. Every
     * use checks for null first, because broadcasts and clicks can arrive before binding finishes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service's onServiceConnected and onServiceDisconnected callbacks.
     * audioCacheService is the instance those callbacks deliver; when it is null, cache actions
     * fall back to sending intents.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop. The
     * null checks keep each one registered only once.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Track info dialog contents. showTrackInfo computes them, onPrepareDialog displays them, and
     * the instance state carries them across recreation. Empty or null fields hide their section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from the context-menu choice until
     * showTrackInfo, a cancel or an asset-open failure. It is saved as a Parcelable so a recreated
     * activity can resume the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task. It is cancelled and cleared by the progress dialog's cancel listener
     * and in onDestroy; showTrackInfo clears it when the result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of a stream whose metadata fetch reported an error; canFetchMetadata skips that URL
     * afterwards. Being volatile, a write from any thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources. It
     * decides between loading and building in onCreate, and between saving and reloading in onStop
     * and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both playlist and service are ready.
     * onServiceConnected and refreshList each consume it and reset it to false.
     */
    private boolean pendingAutoAdvance;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item. It is null until onCreateOptionsMenu runs and stays null when
     * needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * True means the refresh progress should be shown but the menu item did not exist yet.
     * onCreateOptionsMenu then calls showRefreshItem to start it.
     */
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. It is cleared by the dialog's OK
     * and cancel listeners and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It is replaced by the service's instance when they match, or by
     * the manager's loaded or expanded playlist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHandle pendingCacheState;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate then fills it from ThemeHelper. describeItem callers use
     * it for the theme name.
     */
    int themeColor = -1;
    /**
     * Pending ringtone request. -1 means none. pendingRingtoneType holds the playlist position of
     * the chosen track, as passed from onContextItemSelected, not a RINGTONE_TYPE value.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for the controls. applyThemeColors overwrites them at the end of onCreate and in
     * onToolbarSwatchReady.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceStarting is set as soon as bindService is called. serviceBound is set only when the
     * connection callback arrives. onStop unbinds if either is true, so a bind still in flight is
     * also released.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Each flag gates both adding the item in onCreateContextMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Current phase of the blinking elapsed-time label, flipped on each blinkTimer tick.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, so posted runnables run on the main thread.
     * Dialog changes are posted through it from task callbacks.
     */
    private final Handler uiHandler = new Handler();

    // Display rotation when the activity was created
    private int lastRotation = -1;

    /**
     * Connection to AudioService used by onStart and playTrack. On connect it reconciles the
     * service's playlist with the local one and refreshes the controls.
     */
    private ServiceConnection playlistConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Bound to AudioService, cast the binder object so that we can get at the service
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service, so the activity can call AudioService
            // methods directly instead of only sending intents.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Show the play / pause buttons
            updateSeekBar();

            // A paused service needs a steady time label, so any blinking started earlier is
            // stopped.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                stopBlinking();
            }

            if (playlist != null && audioService != null)
            {
                // Update the service's playlist to match the current state of playback
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases. If the service holds a non-empty playlist matching ours, its
                // instance is adopted so the current index and state are shared. If the service
                // has no playlist or an empty one, ours is pushed to it. If it holds a different
                // non-empty playlist, it is left playing untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // After this assignment the activity and the service share one Playlist
                        // object, so index or mode changes made on either side are seen by both.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Autoplay is turned off so that handing the playlist over does not start
                    // playback by itself; playback starts only through the play intents.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Consumes a deferred request to start from the first track, made before the
                // service was available.
                if (pendingAutoAdvance)
                {
                    playTrack(0);
                    pendingAutoAdvance = false;
                }
            }
            // Indicators are repainted from the stored preferences, whichever playlist ended up in
            // use.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only serviceBound is cleared here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Once bound, the activity asks it to load its saved cache
     * state from the named file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Bound to AudioCacheService, cast the binder object so that we can get at the
            // service
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Load the current cache
            audioCacheService.requestLoad("Audio163074_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Dropping pendingCacheState makes no cache state survive a lost connection.
            cacheBound = false;
            pendingCacheState = null;
        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and invisible. startBlinking and
     * stopBlinking control the timer; stopBlinking also forces the label back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // The label is shown when blinkOn is true and hidden otherwise, then the flag
                // flips. So two ticks complete one on-off cycle.
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and time label. It reposts itself every 1000
     * ms while the service reports playing and stops rescheduling once playback halts.
     * updateSeekBar starts the first run.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar gets -1 and the label shows
                    // 0:00 instead of a formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Posting through the seek bar ties the callback to that view's message
                        // queue. When seekBar is nulled in onStop, later runs skip the update.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio163074_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Row tap from PlaylistAdapter, which got this activity as its listener in refreshList.
     * Negative positions are ignored, and any valid row starts playback of that track.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The item id of each entry is the row position, so onContextItemSelected can find the track;
     * the group id names the action. The whole menu is skipped for an invalid position or a
     * missing playlist.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position)
    {
        // Add items to the context menu for the playlist
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem track = playlist.getItem(position);
            // Without a track object the menu gets a generic header and no track info entry, but
            // the sound and share entries can still be added.
            if (track == null)
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            else
            {
                contextMenu.setHeaderTitle(track.title);
                contextMenu.add(MENU_GROUP_TRACK_INFO, position, 0,
                                R.string.audio_context_menu_track_info);
            }
            // The ringtone entry needs a phone. hasTelephony also counts a missing
            // TelephonyManager as a phone.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                contextMenu.add(MENU_GROUP_RINGTONE, position, 0,
                                R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                contextMenu.add(MENU_GROUP_NOTIFICATION, position, 0,
                                R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                contextMenu.add(MENU_GROUP_ALARM, position, 0,
                                R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                contextMenu.add(MENU_GROUP_SHARE, position, 0,
                                R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the menu group, with the item id as the row position. Any recognised group
     * reports the event as handled even when its guard skipped the action. Unknown groups and an
     * id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled;
        AudioItem audioItem;

        int position = item.getItemId();
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                // The three sound cases share one flow. When system settings can already be
                // written, go straight to the storage permission step; otherwise ask for
                // write-settings access first. onActivityResult resumes the flow after the
                // settings screen. The second argument is the row position.
                case MENU_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(PERMISSION_REQUEST_NOTIFICATION, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(PERMISSION_REQUEST_ALARM, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, position);
                        }
                    }
                    break;

                case MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(PERMISSION_REQUEST_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                        }
                    }
                    break;

                // Builds a plain-text share of the selected track. describeItem returns "" when
                // there is nothing to say, and the theme name is used instead so the shared text
                // is never empty.
                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled)
                    {
                        // Stays null when the playlist or item is missing; the toast explains why
                        // and no share sheet opens.
                        Intent intent = null;
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String text = describeItem(audioItem);

                                // If text is empty, just mention the theme name
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to,
                                                     ThemeHelper.getThemeName(this, themeColor));
                                }

                                // Create an intent to share what the user is listening to
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }

                        // Perform the share action
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                // Play and select both start playback of the chosen row through playTrack.
                case MENU_GROUP_PLAY:
                    playTrack(position);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_SELECT:
                    playTrack(position);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;

                // Pause, stop and rewind act on the service only when this playlist is the one
                // loaded in the service and the row is its current track. Otherwise the service is
                // playing something else and is left alone.
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null)
                    {
                        // If this is the current playlist, that's the only thing we can pause on
                        boolean canPause = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (canPause)
                        {
                            // startIndex and autoplay are reset before sending the intent, the
                            // same way every other path that touches the service's playlist does.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                            null,
                                                            this,
                                                            audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null)
                    {
                        // If this is the current playlist, that's the only thing we can stop on
                        boolean canStop = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (canStop)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Rewinding the playing track seeks the service to 0 and also zeroes the cache's
                // saved progress. For any other row only the saved progress is zeroed, which needs
                // the cache service to be bound. Either way the list is redrawn so the row shows
                // the new progress.
                case MENU_GROUP_REWIND:
                    if (audioService != null && playlist != null)
                    {
                        // If this is the current playlist, that's the only thing we can rewind
                        boolean canRewind = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean changed = false;
                        if (canRewind)
                        {
                            changed = true;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Starts the two-dialog track info flow. The item is parked in pendingTrackItem
                // and the progress dialog is shown; onPrepareDialog picks the item up and starts
                // the fetch.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Only cacheable, non-live items can be downloaded. The third argument to download
                // mirrors the EXTRA_AUTOPLAY value of the fallback intent, true here and false for
                // a plain download.
                case MENU_GROUP_PRECACHE_AND_PLAY:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.url,
                                                           false,
                                                           true);
                            }
                            else
                            {
                                // The cache service is not bound, so the request goes through an
                                // intent addressed to the application context.
                                Intent intent = new Intent(ACTION_CACHE_DOWNLOAD,
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.url);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                startService(intent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.url,
                                                           false,
                                                           false);
                            }
                            else
                            {
                                Intent intent = new Intent(ACTION_CACHE_DOWNLOAD,
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.url);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it, the choice has no effect.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                // Deletes the cached copy of the track, directly when the cache service is bound
                // or through an ACTION_CACHE_DELETE intent otherwise.
                case MENU_GROUP_DELETE:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(audioItem.url);
                            }
                            else
                            {
                                Intent intent = new Intent(ACTION_CACHE_DELETE,
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Second step of the sound flow; write-settings access is already granted at this point. The
     * request code and track position are stored first, because the rationale dialog and the
     * system permission prompt both return through callbacks that read them. With storage already
     * granted, the sound is set at once and the pending values are cleared.
     */
    private void requestRingtonePermission(int permissionRequest, int ringtoneType)
    {
        pendingPermissionRequest = permissionRequest;
        pendingRingtoneType = ringtoneType;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int storagePermission = ContextCompat.checkSelfPermission(this, permission);
        if (storagePermission != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog's OK starts the real permission request with the stored code.
            // Cancel, back or an outside tap clear the pending request so a later result does
            // nothing.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                // Provide user with a rationale for permission request
                DialogInterface.OnClickListener okListener =
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton)
                        {
                            switch (whichButton)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio163074.this,
                                                                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                      pendingPermissionRequest);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionRequest = -1;
                            pendingRingtoneType = -1;
                        }
                    };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, okListener, cancelListener);
            }
            else
            {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                                                  new String[]{permission},
                                                  permissionRequest);
            }
        }
        else
        {
            // The request code picks the RINGTONE_TYPE value. For example,
            // PERMISSION_REQUEST_ALARM (3) leads to setRingtone(position, RINGTONE_TYPE_ALARM),
            // which is 4.
            switch (permissionRequest)
            {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtone(ringtoneType, RINGTONE_TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION:
                    setRingtone(ringtoneType, RINGTONE_TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM:
                    setRingtone(ringtoneType, RINGTONE_TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * First step of the sound flow when settings cannot be written. It asks the user, then opens
     * the system write-settings screen for this package with startActivityForResult.
     * onActivityResult continues with requestRingtonePermission only if access was granted.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int ringtoneType)
    {
        pendingPermissionRequest = permissionRequest;
        pendingRingtoneType = ringtoneType;

        DialogInterface.OnClickListener okListener =
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton)
                {
                    switch (whichButton)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The settings screen needs a package: URI for this app, built from
                            // the literal package name.
                            String packageName = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan";
                            Uri uri = Uri.parse("package:" + packageName);
                            intent.setData(uri);
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingPermissionRequest = -1;
                    pendingRingtoneType = -1;
                }
            };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, okListener, cancelListener);
    }

    /**
     * Before API 23 write access to system settings is assumed; from API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean settingsOkay = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            settingsOkay = Settings.System.canWrite(this);
        }
        return settingsOkay;
    }

    /**
     * Asks SetRingtoneService to install the track at the given position as the given sound type.
     * The service receives the item, the playlist folder and the type. Nothing is sent without
     * mounted external storage, a playlist and a valid item; live streams and ringtones on devices
     * without telephony are refused with a toast.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        // Check that the external storage is available before proceeding
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                // An invalid index leaves audioItem null, which falls through to the "could not
                // get item" toast.
                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        String type = getTypeLabel(ringtoneType);
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, type),
                                       Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM",
                                        audioItem);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE",
                                        ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String type = getTypeLabel(ringtoneType);
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, type),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RINGTONE_TYPE value to its display label, for example RINGTONE_TYPE_NOTIFICATION
     * gives the notification_sound string. Any other value throws IllegalArgumentException, so
     * only the three constants may be passed.
     */
    private String getTypeLabel(int ringtoneType)
    {
        String type;
        switch (ringtoneType)
        {
            case RINGTONE_TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;

            case RINGTONE_TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return type;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons and the shuffle and repeat indicators, which onCreate
     * registered with this listener. A null view is ignored.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            // Play hands the local playlist to the service and starts it at the playlist's current
            // index. With no playlist the index is 0.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Start playback
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    String action = audioService.getPlayAction();
                    Intent serviceIntent =
                        new Intent(action, null, this, audioService.getClass());
                    int trackNum = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra(EXTRA_TRACK_INDEX, trackNum);
                    // Player type 0 is sent on play here and in the bind intent of onStart.
                    serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(serviceIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause playback
                    String action = audioService.getPauseAction();
                    Intent serviceIntent =
                        new Intent(action, null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    String action = audioService.getStopAction();
                    Intent serviceIntent =
                        new Intent(action, null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this playlist, prev and next are sent to the service.
                // Otherwise only the local selection moves and the list is redrawn to mark the new
                // current row, without starting playback.
                if (isPlayingPlaylist())
                {
                    // Play previous track
                    String action = audioService.getPreviousAction();
                    Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null)
                {
                    // Select previous track
                    playlist.previous();

                    // Indicate which track item is current now
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    // Play next track
                    String action = audioService.getNextAction();
                    Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null)
                {
                    // Select next track
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Indicate which track item is current now
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Two-state toggle. SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL. setPlaylistMode stores the choice and shows the toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(shuffleMode, message);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(shuffleMode, message);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String message;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For example, a stored
                // ONE_TRACK becomes ALL_TRACKS with the "repeating all songs" toast.
                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Order matters here. Controls are inflated and wired first, then the list and theme, then
     * saved state, then the playlist is built or requested. Theme colours come last so they tint
     * views that now exist.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        // Set toolbar title
        setToolbarTitle(R.string.Audio163074_activity_title);

        // Set up the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated with View.NO_ID so the inflated layout keeps its own ids. If
        // inflation returns nothing, the stub is hidden.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Set up the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor keeps a value already resolved and only asks ThemeHelper when it is still -1.
        if (themeColor == -1)
        {
            themeColor = ThemeHelper.getThemeId(this);
        }

        // Handle any saved state resulting from an orientation change or other state change
        boolean showingTrackInfo = false;
        if (savedState != null)
        {
            // Show track info dialog if that was on
            this.showingTrackInfo = savedState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
            // The local showingTrackInfo also turns true when a fetch was in progress. That makes
            // the playlist request below use maxAgeMillis 0 instead of the normal 24 hours.
            showingTrackInfo = this.showingTrackInfo;
            lastBadHtml = savedState.getString(SAVED_STATE_LAST_BAD_7_HTML);
            pendingTrackItem =
                savedState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null)
            {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedState.getString(SAVED_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedState.getString(SAVED_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedState.getString(SAVED_STATE_STATUS_TEXT);
            // Restoring the title through setTrackTitle also puts the text back on screen before
            // the service reconnects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restore toolbar progress state
            refreshAnimating =
                savedState.getBoolean(SAVED_STATE_START_PROGRESS_WHEN_ACTION_BAR_READY);

            // Restore state of refresh action item
            needRefreshAction = savedState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION_ITEM);

            // Restore playlist expandability
            playlistExpandable = savedState.getBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE);
            // Literal keys shared with onSaveInstanceState. The defaults of -1 mean no pending
            // sound request.
            pendingPermissionRequest = savedState.getInt("PendingRequestCode", -1);
            pendingRingtoneType = savedState.getInt("PendingTrackIndex", -1);
        }

        // No automatic playback is pending
        pendingAutoAdvance = false;

        // If the manager is already loading, for instance after a rotation, no second request is
        // started. Its broadcast will reach the receivers registered in onStart.
        if (!Audio163074_PlaylistManager.isLoading(this))
        {
            // Create the playlist based on resources or expanded playlist
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio163074_track_types,
                                                       R.array.Audio163074_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // maxAgeMillis is passed to the manager with the load request.
                long maxAgeMillis = 0;
                if (!showingTrackInfo)
                {
                    maxAgeMillis = PLAYLIST_MAX_AGE_MILLISECONDS;
                }
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                // Non-expandable case. The playlist is built synchronously from four parallel
                // resource arrays, with the stored shuffle and repeat modes, and shown right away.
                expander.id = PLAYLIST_KEY;
                expander = expander.fromResources(this, R.array.Audio163074_track_files,
                                                  R.array.Audio163074_track_titles, R.array.Audio163074_track_descriptions, R.array.Audio163074_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // Expandability is worked out again only on a fresh start; a recreated activity
            // already restored it from the bundle.
            if (savedState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio163074_track_types,
                                                           R.array.Audio163074_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The manager is expanding, so the refresh progress is shown. If the options menu does
            // not exist yet, showRefreshItem only records the request.
            if (Audio163074_PlaylistManager.isExpanding(this))
            {
                // Show progress while the playlist is being expanded
                showRefreshItem();
            }
        }

        //Set the stream type as volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stores the display rotation in lastRotation.
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Apply the theme colors
        applyThemeColors(-1);
    }

    /**
     * Builds each managed dialog once. Its contents are filled in onPrepareDialog, which runs
     * before every show, so content changes belong there.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                                                                  null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialogInterface,
                                                  int whichButton)
                        {
                            // OK and cancel both clear showingTrackInfo, so the dialog is not
                            // restored after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                // Cancelling the progress dialog aborts the fetch, drops the pending item and
                // removes the dialog, so the next request builds it afresh.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, then removes or configures the share and refresh items according
     * to the activity's flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Keeps a handle on the refresh item so showRefreshItem and hideRefreshItem can expand and
        // collapse its action view. A progress request made before the menu existed is replayed
        // here.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu to the superclass's three-argument overload with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any track info fetch, drops references to the pending item and the service, and
     * stops the blinking timer.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancel any active track info task
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        stopBlinking();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The first fully visible row is saved to preferences on every pause; refreshList scrolls
        // back to it.
        savePosition();

        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs before each show. DIALOG_TRACK_INFO gets the stored fields;
     * DIALOG_GETTING_TRACK_INFO starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Nothing is filled when the info is no longer meant to be shown or the view was
                // never inflated.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    break;
                }
                TextView textView =
                    (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or null title shows the track_has_no_title string; the title
                    // section is never hidden.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading =
                    trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                    trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field follows one rule: with a non-empty value its heading,
                // divider line and text are shown; otherwise all three are GONE. showTrackInfo
                // sets artist, album and year to "", so those sections are hidden after a fetch.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading =
                    trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                    trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView =
                    (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading =
                    trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                    trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView =
                    (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                    trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading =
                    trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                    (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout has measured the new text;
                        // scrolling to trackInfoScrollY before then would have no content to move
                        // through.
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                // Read once into a final local so the listeners below capture this item even if
                // pendingTrackItem changes.
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null)
                {
                    // Live streams go through MetadataFetchTask unless their URL failed before.
                    // Other items read tags from the asset or the remote file. Every successful
                    // path ends in showTrackInfo, which closes the progress dialog.
                    if (audioItem.type.isLiveStream())
                    {
                        if (canFetchMetadata(audioItem.url))
                        {
                            pendingTrackItem = audioItem;
                            MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener()
                            {
                                @Override
                                public void onMetadataLoaded(TrackMetadata metadata)
                                {
                                    showTrackInfo(audioItem, metadata);
                                }

                                @Override
                                public void onError(String url, int code)
                                {
                                    // The failing URL is remembered so canFetchMetadata skips it
                                    // next time. This path does not close the progress dialog; the
                                    // user cancels it.
                                    lastBadHtml = url;
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.url});
                        }
                        else
                        {
                            // A URL that failed before goes straight to the info dialog with empty
                            // metadata.
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = audioItem;
                        TrackInfoListener listener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                // The file's tags are not shown: the dialog gets no stream metadata.
                                showTrackInfo(audioItem, TrackMetadata.empty());
                            }
                        };
                        if (audioItem.isAsset())
                        {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoTask = task;
                            try
                            {
                                // Assets are stored relative to the playlist's folder
                                String uri = audioItem.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset path example: folder "audio" and url "a.mp3" give
                                // "audio/a.mp3"; a null or empty folder leaves "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                // Opening the asset failed. The fetch state is cleared and the
                                // progress dialog is removed. The removal is posted so it runs
                                // after the current show call returns.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Non-asset, non-live items are read by RemoteMetadataTask from their
                            // URL.
                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.url});
                        }
                    }
                }
                else if (uiHandler != null)
                {
                    // No pending item, for example after recreation with nothing saved, so the
                    // progress dialog is removed again, posted for the same reason as above.
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                                        ? R.id.shuffle_mode_off
                                                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Check the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                int checkedId;
                switch (getRepeatMode())
                {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Back from the background, an expandable playlist is refreshed according to the manager's
     * last status: EXPANDED is expanded again, SAVED is reloaded with the 24-hour limit. Any other
     * status leaves the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            // Determine whether to expand the playlist or load it
            PlaylistStatus status = Audio163074_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // Expand the playlist
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Load the saved playlist
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECONDS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Reads the play mode, binds the audio service, registers the three receivers and refreshes
     * the seek bar. onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // Try to bind to the audio service for playback
        if (!serviceBound && !serviceStarting)
        {
            // Bind to the audio service and start it if it is not already running
            serviceStarting = true;
            Intent serviceIntent =
                new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            // Player type 0 is sent, as on the play button path.
            serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(serviceIntent, playlistConnection, BIND_AUTO_CREATE);
        }

        // Start receiving status updates from the audio service
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(AUDIO_STATE_CHANGED);
            filter.addAction(AUDIO_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AUDIO_POSITION_CHANGED);
            filter.addAction(AUDIO_TRACK_CHANGED);
            filter.addAction(AUDIO_ERROR);

            // CATEGORY_DEFAULT is added to every filter here, matching the category the filters
            // require of the broadcasts.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }

        // Start receiving status updates from the SetRingtoneService
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(RINGTONE_SET);
            filter.addAction(RINGTONE_ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerAppReceiver(setRingtoneReceiver, filter);
            }
        }

        // Start receiving status updates from the PlaylistManager
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerAppReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the seek bar and buttons
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds the service, unregisters the receivers and forgets cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist for the next time the app is run
        if (playlistExpandable && !Audio163074_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Stop receiving status updates from the audio service
        if (serviceBound || serviceStarting)
        {
            // Unbinding even while the bind is only pending releases the connection, so a later
            // onStart can bind again.
            unbindService(playlistConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop receiving status updates from the SetRingtone service
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Stop receiving status updates from the PlaylistManager
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped. Their setters look them up again by id on the next use, and
        // updateSeekBar re-finds the seek bar.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh progress item and clears refreshAnimating.
        hideRefreshItem();
    }

    /**
     * Mirrors onCreate's restore. Each key written here is read there, including the two literal
     * keys for the pending sound request.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);

        // The pending item is written only when present, so onCreate's getParcelable returns null
        // otherwise.
        if (pendingTrackItem != null)
        {
            savedState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO,
                                     pendingTrackItem);
        }
        savedState.putString(SAVED_STATE_LAST_BAD_7_HTML, lastBadHtml);
        savedState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // earlier trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Save toolbar progress state
        savedState.putBoolean(SAVED_STATE_START_PROGRESS_WHEN_ACTION_BAR_READY, refreshAnimating);

        // Save state of refresh action item
        savedState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION_ITEM, needRefreshAction);

        // Save playlist expandability
        savedState.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Save state of status text
        savedState.putString(SAVED_STATE_STATUS_TEXT, statusText);
        savedState.putInt("PendingRequestCode", pendingPermissionRequest);
        savedState.putInt("PendingTrackIndex", pendingRingtoneType);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A toolbarColor of -1 leaves the controls' background as it was. The theme colour is always
     * passed on, and applyThemeColors treats -1 as "derive from the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout containerLL =
                (LinearLayout) findViewById(R.id.music_controls);
            if (containerLL != null)
            {
                containerLL.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The storage permission result returns to the sound flow. pendingRingtoneType still holds the
     * track position stored before the prompt, and the request code picks the sound type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneType, RINGTONE_TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneType, RINGTONE_TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneType, RINGTONE_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared on every result, granted, denied or unrelated, so a stale
        // request cannot fire later.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Return from the system write-settings screen. If access is now granted and a request is
     * pending, the flow moves on to the storage permission step; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1)
                {
                    requestRingtonePermission(pendingPermissionRequest, pendingRingtoneType);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Options menu actions. Shuffle entries report false so the superclass also sees them; repeat
     * entries are handled only with a playlist. The result is handled ||
     * super.onOptionsItemSelected(item).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.share:
            {
                // Try to include the current track and URL
                String text = "";
                // When the service has a track, the share text uses its now-playing text, unless
                // that is empty or the "no track" string, and then adds the URL of a remote item.
                // Without a service track, the local playlist's current item is described instead.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeItem(playlist.getCurrentItem());
                }

                // If text is empty, just mention the theme name
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to,
                                     ThemeHelper.getThemeName(this, themeColor));
                }

                // Create an intent to share what the user is listening to
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            // Refresh saves the list position first, so refreshList can scroll back once the
            // expanded playlist arrives.
            case R.id.refresh:
                savePosition();

                // Expand the playlist again
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                break;

            // handled stays false after changing the mode, so super.onOptionsItemSelected also
            // runs for the shuffle entries.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service holds a playlist that matches the local one. Transport buttons,
     * the seek bar and AudioServiceReceiver use this to tell whether the service is playing this
     * screen's list.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null &&
               playlist.matches(audioService.getPlaylist());
    }

    /**
     * A null URI cannot be fetched. A URI equal to the last one that reported an error is skipped.
     */
    private boolean canFetchMetadata(String uri)
    {
        // Skip URIs that previously returned bad HTML
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Needs the bound cache service to map a URI to its file path; any null or empty input gives
     * false.
     */
    private boolean cachedFileExists(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0 &&
               new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * The view is looked up lazily, so this works after onStop cleared the cached references.
     */
    private void setCurrentTime(String formattedTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(formattedTime);
        }
    }

    private void setTotalTime(String formattedTotalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(formattedTotalTime);
        }
    }

    /**
     * Records the text in statusText before showing it, so the value is kept even when the view
     * cannot be found.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Starts an asynchronous load of the saved playlist. PlaylistManagerReceiver gets
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expand.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Perform async loading; PlaylistManagerReceiver.onReceive() will continue when it's ready
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Audio163074_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_PLAYLIST_MAX_AGE, maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist in the background. An empty playlist with this screen's id, modes and
     * class name is placed in the manager through the static setter, the resource array ids are
     * sent with the intent, and the manager saves after expanding. The result comes back as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        // Expand the playlist in a background service
        Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Audio163074_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The template is set on the manager before startService, so the service can read it while
        // handling the intent.
        Audio163074_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio163074_track_files);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio163074_track_titles);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio163074_track_descriptions);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio163074_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(intent);

        // Show progress while expanding
        showRefreshItem();
    }

    /**
     * Shows the current playlist. The adapter is created on first use and given the new playlist
     * after that. The list then scrolls back to the saved row. A deferred autostart plays track 0
     * if the service is stopped, or paused on a different playlist.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                            R.layout.audio_list_row_audio163074));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the list position
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                int listIndex = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingAutoAdvance && playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // A service paused on this same playlist is left paused, so the autostart never
                // overrides the user's pause.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
                pendingAutoAdvance = false;
            }
        }
    }

    /**
     * Saves the first fully visible row, falling back to 0 when none is fully visible, together
     * with the playlist's playback state name and current index. commit writes synchronously so
     * the values are on disk before the activity goes away.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads the stored repeat mode and defaults to OFF when nothing is stored. The playlist,
     * service and OFF fallbacks apply only when no preferences object is returned. A stored name
     * that matches no constant makes valueOf throw.
     */
    Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_AUDIO_ACTIVITY, MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            String name = sharedPreferences.getString(PREF_REPEAT_MODE,
                                                      Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL when nothing is
     * stored.
     */
    Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_AUDIO_ACTIVITY, MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            String name = sharedPreferences.getString(PREF_PLAYLIST_MODE,
                                                      Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons into line with the service.
     * The bar is enabled only when the service plays this playlist. Without a loaded track it is
     * simply zeroed. In any other state it is disabled and the buttons are left as they are.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                // Set up the seek bar to show the current track and elapsed time
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set from the service only when the view reference was dropped.
                    // playTrack and onStop null it to force this refresh.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    // The periodic progress updates start only while playing; progressUpdater
                    // stops rescheduling itself on its own.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A fresh listener is attached on every call. User drags seek the service only
                // while it plays this playlist, but the time label always follows the thumb.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onProgressChanged(SeekBar seekBarParameter,
                                                            int progress, boolean fromUser)
                        {
                            if (fromUser && audioService != null)
                            {
                                if (isPlayingPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBarParameter)
                        {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBarParameter)
                        {
                        }
                    });

                // Set up the play / pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the playlist manager to persist the current playlist. The playlist is handed over
     * through the static setter before the service starts, because the intent carries only the
     * file name.
     */
    private void savePlaylist()
    {
        // Persist the playlist
        Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Audio163074_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Audio163074_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Devices without a TelephonyManager count as having telephony; only PHONE_TYPE_NONE reports
     * false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
               telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists,
     * refreshAnimating records the request instead, and onCreateOptionsMenu replays it.
     */
    private void showRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else
        {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the progress view if the item exists and always clears the pending request.
     */
    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Starts the blink timer only when the time label has already been found, then shows the label
     * so blinking starts from the visible phase.
     */
    private void startBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the timer and forces the label visible, so it is never left hidden in the middle of a
     * blink.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the progress bar and time label. The bar is looked up again if onStop cleared it.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Example: title "Song", artist "Artist", album "Album" gives "Song (Artist, Album)", with the
     * URI appended after a space when it is visible. Without a title the URI alone is used, or ""
     * if it is empty. A non-empty result is wrapped in listening_to.
     */
    private String describeItem(AudioItem item)
    {
        // Builds the share text described above. For example, title "Song" with no artist, album
        // "A" and year "2001" gives "Song (A, 2001)".
        String text;
        if (item != null)
        {
            // Get text description of the item
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Artist comes first, then album, then year, joined with ", " in that order,
                // skipping any that are empty.
                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                        {
                            text += ", " + album;
                        }
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.url;
                }
            }
            else
            {
                String uri = item.url;
                if (uri != null && uri.length() > 0)
                {
                    text = item.url;
                }
                else
                {
                    text = "";
                }
            }
        }
        else
        {
            text = "";
        }
        // Non-empty text is wrapped in the listening_to string; callers test for "" to fall back
        // to the theme name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Shuffle on tints the current icon with the active colour; off or unknown puts back the
     * shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Picks the icon and tint for the repeat mode. ONE_TRACK uses the repeat-one icon; ALL_TRACKS
     * uses the plain icon in the active colour; OFF uses the plain icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the local playlist, the indicator
     * and the preferences file. The toast appears only for a non-empty message, so the menu path
     * passes null to stay quiet.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_AUDIO_ACTIVITY, MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, reshuffling on
     * SHUFFLE, then updates the indicator, the preferences file and the optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffle, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
            {
                // When hasSameOrder reports that the service's queue already matches the freshly
                // shuffled local one, it is not shuffled again, so both lists keep one order.
                boolean sameQueue = false;
                if (playlist != null)
                {
                    sameQueue = audioServicePlaylist.hasSameOrder(playlist);
                }
                if (!sameQueue)
                {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffle);
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_AUDIO_ACTIVITY, MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, shuffle.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * One Toast object is reused, so rapid toggles replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * the playlist is this one. The buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playing = isPlaying && isPlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons are wired to okListener, which tells them apart by whichButton. Back or an
        // outside tap goes to cancelListener.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Completes a metadata fetch. The task and pending item are cleared right away, so a late
     * cancel of the progress dialog finds no task. The dialog swap is posted to uiHandler, so it
     * runs on the main thread whichever thread called the listener.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // System line separator used to join the title and stream status lines.
                    String lineBreak = System.getProperty("line.separator");
                    // The empty result is compared by reference with what TrackMetadata.empty()
                    // returns. Only real metadata fills the stream status block, and artist, album
                    // and year are cleared in both cases.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        // Compute the track info to be shown to the user
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = audioItem.title + lineBreak + lineBreak + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }
                        // The stream block has five lines: online or offline status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate. With a
                        // song title, the dialog title becomes the item title, two line breaks,
                        // then the song.
                        String statusText = metadata.online != 0
                                            ? getString(R.string.metadata_status_online)
                                            : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = statusText + lineBreak +
                                             getString(R.string.metadata_current_listeners,
                                                       metadata.currentListeners, metadata.uniqueListeners) + lineBreak +
                                             getString(R.string.metadata_peak_listeners,
                                                       metadata.peakListeners) + lineBreak +
                                             getString(R.string.metadata_max_listeners,
                                                       metadata.maxListeners) + lineBreak +
                                             getString(R.string.metadata_bitrate,
                                                       metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // These fields are always cleared, so onPrepareDialog hides the artist, album
                    // and year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // Show the track info to the user
                    trackInfoScrollY = 0;
                    // The scroll is reset and the flag set before showDialog, because
                    // onPrepareDialog shows contents only while showingTrackInfo is true and
                    // restores trackInfoScrollY.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Sets the active colour from the argument, or from the toolbar theme's primary colour when it
     * is -1. The inactive colour is derived from the active one and both are painted on the
     * controls. If the toolbar theme attribute resolves to 0, -1 leaves the previous active colour
     * and the inactive colour equals it.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTV = (TextView) findViewById(R.id.track_title);
        if (trackTitleTV != null)
        {
            trackTitleTV.setTextColor(activeColor);
        }
        TextView currentTimeTV = (TextView) findViewById(R.id.time_current);
        if (currentTimeTV != null)
        {
            currentTimeTV.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton =
            (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTV = (TextView) findViewById(R.id.time_total);
        if (totalTimeTV != null)
        {
            totalTimeTV.setTextColor(activeColor);
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service. If the service plays a different
     * list that does not match, it is left untouched. If the list matches, the service's current
     * track is carried over to the new playlist, along with its playback state.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // Update the service's playlist to match the current state of playback
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // The index fix-up is skipped when the service's playlist equals the local one;
                // only the playback state is copied then.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // Make sure that the current index is still correct
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted unless it is -1 or points at an item other
                    // than the one playing. Then the playing item is searched in the new list,
                    // first by item and then by URL. For example, an item at old index 3 that is
                    // now at 5 gives 5; a missing item stays -1 and the index is left alone.
                    if (currentTrack == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                                             audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1)
                            {
                                currentTrack = newPlaylist.indexOfUri(currentItem.url);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack))
                    {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new playlist takes on the service's playback state, so the list shows
                // whether its track is playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Event prefix made by lowercasing "Audio" and adding "_event", which gives "audio_event".
     */
    private static String getEventPrefix()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Selects the row in the local playlist, then, when the adapter has the item and the service
     * exists, hands the playlist to the service and starts playback at that index. Nothing is
     * played if the adapter has no item there or the service is not available yet.
     */
    private void playTrack(int position)
    {
        // Select the track to be played
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // Try to start service playback
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(position) : null;
        if (track != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            String action = audioService.getPlayAction();
            Intent intent =
                new Intent(action, null, this,
                           audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);
            // Nulling the title view makes the next updateSeekBar take the new now-playing text
            // from the service.
            trackTitleView = null;

            // Bind as well so that onServiceConnected() gets called once the service has connected
            if (!serviceBound)
            {
                // When not yet bound, the same play intent is used to bind, so onServiceConnected
                // runs and reconciles the playlist once the connection is made.
                serviceStarting = true;
                bindService(intent, playlistConnection, BIND_AUTO_CREATE);
            }
            else
            {
                // Show the play / pause buttons
                updateSeekBar();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (RINGTONE_SET.equals(action))
            {
            }
            else if (RINGTONE_ERROR.equals(action))
            {
            }
        }
    }

    /**
     * Continues the playlist manager's asynchronous work. Load and expand replace the local
     * playlist, sync it to the service and redraw; a missing saved playlist triggers an expand; an
     * expand error hides the progress item.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (PLAYLIST_LOADED.equals(action))
            {
                // Worked out against the old playlist before it is replaced. It is false without a
                // service, or when the service holds a playlist that does not match. A service
                // with no playlist counts as playing this list.
                boolean playingThisList = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    playingThisList = false;
                }

                // The stored modes override whatever the loaded file carried, so the user's latest
                // choice wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio163074_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved back through the manager straight after being
                    // shown.
                    savePlaylist();
                    // When the service was on this list, it is given the new instance so both
                    // sides share one object.
                    if (playingThisList)
                    {
                        // Update the audio service's playlist to reflect the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refreshes the controls against the new list and steadies the time label if
                    // the service is paused on it.
                    updateSeekBar();

                    if (audioService != null && isPlayingPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        stopBlinking();
                    }
                }
            }
            else if (PLAYLIST_NOT_LOADED.equals(action))
            {
                // Expand and save the playlist if it wasn't loaded
                expandPlaylist();
            }
            else if (PLAYLIST_EXPANDED.equals(action))
            {
                // Same handover as PLAYLIST_LOADED, except the playlist is not saved here, because
                // expandPlaylist asked the manager to save after expanding. The refresh progress
                // item is hidden at the end.
                boolean playingThisList = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    playingThisList = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio163074_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingThisList)
                    {
                        // Update the audio service's playlist to match the refreshed playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshItem();
            }
            else if (PLAYLIST_SAVED.equals(action))
            {
            }
            else if (PLAYLIST_ERROR.equals(action))
            {
                // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING changes the
                // UI, by ending the refresh progress.
                String stateName = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
                if (stateName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            // Remove the progress bar item
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates. Every broadcast is ignored unless the service
     * plays this screen's playlist, so updates from another playlist never change this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingPlaylist())
            {
                if (AUDIO_STATE_CHANGED.equals(action))
                {
                    // Get the new state
                    String stateName = intent.getStringExtra(EXTRA_STATE);
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                    // Update the controls for that state
                    switch (AudioService.PlaybackState.valueOf(stateName))
                    {
                        case Preparing:
                            if (audioService != null)
                            {
                                // Always show the title after preparing and before playing
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Preparing shows pause and blinks the zeroed time label until
                            // playback starts.
                            updatePlayPauseButtons(true);
                            startBlinking();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // Stopped resets progress, shows play and clears the title. The title is
                        // kept only when it already shows the "no track" text.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            startBlinking();
                            // Clear now playing unless it is showing the "no track" text
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            startBlinking();
                            break;

                        // Paused is the only state that stops blinking; preparing, stopped and
                        // playing all blink the time label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            break;

                        default:
                            break;
                    }

                    // Redraw the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // The list is redrawn after every state change so the rows can show the new
                    // state.
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if (AUDIO_POSITION_CHANGED.equals(action))
                {
                    // Unpack the current seek position
                    if (seekBar != null)
                    {
                        // A missing position extra is read as 0.
                        int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if (AUDIO_NOW_PLAYING_TEXT_CHANGED.equals(action))
                {
                    String message = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);

                    // Empty or missing text becomes the "no track" string. Text that arrives while
                    // stopped is blanked, unless the title already reads "no track".
                    if (message != null && message.length() != 0)
                    {
                        // Clear the text while stopped unless the title shows the "no track" text
                        if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            // Blanking keeps a stale track name from showing after playback stops.
                            message = "";
                        }
                    }
                    else
                    {
                        // Handle empty track info
                        message = getString(R.string.no_track);
                    }

                    // Set now playing text from service
                    setTrackTitle(message);
                }
                else if (AUDIO_TRACK_CHANGED.equals(action))
                {
                }
                else if (AUDIO_ERROR.equals(action))
                {
                    // Get the error message
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A null message leaves the current title in place.
                    if (message != null)
                    {
                        // Show the error occurred
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache service's per-track states in line with reality in the background. It drops
     * the downloaded flag when the file is gone, starts queued prefetches, and sets each track's
     * status to match the service. onPostExecute redraws the list only if some state changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio163074 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            // Set whenever a cache entry is changed; onPostExecute uses it to decide whether to
            // redraw.
            boolean downloaded_any = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // When cache cleanup is off, cachedFileExists is never consulted and every entry
                // marked downloaded is reset.
                boolean cleanup_enabled = CacheSettings.isCacheEnabled();
                boolean prefetch_enabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // Get the current track.
                    boolean playing_this = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current track is
                    // AudioItem.empty(), so no row matches it.
                    AudioItem currentTrack = playing_this ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Loop through the playlist and update its status if necessary.
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each pass so onStop's cancel ends it early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.url;
                            boolean same_track = audioItem.matches(currentTrack);

                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem item = activity.audioCacheService.getItem(uri);

                                // Reset downloaded entries whose file is not available
                                if (item.downloaded && !(cleanup_enabled && activity.cachedFileExists(uri)))
                                {
                                    // A downloaded entry is reset when cleanup is disabled or its
                                    // file no longer exists.
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    downloaded_any = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued entries are prefetched only when auto-download is on, and
                                // only for cacheable, non-live items.
                                if (prefetch_enabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Start prefetching queued cacheable tracks
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(audioItem.url,
                                                                            false,
                                                                            false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                          state == CacheItem.CacheState.STREAMING) &&
                                         (!playing_this || !same_track))
                                {
                                    // Don't leave the status saying "playing" or "streaming"
                                    // unless that track is in fact playing.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    // An entry left as playing or streaming is set to stopped
                                    // unless it is the service's current track on this playlist.
                                    downloaded_any = true;
                                }
                            }
                            // The service's current track takes streaming or playing while the
                            // service plays, or paused while it is paused. A stopped service
                            // leaves its status untouched.
                            if (playing_this && same_track)
                            {
                                // Update status to reflect what audio service is doing.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        downloaded_any = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        downloaded_any = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    downloaded_any = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the downloaded state is checked
                    int count = activity.playlist.size();
                    // Without a service no playback status can be known, so only the downloaded
                    // check runs.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.url;
                            if (activity.audioCacheService.contains(uri) &&
                                activity.audioCacheService.getItem(uri).downloaded &&
                                !(cleanup_enabled && activity.cachedFileExists(uri)))
                            {
                                activity.audioCacheService.setDownloaded(uri, false);
                                downloaded_any = true;
                            }
                        }
                    }
                }
            }
            return downloaded_any;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only when the task was not cancelled and changed at least one entry.
         */
        @Override
        protected final void onPostExecute(Boolean downloadedAny)
        {
            // Update the list.
            if (!isCancelled() && downloadedAny && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
