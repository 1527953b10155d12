/*
 * Drives one playlist screen. onCreate gets the list from Audio163087_PlaylistManager by loading
 * or expanding it, or builds it from resource arrays, and PlaylistManagerReceiver installs what
 * the manager broadcasts back. onStart binds AudioService through playerConnection and registers
 * the receivers that onStop removes, and service broadcasts then update the seek bar, buttons and
 * title. Track info runs from context group 6 through progress dialog 3, whose onPrepareDialog
 * starts a metadata task, to info dialog 2 filled from the track fields. Ringtone requests go
 * through write settings and storage permission steps, with the type and row kept in
 * pendingRingtoneType and pendingTrackIndex.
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
 * Screen for one fixed playlist of audio tracks. Playback runs in AudioService, which can be
 * holding a different playlist, so most controls check isPlayingCurrentPlaylist before they act on
 * the service. The list comes from Audio163087_PlaylistManager, either loaded from JSON or
 * expanded from the resource arrays, or it is built directly from those arrays when it cannot be
 * expanded.
 */
public class Audio163087 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Actions SetRingtoneReceiver is registered for in onStart, with CATEGORY_DEFAULT. The names
     * sit under the SetRingtoneService namespace, and setAsRingtone is the method that starts that
     * service with the item, the playlist folder and the ringtone type.
     */
    public static final String ACTION_RINGTONE_SET = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_RINGTONE_ERROR = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR";
    /**
     * Broadcasts from Audio163087_PlaylistManager; onStart registers all five for
     * PlaylistManagerReceiver. LOADED and EXPANDED install the manager's current list, and
     * NOT_LOADED starts an expand from the resource arrays. ERROR with an ERROR_EXPANDING status
     * ends the refresh progress, and SAVED triggers nothing in the receiver.
     */
    public static final String PLAYLIST_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163087.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163087.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163087.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_ERROR = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163087.PlaylistManager.broadcast.ERROR";
    /**
     * Also read by savePlaylistState and refreshTrackList. The first fully visible row is stored
     * under listIndex on pause or refresh, and the list scrolls back to it when the adapter is set
     * or updated.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Looked up lazily with findViewById and cached. updatePlayPauseButtons makes one visible and
     * the other GONE, so the pair acts as a single toggle.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Cached title view. playTrackAt and onStop set it back to null, and updateSeekBar takes null
     * as the signal to pull the now playing text from the service again through setTrackTitle,
     * which caches the view again.
     */
    private TextView trackTitleView;
    /**
     * Filled only when playerConnection connects and cleared in onDestroy. The bind is
     * asynchronous, so the field is still null for a while after onStart, and controls and
     * receivers check it for null before use.
     */
    private AudioService audioService;
    /**
     * serviceStarting marks a bind that has been asked for. onStart binds only when neither flag
     * is set, and onStop unbinds and clears both when either is set, so unbindService follows a
     * bindService call.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * The list shown by this screen. It may be a separate object from the service's list even when
     * the two match, which is why isPlayingCurrentPlaylist and the receivers compare with matches
     * instead of identity.
     */
    private Playlist playlist;
    /**
     * When true, the next service connection starts track 0. refreshTrackList also starts track 0
     * if the service is stopped, or paused on another list. Both paths set the flag back to false,
     * and onCreate starts it at false.
     */
    private boolean refreshPending;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Visibility the blink runnable applies to the current time view on its next tick. It is
     * flipped after each tick, so ticks alternate between showing and hiding the time.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, which is the main thread. Metadata callbacks
     * post dialog work through it, so removeDialog and showDialog run there.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Records a refresh progress request made while refreshMenuItem was still null.
     * onCreateOptionsMenu replays it once the item exists, hideRefreshAction clears it, and it is
     * saved as StartProgressWhenActionReady.
     */
    private boolean progressWhenReady;
    /**
     * Null until the options menu is built, and whenever the refresh item has been removed.
     * showRefreshAction and hideRefreshAction act on it only when it is present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Keeps the refresh item in the options menu. Only lists that the resource arrays mark as
     * expandable set it, and it is saved as NeedRefreshAction.
     */
    private boolean needRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and set back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * One toast reused by showToast. Each message calls setText and show on the same instance, so
     * quick shuffle and repeat taps update one toast instead of building new ones.
     */
    private Toast toast = null;
    /**
     * Set from cacheConnection. While cacheService is null, the download and delete menu actions
     * send intents to AudioCacheService instead of calling it, and stop download and progress
     * reset skip the cache step.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheHandle cacheLoader;
    /**
     * Cancelled and set to null in onStop, so a running sync ends when the screen stops.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True while info dialog 2 should be showing, and onPrepareDialog fills that dialog only while
     * it is set. It is saved as ShowingTrackInfo, and after recreation it makes onCreate load the
     * list with a max age of 0.
     */
    boolean trackInfoShown;
    /**
     * Whether Playlist.isExpandable says the resource arrays need expanding by the manager. It
     * decides whether onCreate loads or builds the list, and whether onStop saves and onRestart
     * reloads. Saved as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its views and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched. The context menu sets it before showDialog(3). It is
     * cleared when the fetch ends, when the asset cannot be opened, when dialog 3 is cancelled and
     * in onDestroy. Saved as GettingTrackInfo and read back in onCreate.
     */
    AudioItem pendingTrackItem;
    /**
     * Vertical offset of the info dialog's scroll view. onSaveInstanceState reads it from the
     * view, onPrepareDialog posts a scrollTo with it once the description is set, and new info
     * resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing so it can be saved as
     * StatusText. The service receiver compares it with the no_track string before blanking the
     * title.
     */
    private String statusText;
    /**
     * Fields shown by dialog 2, saved and restored under the TrackInfo keys. onPrepareDialog hides
     * a field's heading, line and text when the value is null or empty, and trackComment fills the
     * shoutcast views.
     */
    String trackTitle, trackAlbum, trackArtist,
            trackYear, trackComment, trackDescription;
    /**
     * Tints for active controls and for inactive shuffle and repeat indicators. Both start at the
     * same fixed value and are replaced in applyToolbarTheme.
     */
    private int toolbarColor = -536870913;
    private int accentColor = -536870913;
    /**
     * The running metadata task, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it with cancel(true), which may interrupt it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The url isNewHtml compares with. A live stream whose url equals it gets an empty metadata
     * result instead of a new fetch. It is saved as LastBad7Html, so the rule holds across
     * recreation.
     */
    volatile String metadataErrorMessage;
    /**
     * Last swatch from onToolbarSwatchReady, used as the background of the music controls.
     */
    private int statusBarColor;
    /**
     * -1 until onCreate reads the theme id from ThemeHelper. The share actions use the matching
     * theme name as their fallback text.
     */
    int themeIndex = -1;
    private static boolean first = true;
    /**
     * A ringtone request waiting on a permission: the context group (1 ringtone, 2 notification, 3
     * alarm) and the row. -1 means none. The two are set and reset together, and saved, so a
     * permission or settings result can still finish the request after recreation.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Switches for context menu groups 1 to 4 and for the share action. All start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Static, so one checker serves all instances. isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Rotation of the default display, read once in onCreate. It stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder carries a reference to the service. Reads and playlist handover go
            // straight to the object, while play, pause, stop and skip are still sent as intents
            // through startService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // Reconnecting to a paused service that plays this list restarts the blinking time.
            // Without this the time would stay steady until the next state broadcast.
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that matches ours replaces our object, so both sides
                // share one current index and play state, and the adapter is pointed at it. An
                // empty or missing service list is given ours instead. A non-empty list that does
                // not match stays with the service untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh that waited for the connection now starts the first track.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // getShuffleMode and getRepeatMode read preferences first, so the indicators show the
            // stored modes even if the service holds other values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Once bound, the cache service is asked to load this screen's own cache file,
            // Audio163087_cache.dat.
            cacheService.requestLoad("Audio163087_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the connection also drops the loader handle.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // Toggles the current time text on and off while playback is paused.
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the five service actions registered in onStart. TRACK_CHANGED is among them but
     * leads to no change here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Every broadcast is ignored unless the service plays a list that matches this
            // screen's. Playback started from another screen therefore does not move this seek
            // bar, these buttons or this title.
            if (isPlayingCurrentPlaylist()) {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");

                    // Enum.valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException if the STATE extra is missing.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        // Playing refreshes the seek bar, which restarts the one second progress
                        // updater. It then shows pause and stops the blink with the time left
                        // visible.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkHandler != null) {
                                if (currentTimeView != null) {
                                    blinkHandler.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                            break;
                        case Stopped:
                            // seekBar can be null here because onStop clears it, so it is looked
                            // up again before being reset to 0.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkHandler != null) {
                                if (currentTimeView != null) {
                                    blinkHandler.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // The title is blanked only if it is not already the no_track text, so
                            // a no_track message stays on screen after the stop.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            // Preparing shows the text of the track being prepared and shows
                            // pause. It also resets bar and time to zero until the first position
                            // update arrives.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkHandler != null) {
                                if (currentTimeView != null) {
                                    blinkHandler.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }

                    // Each state change redraws the rows so they can reflect the new state.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when absent. It goes to both the bar
                        // and the time text, and the bar's max was set from the service duration
                        // in updateSeekBar.
                        final int position = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes no_track. Otherwise, while the service is
                    // stopped and the title shown is something other than no_track, the text is
                    // replaced by empty, so a stopped player shows no track name.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)
                        && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
                    // Only ERROR reaches this branch. Its message, when present, takes the title
                    // line.
                    String errorMessage = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Reacts to the manager's broadcasts. LOADED and EXPANDED share the same install steps, but
     * only LOADED saves again, and only EXPANDED ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (PLAYLIST_LOADED.equals(action)) {
                // Taken before the swap. It is true when the service has no list, or one that
                // matches the old list, meaning the service is following this screen and should
                // take the new list.
                boolean isServicePlaylistSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Modes come from preferences before the swap and are written onto the loaded
                // list, so the saved JSON cannot bring back older shuffle or repeat settings.
                final Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio163087_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the LOADED path saves at once, and savePlaylist also publishes this
                    // list through setCurrentPlaylist.
                    savePlaylist();

                    // A service that followed this screen gets the new list outright, even when
                    // syncServicePlaylist returned early.
                    if (isServicePlaylistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkHandler != null) {
                                    blinkHandler.start();
                                }
                            }
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // With nothing to load, the list is expanded from the resource arrays instead. The
                // expand answers with PLAYLIST_EXPANDED or an error status.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {
                boolean isServicePlaylistSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio163087_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isServicePlaylistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh progress ends even when the manager has no current list.
                hideRefreshAction();
            } else if (!PLAYLIST_SAVED.equals(action) && PLAYLIST_ERROR.equals(action)) {
                // The STATUS extra names a PlaylistStatus constant, and valueOf throws if it names
                // none. Only ERROR_EXPANDING has an effect: it ends the progress that
                // expandPlaylist showed.
                final String statusStr = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

    /**
     * Hands a freshly loaded or expanded playlist to the audio service while keeping the track the
     * service is on. Nothing happens when audioService or loadedPlaylist is null. If the service
     * already holds a list that is neither this object nor a match for the loaded one, the method
     * returns early and the service keeps its own list. With no service list at all, the loaded
     * list is simply installed. Callers assign playlist to the loaded list first, so equals
     * compares against that same object.
     */
    private void syncServicePlaylist(final Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // equals and matches are different tests. The current index is carried over only
                // when the service list is a different object that still matches the loaded one.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // update current index to match service index
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service list's index is kept only if it points at the service's current
                    // item. Otherwise the item is looked up in the loaded list with indexOf, then
                    // by url. Example: a service index of -1 with the current item at row 6 of the
                    // loaded list gives 6.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = loadedPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentTrack.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index that is still -1 or out of range leaves the loaded list's own index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded list takes the service's play state, so savePlaylistState stores what
                // the service is doing.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            // Every path in this class that hands a playlist to the service also resets
            // startIndex to 0 right after.
            audioService.startIndex = 0;
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrackAt(index);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int index) {
        // Each menu item's id is the row index and its group the action, the pair
        // onContextItemSelected reads back. Track info is added only when the row has an item, and
        // ringtone also needs phone hardware. An invalid index or a missing list gives an empty
        // menu.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // group 6: track info
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneHardware()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio163087_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Uses matches instead of identity, so a list reloaded from JSON still counts as the one the
     * service plays. Returns false while the service is not bound or no list exists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
     * returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as phone hardware. Only PHONE_TYPE_NONE counts as none,
     * which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneHardware() {
        final TelephonyManager manager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before the menu exists the request is parked in progressWhenReady, and onCreateOptionsMenu
     * calls this method again once refreshMenuItem is found.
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
     * The parked request is always cleared, so a later menu build does not show progress for a
     * refresh that already ended.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Brings cache records in line with files on disk and with the player's current track, in the
     * background. owner must be set before execute. doInBackground returns true when any record
     * changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio163087 owner;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean result = false;

            // Without a playlist or a bound cache service nothing is checked and the result stays
            // false.
            if (owner.playlist != null && owner.cacheService != null) {
                // Both settings are read once per run, so a change made during the sync applies to
                // the next run.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // playingSong is AudioItem.empty() when the service plays another list, and
                    // playlistIsPlayer also gates the later status changes for the current song.
                    final boolean playlistIsPlayer = owner.playlist.matches(owner.audioService.getPlaylist());
                    final AudioItem playingSong = playlistIsPlayer ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, count = owner.playlist.size();
                         i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.url;
                            // Whether a row matches the playing song decides the STOPPED reset and
                            // the state copy below.
                            final boolean isPlayerSong = item.matches(playingSong);

                            if (owner.cacheService.contains(uri)) {
                                final CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // A record marked downloaded is reset to not downloaded when its
                                // file is missing, and also whenever caching is disabled, since
                                // fileExists then stays false.
                                if (cacheItem.downloaded) {
                                    final boolean fileExists = cacheEnabled && (owner.cacheService != null &&
                                            uri != null && uri.length() > 0 &&
                                            new File(owner.cacheService.getFilePath(uri)).exists());
                                    if (!fileExists) {
                                        owner.cacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued items that are cacheable and not
                                // live are started. A record still in PLAYING or STREAMING that is
                                // not the player's current song is set to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        // download(url, false, false) is the same call context
                                        // group 12 makes, so no autoplay follows.
                                        owner.cacheService.download(item.url, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playlistIsPlayer || !isPlayerSong) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current song's record then follows the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused. Any other state leaves
                            // the record unchanged.
                            if (playlistIsPlayer && isPlayerSong) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound only the downloaded flags are checked.
                    for (int i = 0, count = owner.playlist.size();
                         i < count && !isCancelled(); i++) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.url;
                            if (owner.cacheService.contains(uri)) {
                                final CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    final boolean fileExists = cacheEnabled && (owner.cacheService != null &&
                                            uri != null && uri.length() > 0 &&
                                            new File(owner.cacheService.getFilePath(uri)).exists());
                                    if (!fileExists) {
                                        owner.cacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Returned boxed so onPostExecute can cast it back to Boolean.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // A cancelled task, or one that changed nothing, skips the redraw.
            if (!isCancelled() && (Boolean)result && owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds share text for a track: the title, then artist, album and year in brackets, then the
     * URI when it is shareable. For example, title "T", artist "Ar" and year "Y" give "T (Ar, Y)",
     * and title "T", album "Al" and year "Y" give "T (Al, Y)". An item without a title uses its
     * URI alone. A null item, or one with no title and no URI, gives an empty label. The label is
     * passed through the listening_to format string unless it is empty.
     */
    private String formatTrackLabel(final AudioItem item) {
        String label;

        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                // Example: title "T", artist "Ar", album "Al" and year "Y" give "T (Ar, Al, Y)".
                // With only a title, no brackets are added.
                if (hasArtist || hasAlbum || hasYear) {
                    String text = label + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    label = text + ")";
                }

                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + item.url;
                }
            } else {
                final String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    label = item.url;
                } else {
                    label = "";
                }
            }
        } else {
            label = "";
        }

        // The listening_to format is applied here, so callers share the result as it is.
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * Stored in this activity's private preferences: the first fully visible row, and the list's
     * play state and current index. commit writes synchronously, so the values are stored by the
     * time onPause returns.
     */
    private void savePlaylistState() {
        final LinearLayoutManager layoutManager = this.layoutManager;
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example with an empty list, and is stored as 0
            // so refreshTrackList scrolls to the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // The play state is stored by enum name, and the index as it stands, which
                        // is -1 when there is no current track.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to read the saved JSON list if it is no older than maxAgeMillis. onCreate
     * passes 0 when track info was showing or being fetched, and 86400000 (24 hours) otherwise.
     * The answer arrives as a broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163087.PlaylistManager.action.LOAD", null, this, Audio163087_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163087_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The list is published through setCurrentPlaylist before the SAVE intent, since the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163087.PlaylistManager.action.SAVE", null, this, Audio163087_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163087_playlist.json");
        Audio163087_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager's current list is first set to one the expander builds from this screen's id,
     * modes and class name. The intent then passes the four resource arrays and the file name and
     * asks for a save after expanding. The progress shows until the receiver hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163087.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio163087_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio163087/playlist_593566_417767_163087";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio163087_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163087_track_files);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163087_track_titles);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163087_track_descriptions);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163087_track_types);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163087_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The adapter is created once and after that only given the current list. The list then
     * scrolls to the saved listIndex.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio163087);
                recyclerView.setAdapter(adapter);
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // The saved row defaults to 0, the top, until a pause or refresh has stored one.
                final int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A waiting refresh starts track 0 when the service is stopped, or paused on another
            // list. A playing service, or one paused on this list, keeps its track.
            if (refreshPending && playlist != null && audioService != null) {
                final boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * The list's index moves first so the handover carries it. With no service bound nothing is
     * played.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter supplies the item, and a null item plays nothing.
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The index travels as TRACK_INDEX; the handover above has already set the list.
                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping the cached view makes the next updateSeekBar pull the new now playing
                // text.
                trackTitleView = null;

                // Without a connection the play intent is reused to bind, and the connection
                // callback finishes the setup.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * The REPEAT_MODE preference wins, with OFF as its default, so the fallbacks below run only
     * when the preferences object is null. valueOf throws if the stored name is not a constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        final SharedPreferences preferences = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            result = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }

        return result;
    }

    /**
     * Same order as getRepeatMode: the PLAYLIST_MODE preference with SEQUENTIAL as default, then
     * the list, the service and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        final SharedPreferences preferences = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            result = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return result;
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "",  Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers map group numbers to types first.
     */
    private String getRingtoneTypeName(final int type) {
        String result;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * Checks in order: external storage mounted, a playlist, an item at a valid index, not a live
     * stream, and phone hardware when the type is ringtone. Each failure shows its own long toast.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(final int index, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {

            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    final Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
                        final Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                final Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                toast.show();
            }

            } else {
                final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            final Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    // The request code is the context menu group: 1 ringtone, 2 notification, 3 alarm.
    private void requestRingtonePermission(final int requestCode, final int index) {
        // Stored first, so the rationale dialog and the permission result can finish the request.
        pendingRingtoneType = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // OK and Cancel share this listener, so anything other than OK
                                // drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio163087.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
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
                            public final void onCancel(final DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission already held the group maps straight to a RingtoneManager type,
            // and the pending pair is cleared because nothing is left to wait for.
            switch (requestCode) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Opens the system screen for this package's write settings access with request code 50.
     * onActivityResult checks the grant and moves on to the storage permission step.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the settings entry of this app alone.
                                writeSettingsIntent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                                startActivityForResult(writeSettingsIntent, 50);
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
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * OK and Cancel use one listener, told apart by its which argument; cancelling the dialog goes
     * to cancelListener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * statusText is updated even if the view cannot be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(final String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The time views are looked up once and cached; onStop clears seekBar and trackTitleView but
     * not these.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * color -1 takes the primary color of the toolbar theme, and any other value is used as it is.
     * With no toolbar theme attribute, -1 keeps the previous toolbarColor, and accentColor becomes
     * equal to it.
     */
    private void applyToolbarTheme(final int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            toolbarColor = color;
        }

        // accentColor, the inactive shade from getInactiveColor, tints the shuffle and repeat
        // indicators; the other controls use toolbarColor.
        accentColor = toolbarColor;
        final int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), toolbarColor);
        }

        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarColor);
        }
        final TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(toolbarColor);
        }
        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(toolbarColor);
        }
    }

    /**
     * Our list is shuffled first. The service list is shuffled only if it does not already have
     * our order, so a list already in our order keeps it.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // servicePlaylist is null when the service is not bound or holds no list, and then only
        // our list changes.
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Stored as PLAYLIST_MODE, the key getShuffleMode reads first, so the choice outlives this
        // activity.
        final SharedPreferences preferences = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffle on keeps the current drawable and takes the toolbar color; shuffle off sets the
     * shuffle icon with the accent color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat reaches the service through setRepeatMode, while shuffle is set on the service's
     * list. The mode is then stored as REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences preferences = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK has its own icon. ALL_TRACKS and OFF share an icon and differ only by tint:
     * toolbar color for all, accent color for off.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * show means the player is running. Pause is shown only when the service also plays this list,
     * so playback from another screen leaves play visible here.
     */
    private void updatePlayPauseButtons(final boolean show) {
        final boolean forService = show && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (forService) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (forService) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reschedules itself on the seek bar every 1000 ms only while the service is playing, so the
     * polling ends on pause or stop.
     */
    private final Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int progress = audioService.getPosition();
                    // -1 means no position is known. The bar raises a negative progress to 0, and
                    // the text shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The bar is enabled only when the service plays this list. Its max is the service duration
     * and its progress the position, and -1 from either is shown as 0:00. The listener installed
     * here seeks the service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // With no track loaded the bar sits at 0 but stays enabled.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Polling starts only while playing, and the Playing state broadcast calls
                    // this method again to restart it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Each call installs a new listener that replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags, where fromUser is true, seek the service. The updater's own
                        // setProgress calls do not.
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
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * False for null, so a live item without a url goes straight to the empty metadata result.
     */
    private boolean isNewHtml(final String url) {
        return url != null && !url.equals(metadataErrorMessage);
    }

    /**
     * The stream metadata listener calls this, so the dialog work is posted to the main handler.
     * The method ends the request, closes the progress dialog (3) and opens the info dialog (2).
     * When metadata is present, the stream title goes under the track title and a listener and
     * bitrate summary is the comment. Artist, album and year are always blank.
     */
    void onTrackMetadataDownloaded(final AudioItem item, final TrackMetadata metadata) {
        // Cleared at once instead of in the posted work, so a cancel of dialog 3 before that work
        // runs finds no task.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // TrackMetadata.empty() is compared by reference, the same value
                    // onPrepareDialog passes when a url is skipped.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        final String newLine = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            trackTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // Five lines joined by the system line separator: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        trackComment = (metadata.online != 0 ? getString(R.string.metadata_status_online) :
                                                getString(R.string.metadata_status_offline)) + newLine +
                                                getString(R.string.metadata_current_listeners,
                                                        metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackComment = "";
                    }

                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShown = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Request 50 comes back from the write settings screen. If access is now granted and a request
     * is pending, it goes on to the storage permission step; otherwise the pending pair is
     * dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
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
     * The item id is the row index and the group is the action, as set by onCreateContextMenu. An
     * id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean result = false;

        final int index = item.getItemId();
        if (index != -1) {

            switch (item.getGroupId()) {
                case 6: // track info
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Dialog 3 is shown with the item held in pendingTrackItem, and
                            // onPrepareDialog then starts the fetch.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row, as a click does.
                case 14:
                    playTrackAt(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                // Ringtone, notification and alarm first need write settings access and then
                // storage permission. The group number goes through both steps as the request
                // code.
                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4: // share
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String trackText = formatTrackLabel(audioItem);
                                // A track with no label falls back to the listening_to text with
                                // the theme name.
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                final Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Both download groups need a cacheable item that is not a live stream. With the
                // cache service bound the call is direct. Otherwise an intent starts
                // AudioCacheService with the url and an autoplay flag, which is true here and
                // false for group 12.
                case 11: // download and play
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                final Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            } else {
                                final Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Stopping a download needs the bound cache service.
                case 13: // stop download
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String cacheUri = audioItem.url;
                            cacheService.cancelDownload(cacheUri);
                        }
                    }
                    break;
                // Pause and stop act only when the service plays this list and the row is the
                // list's current one; other rows do nothing.
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // The service seeks to 0 only for the current row of this list. The stored cache
                // progress is reset for any row while the cache service is bound, and the rows are
                // redrawn if either happened.
                case 18: // reset played position
                    if (audioService != null && playlist != null) {
                        boolean update = false;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            update = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                update = true;
                            }
                        }

                        if (update) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete removes the cached copy by url, either directly or through a DELETE
                // intent.
                case 19: // delete
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String cacheUri = audioItem.url;
                            if (cacheService != null) {
                                cacheService.deleteItem(cacheUri);
                            } else {
                                final Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", cacheUri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups return the superclass answer at once, skipping result = true.
                default:
                    return super.onContextItemSelected(item);
            }

            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio163087_activity_title);

        // The music controls come from a stub and are hidden if inflating returns no view.
        // View.NO_ID keeps the inflated layout's own id.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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

        ImageButton button = null;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in later methods, so the audio_main
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // setHasFixedSize tells the RecyclerView its size does not depend on the adapter's
        // contents, so list changes do not remeasure it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = ThemeHelper.getThemeId(this);
        }

        boolean retrieveInfo = false;

        // Restores info dialog state, status text, refresh flags and the pending ringtone request.
        // retrieveInfo becomes true when the info dialog was open or a fetch was running.
        if (savedInstanceState != null) {
            trackInfoShown = savedInstanceState.getBoolean("ShowingTrackInfo");
            metadataErrorMessage = savedInstanceState.getString("LastBad7Html");
            retrieveInfo = trackInfoShown;
            // A parcelled item under GettingTrackInfo means a fetch was running, and retrieveInfo
            // then forces a max age of 0 on the list load below.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                retrieveInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackComment = savedInstanceState.getString("TrackInfoComment");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These flags restore the options menu state: whether the refresh item exists and
            // whether its progress shows once the menu is built.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // A ringtone request that was waiting on a permission or settings result survives
            // recreation through these two keys.
            pendingRingtoneType = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }

        refreshPending = false;

        // A manager that is still loading or expanding is not asked to load again: its broadcast
        // brings the list. An expand that is still running shows the refresh progress.
        if (Audio163087_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                // On a first start with the manager busy, expandability is computed here; after
                // recreation the saved values are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio163087_track_types, R.array.Audio163087_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio163087_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // An expandable list is loaded from JSON. Otherwise the four resource arrays are built
            // into the list directly and shown at once, without the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio163087_track_types, R.array.Audio163087_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: a recreated activity that was showing track info loads with max age 0,
                // while a fresh start accepts a saved list up to 86400000 ms (24 hours) old.
                loadPlaylist(trackInfoShown || retrieveInfo ? 0L : 86400000L);
            } else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio163087/playlist_593566_417767_163087";
                final Playlist.PlaylistExpander builder = playlistExpander.fromResources(this, R.array.Audio163087_track_files, R.array.Audio163087_track_titles, R.array.Audio163087_track_descriptions,
                        R.array.Audio163087_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();

                refreshTrackList();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Rotation is read once at creation and kept in displayRotation.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's primary color; onToolbarSwatchReady can later apply a
        // swatch color.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info from the info fields, which onPrepareDialog fills in. Dialog
     * 3 is the spinner shown while metadata loads, and cancelling it cancels the task.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog result;

        switch (id) {
            case 2: // track info
                // The view is kept in trackInfoView so onPrepareDialog can refill it each time
                // dialog 2 is shown.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // Both ways of closing clear trackInfoShown, so the dialog is not
                        // reopened after recreation.
                        trackInfoShown = false;
                    }
                };

                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        trackInfoShown = false;
                    }
                };

                final AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setOnCancelListener(cancelListener);

                result = builder.create();
                break;
            case 3: // getting track info
                final ProgressDialog dialogWrapper = new ProgressDialog(this);
                result = dialogWrapper;
                dialogWrapper.setMessage(getString(R.string.getting_track_info));
                dialogWrapper.setIndeterminate(true);
                dialogWrapper.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling only has an effect while a task runs. It interrupts the task,
                        // ends the request and removes the dialog, so the next showDialog(3)
                        // builds it anew.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            Audio163087.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Runs on every showDialog. For dialog 2, each field's heading, line and text are hidden when
     * the field is empty. For dialog 3, showing the spinner starts the metadata task: stream
     * metadata for live streams (skipped for the last bad URI), asset metadata for assets, and
     * remote metadata otherwise. With no pending item the spinner is closed and a toast says that
     * no track info could be had.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled while trackInfoShown is false or the view has not been inflated.
            if (trackInfoShown && trackInfoView != null) {

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows track_has_no_title instead of a blank line.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        textView.setText(trackTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = (View) trackInfoView.findViewById(R.id.artist_heading);
                View line = (View) trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The blocks below repeat this pattern for album, year, comment and description:
                // heading, line and text are shown only for a non-empty value.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = (View) trackInfoView.findViewById(R.id.album_heading);
                line = (View) trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = (View) trackInfoView.findViewById(R.id.year_heading);
                line = (View) trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackComment != null && trackComment.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackComment);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = (View) trackInfoView.findViewById(R.id.description_heading);
                line = (View) trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved offset is posted so that it applies after the new text has
                        // been laid out.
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A url that differs from metadataErrorMessage is fetched as stream metadata,
                    // and pendingTrackItem stays set until the result arrives.
                    if (isNewHtml(audioItem.url)) {
                        pendingTrackItem = audioItem;
                        final MetadataFetchTask task = new MetadataFetchTask(new Audio163087MetadataListener(this, audioItem));
                        trackInfoTask = task;
                        // The url is the only task argument; the listener holds this item.
                        task.execute(new String[]{audioItem.url});
                    } else {
                        // A skipped url still opens dialog 2, showing only the title and
                        // description.
                        onTrackMetadataDownloaded(audioItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    final TrackInfoListener taskListener = new Audio163087TrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        final AssetMetadataTask task = new AssetMetadataTask(taskListener);
                        trackInfoTask = task;
                        try {
                            String uri = audioItem.url;
                            final String assetFolder = playlist != null ? playlist.folder : null;
                            // Assets are opened under the playlist folder when it is set. Example:
                            // folder "audio" and url "a.mp3" open "audio/a.mp3", while a null or
                            // empty folder opens "a.mp3".
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                uri = assetFolder + "/" + uri;
                            }
                            final AssetFileDescriptor fileDescriptor = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{fileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio163087ShowDialogRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Items that are neither live nor assets are read as remote metadata from
                        // their url.
                        final RemoteMetadataTask task = new RemoteMetadataTask(taskListener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.url});
                    }
                }
            } else {
                // With no pending item no fetch starts, and a runnable is posted to the handler
                // instead.
                if (handler != null) {
                    handler.post(new Audio163087ToastRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon when sharing is enabled, and
        // removed otherwise.
        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        // The refresh item stays only for expandable lists, and a progress request made before the
        // menu existed is shown now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The running fetch is cancelled, the pending item and service reference are dropped and the
     * blink timer stops; unbinding is done in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkHandler.stop();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // The item only shows the no_current_track toast.
            case R.id.goto_current_track:
                final Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();

                result = true;
                break;
            // Refresh saves the scroll position and play state, then expands the list again from
            // the resource arrays.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            case R.id.share:
                String trackText = "";

                // Share text prefers the service's now playing text, then this list's current
                // item, then the theme name. The service text is used even when the service plays
                // another list.
                if (audioService != null && audioService.hasTrack()) {
                    final String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 &&
                            !text.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, text);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        // Remote items add their url after a space, so the shared text points at
                        // the stream or file.
                        if (audioItem.isRemote()) {
                            if (trackText.length() > 0) {
                                trackText += " ";
                            }
                            trackText += audioItem.url;
                        }
                    }
                } else if (playlist != null) {
                    final int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        final AudioItem audioItem = playlist.getCurrentItem();
                        trackText = formatTrackLabel(audioItem);
                    }
                }

                // Example: with no service track and no current index, the text is listening_to
                // filled with the theme name.
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                break;
            // Shuffle items return false, so super.onOptionsItemSelected also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_all:
                // Repeat changes need a playlist; without one the item is passed to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            // Stop is sent to the service whichever list it plays.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }
        // A true result returns before the superclass is called.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and play state are saved on each pause.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem parent = menu.findItem(R.id.shuffle_mode);
        if (parent != null) {
            final SubMenu menuShuffle = parent.getSubMenu();
            if (menuShuffle != null) {
                MenuItem item = null;

                // Any shuffle mode other than SEQUENTIAL checks the on item. The checks are redone
                // from the stored modes each time the menu is prepared.
                switch (getShuffleMode()) {
                    case SEQUENTIAL:
                        item = menuShuffle.findItem(R.id.shuffle_mode_off);
                        break;
                    default:
                        item = menuShuffle.findItem(R.id.shuffle_mode_on);
                        break;
                }

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        parent = menu.findItem(R.id.repeat_mode);
        if (parent != null) {
            final SubMenu menuRepeat = parent.getSubMenu();
            if (menuRepeat != null) {
                MenuItem item = null;

                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        item = menuRepeat.findItem(R.id.repeat_mode_all);
                        break;
                    case ONE_TRACK:
                        item = menuRepeat.findItem(R.id.repeat_mode_single);
                        break;
                    case OFF:
                        item = menuRepeat.findItem(R.id.repeat_mode_off);
                        break;
                    default:
                        item = menuRepeat.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        // The request code is the context group of the ringtone type, and the stored
        // pendingTrackIndex names the row.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared for any request code, granted or not.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists act on a restart. The ad is refreshed, then an EXPANDED status
        // expands again and a SAVED status reloads with a 24 hour max age; other statuses do
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Audio163087_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework asks for retained state across a configuration change; onPause
        // clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves what onCreate reads back, under the same keys.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", metadataErrorMessage);
        outState.putBoolean("ShowingTrackInfo", trackInfoShown);
        // The scroll offset is taken from the live view only while the info dialog is shown.
        // Otherwise the key is absent and onCreate falls back to 0.
        if (trackInfoShown && trackInfoView != null) {
            final View scrollView = (View) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoComment", trackComment);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingRingtoneType);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // The START intent also names player type 0. The bind is made only if none is bound or
        // pending.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            final Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if not already present. onStop unregisters
        // and nulls all three, so they are live only between onStart and onStop.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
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
            final IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }

        // Called now so the bar stays disabled until the service connects and plays this list; the
        // connection calls it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved when the screen stops unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio163087_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still pending, and both flags are reset so that onStart
        // binds again.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // Cleared so the next updateSeekBar looks them up again and pulls the title from the
        // service.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        // A swatch of -1 leaves the controls background alone. The text color always goes to
        // applyToolbarTheme, where -1 means the theme's primary color.
        if (swatchColor != -1) {
            statusBarColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(statusBarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this list to the service and starts at its current index, or 0
                    // with no list. It does nothing while the service is not connected.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // PLAYER_TYPE 0 matches the value onStart binds with.
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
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
                // Previous and next drive the service only when it plays this list. Otherwise they
                // move this list's own index and redraw the rows, or show a toast when there is no
                // list.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast each way.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own
                // toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
