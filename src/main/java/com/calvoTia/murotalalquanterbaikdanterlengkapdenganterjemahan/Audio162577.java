/*
 * Runs a playlist audio player screen. It lists the tracks in a RecyclerView, binds to
 * AudioService for playback, and mirrors the service's state in a seek bar, play and pause
 * buttons, and title and time labels. Commands go to the service as intents carrying its own
 * action strings, and state comes back through the binder and through broadcasts to the inner
 * receivers. The playlist is either built directly from string-array resources or loaded and
 * expanded by Audio162577_PlaylistManager, whose broadcasts swap in the new list and reconcile it
 * with what the service is playing. Shuffle and repeat modes persist in shared preferences, and
 * context-menu actions cover ringtones, sharing, track metadata dialogs and the download cache.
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
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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

public class Audio162577 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {
    private static boolean featureFlag = true;

    /**
     * Supplies the base class with the parent activity class names, read from the
     * activity_000_classes string-array resource on every call.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Static, so one checker is shared by all instances of this activity; isParentReachable asks
     * it about the "material" key with this activity as context.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio162577_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lower-cases the type name and appends the suffix, which gives "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The last primary color delivered by the toolbar swatch that was not -1. It is used only to
     * paint the background of the music controls.
     */
    private int toolbarColor;
    /**
     * -1 marks the value as unset. onCreate fills it once from ThemeHelper.getThemeId, and the
     * share actions pass it to ThemeHelper.getThemeName for the fallback share text.
     */
    int accentColor = -1;

    /**
     * Recomputes activeColor and inactiveColor and tints the player controls with them. A
     * themePrimaryColor of -1 means no explicit color. The active color then comes from the
     * primary color of the toolbar theme when that attribute resolves to a nonzero resource;
     * otherwise it keeps its previous value. Views that are not found are skipped, so the method
     * can run before the controls are inflated.
     */
    private void applyThemeColors(int themePrimaryColor) {
        if (themePrimaryColor == -1) {
            int toolbarThemeId =
                    ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                int toolbarTextColor =
                        ThemeUtils.getPrimaryColor(
                                ThemeUtils.getThemedContext(this, toolbarThemeId));

                activeColor = toolbarTextColor;
            }
        } else {
            activeColor = themePrimaryColor;
        }

        // The inactive color starts equal to the active one, so without a toolbar theme the
        // shuffle and repeat indicators are tinted like the other controls.
        inactiveColor = activeColor;

        // The toolbar theme is looked up again because the first lookup only runs on the -1 path.
        // The inactive shade is derived from that theme and the active color.
        int toolbarThemeId =
                ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            inactiveColor =
                    ThemeUtils.getInactiveColor(
                            ThemeUtils.getThemedContext(this, toolbarThemeId),
                            activeColor);
        }

        // Play, pause, the title, both time labels, prev and next take the active color. The
        // shuffle and repeat indicators take the inactive color, and updateShuffleButton and
        // updateRepeatButton switch them to active when their mode is on.
        ImageView playView = (ImageView)findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView =
                (TextView)findViewById(R.id.track_title);

        if (titleTextView != null) {
            titleTextView.setTextColor(activeColor);
        }

        TextView currentTimeTextView =
                (TextView)findViewById(R.id.time_current);

        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }

        ImageView prevTrackView = (ImageView)findViewById(R.id.prev);

        if (prevTrackView != null) {
            prevTrackView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextTrackView = (ImageView)findViewById(R.id.next);

        if (nextTrackView != null) {
            nextTrackView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffleView =
                (ImageView)findViewById(R.id.indicator_shuffle);

        if (indicatorShuffleView != null) {
            indicatorShuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeatView =
                (ImageView)findViewById(R.id.indicator_repeat);

        if (indicatorRepeatView != null) {
            indicatorRepeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView =
                (TextView)findViewById(R.id.time_total);

        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    /**
     * Called by the base class with the colors extracted for the toolbar. A primaryColor of -1
     * means no swatch color was found, and the controls background is then left as it is.
     * themePrimaryColor is passed on unchanged, so a -1 there falls back to the toolbar theme
     * color in applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(final int primaryColor, int themePrimaryColor) {

        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(themePrimaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Set from the binder in playerConnection and cleared in onDestroy. It is only available after
     * binding completes, so the playback paths check it for null first.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrack uses it to
     * choose between binding with its play intent and simply refreshing the seek bar.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, before the connection callback arrives. onStart then
     * skips a second bind, and onStop still unbinds a request that is still pending.
     */
    private boolean serviceStarted = false;

    /**
     * Created once by showMessage and reused, so quick mode changes replace the visible text
     * instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * The playlist shown by this screen. It can be a different object from the service's playlist,
     * which is why isPlayingPlaylist compares the two with matches and not by identity.
     */
    private Playlist playlist;
    private CacheHandle cacheCallback;

    /**
     * Created and registered in onStart, then unregistered and set to null in onStop. The null
     * checks in onStart prevent a second registration of the same receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Filled in by cacheConnection. When cacheService is set, the download, delete and restart
     * menu paths call it directly; otherwise they send intents to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Looked up again in updateSeekBar and set to null in onStop, so code that runs between those
     * points must handle null.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Tint for enabled controls, with inactiveColor used for modes that are off. Both are
     * overwritten by applyThemeColors.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, the
     * main thread. Runnables posted from metadata task callbacks therefore run where views and
     * dialogs can be touched.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cancelled and set to null in onStop, so no sync pass outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Feature switches. They are checked when the context menu is built and again when an entry is
     * selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * -1 means no ringtone request is pending. During the permission steps this holds the request
     * code (1, 2 or 3) and pendingRingtoneType holds the track position. Both are saved in the
     * instance state and reset to -1 when the request finishes, is refused or is dismissed.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The current blink phase; the blinker runnable applies it and then flips it.
     */
    private boolean timeVisible = false;

    // Toggles the elapsed time view so that it blinks while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The value is flipped after it is applied, so ticks alternate. Because the field
                // starts false, the first tick hides the time and the second shows it.
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * True when the resource playlist has entries that must go through Audio162577_PlaylistManager
     * instead of being built directly. It decides whether the refresh action appears, whether
     * onRestart reloads, and whether onStop saves the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshPlaylistView with a bound service, or the next service connection,
     * starts track 0. onCreate always clears it.
     */
    private boolean refreshPending;
    /**
     * The last text passed to setTrackTitleText. It is saved across recreation, and the Stopped
     * handling compares it with the no-track string.
     */
    private String statusText;

    private boolean shareActionEnabled = true;

    /**
     * Null until onCreateOptionsMenu keeps a refresh item. startRefreshAnimation and
     * stopRefreshAnimation expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it for expandable
     * playlists, and it is carried across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation requested before the menu item existed, so onCreateOptionsMenu
     * can start the animation once the item is there.
     */
    private boolean startProgressWhenReady;

    /**
     * Display rotation read in onCreate; it stays -1 when no default display is returned.
     */
    private int lastRotation = -1;

    /**
     * On connect, reads the service from the binder and reconciles playlists. A service with no
     * playlist, or an empty one, receives this screen's playlist with start index 0 and autoplay
     * off. A service that already holds a matching playlist has that instance adopted locally and
     * in the adapter. A different non-empty service playlist is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder)rawBinder;

            audioService = (AudioService)binder.serviceReference.get();

            serviceBound = true;

            // Brings the seek bar, time labels and play and pause buttons in line with the service
            // as soon as it is reachable.
            updateSeekBar();

            // A service already paused on this playlist restarts the blinking of the elapsed time,
            // which would otherwise only start on a Paused broadcast.
            if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();

                // An empty service playlist is treated like a missing one, so a service that has
                // just been created starts out with this screen's tracks.
                if (existingPlaylist == null ||
                        existingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // After adoption both sides hold one object, so index and state changes made
                    // by the service are seen by this screen and its adapter.
                    if (playlist.matches(existingPlaylist)) {
                        playlist = existingPlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                }

                // A refresh requested before binding finished is carried out here by starting the
                // first track.
                if (refreshPending) {
                    playTrack(0);

                    refreshPending = false;
                }
            }

            Playlist.ShuffleMode shuffleMode = loadShuffleMode();

            updateShuffleButton(shuffleMode);

            Playlist.RepeatMode repeatMode = loadRepeatMode();

            updateRepeatButton(repeatMode);

        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };


    /**
     * On connect, stores the cache service and asks it to load this activity's cache file.
     * Disconnection clears the bound flag and cacheCallback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder)rawBinder;

            cacheService = (AudioCacheService)binder.serviceReference.get();

            cacheBound = true;

            cacheService.requestLoad("Audio162577_cache.dat");

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheCallback = null;
        }
    };

    /**
     * Polls the service position and reposts itself on the seek bar every 1000 ms while the
     * service reports playing. When playback stops it simply does not repost, so the loop ends
     * without being cancelled.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int elapsed =
                            audioService.getPosition();

                    // A position of -1 shows "0:00" in the elapsed label instead of a formatted
                    // time.
                    if (elapsed != -1) {
                        seekBar.setProgress(elapsed);

                        setElapsedTimeText(TimeFormatter.format(elapsed));
                    } else {
                        seekBar.setProgress(elapsed);

                        setElapsedTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background pass that reconciles the cache service's records with this playlist. Downloaded
     * items whose files are missing lose their downloaded flag. With auto-download on, QUEUED
     * cacheable items that are not live streams are downloaded. PLAYING or STREAMING records are
     * reset unless they belong to the service's current item, and that item's record is set from
     * the service state. The result tells onPostExecute whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * only through this reference.
         */
        Audio162577 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true as soon as any cache record changes, and is returned boxed as the task
            // result.
            boolean updateUI = false;

            if (activity.playlist != null &&
                    activity.cacheService != null) {
                boolean deleteOnMiss =
                        CacheSettings.isCacheEnabled();
                boolean queueMissingFiles =
                        CacheSettings.isAutoDownloadEnabled();

                // With a bound player service, play states are reconciled as well as files.
                // Without one, only the missing-file check in the else branch runs.
                if (activity.audioService != null) {
                    // For any playlist other than the service's, playingItem is AudioItem.empty().
                    // Comparing items with it then leaves itemIsPlayingPlaylist false for those
                    // items.
                    boolean isActivePlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playingItem = (isActivePlaylist ?
                                                     activity.audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = activity.playlist.size();

                    // isCancelled is checked on each item, so a cancel from onStop ends the loop
                    // between items.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String fromUri = audioItem.url;
                            boolean itemIsPlayingPlaylist =
                                    audioItem.matches(playingItem);

                            // Only uris the cache service already knows are examined; items it has
                            // never seen are skipped.
                            if (activity.cacheService.contains(fromUri)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(fromUri);

                                if (cacheItem.downloaded) {
                                    // Starts as missing. When the cache-enabled setting is off the
                                    // file is not checked, so every downloaded record here has its
                                    // flag cleared.
                                    boolean missingFile = true;

                                    // With caching on, a null or empty uri counts as missing;
                                    // otherwise the file at the cache path decides. For example, a
                                    // deleted file gives exists false, so missingFile becomes
                                    // true.
                                    if (deleteOnMiss) {
                                        if (activity.cacheService == null ||
                                                fromUri == null ||
                                                fromUri.length() == 0) {
                                            missingFile = true;
                                        } else {
                                            String filePath =
                                                    activity.cacheService.getFilePath(fromUri);
                                            File path = new File(filePath);
                                            boolean exists = path.exists();

                                            missingFile = !exists;
                                        }
                                    }

                                    if (missingFile) {
                                        activity.cacheService.setDownloaded(fromUri, false);

                                        updateUI = true;
                                    }
                                }

                                CacheItem.CacheState cacheState =
                                        cacheItem.state;

                                // Auto-download only picks up items still marked QUEUED. Live
                                // streams and items that are not cacheable are never sent to
                                // download.
                                if (queueMissingFiles &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() &&
                                            !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isActivePlaylist || !itemIsPlayingPlaylist)) {
                                    // A record still marked PLAYING or STREAMING is stale unless
                                    // it is the service's current item in the active playlist, so
                                    // it is moved to STOPPED.
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);

                                    updateUI = true;
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // depending on isStreaming, or PAUSED. A stopped service leaves the
                            // record as it is.
                            if (isActivePlaylist &&
                                    itemIsPlayingPlaylist) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);

                                        updateUI = true;
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);

                                        updateUI = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);

                                    updateUI = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player service, only the missing-file check runs; play
                    // states stay untouched.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String fromUri = audioItem.url;

                            if (activity.cacheService.contains(fromUri)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(fromUri);

                                if (cacheItem.downloaded) {
                                    boolean missingFile = true;

                                    if (deleteOnMiss) {
                                        if (activity.cacheService == null ||
                                                fromUri == null ||
                                                fromUri.length() == 0) {
                                            missingFile = true;
                                        } else {
                                            String filePath =
                                                    activity.cacheService.getFilePath(fromUri);
                                            File path = new File(filePath);
                                            boolean exists = path.exists();

                                            missingFile = !exists;
                                        }
                                    }

                                    if (missingFile) {
                                        activity.cacheService.setDownloaded(fromUri, false);

                                        updateUI = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            return new Boolean(updateUI);
        }

        /**
         * Runs on the UI thread. A cancelled task, or one that changed nothing, skips redrawing
         * the list.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean boolUpdateUI = (Boolean)result;
            boolean updateUI = (boolUpdateUI.booleanValue());

            // The whole adapter is refreshed because any number of rows may have changed cache
            // state.
            if (!isCancelled() && updateUI && activity.recyclerView != null) {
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
     * Looks the seek bar up again, since onStop clears it, and enables it only while the service
     * plays this screen's playlist. With a track loaded it sets the maximum to the duration,
     * copies position and duration into the labels (-1 shows 0:00), and starts progressUpdater
     * when playing. It then installs the user-seek listener and refreshes the play and pause
     * buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        // A seek bar for another playlist, or one with no service, stays disabled, so the user
        // cannot scrub a track this screen is not playing.
        if (seekBar != null) {
            if (audioService != null &&
                    isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The now-playing text is written only while trackTitleView is null, which
                    // playTrack and onStop arrange. Once setTrackTitleText has cached the view,
                    // later calls keep the title set by broadcasts.
                    if (trackTitleView == null) {
                        String nowPlayingText = audioService.getNowPlayingText();

                        setTrackTitleText(nowPlayingText);
                    }

                    // Position and duration both use -1 for unknown, and each maps to "0:00"
                    // separately. For example, a known duration with an unknown position shows
                    // 0:00 and the total time.
                    int elapsed = audioService.getPosition();

                    if (elapsed != -1) {
                        seekBar.setProgress(elapsed);

                        setElapsedTimeText(TimeFormatter.format(elapsed));
                    } else {
                        seekBar.setProgress(0);

                        setElapsedTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the poller only for active playback; a paused track keeps its static
                    // position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only changes made by the user act. They seek the service when it is on this
                // playlist and update the elapsed label, so setProgress calls from progressUpdater
                // and the receivers never feed back into seekTo.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (Audio162577.this.isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setElapsedTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // audioService cannot be null here, because this branch requires it.
                boolean isPlaying = audioService.isPlaying();

                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True only when the service and playlist both exist and the local playlist matches the
     * service's. Prev and next, user seeking, the seek bar's enabled state, the pause button and
     * the broadcast receiver are all gated on it.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying =
                (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));

        return isPlaying;
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * is on this playlist. For example, playing=true while the service holds another playlist
     * still shows play. Both buttons are cached after the first successful lookup.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the local current index, hands the whole playlist to the service with start index 0 and
     * autoplay off, and sends the play action with the chosen index as the TRACK_INDEX extra. The
     * item is read through the adapter, so nothing is sent when there is no adapter or no item at
     * that index.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = ((PlaylistAdapter)adapter).getItem(itemIndex);
        }

        // Both the item and a bound service are required. Before binding completes a tap only
        // moves the local index, and nothing starts playing.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent =
                    new Intent(audioService.getPlayAction(),
                            null,
                            Audio162577.this,
                            audioService.getClass());

            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", itemIndex);

            startService(intent);

            // Clearing the cached title view lets updateSeekBar write the new track's now-playing
            // text.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind, and
            // serviceStarted keeps onStart from binding again while this bind is pending. A bound
            // service just gets its seek bar refreshed.
            if (!serviceBound) {
                serviceStarted = true;

                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Caches the view on first use; a missing view makes the call a no-op.
     */
    private void setElapsedTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so onSaveInstanceState still
     * saves it.
     */
    private void setTrackTitleText(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Handles the player buttons. Play, pause and stop are sent as intents to the bound service.
     * Prev and next go to the service only while it plays this playlist; otherwise they move the
     * local playlist cursor and redraw the list. Shuffle toggles between SEQUENTIAL and SHUFFLE,
     * and repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands over the local playlist each time and starts at its current
                    // index, or 0 when there is no playlist. Unlike playTrack it leaves autoplay
                    // unchanged and never binds.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent =
                            new Intent(audioService.getPlayAction(),
                                    null,
                                    Audio162577.this,
                                    audioService.getClass());
                    int trackIndex = (playlist != null ?
                                              playlist.getCurrentIndex() : 0);

                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(),
                                    null,
                                    Audio162577.this,
                                    audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(),
                                    null,
                                    Audio162577.this,
                                    audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // The service is asked to step only when it plays this playlist, so prev never
                // changes the track of a different playlist.
                if (isPlayingPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getPreviousAction(),
                                    null,
                                    Audio162577.this,
                                    audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(),
                                    null,
                                    Audio162577.this,
                                    audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The new mode is chosen from the persisted value, not from the playlist field, so
                // the button reflects what is stored in preferences.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                // Each tap advances one step and shows a toast naming the new mode; for example,
                // ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs text.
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
                }
            }
        }
    }

    /**
     * The item whose metadata is being fetched. A non-null value marks a fetch in progress; it is
     * saved across recreation, and onCreate then reloads the playlist immediately.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The url of the last live stream whose lookup returned empty metadata. isNewHtml compares
     * against it so the same stream is not queried again.
     */
    volatile String lastHtml;

    /**
     * True while the info dialog should be filled. Its OK button and cancel clear it, and it
     * survives recreation.
     */
    boolean showingTrackInfo;

    /**
     * Dialog contents written by showTrackInfo and restored in onCreate, so onPrepareDialog can
     * rebuild the info dialog after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Scroll offset of the description inside the info dialog. It is captured in
     * onSaveInstanceState and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The inflated info dialog content, kept so onPrepareDialog and onSaveInstanceState can reach
     * its views.
     */
    private View trackInfoView;

    /**
     * Called when a metadata fetch ends. The work is posted to handler, so the dialog calls run on
     * the main thread whatever thread the caller is on. Non-empty metadata puts the stream's song
     * title under the item title and builds a status block from online state, listener counts and
     * bitrate. Null or empty metadata keeps only the item title, and artist, album and year are
     * cleared in all cases.
     */
    void showTrackInfo(
            final AudioItem showingAudioItem,
            final TrackMetadata trackMetadata) {
        // Clearing both fields first marks the fetch as finished, so a later onSaveInstanceState
        // no longer saves a pending item.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    if (trackMetadata != null) {
                        if (trackMetadata != TrackMetadata.empty()) {
                            String lineBreak =
                                    System.getProperty("line.separator");

                            // For example, item title "Radio" with song title "Song" gives
                            // "Radio", two line separators, then "Song". An empty song title
                            // leaves just "Radio".
                            if (trackMetadata.getSongTitle().length() > 0) {
                                trackInfoTitle = showingAudioItem.title + lineBreak +
                                                         lineBreak +
                                                         trackMetadata.getSongTitle();
                            } else {
                                trackInfoTitle = showingAudioItem.title;
                            }

                            // An online value of 0 selects the offline label and any other value
                            // the online label. The four formatted lines after it are joined with
                            // the platform line separator.
                            trackInfoShoutcast = (trackMetadata.online == 0 ?
                                                          getString(R.string.metadata_status_offline) :
                                                          getString(R.string.metadata_status_online)) + lineBreak +
                                                         getString(R.string.metadata_current_listeners,
                                                                 trackMetadata.currentListeners,
                                                                 trackMetadata.uniqueListeners) + lineBreak +
                                                         getString(R.string.metadata_peak_listeners,
                                                                 trackMetadata.peakListeners) + lineBreak +
                                                         getString(R.string.metadata_max_listeners,
                                                                 trackMetadata.maxListeners) + lineBreak +
                                                         getString(R.string.metadata_bitrate,
                                                                 trackMetadata.bitrate);
                        } else {
                            trackInfoTitle = showingAudioItem.title;
                            trackInfoShoutcast = "";
                        }
                    } else {
                        trackInfoTitle = showingAudioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // These are reset for each fetch so values from a previously shown track never
                    // appear in the dialog; the description comes from the playlist item, not the
                    // stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = showingAudioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    // A live stream that returned no metadata has its url remembered, so the next
                    // request for it shows the dialog without fetching again.
                    if (showingAudioItem.type.isLiveStream() && trackMetadata == TrackMetadata.empty()) {
                        lastHtml = showingAudioItem.url;
                    }
                }
            });
        }
    }

    /**
     * Ids for the managed dialogs. DIALOG_GETTING_TRACK_INFO starts a fetch when prepared, and
     * DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Builds the two managed dialogs. The progress dialog is indeterminate and can be cancelled,
     * which stops the fetch. The info dialog inflates its view and stores it in trackInfoView for
     * onPrepareDialog to fill. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog only has an effect while a task exists. It
                // cancels the task and clears the pending item, so nothing is refetched after
                // recreation.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            // Removing the dialog, rather than dismissing it, makes the next
                            // showDialog run onCreateDialog and onPrepareDialog again, and so
                            // start a fresh fetch.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            }

            // The info view is inflated without a parent because the AlertDialog supplies the
            // container through setView.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);

                dialog = builder.setCancelable(true)
                                 .setView(trackInfoView)
                                 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                     @Override
                                     public void onClick(DialogInterface dialog, int which) {
                                         showingTrackInfo = false;
                                     }
                                 })
                                 .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                     @Override
                                     public void onCancel(DialogInterface dialogInterface) {
                                         showingTrackInfo = false;
                                     }
                                 })
                                 .create();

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
     * Runs before each showing. For the info dialog it fills the title, or the no-title string,
     * and shows each optional section only when its text is non-empty. For the progress dialog it
     * starts the fetch: live streams use MetadataFetchTask unless the url equals lastHtml, assets
     * use AssetMetadataTask on a descriptor opened from the playlist folder, and other items use
     * RemoteMetadataTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Without showingTrackInfo, for example after the user dismissed the dialog, the view
            // is left as it was.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)
                                             trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section (artist, album, year, stream status, description) follows
                // one rule: its heading, divider and text are VISIBLE when the text is non-empty
                // and GONE otherwise. An empty string therefore hides the section entirely.
                View artistHeader =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)
                                              trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }

                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }

                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeader =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumDivider =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)
                                             trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }

                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }

                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeader =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearDivider =
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)
                                            trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }

                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }

                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeader =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)
                                                 trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }

                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeader =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)
                                                   trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }

                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a post, after the dialog's content has
                        // been laid out, because scrolling before layout would have no effect.
                        final ScrollView scrollView = (ScrollView)
                                                              trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }

                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Copied to a local because the field is reassigned and cleared on several paths
            // below, while the tasks and posted runnables need a stable reference.
            final AudioItem trackInfoItem = this.trackInfoItem;

            if (trackInfoItem != null) {
                if (trackInfoItem.type.isLiveStream()) {
                    boolean newHtml =
                            isNewHtml(trackInfoItem.url);

                    // A live stream url equal to lastHtml already returned no metadata, so the
                    // title-only dialog is shown without a new request.
                    if (newHtml) {
                        this.trackInfoItem = trackInfoItem;

                        // The listener receives this activity and the item, so the finished task
                        // can report back to showTrackInfo for the right item.
                        Audio162577MetadataDownloadListener trackInfoTaskListener = new Audio162577MetadataDownloadListener(this, trackInfoItem);
                        MetadataFetchTask task =
                                new MetadataFetchTask(trackInfoTaskListener);

                        trackInfoTask = task;

                        String[] taskParams = new String[1];

                        taskParams[0] = trackInfoItem.url;

                        task.execute(taskParams);
                    } else {
                        showTrackInfo(trackInfoItem, TrackMetadata.empty());
                    }
                } else {
                    this.trackInfoItem = trackInfoItem;

                    Audio162577TrackInfoListener trackInfoTaskListener = new Audio162577TrackInfoListener(this, trackInfoItem);

                    // Assets are read through a file descriptor from the AssetManager; other
                    // non-stream items are fetched by url.
                    if (trackInfoItem.isAsset()) {
                        AssetMetadataTask task =
                                new AssetMetadataTask(trackInfoTaskListener);

                        trackInfoTask = task;

                        try {
                            String assetFileName = trackInfoItem.url;
                            String assetFolder = playlist != null ? playlist.folder : null;

                            // For example, folder "audio" and url "a.mp3" open the asset
                            // "audio/a.mp3"; a null or empty folder opens "a.mp3" as is.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetFileName = assetFolder + "/" +
                                                        assetFileName;
                            }

                            AssetManager assets = getAssets();
                            AssetFileDescriptor[] taskParams =
                                    new AssetFileDescriptor[1];
                            AssetFileDescriptor fd =
                                    assets.openFd(assetFileName);

                            taskParams[0] = fd;

                            task.execute(taskParams);
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            this.trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio162577ShowTrackInfoRunnable(this, trackInfoItem));
                            }
                        }
                    } else {
                        // Remote items are queried by url in the background; the listener reports
                        // back the same way as for the other two task types.
                        RemoteMetadataTask task =
                                new RemoteMetadataTask(trackInfoTaskListener);

                        trackInfoTask = task;

                        String[] taskParams = new String[1];

                        taskParams[0] = trackInfoItem.url;

                        task.execute(taskParams);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so
                // Audio162577TrackInfoErrorRunnable is posted instead.
                if (handler != null) {
                    handler.post(new Audio162577TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * A null url is never new. For example, with lastHtml null a url "x" is new, and once "x" has
     * been recorded, "x" is no longer new.
     */
    private boolean isNewHtml(String newHtml) {
        boolean isNewHtml = (newHtml != null && !newHtml.equals(lastHtml));

        return isNewHtml;
    }

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate. Changing
     * a value means state saved under the old key is no longer found.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Refresh and playlist flags; their stored values have to stay in step with the menu and the
     * manager state when the activity is recreated.
     */
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Saves the pending metadata item, the dialog texts and scroll offset, the refresh flags, the
     * status text and the pending ringtone request.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only while a fetch is running; its presence is what makes
        // onCreate treat the restart as interrupted.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }

        outState.putString(LAST_HTML_KEY, lastHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The offset is read from the live dialog only while it is showing. Otherwise no offset is
        // written, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        // The pending ringtone pair is kept so a permission result that arrives after recreation
        // can still finish the request.
        outState.putString(STATUS_TEXT_KEY, statusText);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingRingtoneType", pendingRingtoneType);
    }

    /**
     * Nothing extra is restored here, because onCreate reads the saved bundle itself.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Activity-private preference key for the first completely visible row. savePlaybackState
     * writes it and refreshPlaylistView scrolls back to it.
     */
    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * Keys in the shared AudioActivity preferences file. The shuffle and repeat modes are stored
     * there as enum names.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Inflates the music controls into their stub, connects the buttons to onClick, sets up the
     * list, restores saved state and then obtains a playlist. If the manager service is idle, an
     * expandable playlist is loaded through it, and any other playlist is built at once from the
     * four string arrays. If the manager is busy, its broadcast delivers the result later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio162577_activity_title);

        // The controls are inflated here, before any control lookup below, because findViewById
        // cannot find them while the stub is in place.
        ViewStub viewStub =
                (ViewStub)findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking the stub's
            // id.
            viewStub.setInflatedId(View.NO_ID);

            View menuInflated = viewStub.inflate();

            if (menuInflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached only when found, and the null checks let a layout without some
        // controls still start.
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

        ImageButton prevTrackButton =
                (ImageButton)findViewById(R.id.prev);

        if (prevTrackButton != null) {
            prevTrackButton.setOnClickListener(this);
        }

        ImageButton nextTrackButton =
                (ImageButton)findViewById(R.id.next);

        if (nextTrackButton != null) {
            nextTrackButton.setOnClickListener(this);
        }

        ImageButton shuffleModeButton =
                (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }

        ImageButton repeatModeButton =
                (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip a relayout on updates.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The -1 sentinel means this runs once per instance; later calls to onCreate on the same
        // object keep the value.
        if (accentColor == -1) {
            accentColor = ThemeHelper.getThemeId(this);
        }

        // True when a metadata fetch was interrupted by recreation. It forces an immediate
        // playlist load with max age 0.
        boolean restoringFromDestruction = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastHtml = savedInstanceState.getString(LAST_HTML_KEY);

            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);

            if (trackInfoItem != null) {
                restoringFromDestruction = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

            // The last title is restored right away, so the title label is not blank until the
            // service reports again.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction =
                    savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
        }

        // A pending refresh is never carried over from a previous instance.
        refreshPending = false;

        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new load is started here.
        if (!Audio162577_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio162577_track_types, R.array.Audio162577_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Max age is 0 when the info dialog was showing or a fetch was interrupted, and
                // otherwise 24*60*60*1000 = 86,400,000 ms, one day. The value is passed to the
                // manager as its max-age extra.
                loadPlaylist(
                        (showingTrackInfo || restoringFromDestruction) ?
                                0 :
                                24 * 60 * 60 * 1000);
            } else {
                // A non-expandable playlist is built synchronously from the files, titles,
                // descriptions and types arrays, so the list can be shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio162577/playlist_593566_417767_162577";

                Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                        R.array.Audio162577_track_files,
                        R.array.Audio162577_track_titles,
                        R.array.Audio162577_track_descriptions,
                        R.array.Audio162577_track_types);

                // The playlist takes the persisted modes and this class's name before it is built,
                // so the playlist and the indicators agree from the start.
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = loadShuffleMode();
                trackExpander.repeatMode = loadRepeatMode();
                trackExpander.className = getClass().getName();

                playlist = trackExpander.build();

                refreshPlaylistView();
            }
        } else {
            // During manager work on a fresh start only the flags are computed; a saved instance
            // already carries them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio162577_track_types, R.array.Audio162577_track_files);

                needRefreshAction = playlistExpandable;
            }

            // An expansion already in progress is shown through the refresh animation. Before the
            // menu exists, startRefreshAnimation only records the request.
            if (Audio162577_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adHolder = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.attach(this, adHolder);

        // The rotation is recorded once here; the activity is recreated on rotation, so each
        // instance records its own.
        WindowManager windowManager =
                (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes the controls take the toolbar theme color until onToolbarSwatchReady supplies
        // the swatch color.
        applyThemeColors(-1);

    }

    /**
     * Creates the adapter on the first call and afterwards swaps in the current playlist, then
     * scrolls to the row saved in preferences (0 if none). A pending refresh with a bound service
     * starts track 0 when the service is stopped, or paused on a different playlist. A service
     * playing, or paused on this playlist, is left alone.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter == null) {

                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist,
                        R.layout.audio_list_row_audio162577));
            } else {
                adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    ((PlaylistAdapter)adapter).setPlaylist(playlist);
                }
            }

            // The saved row comes from activity-private preferences, so each activity class keeps
            // its own scroll position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int firstVisibleItem = prefs.getInt(LIST_INDEX_KEY, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleItem);
                }
            }

            // refreshPending stays set when the service is not bound yet, so onServiceConnected
            // can carry it out later.
            if (refreshPending && playlist != null &&
                    audioService != null) {
                boolean shouldPlay = false;

                Playlist playingPlaylist =
                        audioService.getPlaylist();
                boolean isCurrentPlaylist =
                        playlist.matches(playingPlaylist);

                // For example, a service paused on another playlist gives shouldPlay true, while
                // one paused on this playlist gives false and keeps its position.
                if (audioService.isStopped()) {
                    shouldPlay = true;
                } else if (audioService.isPaused() && !isCurrentPlaylist) {
                    shouldPlay = true;
                }

                if (shouldPlay) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Stores the first completely visible row, plus the playlist's state name and current index,
     * in activity-private preferences.
     */
    private void savePlaybackState() {
        final LinearLayoutManager layoutManager = this.layoutManager;

        if (layoutManager != null) {
            int firstVisible =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 from the layout manager means no row is fully visible and is stored as 0, so the
            // restore always scrolls to a real row.
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt(LIST_INDEX_KEY, firstVisible);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before the activity
                    // moves on, for example before the refresh action re-expands.
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The scroll position is saved on every pause, so it survives both leaving the screen and a
     * refresh.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Stops the blinker and cancels a running metadata fetch so that neither calls back into a
     * destroyed activity, then drops the references to the item and the service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blinker != null) {
            blinker.stop();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    /**
     * When the user returns to an expandable playlist, the manager's stored status is read again.
     * An EXPANDED playlist is expanded again, and a SAVED one is reloaded with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio162577_PlaylistManager.getStoredStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Binds to AudioService with the START action unless a bind is active or pending, and
     * registers the three receivers. Binding is asynchronous, so the connection callback repeats
     * the seek bar update once the service arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // Both flags are checked, so a bind already requested by playTrack is not duplicated.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            Intent intent =
                    new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
                            null,
                            this,
                            AudioService.class);

            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter lists every service broadcast that AudioServiceReceiver distinguishes by
        // action.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");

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
            IntentFilter filter =
                    new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162577.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162577.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162577.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls from the current audioService reference; the connection callback
        // updates them again when binding completes.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds, unregisters the receivers and
     * drops cached views, so a later onStart can set them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist file is written only for expandable playlists, and not while the manager is
        // already saving or expanding.
        if (playlistExpandable && !Audio162577_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that was only requested (serviceStarted), matching the
        // bindService calls in onStart and playTrack.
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

        // Both views are looked up again on next use; updateSeekBar relies on trackTitleView being
        // null to write the now-playing text.
        trackTitleView = null;
        seekBar = null;

        // Any running refresh animation is collapsed, since the manager broadcast that would end
        // it is not received while the receiver is unregistered.
        stopRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
     * granted. The first argument is stored in pendingRequestCode and the track position in
     * pendingRingtoneType, so the permission callback can finish the request. If a rationale is
     * due, a dialog appears first: its OK button requests the permission, and Cancel or dismissal
     * clears the pending state.
     */
    private void setRingtoneWhenPermitted(int type, int position) {
        pendingRequestCode = type;
        pendingRingtoneType = position;

        boolean haveWritePermission = (ContextCompat.
                                               checkSelfPermission(this,
                                               Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                               ==
                                               android.content.pm.PackageManager.PERMISSION_GRANTED);

        // Without the permission, the request is left pending and finished later by
        // onRequestPermissionsResult.
        if (!haveWritePermission) {
            boolean explainPermission =
                    ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);

            String message = getString(R.string.file_save_permission_request);

            if (explainPermission) {
                DialogInterface.OnClickListener messageClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending code doubles as the permission request code, so
                                // onRequestPermissionsResult can tell the three sound types apart.
                                ActivityCompat.requestPermissions(Audio162577.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);

                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;

                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;

                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener messageCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showPermissionDialog(message,
                        messageClickListener,
                        messageCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
            }
        } else {
            // With the permission already held, the request runs at once. For example, code 2 with
            // position 5 sets track 5 as the notification sound.
            switch (pendingRequestCode) {
                case CONTEXT_MENU_RINGTONE_PLAYLIST: {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);

                    break;
                }

                case CONTEXT_MENU_NOTIFICATION_SOUND_PLAYLIST: {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                }

                case CONTEXT_MENU_ALARM_SOUND_PLAYLIST: {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);

                    break;
                }
            }

            // Cleared after the synchronous path as well, so a finished request never stays
            // pending.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant. The
     * cancel listener handles dismissal with back or an outside tap.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, clickListener)
               .setNegativeButton(android.R.string.cancel, clickListener)
               .setOnCancelListener(cancelListener)
               .create()
               .show();
    }

    /**
     * A missing telephony service counts as capable, so only a device that reports PHONE_TYPE_NONE
     * loses the ringtone option.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        boolean phoneCapable = (telephonyManager == null ||
                                        telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return phoneCapable;
    }

    /**
     * Requires mounted external storage, a playlist and a valid position, and shows a toast when
     * any is missing. Live streams are refused for every sound type, and devices without telephony
     * are refused for ringtones. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        boolean externalStorageAvailable =
                (Environment.MEDIA_MOUNTED.equals(externalStorageState));

        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String ringtoneTypeLabel =
                                getRingtoneTypeName(ringtoneType);

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeLabel),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent =
                                new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeLabel = getRingtoneTypeName(ringtoneType);

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeLabel),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels. Any other value throws
     * IllegalArgumentException, so callers must pass one of those constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName = null;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                ringtoneTypeName = getString(R.string.ringtone);

                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                ringtoneTypeName = getString(R.string.notification_sound);

                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                ringtoneTypeName = getString(R.string.alarm_sound);

                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " +
                                                           ringtoneType);
            }
        }

        return ringtoneTypeName;
    }

    /**
     * Before API 23 the permission is granted at install time, so true is returned without a
     * runtime check.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Group ids of the context-menu entries. The item id of each entry carries the track position,
     * so one group id serves every row.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Cache and playback group ids handled in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 12;

    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;

    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_NEW = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;

    private static final int CONTEXT_MENU_DELETE_FILE = 19;

    /**
     * Request codes for the ringtone flow. They serve both as pendingRequestCode values and as
     * runtime permission request codes, and equal the matching sound group ids.
     */
    private static final int CONTEXT_MENU_RINGTONE_PLAYLIST = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND_PLAYLIST = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND_PLAYLIST = 3;

    /**
     * Request code used with startActivityForResult when the system write-settings screen is
     * opened.
     */
    private static final int REQUEST_WRITE_SETTINGS_FOR_PLAYLIST = 50;

    /**
     * Builds the menu for a valid track index. A track info entry comes first when the item
     * exists, followed by the ringtone, notification, alarm and share entries according to the
     * feature switches.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(itemIndex)) {
                AudioItem audioItem = this.playlist.getItem(itemIndex);

                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);

                    menu.add(CONTEXT_MENU_TRACK_INFO,
                            itemIndex,
                            0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also requires a phone-capable device, matching the check in
                // setRingtoneFromItem.
                if (ringtoneEnabled && isPhoneCapable()) {
                    menu.add(CONTEXT_MENU_RINGTONE,
                            itemIndex,
                            0,
                            R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(CONTEXT_MENU_NOTIFICATION_SOUND,
                            itemIndex,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(CONTEXT_MENU_ALARM_SOUND,
                            itemIndex,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(CONTEXT_MENU_SHARE,
                            itemIndex,
                            0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Reads the track from the item id and the action from the group id; an item id of -1 is not a
     * track and goes to the base class. The sound entries check the write-settings permission
     * first. If writing is allowed, the storage step follows; otherwise the user is sent to grant
     * it and the request resumes in onActivityResult. Unknown groups return the base class result
     * directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        int trackPosition = item.getItemId();

        if (trackPosition == -1) {
            result = super.onContextItemSelected(item);
        } else {
            Intent shareIntent = null;

            // Group ids of 1 to 3 are sound actions, 4 is share and 6 is track info; the remaining
            // cases control playback and the cache.
            switch (item.getGroupId()) {
                case CONTEXT_MENU_RINGTONE: {
                    if (ringtoneEnabled) {
                        boolean canWriteSettings = canWriteSettings();

                        if (canWriteSettings) {
                            setRingtoneWhenPermitted(
                                    CONTEXT_MENU_RINGTONE_PLAYLIST,
                                    trackPosition);
                        } else {
                            requestWriteSettings(
                                    CONTEXT_MENU_RINGTONE_PLAYLIST,
                                    trackPosition);
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        boolean canWriteSettings = canWriteSettings();

                        if (canWriteSettings) {
                            setRingtoneWhenPermitted(
                                    CONTEXT_MENU_NOTIFICATION_SOUND_PLAYLIST,
                                    trackPosition);
                        } else {
                            requestWriteSettings(
                                    CONTEXT_MENU_NOTIFICATION_SOUND_PLAYLIST,
                                    trackPosition);
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_ALARM_SOUND: {
                    if (alarmEnabled) {
                        boolean canWriteSettings = canWriteSettings();

                        if (canWriteSettings) {
                            setRingtoneWhenPermitted(
                                    CONTEXT_MENU_ALARM_SOUND_PLAYLIST,
                                    trackPosition);
                        } else {
                            requestWriteSettings(
                                    CONTEXT_MENU_ALARM_SOUND_PLAYLIST,
                                    trackPosition);
                        }
                    }

                    break;
                }

                // Sharing a row uses buildTrackLabel and falls back to the listening_to text with
                // ThemeHelper.getThemeName of accentColor when the label is empty.
                case CONTEXT_MENU_SHARE: {
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = null;

                            audioItem = playlist.getItem(trackPosition);

                            if (audioItem != null) {
                                String trackLabel =
                                        buildTrackLabel(audioItem);

                                // An empty label comes from an item with neither a title nor a
                                // url.
                                if (trackLabel.length() == 0) {
                                    trackLabel =
                                            getString(R.string.listening_to,
                                                    ThemeHelper.getThemeName(this, accentColor));
                                }

                                shareIntent =
                                        new Intent(Intent.ACTION_SEND);

                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                        trackLabel);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            // The item is parked in trackInfoItem, so onPrepareDialog for the
                            // progress dialog picks it up and starts the fetch.
                            trackInfoItem = audioItem;

                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;
                }

                // Play and play-new both go through playTrack, which hands the whole playlist to
                // the service and starts the chosen index.
                case CONTEXT_MENU_PLAY: {
                    playTrack(trackPosition);

                    getEventPrefix();
                    getActivityTitleForAnalytics();

                    break;
                }

                case CONTEXT_MENU_PLAY_NEW: {
                    playTrack(trackPosition);

                    getEventPrefix();
                    getActivityTitleForAnalytics();

                    break;
                }

                case CONTEXT_MENU_PAUSE: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isPlayingPlaylist =
                                    playlist.matches(audioService.getPlaylist());

                            if (isPlayingPlaylist) {
                                // Pause and stop act only when the service plays this playlist and
                                // the selected row is its current track; any other row is ignored.
                                boolean changePlaylist =
                                        playlist.isCurrentIndex(trackPosition);

                                if (changePlaylist) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);

                                    Intent intent =
                                            new Intent(audioService.getPauseAction(),
                                                    null,
                                                    Audio162577.this,
                                                    audioService.getClass());

                                    startService(intent);
                                }
                            }
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_STOP: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isPlayingPlaylist =
                                    playlist.matches(audioService.getPlaylist());

                            if (isPlayingPlaylist) {
                                boolean changePlaylist =
                                        playlist.isCurrentIndex(trackPosition);

                                if (changePlaylist) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);

                                    Intent intent =
                                            new Intent(audioService.getStopAction(),
                                                    null,
                                                    Audio162577.this,
                                                    audioService.getClass());

                                    startService(intent);
                                }
                            }
                        }
                    }

                    break;
                }

                // Restart rewinds the service to 0 when the row is the current track. In either
                // case it resets the cached progress for that uri, and it redraws the list only if
                // something changed.
                case CONTEXT_MENU_RESTART: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isPlayingPlaylist =
                                    playlist.matches(audioService.getPlaylist());
                            boolean changePlaylist = false;

                            // A row that is not the current track keeps the player untouched and
                            // only loses its cached progress, which requires a bound cache
                            // service.
                            if (isPlayingPlaylist &&
                                    playlist.isCurrentIndex(trackPosition)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                audioService.seekTo(0);

                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(trackPosition),
                                            0);
                                }

                                changePlaylist = true;
                            } else {
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(trackPosition),
                                            0);

                                    changePlaylist = true;
                                }
                            }

                            if (changePlaylist) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);

                        if (audioItem != null) {
                            // Only cacheable non-stream items are downloaded. The third argument
                            // and the AUTOPLAY extra are true here and false in the
                            // download-and-play entry, whether the request goes to the bound cache
                            // service or is sent as an intent.
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true);
                                } else {
                                    Intent cacheIntent =
                                            new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);

                                    cacheIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                            audioItem.url);
                                    cacheIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
                                            true);

                                    startService(cacheIntent);
                                }

                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);

                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, false);
                                } else {
                                    Intent cacheIntent =
                                            new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);

                                    cacheIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                            audioItem.url);
                                    cacheIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
                                            false);

                                    startService(cacheIntent);
                                }

                            }
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound cache service; unlike download and delete there
                    // is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem =
                                playlist.getItem(trackPosition);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }

                    break;
                }

                // Deletion uses the bound cache service when available and otherwise sends the
                // DELETE action with the uri to AudioCacheService.
                case CONTEXT_MENU_DELETE_FILE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                Intent cacheIntent =
                                        new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                cacheIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                        audioItem.url);

                                startService(cacheIntent);
                            }
                        }
                    }

                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }
        }

        return result;
    }

    /**
     * Finishes a ringtone request once storage access is granted, using the stored track position.
     * A denial or an empty result, for example after an interrupted request, drops it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE_PLAYLIST: {
                // grantResults can be empty when the request was interrupted, so its length is
                // checked before the first entry is read.
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case CONTEXT_MENU_NOTIFICATION_SOUND_PLAYLIST: {
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case CONTEXT_MENU_ALARM_SOUND_PLAYLIST: {
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);

                break;
            }
        }

        // The pending pair is cleared in every case, including codes handed to the base class.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Stores the pending request and asks the user to open the system write-settings screen for
     * this package. Returning from it reaches onActivityResult with
     * REQUEST_WRITE_SETTINGS_FOR_PLAYLIST; Cancel or dismissal clears the pending state instead.
     */
    private void requestWriteSettings(int type, int position) {
        pendingRequestCode = type;
        pendingRingtoneType = position;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener messageClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // The package: uri opens the settings page for this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));

                        // Started for a result, so onActivityResult is called when the user comes
                        // back from the settings screen.
                        startActivityForResult(intent,
                                REQUEST_WRITE_SETTINGS_FOR_PLAYLIST);

                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;

                        break;
                    }

                    default: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;

                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener messageCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showPermissionDialog(message,
                messageClickListener,
                messageCancelListener);
    }

    /**
     * Re-checks the write-settings permission on return from the settings screen. If it is granted
     * and a request is still pending, the flow continues into the storage permission step;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_FOR_PLAYLIST: {
                // The permission is checked directly with canWriteSettings; resultCode is not
                // consulted.
                boolean canWriteSettings = canWriteSettings();

                if (canWriteSettings) {
                    if (pendingRequestCode != -1 &&
                                pendingRingtoneType != -1) {
                        setRingtoneWhenPermitted(pendingRequestCode,
                                pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Negative positions are ignored; any other position starts that track through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Acts only while the service plays this screen's playlist, so broadcasts about another
     * playlist leave the controls alone. STATE_CHANGED updates the buttons, blinker, seek bar and
     * title for each playback state and then redraws the list. POSITION_CHANGED moves the seek
     * bar, and NOW_PLAYING_TEXT_CHANGED and ERROR update the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                    String stateExtra = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

                    // valueOf throws on a missing or unknown state name, so the broadcast must
                    // carry one of the PlaybackState names.
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateExtra);

                    switch (state) {
                        case Preparing: {
                            if (audioService != null) {
                                String nowPlaying =
                                        audioService.getNowPlayingText();

                                setTrackTitleText(nowPlaying);
                            }

                            // Preparing shows the pause button, stops any blinking and resets
                            // progress to 0:00 before audio starts.
                            updatePlayPauseButtons(true);

                            if (blinker != null &&
                                    currentTimeView != null) {
                                blinker.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setElapsedTimeText("0:00");

                            break;
                        }

                        case Paused: {
                            updatePlayPauseButtons(false);

                            // Paused makes the elapsed time blink.
                            if (blinker != null) {
                                blinker.start();
                            }

                            break;
                        }

                        case Playing: {
                            // Playing runs updateSeekBar again to pick up the track's duration and
                            // restart the progress poller.
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinker != null &&
                                    currentTimeView != null) {
                                blinker.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        }

                        case Stopped: {
                            // The seek bar may have been cleared by onStop, so it is looked up
                            // again before being reset.
                            if (seekBar == null) {
                                seekBar =
                                        (SeekBar)findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setElapsedTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinker != null &&
                                    currentTimeView != null) {
                                blinker.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // After a stop the title is blanked, unless it already shows the
                            // no-track string.
                            if (statusText != null &&
                                    !statusText
                                            .equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }

                            break;
                        }

                        default: {
                            break;
                        }
                    }

                    // The list is redrawn after every state change so row indicators follow the
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
                    // Without a seek bar the position update is dropped; the label is not updated
                    // either.
                    if (seekBar != null) {
                        int seekPositionExtra =
                                intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPositionExtra);

                        setElapsedTimeText(TimeFormatter.format(seekPositionExtra));
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingExtra =
                            intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no-track string. While the service is stopped, new
                    // text is replaced by an empty string unless the title already shows no-track.
                    if (nowPlayingExtra == null ||
                            nowPlayingExtra.length() == 0) {
                        nowPlayingExtra = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText
                                        .equals(getString(R.string.no_track))) {
                            nowPlayingExtra = "";
                        }
                    }

                    setTrackTitleText(nowPlayingExtra);
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
                    String errorMessageExtra =
                            intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");

                    // An error without a message leaves the current title in place.
                    if (errorMessageExtra != null) {
                        setTrackTitleText(errorMessageExtra);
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

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Carries the service's current track and playback state over to a newly loaded playlist.
    private void synchronizePlaylist(Playlist newAudioPlaylist) {
        // Does nothing when the service is not bound or the new playlist is null. A service
        // playlist that differs from the local one and does not match the new one returns early
        // and keeps playing untouched.
        if (audioService != null &&
                newAudioPlaylist != null) {
            Playlist existingPlaylist =
                    audioService.getPlaylist();

            if (existingPlaylist != null) {

                // When the service already holds the local playlist, or none, the new playlist is
                // handed over without searching for the current track.
                if (!existingPlaylist.equals(playlist)) {
                    if (!existingPlaylist.matches(newAudioPlaylist)) {
                        return;
                    }

                    int newPosition =
                            existingPlaylist.getCurrentIndex();

                    // For example, if the service playlist's index is 3 but item 3 is not what the
                    // service plays, the playing item is looked up in the new playlist: first with
                    // indexOf and, on -1, by url.
                    if (newPosition == -1 || !AudioItem
                                                      .areSame(existingPlaylist.getItem(newPosition),
                                                              audioService.getCurrentItem())) {
                        AudioItem currentlyPlayingItem =
                                audioService.getCurrentItem();

                        if (currentlyPlayingItem != null) {
                            newPosition =
                                    newAudioPlaylist.indexOf(currentlyPlayingItem);

                            if (newPosition == -1) {
                                newPosition =
                                        newAudioPlaylist.indexOfUri(currentlyPlayingItem.url);
                            }
                        } else {
                            newPosition = -1;
                        }
                    }

                    // An invalid index, including -1, leaves the new playlist's own current index
                    // unchanged.
                    if (newAudioPlaylist.isValidIndex(newPosition)) {
                        newAudioPlaylist.setCurrentIndex(newPosition);
                    }
                }

                // The new playlist inherits the service's playback state, so the adapter shows the
                // right play state for it.
                newAudioPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newAudioPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED adopt the manager's current playlist with
     * the persisted modes, reconcile it with the service and redraw the list. LOADED also saves
     * the playlist and refreshes the seek bar and blinker, while EXPANDED ends the refresh
     * animation. NOT_LOADED starts an expansion, and an ERROR_EXPANDING status stops the
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162577.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean replacePlayer = true;

                // Computed before playlist is replaced. It is true when the service is bound and
                // has either no playlist or one matching the old local playlist, meaning the
                // service was following this screen.
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    replacePlayer = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager hands over its result through a static current playlist, not through
                // the intent.
                Playlist newPlaylist =
                        Audio162577_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track and state are carried over before the view is
                    // rebuilt, so the list opens showing the right track.
                    synchronizePlaylist(playlist);

                    refreshPlaylistView();

                    Playlist.ShuffleMode loadedShuffleMode =
                            loadShuffleMode();

                    updateShuffleButton(loadedShuffleMode);

                    Playlist.RepeatMode loadedRepeatMode =
                            loadRepeatMode();

                    updateRepeatButton(loadedRepeatMode);

                    // The adopted playlist is written back through the manager; the playlist
                    // manager receiver ignores the resulting SAVED broadcast.
                    savePlaylistFile();

                    // Only a service that was following this screen gets the new playlist; one
                    // playing a different playlist keeps it.
                    if (replacePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null &&
                            isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expansion instead.
                expandPlaylist();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162577.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replacePlayer = true;

                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    replacePlayer = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist =
                        Audio162577_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    synchronizePlaylist(playlist);

                    refreshPlaylistView();

                    Playlist.ShuffleMode loadedShuffleMode =
                            loadShuffleMode();

                    updateShuffleButton(loadedShuffleMode);

                    Playlist.RepeatMode loadedRepeatMode =
                            loadRepeatMode();

                    updateRepeatButton(loadedRepeatMode);

                    if (replacePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops even when no playlist came back, so the refresh indicator
                // does not keep running.
                stopRefreshAnimation();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162577.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162577.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateString =
                        intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");

                if (stateString != null) {
                    // valueOf throws on an unknown status name, so only PlaylistStatus names are
                    // expected in the STATUS extra.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(stateString);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();

                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Publishes a playlist built from an expander with only id, source, modes and class name set
     * as the manager's current playlist. It then asks the manager to expand the four resource
     * arrays into it and save the result to the playlist file. The outcome arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162577.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio162577_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // The same id string that onCreate uses when building the playlist from resources.
        expander.id = "Audio162577/playlist_593566_417767_162577";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();

        Playlist newPlaylist = expander.build();

        // The manager reads its starting playlist from this static slot, so it must be set before
        // the EXPAND intent is started.
        Audio162577_PlaylistManager.setCurrentPlaylist(newPlaylist);

        expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio162577_track_files);
        expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio162577_track_titles);
        expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio162577_track_descriptions);
        expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio162577_track_types);
        expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio162577_playlist.json");

        // Asks the manager to save the expanded playlist to the same file name that loadPlaylist
        // and savePlaylistFile use.
        expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Inflates the options. Share is kept as an always-visible action when enabled and removed
     * otherwise, and the refresh item is kept only when a refresh action is needed. A refresh
     * animation requested before the menu existed starts now. The base class decides the result
     * through its three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        boolean result;

        // The share icon is set in code, so the inflated menu's icon is replaced whenever sharing
        // is enabled.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem
                            .setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set before startRefreshAnimation is called, because that method only
        // records the request while the item is null.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result =
                super.onCreateOptionsMenu(menuInflater, menu, false);

        return result;
    }

    /**
     * Each time the menu opens, checks the shuffle and repeat submenu entries that match the
     * persisted modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem =
                menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu menuShuffle =
                    shuffleItem.getSubMenu();

            if (menuShuffle != null) {
                Playlist.ShuffleMode shuffleMode =
                        loadShuffleMode();

                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                boolean shuffleOn =
                        (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL);
                int shuffleId = (shuffleOn ?
                                         R.id.shuffle_mode_on :
                                         R.id.shuffle_mode_off);
                MenuItem selectedShuffleItem =
                        menuShuffle.findItem(shuffleId);

                if (selectedShuffleItem != null) {
                    selectedShuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem =
                menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu menuRepeat = repeatItem.getSubMenu();

            if (menuRepeat != null) {
                Playlist.RepeatMode repeatMode =
                        loadRepeatMode();

                int repeatId;

                // default shares the OFF case, so an unexpected repeat mode checks the off entry.
                switch (repeatMode) {
                    default:
                    case OFF: {
                        repeatId = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK: {
                        repeatId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        repeatId = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem selectedRepeatItem =
                        menuRepeat.findItem(repeatId);

                if (selectedRepeatItem != null) {
                    selectedRepeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the menu actions and returns true when an action was fully handled; a false result
     * also reaches the base class. The shuffle entries always return false after changing the
     * mode. The repeat entries return false only when there is no playlist to change.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // This entry only shows a toast saying there is no current track; the list is not
            // scrolled.
            case R.id.goto_current_track: {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                break;
            }

            // The menu passes null as the message, so menu changes show no toast, unlike the
            // indicator buttons.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                result = false;

                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                result = false;

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }

                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }

                break;
            }

            // Refresh saves the scroll position first and then re-expands through the manager.
            case R.id.refresh: {
                savePlaybackState();

                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(),
                                    null,
                                    Audio162577.this,
                                    audioService.getClass());

                    startService(intent);
                }

                break;
            }

            // Share text for the menu action. With a service track loaded it is the listening_to
            // text for the now-playing title, unless that reads as no-track, followed by the url
            // for remote items. Otherwise it is the label of the playlist's current item, and
            // failing that the listening_to text with ThemeHelper.getThemeName of accentColor.
            case R.id.share: {
                Intent sendIntent = null;
                String nowPlaying = "";

                if (audioService != null &&
                        audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null &&
                            trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            nowPlaying =
                                    getString(R.string.listening_to,
                                            trackTitle);
                        }
                    }

                    // Only remote items add their url; local or asset tracks share just the title
                    // text.
                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {
                        boolean isShareable = audioItem.isRemote();

                        if (isShareable) {
                            String streamShortcode =
                                    audioItem.url;

                            // A space separates the title text from the url only when there is
                            // title text, so a bare url has no leading space.
                            if (nowPlaying.length() > 0) {
                                nowPlaying += ' ';
                            }

                            nowPlaying += streamShortcode;
                        }
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    // With no track in the service, the playlist's current item is shared if it
                    // has one; buildTrackLabel already wraps it in listening_to.
                    AudioItem audioItem = playlist.getCurrentItem();

                    nowPlaying = buildTrackLabel(audioItem);
                }

                // The empty case covers a no-track title with a local item, and an empty label
                // from buildTrackLabel.
                if (nowPlaying.length() == 0) {
                    nowPlaying =
                            getString(R.string.listening_to,
                                    ThemeHelper.getThemeName(this, accentColor));
                }

                sendIntent = new Intent(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        nowPlaying);

                startActivity(sendIntent);

                break;
            }

            default: {
                result = false;

                break;
            }
        }

        // The base class is consulted only for items this method did not fully handle.
        return (result || super.onOptionsItemSelected(item));
    }

    /**
     * With title "T", artist "A", no album and comment "C", the label is "T (A, C)". A shareable
     * item gets " " plus its uri appended. An empty title falls back to the uri alone. The result
     * is wrapped in the listening_to string only when non-empty.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String trackLabel = "";

        if (audioItem != null) {
            String genericTitle = audioItem.title;

            if (genericTitle != null && genericTitle.length() > 0) {
                String artistTag = audioItem.artist;
                String albumTag = audioItem.album;
                // The year field fills the third slot of the label, after artist and album.
                String commentTag = audioItem.year;

                boolean haveArtist = (artistTag != null &&
                                              artistTag.length() > 0);
                boolean haveAlbum = (albumTag != null &&
                                             albumTag.length() > 0);
                boolean haveComment = (commentTag != null &&
                                               commentTag.length() > 0);

                if (haveArtist || haveAlbum || haveComment) {
                    trackLabel = genericTitle + " (";

                    if (haveArtist) {
                        trackLabel += artistTag;

                        if (haveAlbum) {
                            trackLabel += ", " + albumTag;
                        }

                        if (haveComment) {
                            trackLabel += ", " + commentTag;
                        }
                    } else if (haveAlbum) {
                        trackLabel += albumTag;

                        if (haveComment) {
                            trackLabel += ", " + commentTag;
                        }
                    } else if (haveComment) {
                        trackLabel += commentTag;
                    }

                    trackLabel += ')';
                } else {
                    trackLabel = genericTitle;
                }

                if (audioItem.isRemote()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += ' ';
                    }

                    trackLabel += audioItem.url;
                }
            } else {
                String streamShortcode = audioItem.url;

                if (streamShortcode != null &&
                        streamShortcode.length() > 0) {
                    trackLabel = audioItem.url;
                }
            }
        }

        // Wrapping happens last, so the whole label, url included, goes into the listening_to
        // format.
        String format = trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";

        return format;
    }

    /**
     * Reads the persisted name from the shared AudioActivity preferences and defaults to
     * SEQUENTIAL when none is stored.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs =
                getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            String shuffleModeName =
                    prefs.getString(PLAYLIST_MODE_KEY,
                            Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode =
                    Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        // valueOf throws on an unknown stored name rather than returning null, so this fallback,
        // which tries the playlist, then the service, then SEQUENTIAL, applies only when no
        // preferences object is returned.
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
     * Applies the mode to the local playlist, reshuffling it on SHUFFLE, and to the service's
     * playlist. It then updates the indicator, persists the mode name and shows the toast when a
     * message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;

        if (audioService != null) {
            Playlist audioServicePlaylist =
                    audioService.getPlaylist();

            audioPlaylist = audioServicePlaylist;
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean propagateShuffleMode = true;

                // The service playlist is shuffled only when its order differs from the local one;
                // a playlist that already has the local order keeps it.
                if (playlist != null) {
                    propagateShuffleMode = !audioPlaylist.hasSameOrder(playlist);
                }

                if (propagateShuffleMode) {
                    audioPlaylist.shuffle();
                }
            }
        }

        // The indicator and the stored value are updated even without a playlist or service, so
        // the choice applies to the next playlist.
        updateShuffleButton(shuffleMode);

        SharedPreferences prefs =
                getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                prefsEditor.commit();
            }
        }

        // Both null and empty messages skip the toast, which lets menu actions change the mode
        // silently.
        if (toastMessage != null &&
                toastMessage.length() > 0) {
            showMessage(toastMessage);
        }
    }

    /**
     * Ignores null or empty text; the shared toast is created on first use and its text replaced
     * on each later call.
     */
    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created with empty text and then given the message, so the same object
            // can be reused with new text.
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
     * SEQUENTIAL, and any unexpected mode through the default label, resets the icon and uses the
     * inactive tint. SHUFFLE only switches to the active tint.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleModeButton =
                (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleModeButton != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL: {
                    shuffleModeButton.setImageDrawable(getResources()
                                                               .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case SHUFFLE: {
                    shuffleModeButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }

    /**
     * Same scheme as loadShuffleMode, with OFF as the default name and fallback.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs =
                getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            String repeatModeName =
                    prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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
     * Pushes the mode to the service and to the local playlist, so both agree even when they are
     * different objects. It then updates the indicator, persists the mode name and shows the
     * optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastMessage) {
        // Without a bound service, only the local playlist and the stored value change; the
        // service gets the mode when a playlist is handed over.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatButton(repeatMode);

        SharedPreferences prefs =
                getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_KEY, repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null &&
                toastMessage.length() > 0) {
            showMessage(toastMessage);
        }
    }

    /**
     * OFF uses the plain icon with the inactive tint. ONE_TRACK uses the single-repeat icon and
     * ALL_TRACKS the plain icon, both with the active tint.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatModeView =
                (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatModeView != null) {
            switch (repeatMode) {
                default:
                case OFF: {
                    repeatModeView.setImageDrawable(getResources()
                                                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case ONE_TRACK: {
                    repeatModeView.setImageDrawable(getResources()
                                                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case ALL_TRACKS: {
                    repeatModeView.setImageDrawable(getResources()
                                                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    repeatModeView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }

    /**
     * Asks the manager to load the playlist file with the given max age. PlaylistManagerReceiver
     * handles the LOADED and NOT_LOADED broadcasts that follow.
     */
    private void loadPlaylist(long maxLoadAgeMillisecs) {
        Intent loadIntent =
                new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162577.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio162577_PlaylistManager.class);

        loadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio162577_playlist.json");
        loadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxLoadAgeMillisecs);

        startService(loadIntent);
    }

    /**
     * The playlist reaches the manager through its static current playlist, so that slot must be
     * set before the SAVE intent is started; the intent itself carries only the file name.
     */
    private void savePlaylistFile() {
        Intent saveIntent =
                new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162577.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio162577_PlaylistManager.class);

        saveIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio162577_playlist.json");

        Playlist pl = playlist;

        // The current field is handed over as is, so a null playlist is passed along too.
        Audio162577_PlaylistManager.setCurrentPlaylist(pl);

        startService(saveIntent);
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it only records the
     * request in startProgressWhenReady for onCreateOptionsMenu to replay.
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
     * Collapses the action view if the item exists and always clears the deferred request, so a
     * later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }
}
