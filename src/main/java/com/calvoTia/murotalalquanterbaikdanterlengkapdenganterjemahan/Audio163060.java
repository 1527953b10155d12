/*
 * Drives an audio playlist screen: tracks shown in a RecyclerView play through a bound
 * AudioService, whose state is mirrored in a seek bar, time labels, play and pause buttons and
 * shuffle and repeat indicators. The playlist is either built at once from resource arrays or
 * loaded and expanded by the Audio163060_PlaylistManager service, whose broadcasts
 * PlaylistManagerReceiver turns into a new playlist shared with the audio service. onStart binds
 * the service and registers three receivers, and onStop undoes both; audioService is assigned on
 * connection and kept until onDestroy. Context menu actions pass through permission flows held in
 * pendingRequestCode and pendingRingtoneType, and background metadata tasks feed a track info
 * dialog.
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
 * The activity passes itself to PlaylistAdapter in refreshList as the item click listener and the
 * context menu listener, so row taps arrive in onItemClick and long presses in
 * onCreateContextMenu.
 */
public class Audio163060 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Gates all control setup in onCreate, onToolbarSwatchReady and applyThemeColors. It is
     * private and nothing in this class assigns it after its initializer, so those blocks always
     * run here.
     */
    private static boolean sEnabled = true;

    /**
     * One checker shared by every instance; isParentReachable asks it about the "material" parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means not yet read; onCreate fills it from ThemeHelper.getThemeId, and the share actions
     * pass it to ThemeHelper.getThemeName for the fallback label when a track gives no
     * description.
     */
    int accentIndex = -1;
    /**
     * Holds the context menu group (1 ringtone, 2 notification, 3 alarm) while a settings or
     * storage permission flow is in progress, or -1 when none is. It is saved and restored with
     * the instance state so the flow survives recreation.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name this carries the playlist index of the chosen track, copied from the menu
     * item id in onContextItemSelected; -1 means no request. onActivityResult resumes a flow only
     * when both pending fields differ from -1.
     */
    private int pendingRingtoneType = -1;
    // Private members
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Both colors keep this default until applyThemeColors runs at the end of onCreate; themeColor
     * marks active controls and secondaryColor inactive shuffle and repeat indicators.
     */
    private int themeColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Last primary swatch color; it is used as the background of the music controls.
     */
    private int toolbarColor;
    // Audio service connection
    private AudioService audioService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so a second onStart
     * does not bind again; onStop unbinds when either flag is set.
     */
    private boolean serviceBindRequested = false;
    /**
     * A non-null receiver means it is registered; onStop unregisters it and sets it to null so the
     * next onStart registers a fresh one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    // Listeners
    private CacheHandle cacheListener;
    private SetRingtoneReceiver setRingtoneReceiver;
    // Playlist manager
    private PlaylistManagerReceiver playlistManagerReceiver;
    // UI elements
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    // Timers
    private boolean blinkVisible = false;
    /**
     * Runs while playback is paused: the time label alternates between visible and invisible on
     * each tick. blinkVisible starts false, so the first tick hides the label and the next shows
     * it. Callers that stop the timer set the label visible themselves so it is never left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Toggle the current time view to make it blink
            if (currentTimeView != null) {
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
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity, the main thread; background task callbacks use it to touch dialogs and views.
     */
    private final Handler uiHandler = new Handler();
    // Display rotation at creation
    private int lastDisplayRotation = -1;
    /**
     * Seek bar refresh loop: each run reads the service position and, only while the service
     * reports playing, schedules itself again one second later, so pausing or stopping ends the
     * loop without an explicit cancel. updateSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position; the label then reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    // A list for the tracks
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps the refresh item; true whenever the playlist is expandable,
     * and carried across recreation in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Records that refresh progress was asked for before the menu item existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean progressWhenReady;
    // Track information fields
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URL of the last live stream whose metadata came back empty. isNewErrorHtml compares against
     * it so the same stream is not fetched again; it is volatile because it may be read from a
     * task thread.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up; it is parcelled
     * into the saved state so the fetch can restart after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo once a result is shown.
     */
    TrackInfoTask trackInfoTask;
    // Play the first track once the service and the playlist are ready
    private boolean pendingPlaylistRestore;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheStatusTask cacheCheckTask;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and set to null again when the
     * refresh item is removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the track resource arrays need expanding by the playlist manager rather than being
     * built directly; it decides whether onCreate loads, onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    // Preferences
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareShowAsAction = true;

    // Toast feedback
    private Toast toast = null;
    // Track info view
    private View trackInfoView;

    // Private event handlers
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder is expected to be a ServiceBinder; the cast fails for any other binder
            // type.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;

            // The service is now reachable, so the seek bar can be enabled and the time labels
            // filled if it is playing this playlist.
            updateSeekBar();
            // onStop stops the blinking, so a reconnection while this playlist is paused starts it
            // again.
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciles the two playlists: a non-empty service list that matches this one
            // replaces the activity's object so both share one current index and state; an empty
            // or missing service list receives this one; a non-empty service list for another
            // playlist is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // Whenever the service is given this playlist, here and in playTrackAt,
                        // startIndex goes back to 0 and auto play is turned off.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter may still be null here if refreshList has not run yet, hence
                        // the check.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();

                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // With no playlist in the service yet, this activity's list becomes the
                    // service's list.
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Starts the first track once both the service and the playlist exist, then clears
                // the flag so it happens only once.
                if (pendingPlaylistRestore) {
                    playTrackAt(0);
                    pendingPlaylistRestore = false;
                }
            }

            // The indicators read the modes from preferences, which outrank the playlist's own
            // fields in getShuffleMode and getRepeatMode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // On connection the cache service is stored and asked to load its records from the
            // named file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.requestLoad("Audio163060_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The cache listener is dropped with the connection.
            cacheListener = null;
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Tells the base activity not to apply its own window color handling for this screen.
        return false;
    }

    /**
     * Runs before the activity becomes visible: reads the play mode, binds to the audio service
     * once and registers the three receivers, all undone in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get player type preference
        playerType = PodcastPreferences.getPlayMode(this);

        // Bind to the streaming service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // Explicit intent for AudioService carrying the START action; the player type extra is
            // 0.
            Intent audioServiceIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected
            // arrives later on the main thread.
            this.bindService(audioServiceIntent, playlistServiceConnection, BIND_AUTO_CREATE);
        }

        // Register receiver for broadcasts from the audio service
        if (audioServiceReceiver == null) {
            // One receiver covers all five service broadcasts; AudioServiceReceiver tells them
            // apart by action.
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

        // Register receiver for broadcasts from the ringtone service
        if (setRingtoneReceiver == null) {
            // Receives the result or error broadcast from SetRingtoneService after setAsRingtone
            // starts it.
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register receiver for broadcasts from the playlist manager
        if (playlistManagerReceiver == null) {
            // Receives every outcome of the playlist manager's load, save and expand requests made
            // by loadPlaylist, savePlaylist and expandPlaylist.
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163060.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163060.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163060.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, filter);
            }
        }

        // The service is usually not connected yet here, so this normally disables the seek bar
        // until onServiceConnected calls it again.
        updateSeekBar();
    }

    /**
     * Background pass that reconciles cache records with files on disk and with the service's
     * playback state, returning a Boolean saying whether the track list must be redrawn;
     * onPostExecute does the redraw on the main thread. The activity field must be assigned before
     * execute, since doInBackground dereferences it.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio163060 activity;

        @Override
        protected final Object doInBackground(Object[] unusedParams) {
            boolean refreshList = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both cache settings are read once per pass and applied to every item.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean shouldAutoQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Update cache status based on audio service Status

                    // First check to see if this playlist is current
                    boolean currentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Iterate through the playlist, checking if the file has been cached
                    int count = activity.playlist.size();

                    // The loop checks isCancelled each step so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            // The track URL is the cache key throughout.
                            String key = item.url;

                            // Check if this is the current item
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.audioCacheService.contains(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                // If the cached file is not available, clear the downloaded flag
                                if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFilePresent(key))) {
                                    activity.audioCacheService.setDownloaded(key, false);

                                    refreshList = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto download on, queued items are started, except live
                                // streams and items that are not cacheable.
                                if (shouldAutoQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Stop items that are no longer the current track
                                    if (!currentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        refreshList = true;
                                    }
                                }
                            }

                            // Update this file's playing/paused status
                            if (currentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        refreshList = true;
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        refreshList = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Just check to see if the cache file still exists
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.url;

                            if (activity.audioCacheService.contains(key)
                                    && activity.audioCacheService.getItem(key).downloaded
                                    && !(storageAvailable && activity.isCachedFilePresent(key))) {
                                activity.audioCacheService.setDownloaded(key, false);

                                refreshList = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }

            // Boxed because the raw AsyncTask returns Object; onPostExecute casts it back.
            return new Boolean(refreshList);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshList = (Boolean) result;

            // A cancelled task skips the redraw so a stopped activity does not touch its list.
            if (!this.isCancelled()) {
                if (refreshList) {
                    if (activity.trackList != null) {
                        RecyclerView.Adapter adapter = activity.trackList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Private methods
    private boolean isCachedFilePresent(String key) {
        return audioCacheService != null && key != null && key.length() > 0
                && new File(audioCacheService.getFilePath(key)).exists();
    }

    /**
     * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, returns false. Used to hide and refuse the ringtone option.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * From Android M on, changing system sounds needs the user's grant on the system settings
     * screen; canWrite reports whether it was given.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Permission is granted at install time prior to M. No need to do
            // anything.
            return true;
        }

        return Settings.System.canWrite(this);
    }

    /**
     * True when both exist and the service's playlist matches this one; most UI updates and
     * service commands are gated on it so another playlist's playback does not drive this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.matches(servicePlaylist)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stores the first fully visible row, the playback state name and the current index in this
     * activity's private preferences. NO_POSITION, as with an empty list or only partly visible
     * rows, is saved as 0. Nothing is saved when there is no layout manager.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION) {
                scrollPosition = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    // Store list scroll position and the player state
                    editor.putInt("listIndex", scrollPosition);
                    if (playlist != null) {
                        Playlist playlistToSave = playlist;
                        editor.putString("playerState", playlistToSave.playbackState.name());
                        editor.putInt("currentTrack", playlistToSave.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The saved preference wins over the playlist and the service. valueOf throws
     * IllegalArgumentException for a name that is not a RepeatMode constant; setRepeatMode only
     * stores name() of a constant, and a missing key gives OFF, so the fallback chain below is
     * reached only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;

        // First, check to see if the repeat mode was saved
        SharedPreferences prefs = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // If we didn't fetch a repeat mode, try to get it from this activity's
        // Playlist object first,
        // then from the Audio service
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Same rules as getRepeatMode: a missing key gives SEQUENTIAL, and the playlist and service
     * are consulted only when prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;

        // First, check to see if the shuffle mode was saved
        SharedPreferences prefs = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // If we didn't fetch a shuffle mode, try to get it from this activity's
        // Playlist object first,
        // then from the Audio service
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent managerIntent = new Intent(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163060.PlaylistManager.action.LOAD",
                null, this, Audio163060_PlaylistManager.class);
        managerIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163060_playlist.json");
        managerIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(managerIntent);
    }

    /**
     * The intent carries only the file name, so the playlist is handed over through the manager's
     * static current playlist first; that assignment must come before startService so the manager
     * sees this playlist.
     */
    private void savePlaylist() {
        Intent managerIntent = new Intent(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163060.PlaylistManager.action.SAVE",
                null, this, Audio163060_PlaylistManager.class);
        managerIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163060_playlist.json");

        Audio163060_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Builds a fallback playlist with the same id, modes and class name onCreate uses, stores it
     * as the manager's current playlist, then asks the manager to expand the resource arrays and
     * save the result. The reply arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the
     * refresh action shows progress meanwhile.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163060.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio163060_PlaylistManager.class);

        // Create a playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio163060/playlist_593566_417767_163060";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();

        // Set initial playlist for fallback
        Audio163060_PlaylistManager.setCurrentPlaylist(expander.build());

        managerIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.array.Audio163060_track_files);
        managerIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.array.Audio163060_track_titles);
        managerIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.array.Audio163060_track_descriptions);
        managerIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.array.Audio163060_track_types);
        managerIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163060_playlist.json");
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        managerIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(managerIntent);

        // If the menu is not built yet this only sets progressWhenReady.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, restores the
     * saved scroll row, and starts the first track if a restore is pending. Does nothing while
     * trackList is null.
     */
    private void refreshList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                // The activity is passed three times, once for each listener role the adapter
                // needs, with the row layout for this screen.
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.layout.audio_list_row_audio163060));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();

                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // Restore scroll position from the last time we viewed this list
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Reads the row savePlaylistState stored; 0 when nothing was saved.
                int scrollIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollIndex);
                }
            }

            // Start the first track if that was requested
            if (pendingPlaylistRestore && playlist != null && audioService != null) {
                // First check to see if this playlist is already playing
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlayingCurrentPlaylist = playlist.matches(servicePlaylist);

                // Starts only when the service is stopped, or paused on a different playlist; a
                // paused track of this same playlist is not restarted from the top.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    // Start playing at the first track
                    playTrackAt(0);
                }

                // Cleared whether or not playback started, so the restore is tried once.
                pendingPlaylistRestore = false;
            }
        }
    }

    /**
     * The three view setters look their view up lazily because onStop and playTrackAt clear the
     * cached references; a missing view makes the call a no-op.
     */
    private void setCurrentTime(String currentTimeText) {
        // Find the view if we don't have a reference
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTime(String totalTimeText) {
        // Find the view if we don't have a reference
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so onSaveInstanceState and the Stopped
        // handler still see the last title.
        statusText = title;

        // Find the view if we don't have a reference
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Null or empty messages are ignored. The first call creates the toast with empty text; later
     * calls only change its text and show it again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Reuse a single toast so messages replace each other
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
     * Applies the mode to the service and this playlist, updates the indicator, then persists it
     * under REPEAT_MODE; since getRepeatMode reads the preference first, the stored value is what
     * later reads return. A null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toast) {
        // Set the service's repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        // Set this activity's playlist's repeat mode
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        updateRepeatIndicator(repeat);

        // Save the setting in app preferences
        SharedPreferences prefs = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the mode on this playlist (shuffling it when the mode is SHUFFLE), then on the
     * service's playlist, updates the indicator and persists the mode under PLAYLIST_MODE. Turning
     * shuffle off only sets the mode field; no reordering call is made here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffle, String toast) {
        // First set the activity playlist's mode
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Then set the service's playlist's mode if it's playing
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;

            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                // If they share the same order, do not shuffle again.
                boolean shuffleNeeded = true;
                // When the service holds the same list object as the activity, it was already
                // shuffled above; the order check keeps it from being shuffled a second time.
                if (playlist != null) {
                    shuffleNeeded = !servicePlaylist.hasSameOrder(playlist);
                }

                if (shuffleNeeded) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffle);

        // Save the setting in app preferences
        SharedPreferences prefs = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    @Override
    public final void onItemClick(int playlistPosition) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (playlistPosition >= 0) {
            playTrackAt(playlistPosition);

            // Analytics event name and label; nothing is sent
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds share text from an item. Example: title "T", album "A", no artist and year "Y" give
     * "T (A, Y)"; with a public URL, a space and the URI follow. Without a title, the URI alone is
     * used. A non-empty result goes through the listening_to format; a null item or one with
     * neither title nor URI gives "".
     */
    private String describeItem(AudioItem audioItem) {
        // Build the description
        String description = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                // A null part counts the same as an empty one.
                boolean hasAlbum = album != null ? album.length() > 0 : false;
                boolean hasArtist = artist != null ? artist.length() > 0 : false;
                boolean hasYear = year != null ? year.length() > 0 : false;

                if (hasAlbum || hasArtist || hasYear) {
                    String albumInfo = title + " (";
                    if (hasAlbum) {
                        albumInfo += album;

                        if (hasArtist) {
                            albumInfo += ", " + artist;
                        }

                        if (hasYear) {
                            albumInfo += ", " + year;
                        }
                    } else if (hasArtist) {
                        albumInfo += artist;

                        if (hasYear) {
                            albumInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        albumInfo += year;
                    }

                    albumInfo += ")";

                    title = albumInfo;
                }

                // The URL is appended only for remote items.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += audioItem.url;
                }

                description = title;
            } else {
                // Use the url
                String url = audioItem.url;

                if (url != null && url.length() > 0) {
                    title = audioItem.url;

                    description = title;
                }
            }
        }

        // Only a non-empty text is wrapped in the listening_to format; an empty one stays "" so
        // callers can detect it and use their own fallback.
        if (description.length() > 0) {
            description = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.listening_to, description);
        }
        return description;
    }

    /**
     * Lower-cases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        // Get the event name
        String eventName = "Audio".toLowerCase();

        return eventName + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display labels; any other value throws
     * IllegalArgumentException. Every caller in this class passes one of the three constants.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String ringtoneTypeLabel = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeLabel = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeLabel = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeLabel = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeLabel;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for the ringtone type only, the device has telephony; each
     * failure shows a long toast naming the reason. Otherwise SetRingtoneService gets the item,
     * the playlist folder and the type, and reports back to SetRingtoneReceiver.
     */
    private void setAsRingtone(int playlistPosition, int ringtoneType) {
        // First check if external storage is available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;

                // Get the selected item
                if (playlist.isValidIndex(playlistPosition)) {
                    audioItem = playlist.getItem(playlistPosition);
                }

                if (audioItem != null) {
                    // Live streams have no file to copy, so they are refused for every sound type.
                    if (audioItem.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this, getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // Try to set the selected item as the ringtone
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(ringtoneIntent);
                    }
                } else {
                    // Show a toast to notify the user
                    Toast toast = Toast.makeText(this, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                // Show a toast to notify the user
                Toast toast = Toast.makeText(this, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            // Show a toast to notify the user
            Toast toast = Toast.makeText(this, getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Moves this playlist's cursor, then, when the adapter has an item at the position and the
     * service exists, hands the playlist to the service and sends a play intent with the track
     * index. trackList must be non-null since its adapter is read without a check. Without the
     * service only the cursor moves.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Get item at the position
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(position);
        }

        if (item != null) {
            // Set the AudioService's playlist
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
                        position);
                startService(serviceIntent);

                // Flag the track title view to be looked up again
                trackTitleView = null;

                // Send the intent to bind the AudioService
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(serviceIntent, playlistServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Handles the transport buttons and the two mode indicators, all of which onCreate wires to
     * this listener.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.play) {
                // Tell the audio service to play
                if (audioService != null) {
                    // Play hands this playlist to the service each time, so pressing it switches
                    // the service over from any other playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Resumes at this playlist's cursor, or track 0 when there is no playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    // Analytics event name and label; nothing is sent
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.pause) {
                if (audioService != null) {
                    // Tell the audio service to pause
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.stop) {
                if (audioService != null) {
                    // Tell the audio service to stop
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.prev) {
                // When the service plays this playlist, the press goes to the service; otherwise
                // only the local cursor moves and the list is redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    // Tell the audio service to play the prev track
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        // The list is redrawn so the row marked as current follows the cursor.
                        playlist.previous();

                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (viewId == com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    // Tell the audio service to play the next track
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (viewId == com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.indicator_shuffle) {
                // Two states: SEQUENTIAL turns shuffle on and anything else turns it off, each
                // with a confirming toast.
                Playlist.ShuffleMode set = getShuffleMode();

                // Toggle the mode
                if (set == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.audio_shuffle_is_off));
                }
            } else if (viewId == com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                final Playlist.RepeatMode repeatMode = getRepeatMode();

                // Toggle the mode
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * track info) and its item id carries the playlist index, which onContextItemSelected reads
     * back. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; a null item just gets a generic
                // header.
                menu.add(6, index, 0, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.audio_context_menu_title);
            }

            // The ringtone entry is also hidden on devices without telephony, matching the refusal
            // in setAsRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, index, 0, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, index, 0, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The menu item id is the playlist index and the group id the action. Groups without a case go
     * straight to the base class; every listed group reports handled even when its checks stop it
     * from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;

        int index = menuItem.getItemId();

        if (index != -1) {
            switch (menuItem.getGroupId()) {
                // Sound options first need permission to write system settings; if granted, the
                // storage permission flow starts, otherwise the settings request is made first and
                // resumed from onActivityResult. The playlist index travels as the second
                // argument.
                case 1: {
                    // Ringtone option
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }

                    break;
                }

                case 2: {
                    // Notification sound option
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }

                    break;
                }

                case 3: {
                    // Alarm sound option
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }

                    break;
                }

                // Shares the item's description, or the app label in the listening_to format when
                // the item yields none.
                case 4: {
                    // Share option
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                String description = describeItem(audioItem);
                                if (description.length() == 0) {
                                    // Fall back on the app label
                                    String label = ThemeHelper.getThemeName(this, accentIndex);
                                    description = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.listening_to, label);
                                }

                                // Share the description
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                            } else {
                                // Show a toast to notify the user
                                Toast toast = Toast.makeText(this,
                                        com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            // Show a toast to notify the user
                            Toast toast = Toast.makeText(this, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                }

                // Records the item and shows the progress dialog; onPrepareDialog for id 3 starts
                // the fetch that later opens the info dialog.
                case 6: {
                    // Get track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            item.type.isLiveStream();

                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }

                    break;
                }

                // Queues a download with the third flag true; when no cache service is connected,
                // the service is started with a DOWNLOAD intent and AUTOPLAY true instead. Live
                // streams and non-cacheable items are skipped.
                case 11: {
                    // Pre queue
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.url, false, true);
                                } else {
                                    // Create the service if it isn't created yet
                                    Intent selectIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                    selectIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", item.url);
                                    selectIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);

                                    startService(selectIntent);
                                }

                                // Analytics event name and label; nothing is sent
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }

                    break;
                }

                // Same as the pre-queue case but with the flag false and AUTOPLAY false.
                case 12: {
                    // Queue
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.url, false, false);
                                } else {
                                    // Create the service if it isn't created yet
                                    Intent selectIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                    selectIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", item.url);
                                    selectIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);

                                    startService(selectIntent);
                                }
                            }
                        }
                    }

                    break;
                }

                // Cancelling needs a connected cache service; without one nothing happens.
                case 13: {
                    // Dequeue
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem item = playlist.getItem(index);

                            if (item != null) {
                                audioCacheService.cancelDownload(item.url);
                            }
                        }
                    }

                    break;
                }

                case 14: {
                    // Context menu play
                    playTrackAt(index);

                    // Analytics event name and label; nothing is sent
                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                case 15: {
                    // Context menu download
                    playTrackAt(index);

                    // Analytics event name and label; nothing is sent
                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing.
                case 16: {
                    // Context menu pause
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();

                        boolean currentPlaylist = playlist.matches(servicePlaylist);

                        if (currentPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }

                case 17: {
                    // Context menu stop
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();

                        boolean currentPlaylist = playlist.matches(servicePlaylist);

                        if (currentPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(serviceIntent);
                        }
                    }

                    break;
                }

                // For the current track the service seeks to 0 and the cached progress is reset;
                // for any other track only the cached progress is reset, which needs the cache
                // service. The list is redrawn only when something was cleared.
                case 18: {
                    // Reset progress
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();

                        boolean currentPlaylist = playlist.matches(servicePlaylist);

                        boolean clearedPosition = false;

                        if (currentPlaylist && playlist.isCurrentIndex(index)) {
                            // Stop playback and clear the position
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }

                            clearedPosition = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);

                            clearedPosition = true;
                        }

                        if (clearedPosition) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached copy, directly through the connected cache service or by
                // starting it with a DELETE intent.
                case 19: {
                    // Delete item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.url);
                            } else {
                                // Create the service if it isn't created yet
                                Intent selectIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                selectIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                startService(selectIntent);
                            }
                        }
                    }
                    break;
                }

                default: {
                    // Returns at once, so handled is not set for groups this class does not know.
                    return super.onContextItemSelected(menuItem);
                }
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the inactive color; SHUFFLE only
     * recolors whatever icon is shown with the theme color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.indicator_shuffle);

        if (shuffleView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                            com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                            com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the plain repeat icon and marks
     * it with the theme color, which the last setColorFilter call sets.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.indicator_repeat);

        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(
                            ThemeUtils.getAttrColor(this, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.attr.colorPrimary));
                    repeatView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Builds the controls, restores saved state and then sets up the playlist in one of three
     * ways: wait for a manager already busy, ask it to load a saved expandable playlist, or build
     * a fixed playlist from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.Audio163060_activity_title);

        if (sEnabled) {
            // Bind button handlers and customize the UI
            ViewStub stubControls = (ViewStub) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.music_controls);
            if (stubControls != null) {
                stubControls.setLayoutResource(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.layout.music_controls);
                // NO_ID leaves the inflated view with the id from its own layout.
                stubControls.setInflatedId(View.NO_ID);
                View musicControls = stubControls.inflate();
                if (musicControls == null) {
                    stubControls.setVisibility(View.GONE);
                }
            }

            if (playButton == null) {
                playButton = (ImageButton) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.play);
            }
            if (playButton != null) {
                playButton.setOnClickListener(this);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setOnClickListener(this);
            }

            ImageButton prevButton = (ImageButton) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.prev);
            if (prevButton != null) {
                prevButton.setOnClickListener(this);
            }

            ImageButton nextButton = (ImageButton) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.next);
            if (nextButton != null) {
                nextButton.setOnClickListener(this);
            }

            ImageButton shuffleIndicator = (ImageButton) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.indicator_shuffle);
            if (shuffleIndicator != null) {
                shuffleIndicator.setOnClickListener(this);
            }

            ImageButton repeatIndicator = (ImageButton) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.indicator_repeat);
            if (repeatIndicator != null) {
                repeatIndicator.setOnClickListener(this);
            }

            // Set up list view items
            trackList = (RecyclerView) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.recycler);
            trackList.setHasFixedSize(true);

            layoutManager = new LinearLayoutManager(this);
            trackList.setLayoutManager(layoutManager);
        }

        // Initialize the label index used for sharing
        if (accentIndex == -1) {
            accentIndex = ThemeHelper.getThemeId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // The key matches the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // The fetch or dialog is being restored if an item was mid-fetch or the dialog was
            // showing.
            restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Re-applies the saved title so it survives rotation before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Load playlist
        pendingPlaylistRestore = false;

        // While the manager is already loading or expanding, nothing is built here. playlist then stays
        // null until a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast assigns one.
        if (Audio163060_PlaylistManager.isLoading(this)) {
            // On a fresh start the expandable flag is computed here; on recreation it came from
            // the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.array.Audio163060_track_types,
                            com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.array.Audio163060_track_files);

                // An expandable playlist needs an action to refresh it
                needRefreshAction = playlistExpandable;
            }

            // Show progress while the playlist manager is expanding
            if (Audio163060_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.array.Audio163060_track_types,
                    com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.array.Audio163060_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Try to load the playlist manually first, then fall back on expanding in the Playlist Manager
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Create a playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio163060/playlist_593566_417767_163060";
                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this,
                        com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.array.Audio163060_track_files,
                        com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.array.Audio163060_track_titles,
                        com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.array.Audio163060_track_descriptions,
                        com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.array.Audio163060_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.className = this.getClass().getName();
                playlist = loadedExpander.build();

                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastDisplayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colors from the toolbar theme attribute.
        applyThemeColors(-1);
    }

    /**
     * One listener serves both buttons and tells them apart by the button argument; the cancel
     * listener handles the back key or a tap outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Saves the pending request and asks the user to open the system screen for modifying
     * settings. OK starts that screen with request code 50, handled in onActivityResult; Cancel or
     * dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        // Save the request information
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        // Ask the user to allow this app to modify system settings
        DialogInterface.OnClickListener permissionDialogListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int buttonPressed) {
                switch (buttonPressed) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent writeSettings = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page for this app in particular.
                        writeSettings.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                        startActivityForResult(writeSettings, 50);
                        break;
                    }

                    default: {
                        // Reset the permission request
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener permissionCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Reset the permission request
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.write_settings_permission_request), permissionDialogListener, permissionCancelListener);
    }

    /**
     * Records the request, then asks for the storage permission if it is missing, either after a
     * rationale dialog or directly, using the group code 1 to 3 as the request code so
     * onRequestPermissionsResult can pick the sound type. With the permission already held it sets
     * the sound at once; the second argument is passed on as the playlist position.
     */
    private void handleStoragePermission(int requestCode, int ringtoneType) {
        // Save the request code
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        // On Marshmallow and later, we have to handle permissions
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If we should give explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener permissionDialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int buttonPressed) {
                        switch (buttonPressed) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The rationale path reads the saved pendingRequestCode, since the
                                // dialog answers after this method has returned.
                                ActivityCompat.requestPermissions(Audio163060.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }

                            default: {
                                // Reset the permission request
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener permissionCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Reset the permission request
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), permissionDialogListener, permissionCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We already have permission
            switch (requestCode) {
                case 1: {
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }

            // Reset the permission request
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen started by
        // requestWriteSettingsPermission; the result code is not used, canWriteSettings decides
        // instead. A grant resumes the saved request; a refusal drops it.
        if (requestCode == 50) {
            // Returning from the write settings screen
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    handleStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Managed dialogs: showDialog creates each id once and reuses it until removeDialog, and
     * onPrepareDialog runs before every showing. Id 2 is the track info view and id 3 the
     * indeterminate progress shown while fetching.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                // Create alert dialog for track info
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo so the dialog is not restored after
                // recreation.
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Flag the track info as dismissed
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Flag the track info as canceled
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            }

            case 3: {
                // Create a progress dialog to get track info
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress stops the fetch and removes the dialog so the next
                // request creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel the task and remove the dialog
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);

                break;
            }
        }

        return dialog;
    }

    /**
     * For id 2 it copies the saved fields into the view; for id 3 it starts the metadata fetch for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled unless the dialog is flagged as showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView titleView = (TextView) trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.track_has_no_title));
                    }
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.artist_text);
                // Each optional section (artist, album, year, stream status, description) is shown
                // only when its text is non-empty; otherwise its heading, divider and text are
                // GONE so no empty block remains.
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

                // Album
                View albumHeading = trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.album_text);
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

                // Year
                View yearHeading = trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.year_text);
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

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.shoutcast_text);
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

                // Description
                View descriptionHeading = trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.description_text);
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

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.scrollview);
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
        } else if (id == 3) {
            final AudioItem trackItem = pendingTrackItem;

            if (trackItem != null) {
                // For a live stream the fetch runs only when its URL differs from lastBadHtml; a
                // stream already known to give no metadata is shown at once with empty metadata.
                if (trackItem.type.isLiveStream()) {
                    if (isNewErrorHtml(trackItem.url)) {
                        pendingTrackItem = trackItem;

                        // Fetch the stream metadata
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata trackMetadata) {
                                showTrackInfo(trackItem, trackMetadata);
                            }
                        });
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.url});
                    } else {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;

                    // The file's tags are read but not used; the dialog gets the item's own fields
                    // and no stream metadata.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // The file's tags are not shown: the dialog gets no stream metadata.
                            showTrackInfo(trackItem, TrackMetadata.empty());
                        }
                    };

                    // The asset path joins folder and file name when the folder is non-empty, e.g.
                    // folder "audio" and url "a.mp3" give "audio/a.mp3". openFd throws IOException
                    // for a missing asset or one that cannot be opened as a descriptor; the dialog
                    // is then shown without metadata.
                    if (trackItem.isAsset()) {
                        // Read the metadata from the bundled asset
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = trackItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (uiHandler != null) {
                                // Posted rather than called directly so the dialog changes happen
                                // after the current showDialog call returns.
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Read the metadata from the remote file
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.url});
                    }
                }
            } else if (uiHandler != null) {
                // No item to fetch: the progress dialog is removed on the next loop pass, after
                // the current show completes.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing to show; dismiss the progress modal
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Inflates the menu, shows share as an always-visible action or removes it, keeps the refresh
     * item only when the playlist needs it and replays deferred refresh progress, then lets the
     * base class finish with its three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.menu.audio_list_options_menu, menu);

        // Show the share action in the toolbar
        if (shareShowAsAction) {
            MenuItem shareMenuItem = menu.findItem(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.share);
        }

        // Add refresh action
        if (needRefreshAction) {
            // showRefreshAction and hideRefreshAction work through this reference.
            refreshMenuItem = menu.findItem(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.refresh);

            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names come from the activity_000_classes array resource.
        return getResources().getStringArray(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = "";

        // Localized screen title from resources.
        title = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.Audio163060_activity_title);

        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Cancels any metadata fetch and drops references; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stop tasks
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Clear references
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Shuffle choices do not set handled and so also reach the base class; repeat choices apply
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        switch (id) {
            case com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.goto_current_track: {
                // This item always shows the no-current-track toast.
                Toast toast = Toast.makeText(this, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();

                handled = true;
                break;
            }

            case com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.stop: {
                if (audioService != null) {
                    // Tell the audio service to stop
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }

                handled = true;
                break;
            }

            case com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.refresh: {
                // The scroll position and cursor are saved before the playlist is replaced by the
                // expansion.
                savePlaylistState();
                expandPlaylist();

                // Analytics event name and label; nothing is sent
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // Prefers the service's now-playing text, skipped when it equals the no_track string,
            // plus the URL for a remote item; without a service track it describes this playlist's
            // current item. An empty result falls back on the app label.
            case com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.share: {
                String shareMessage = "";

                // Get the current track title
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.no_track))) {
                            shareMessage = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }

                        shareMessage += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareMessage = describeItem(audioItem);
                }

                if (shareMessage.length() == 0) {
                    // Fall back on the app label
                    String label = ThemeHelper.getThemeName(this, accentIndex);
                    shareMessage = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.listening_to, label);
                }

                // Share the description
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);

                handled = true;
                break;
            }

            default: {
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll position and cursor on every pause, including before rotation.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Only expandable playlists are checked. An EXPANDED status expands again; a SAVED status
     * reloads if the save is under 24 × 60 × 60 × 1000 = 86,400,000 ms old. Any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Check the status of the playlist manager.
            PlaylistStatus playlistStatus = Audio163060_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is less than a day old
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Codes 1 to 3 map to ringtone, notification and alarm, with pendingRingtoneType supplying the
     * playlist index. A denied or cancelled request (empty results) sets nothing, and the pending
     * fields are cleared in every case afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, try to save the ringtone
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, try to save the notification sound
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, try to save the alarm sound
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Reset the permission request
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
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
        // Marks that this instance is being retained for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back, so the permission flow, the track info dialog or fetch,
     * the refresh state and the title survive recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
        savedInstanceState.putInt("PendingRingtoneType", pendingRingtoneType);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is captured only while the dialog shows; otherwise the last
        // stored value is saved.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache pass, unbinds, stops the blinking, unregisters the receivers, drops cached views
     * and collapses the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio163060_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancel the cache check
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Unbind the streaming service
        if (serviceBound || serviceBindRequested) {
            unbindService(playlistServiceConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }
        // onServiceConnected starts the blinking again when paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
            // The label is made visible so a stop mid-blink does not leave it hidden.
            if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
        }

        // Unregister the receivers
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

        // Clear view references
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Expands the refresh item's action view to show progress; before the menu exists it only sets
     * progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the progress and clears the deferred flag, so progress requested before the menu
     * existed is not replayed.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * A primary color of -1 means no swatch: the controls keep their background. The accent is
     * always passed to applyThemeColors, which treats -1 as a request to read the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            if (sEnabled) {
                LinearLayout musicControls = (LinearLayout) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.music_controls);
                if (musicControls != null) {
                    musicControls.setBackgroundColor(toolbarColor);
                }
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * With accentColor -1 the theme color comes from the toolbar_theme attribute, and stays
     * unchanged if that attribute is absent (resource id 0). The secondary color is the inactive
     * variant derived from that theme, or the theme color itself without one. Buttons and time
     * labels take the theme color, the two indicators the secondary color.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            // If we did not specify custom colors, look for the theme attribute
            int themeIndex = ThemeUtils.getAttrResourceId(this, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.attr.toolbar_theme);
            if (themeIndex != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeIndex));
            }
        } else {
            themeColor = accentColor;
        }

        // Choose secondary color based on highlight color
        secondaryColor = themeColor;
        int themeIndex = ThemeUtils.getAttrResourceId(this, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.attr.toolbar_theme);
        if (themeIndex != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeIndex), themeColor);
        }

        if (sEnabled) {
            // Set the button and indicator colors
            ImageView buttonView = (ImageView) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.play);
            if (buttonView != null) {
                buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
            }

            buttonView = (ImageView) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.pause);
            if (buttonView != null) {
                buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
            }

            TextView textView = (TextView) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.track_title);
            if (textView != null) {
                textView.setTextColor(themeColor);
            }

            textView = (TextView) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.time_current);
            if (textView != null) {
                textView.setTextColor(themeColor);
            }

            buttonView = (ImageView) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.prev);
            if (buttonView != null) {
                buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
            }
            buttonView = (ImageView) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.next);
            if (buttonView != null) {
                buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
            }

            buttonView = (ImageView) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.indicator_shuffle);
            if (buttonView != null) {
                buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
            buttonView = (ImageView) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.indicator_repeat);
            if (buttonView != null) {
                buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }

            textView = (TextView) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.time_total);
            if (textView != null) {
                textView.setTextColor(themeColor);
            }
        }
    }

    /**
     * Looks up the seek bar again and enables it only while the service plays this playlist. With
     * a track loaded it sets max to the duration, fills both time labels (-1 shows "0:00") and
     * starts the progress loop if playing; it then attaches the drag listener and syncs the play
     * and pause buttons.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.seekbar);

        if (this.seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is fetched only when the cached view reference was cleared, as
                    // after onStop or playTrackAt.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalMilliseconds = audioService.getDuration();
                    if (totalMilliseconds != -1) {
                        setTotalTime(TimeFormatter.format(totalMilliseconds));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Start the progress updater
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Add a listener to handle seekbar drags
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; programmatic setProgress calls from the progress
                        // loop and receivers also trigger this callback with fromUser false, and
                        // must not be fed back into seekTo.
                        if (fromUser) {
                            // If the user dragged the bar, change the position
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    // The service is moved only when it plays this playlist, but
                                    // the label follows the drag either way.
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

                // Update the play/pause button
                boolean playing = audioService.isPlaying();

                updatePlayPauseButtons(playing);
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible; a playing service counts as playing only when it
     * plays this playlist, otherwise the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlayingCurrentPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.play);
        }

        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Null gives false; otherwise true when the URL differs from lastBadHtml, e.g. lastBadHtml
     * null and url "x" gives true, so the first request for any stream fetches.
     */
    private boolean isNewErrorHtml(String html) {
        boolean differentError = html != null ? !(html.equals(lastBadHtml)) : false;
        return differentError;
    }

    /**
     * Called from task callbacks that may run off the main thread, so it clears the task state and
     * posts the UI work: remove the progress dialog, fill the fields and show the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        pendingTrackItem = null;
        trackInfoTask = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // Look for Shoutcast metadata
                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                        // Without metadata only the item title is shown and the stream section
                        // stays empty.
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");

                        if (trackMetadata.getSongTitle().length() > 0) {
                            // With a song title the text becomes the item title, two line
                            // separators, then the song title.
                            trackInfoTitle = audioItem.title + newLine + newLine + trackMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A nonzero online field selects the online label; the five lines below
                        // form the stream status section.
                        String stateLabel = trackMetadata.online != 0 ? getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.metadata_status_online) : getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.metadata_status_offline);
                        String listenersText = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners);
                        String peakListenersText = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.metadata_peak_listeners, trackMetadata.peakListeners);
                        String maxListenersText = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.metadata_max_listeners, trackMetadata.maxListeners);
                        String bitrateText = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.metadata_bitrate, trackMetadata.bitrate);
                        trackInfoShoutcast = stateLabel + newLine
                                + listenersText + newLine
                                + peakListenersText + newLine
                                + maxListenersText + newLine
                                + bitrateText;
                    }

                    // Artist, album and year are always blanked here, so those sections stay
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    showDialog(2);

                    // A live stream that returned no metadata is remembered so isNewErrorHtml
                    // skips fetching it again.
                    if (audioItem.type.isLiveStream() && (trackMetadata == null || trackMetadata == TrackMetadata.empty())) {
                        lastBadHtml = audioItem.url;
                    }
                }
            });
        }
    }

    // Hands a playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Callers assign the loaded list to playlist first, so the equality check compares the
        // service's list with the loaded list itself and skips the index transfer when they are
        // equal.
        if (audioService != null && loadedPlaylist != null) {
            // Get the service's playlist
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null) {

                // When the service's list is another object than the loaded one but the same
                // playlist, the playing position is carried across. A service playing a different
                // playlist is left alone by the return below.
                if (!audioServicePlaylist.equals(playlist)) {
                    // Only sync with the playlist the service is playing
                    if (!audioServicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }

                    // Keeps the service's index when its item there is the playing item; otherwise
                    // finds the playing item in the loaded list, first by item and then by URL,
                    // e.g. a track moved from index 3 to 5 is found at 5.
                    int trackToPlay = audioServicePlaylist.getCurrentIndex();

                    if (trackToPlay == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(trackToPlay), audioService.getCurrentItem())) {
                        // Try to restore the current track index
                        AudioItem playingItem = audioService.getCurrentItem();

                        if (playingItem != null) {
                            trackToPlay = loadedPlaylist.indexOf(playingItem);

                            // If that didn't work, try to match the item's uri
                            if (trackToPlay == -1) {
                                trackToPlay = loadedPlaylist.indexOfUri(playingItem.url);
                            }
                        } else {
                            trackToPlay = -1;
                        }
                    }

                    // If we have a valid item that we restored, set the current position
                    if (loadedPlaylist.isValidIndex(trackToPlay)) {
                        loadedPlaylist.setCurrentIndex(trackToPlay);
                    }
                }

                // The loaded list takes over the service's playback state before replacing the
                // service's list.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Set the service's playlist
            audioService.setPlaylist(loadedPlaylist);

            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED drives
     * the buttons, blinking, seek bar and title; POSITION_CHANGED moves the seek bar;
     * NOW_PLAYING_TEXT_CHANGED and ERROR update the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Read action information
            String actionText = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(actionText)) {
                    // Get the state and state text
                    String stateText = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    // valueOf needs the exact name of a PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                    switch (state) {
                        // While preparing the pause button shows, blinking stops and the bar
                        // restarts at zero.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();

                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // Clear the seek bar
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            break;
                        }

                        case Playing: {
                            // updateSeekBar refreshes the duration and restarts the one-second
                            // progress loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();

                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            break;
                        }

                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                // Paused playback is signalled by the blinking time label.
                                blinkTimer.start();
                            }

                            break;
                        }

                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();

                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // The title is cleared unless it already shows the no_track text.
                            if (statusText != null) {
                                if (!statusText.equals(getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }

                            break;
                        }

                        default: {
                            break;
                        }
                    }

                    // Update current list item to show working/playing/paused/stopped indicator
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(actionText)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionText)) {
                    String nowPlayingText = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");

                    // Empty text is shown as the no_track string; text arriving while the service
                    // is stopped clears the title unless it already reads no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.no_track);
                    } else if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.R.string.no_track))) {
                        // The service is stopped, so clear the status text
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(actionText)) {
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(actionText)) {
                    String errorText = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Read action information
            String actionText = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(actionText)) {
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(actionText)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the playlist manager's replies into a new playlist: LOADED and EXPANDED install the
     * manager's current playlist, NOT_LOADED falls back on expanding, and an ERROR_EXPANDING
     * status ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Read action information
            String actionText = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163060.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionText)) {
                // Give the service the new playlist if it had none or was playing this one
                boolean resumePlaying = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist) : false;

                // Save some state from this activity's playlist
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // The list is handed over through the manager's static field, not the intent.
                Playlist loadedPlaylist = Audio163060_PlaylistManager.getCurrentPlaylist();

                // Set the activity's playlist
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    // Refresh the list adapter
                    refreshList();

                    // Update the shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saves the loaded list back through the manager.
                    savePlaylist();

                    if (resumePlaying) {
                        // Set the service's playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The seek bar and blinking are refreshed against the new list.
                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionText)) {
                // Expand the playlist since the saved version was not found or was too old
                expandPlaylist();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163060.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionText)) {

                // Give the service the new playlist if it had none or was playing this one
                boolean resumePlaying = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist) : false;

                // Save some state from this activity's playlist
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio163060_PlaylistManager.getCurrentPlaylist();

                // Set the activity's playlist
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    // Refresh the list adapter
                    refreshList();

                    // Update the shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (resumePlaying) {
                        // Set the service's playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Update the action bar to hide the refresh indicator
                hideRefreshAction();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163060.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionText)) {
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163060.PlaylistManager.broadcast.ERROR".equals(actionText)) {

                // Get the playlist manager status
                String statusName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");

                // A missing status is ignored; only ERROR_EXPANDING acts, by ending the progress.
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            // Update the action bar to hide the refresh indicator
                            hideRefreshAction();

                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

}
