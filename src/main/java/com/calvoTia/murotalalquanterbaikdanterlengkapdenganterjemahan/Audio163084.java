/*
 * Shows a fixed audio track list in a RecyclerView and drives playback through a bound
 * AudioService, with a control bar (play/pause, previous, next, seek bar, time labels) and shuffle
 * and repeat indicators. The list is either built at once from resource arrays or, when
 * expandable, loaded or expanded by the Audio163084_PlaylistManager service, whose broadcasts
 * PlaylistManagerReceiver turns into the current playlist and hands on to the service. Service
 * state returns through AudioServiceReceiver broadcasts, a one-second progress poll and a blinking
 * time label while paused. Shuffle and repeat modes live in shared preferences. Context-menu
 * actions set tracks as system sounds after a write-settings then storage permission chain, share
 * text, show a track-info dialog filled by background metadata tasks, and drive an audio cache
 * service.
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

public class Audio163084 extends AndromoActivity implements View.OnClickListener,PlaylistAdapter.PlaylistItemListener,PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Theme id, -1 until onCreate resolves it through ThemeHelper.getThemeId; both share paths
     * pass it to ThemeHelper.getThemeName for fallback text when a track yields no label.
     */
    int themeStyle = -1;
    /**
     * pendingType and pendingIndex remember a set-as-sound request across the permission dialogs,
     * the settings screen and activity recreation: type 1 is ringtone, 2 notification, 3 alarm,
     * and the index is a playlist index. -1 in either means no request; the finishing and
     * cancelling paths reset both to -1, and onActivityResult only resumes when neither is -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Created with the activity, so it posts to the main thread; the metadata callbacks use it to
     * touch dialogs from background threads.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * One toast is created lazily by showToast and then retexted for every message, instead of
     * building a new toast each time.
     */
    private Toast toast = null;
    /**
     * Root of the track-info dialog, inflated in onCreateDialog(2); onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll view's offset into trackInfoScrollY, which
     * onPrepareDialog scrolls back to.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 displays; a null or empty value hides that
     * section's heading, divider line and text. They are saved in the bundle so the dialog can be
     * rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is shown, or null; stored under
     * "GettingTrackInfo" so a recreated activity runs the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed; the callbacks null it before showing results.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata request came back empty; isNewStatus compares
     * against it, so the next info request for that URL shows the item's own details without
     * fetching again. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Last text given to setTrackTitle; persisted as "StatusText" and compared with
     * R.string.no_track when playback stops.
     */
    private String statusText;
    /**
     * Both colors are overwritten by applyToolbarColors: active tints the transport buttons and
     * texts, inactive tints the shuffle and repeat indicators while their mode is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    /**
     * These three flags, read by onCreateContextMenu and onContextItemSelected, decide whether the
     * set-as ringtone, notification and alarm entries are offered and acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true as soon as
     * bindService is called, so onStart does not bind a second time while a connection is pending.
     * onStop unbinds if either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioReceiver;
    /**
     * shareEnabled governs the context-menu share entry; shareAsAction puts share on the toolbar
     * as an always-shown action, and without it the menu item is removed.
     */
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * The playlist shown in the list. When the bound service already holds a matching non-empty
     * playlist, that instance replaces this one, so both sides share current index and playback
     * state.
     */
    private Playlist playlist;
    /**
     * cacheService is set and cacheBound raised by cacheConnection; while cacheService is null,
     * the cache actions fall back to sending intents that start AudioCacheService.
     */
    private CacheHandle cacheHandle;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    /**
     * Each blink tick shows the time label if this is true and hides it otherwise, then flips it,
     * so the label alternates once per tick while paused.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio163084.this.currentTimeView != null) {
                if (Audio163084.this.blinkVisible) {
                    Audio163084.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio163084.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio163084.this.blinkVisible = !Audio163084.this.blinkVisible;
            }
        }
    });
    /**
     * View references looked up lazily and cached; onStop and playTrack drop titleView, and onStop
     * drops seekBar, so they are fetched again later.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Polls the service once: a known position moves the seek bar and label, while -1 shows
     * "0:00". It re-posts itself one second later only while the service reports playing, so
     * polling ends on its own after pause or stop; updateSeekBar starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio163084.this.audioService != null) {
                if (Audio163084.this.seekBar != null) {
                    final int position = Audio163084.this.audioService.getPosition();
                    if (position != -1) {
                        Audio163084.this.seekBar.setProgress(position);
                        Audio163084.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio163084.this.seekBar.setProgress(position);
                        Audio163084.this.setCurrentTime("0:00");
                    }
                    if (Audio163084.this.audioService.isPlaying()) {
                        Audio163084.this.seekBar.postDelayed(Audio163084.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The binder exposes the service through serviceReference, which is cast to
            // AudioService.
            Audio163084.this.audioService = (AudioService)((ServiceBinder) binder).serviceReference.get();
            Audio163084.this.serviceBound = true;
            Audio163084.this.updateSeekBar();
            // On connect, paused playback of this same playlist starts the time label blinking
            // right away.
            if (Audio163084.this.isPlayingCurrent() && Audio163084.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio163084.this.startBlinking();
            }
            if (Audio163084.this.playlist != null && Audio163084.this.audioService != null) {
                final Playlist playlist = Audio163084.this.audioService.getPlaylist();
                // A non-empty service playlist that matches ours is adopted in place of ours and
                // pushed into the adapter, so the list shows the service's current track; a
                // non-empty one that doesn't match is left alone. Only a null or empty service
                // playlist is replaced with ours. Both changing paths set startIndex 0 and
                // autoplay off, so connecting does not start playback by itself.
                if (playlist != null && playlist.size() != 0) {
                    if (Audio163084.this.playlist.matches(playlist)) {
                        Audio163084.this.playlist = playlist;
                        Audio163084.this.audioService.startIndex = 0;
                        Audio163084.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio163084.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                }
                else {
                    Audio163084.this.audioService.setPlaylist(Audio163084.this.playlist);
                    Audio163084.this.audioService.startIndex = 0;
                    Audio163084.this.audioService.setAutoPlay(false);
                }
                // pendingStart asks for the first track once the service is available; it is
                // consumed here or in refreshList, whichever meets the service first.
                if (Audio163084.this.pendingStart) {
                    Audio163084.this.playTrack(0);
                    Audio163084.this.pendingStart = false;
                }
            }
            // Redraws the shuffle and repeat indicators from the stored preferences.
            Audio163084.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio163084.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Audio163084.this.cacheService = (AudioCacheService)((ServiceBinder) binder).serviceReference.get();
            Audio163084.this.cacheBound = true;
            // Asks the cache service to load the cache records stored under this activity's file
            // name.
            Audio163084.this.cacheService.requestLoad("Audio163084_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Audio163084.this.cacheBound = false;
            Audio163084.this.cacheHandle = null;
        }
    };
    /**
     * Rotation of the default display, read in onCreate; -1 before that.
     */
    private int displayRotation = -1;

    /**
     * Reads the shuffle mode stored under "PLAYLIST_MODE" in the preferences file opened by name,
     * defaulting to SEQUENTIAL when nothing is stored; setShuffleMode writes it. Enum.valueOf
     * throws IllegalArgumentException for a stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Same as getShuffleMode for the repeat mode under "REPEAT_MODE", defaulting to OFF;
     * setRepeatMode writes the value back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Set in onCreate; playTrack, onClick and several handlers call recyclerView.getAdapter()
     * without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * progressPending records that the refresh spinner was requested before the options menu
     * existed; needRefreshAction decides whether the refresh item stays in the menu at all. Both
     * survive recreation through the bundle.
     */
    private boolean progressPending;
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen; its OK and cancel paths clear it, and onCreate
     * uses it to choose a playlist load age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Whether the track list has to come from the playlist manager rather than straight from
     * resources; onRestart and onStop only talk to the manager when it is true.
     */
    private boolean playlistExpandable;
    private boolean pendingStart;
    /**
     * Raised when the activity hands over a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Saves the first fully visible row to the activity's private preferences so refreshList can
     * scroll back to it; -1 (no row fully visible, as with an empty list or a row taller than the
     * screen) is stored as 0. With a playlist it also saves the playback state name and current
     * index. commit() writes synchronously, so the values are stored before onPause returns.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, passing this activity as context and listeners along with
     * the row layout, and afterwards only swaps the playlist into the existing adapter. It then
     * scrolls to the row saved by saveListState, or to row 0 when none was saved.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio163084));
            } else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }

            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.pendingStart && this.playlist != null && this.audioService != null) {
                final boolean sameAs = this.playlist.matches(this.audioService.getPlaylist());
                // Starts track 0 only if the service is stopped, or paused on some other playlist;
                // a pause on this very playlist is left as it is.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrack(0);
                }
                this.pendingStart = false;
            }
        }
    }

    /**
     * Asks the playlist manager service to build the playlist from the track resource arrays and
     * save it to "Audio163084_playlist.json" afterwards. The expander carrying the id, current
     * modes and this class name goes through the manager's static setter; the intent carries only
     * the array resource ids, file name and save flag. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches PlaylistManagerReceiver.
     */
    private void startPlaylistExpand() {
        final Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163084.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio163084_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio163084/playlist_593566_417767_163084";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.className = this.getClass().getName();
        Audio163084_PlaylistManager.setPlaylist(playlistExpander.build());
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163084_track_files);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163084_track_titles);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163084_track_descriptions);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163084_track_types);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163084_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }

    /**
     * SEQUENTIAL, and any value other than SHUFFLE, resets the plain shuffle icon with the
     * inactive tint; SHUFFLE only retints the current icon with the active color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, shuffling each
     * when SHUFFLE is chosen. Then the indicator is redrawn, the choice is committed to
     * preferences for getShuffleMode, and a non-empty toastText is shown; the options menu passes
     * null to stay silent.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service's playlist equals the activity's, it was shuffled just above,
                // so it is not shuffled a second time.
                if (this.playlist == null || !playlist.equals(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * OFF uses the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon in the active
     * color, and ALL_TRACKS the repeat icon in the active color, so one icon tells all three
     * states apart.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service is told through setRepeatMode rather than by editing its
     * playlist, while the activity's playlist gets the field directly. The mode is committed to
     * preferences, which getRepeatMode reads; a null or empty toastText shows nothing.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * The pause button shows only when playback is running and belongs to this activity's
     * playlist; otherwise play shows. Each is GONE while the other is visible, so they share one
     * slot.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrent();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when a service reference exists and its playlist matches this activity's playlist.
     * Seek, previous, next and all AudioServiceReceiver updates depend on it, so playback of
     * another playlist does not drive this screen.
     */
    private boolean isPlayingCurrent() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * False for null and for the URL held in lastBadHtml, true for any other URL; onPrepareDialog
     * uses it to decide whether a live stream's metadata is fetched.
     */
    private boolean isNewStatus(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * True only with a bound cache service and a non-empty URL whose path from getFilePath exists
     * on disk.
     */
    private boolean cachedFileExists(final String url) {
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getFilePath(url)).exists();
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Stopping leaves the label visible, whatever phase the blink was in.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the seek bar to 0 and the time label to "0:00" after playback stops, looking the bar
     * up again if onStop had cleared it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Builds the share text. For example, title "Song", artist "A" and year "2000" give "Song (A,
     * 2000)"; adding album "B" gives "Song (A, B, 2000)". If the item has a URL, it follows after
     * one space. With no title, only the URL is used; with neither, or with no item, the label is
     * empty. A non-empty result passes through R.string.listening_to.
     */
    private String getTrackLabel(final AudioItem audioItem) {
        String label;
        if (audioItem != null) {
            label = audioItem.title;
            if (label != null && label.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String withDetails = label + " (";
                    if (hasArtist) {
                        withDetails = withDetails + artist;
                        if (hasAlbum) {
                            withDetails = withDetails + ", " + album;
                        }
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        // Without an artist the album leads: album "B" and year "2000" give "Song
                        // (B, 2000)"; a year alone gives "Song (2000)".
                        withDetails = withDetails + album;
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        withDetails = withDetails + year;
                    }
                    label = withDetails + ")";
                }
                if (audioItem.isRemote()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + audioItem.url;
                }
            }
            else {
                final String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    label = audioItem.url;
                }
                else {
                    label = "";
                }
            }
        }
        else {
            label = "";
        }
        return label.length() > 0 ? this.getString(R.string.listening_to, label) : "";
    }

    /**
     * A color of -1 means no swatch color: active then comes from the primary color of the theme
     * named by R.attr.toolbar_theme, and stays as it was when there is none. Inactive starts equal
     * to active and, with a toolbar theme, is derived from it by ThemeUtils.getInactiveColor. Both
     * mode indicators get the inactive tint here; updateShuffleIndicator and updateRepeatIndicator
     * re-tint whichever mode is on.
     */
    private void applyToolbarColors(final int color) {
        if (color == -1) {
            final int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        }
        else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        final int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), this.activeColor);
        }
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleText = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.activeColor);
        }
        final TextView timeCurrentText = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(this.activeColor);
        }
        final ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotalText = (TextView)this.findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(this.activeColor);
        }
    }

    /**
     * A phone type of 0 is TelephonyManager.PHONE_TYPE_NONE, meaning no radio; a missing
     * TelephonyManager counts as having one. The ringtone entry and ringtone setting depend on
     * this.
     */
    private boolean hasPhoneRadio() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Turns one of the three RingtoneManager types into its display name for toasts; any other
     * type throws IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION
     * or TYPE_ALARM.
     */
    private String getTypeName(final int type) {
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
        }
    }

    /**
     * index is a playlist index and ringtoneType a RingtoneManager type. The checks run in this order: external
     * storage is mounted, a playlist exists, the index is valid, the item is not a live stream,
     * and for ringtones the device has a phone radio. Each failure shows its own toast. The work
     * itself is done by SetRingtoneService, which receives the item, the playlist folder and the
     * type.
     */
    private void setAsSound(final int index, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem testItem = null;
                // An out-of-range index leaves testItem null and ends in the could-not-get-item
                // toast rather than an exception.
                if (this.playlist.isValidIndex(index)) {
                    testItem = this.playlist.getItem(index);
                }
                if (testItem != null) {
                    if (testItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", testItem);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Below Android 6.0 (API 23) WRITE_SETTINGS has no runtime check and counts as granted; from
     * API 23 Settings.System.canWrite reports whether the user allowed it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * First step of the set-as-sound chain when system settings may not be written: remembers the
     * request, asks for confirmation, and on OK opens the system write-settings screen for this
     * package with request code 50, which onActivityResult continues into
     * requestFileSavePermission. Cancel, back or the negative button forgets the request.
     */
    private void requestWriteSettingsPermission(final int pendingType, final int pendingIndex) {
        this.pendingType = pendingType;
        this.pendingIndex = pendingIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio163084.this.pendingType = -1;
                        Audio163084.this.pendingIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                        Audio163084.this.startActivityForResult(intent, 50);
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                Audio163084.this.pendingType = -1;
                Audio163084.this.pendingIndex = -1;
            }
        });
    }

    /**
     * Second step, needing WRITE_EXTERNAL_STORAGE. When it is already granted, setAsSound runs at
     * once and the request is forgotten; types other than 1 to 3 do nothing. Otherwise the system
     * is asked, after an explanatory dialog when the platform says one is due. pendingType doubles
     * as the permission request code, so onRequestPermissionsResult can tell ringtone (1),
     * notification (2) and alarm (3) apart.
     */
    private void requestFileSavePermission(final int pendingType, final int pendingIndex) {
        this.pendingType = pendingType;
        this.pendingIndex = pendingIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (pendingType) {
                case 1:
                    this.setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingType = -1;
            this.pendingIndex = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Audio163084.this.pendingType = -1;
                            Audio163084.this.pendingIndex = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio163084.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio163084.this.pendingType);
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialogInterface) {
                    Audio163084.this.pendingType = -1;
                    Audio163084.this.pendingIndex = -1;
                }
            });
        }
        else {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
        }
    }

    /**
     * Both buttons report to the same listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing with back goes to onCancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The text is kept in statusText before display, so it is saved for recreation even when the
     * title view can't be found.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Looks the label up once and keeps it; the blink timer and stopBlinking act on this same
     * cached view.
     */
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return Audio163084.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the playlist manager to load the saved "Audio163084_playlist.json", passing maxAge in
     * milliseconds; onCreate and onRestart pass 86400000, which is 24 hours. The answer comes back
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers startPlaylistExpand.
     */
    private void startPlaylistLoad(final long maxAge) {
        final Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163084.PlaylistManager.action.LOAD", null, this, Audio163084_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163084_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Builds the dialog 2 texts for an item. With metadata, the title gains a blank line and the
     * stream's song title when one is set, and the stream section lists online or offline, current
     * and unique listeners, peak, maximum and bitrate, one per line using the platform line
     * separator. Without metadata the item title stands alone and the empty stream section is
     * hidden. Artist, album and year are cleared on both paths, so only the tag-reading path fills
     * them.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (trackMetadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
            }
            else {
                this.trackInfoTitle = audioItem.title;
            }
            this.trackInfoShoutcast = ((trackMetadata.online != 0) ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline)) + lineSeparator + this.getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lineSeparator + this.getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lineSeparator + this.getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lineSeparator + this.getString(R.string.metadata_bitrate, trackMetadata.bitrate);
        }
        else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * May be called from a background task, so it only clears the task and pending item here and
     * posts the dialog work to the main thread: progress dialog 3 is removed, the texts are built,
     * scroll is reset and dialog 2 is shown. A live stream that came back without metadata is
     * remembered in lastBadHtml, so the next request for it skips the fetch.
     */
    void onTrackInfoLoaded(final AudioItem pendingTrackItem, final TrackMetadata trackMetadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio163084.this.removeDialog(3);
                    Audio163084.this.showTrackInfo(pendingTrackItem, trackMetadata);
                    Audio163084.this.trackInfoScrollY = 0;
                    Audio163084.this.showingTrackInfo = true;
                    Audio163084.this.showDialog(2);
                    if (pendingTrackItem.type.isLiveStream() && (trackMetadata == null || trackMetadata == TrackMetadata.empty())) {
                        Audio163084.this.lastBadHtml = pendingTrackItem.url;
                    }
                }
            });
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. If the service holds a
     * different playlist object that matches, the current index carries over: the service's index
     * stays when it still points at the service's current item, otherwise the item is searched
     * with indexOf, then by URL with indexOfUri. Example: index 4 on the current item gives 4;
     * index -1 with the item's URL at row 7 gives 7; not found leaves the index unset. A
     * non-matching service playlist ends the method untouched.
     */
    private void syncServicePlaylist(final Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist copies the service's playback state; a service without a
                // playlist just receives the new one.
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(final int index) {
        if (index >= 0) {
            this.playTrack(index);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Selects currentIndex in the activity's playlist, hands the playlist to the service with
     * autoplay off and sends a play intent for that index. Nothing is sent when the adapter has no
     * item there or no service reference exists. titleView is dropped so the next updateSeekBar
     * fetches the now-playing text. If not yet bound, the same intent binds the service and
     * onServiceConnected refreshes the seek bar.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(currentIndex);
        }
        else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * Looks the seek bar up afresh on each call because onStop clears the field. The bar is
     * enabled only while the service plays this playlist; then its maximum becomes the track
     * duration, position and total labels are set (-1 from the service shows "0:00"), and the
     * one-second poll starts if playing.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrent()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is refreshed only when the cached title view was dropped, as
                    // playTrack and onStop do.
                    if (this.titleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // Programmatic setProgress calls pass fromUser false and are ignored here; a user
                // drag seeks the service only while this playlist is playing, but always updates
                // the time label.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio163084.this.audioService != null) {
                            if (Audio163084.this.isPlayingCurrent()) {
                                Audio163084.this.audioService.seekTo(progress);
                            }
                            Audio163084.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Each entry's group id names the action (6 track info, 1 ringtone, 2 notification sound, 3
     * alarm sound, 4 share) and its item id carries the playlist index, which
     * onContextItemSelected reads back. Invalid indexes get no menu; the ringtone entry also needs
     * a phone radio.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem itemAt = this.playlist.getItem(index);
            if (itemAt != null) {
                contextMenu.setHeaderTitle(itemAt.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasPhoneRadio()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on group id, with the playlist index taken from the item id; an item id of -1 or
     * an unknown group goes to the superclass. Groups 1 to 3 start the set-as-sound chain, 4
     * shares, 6 opens track info, and 11 to 19 drive the cache service and playback: download with
     * and without autoplay, cancel, play, pause, stop, rewind and delete. Each recognised group
     * returns true even when its checks stop any action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1: {
                if (this.ringtoneEnabled) {
                    // WRITE_SETTINGS comes first because the settings-screen round trip in
                    // onActivityResult resumes into requestFileSavePermission; when writing is
                    // already allowed the chain starts at the storage permission.
                    if (this.canWriteSettings()) {
                        this.requestFileSavePermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestFileSavePermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestFileSavePermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (this.shareEnabled) {
                    Intent intent;
                    if (this.playlist != null) {
                        final AudioItem itemAt = this.playlist.getItem(itemId);
                        if (itemAt != null) {
                            final String trackLabel = this.getTrackLabel(itemAt);
                            // An item that yields no label still shares a listening-to line built
                            // from the theme name.
                            final String text = trackLabel.length() == 0 ? this.getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.themeStyle)) : trackLabel;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                if (this.playlist != null) {
                    final AudioItem itemAt = this.playlist.getItem(itemId);
                    if (itemAt != null) {
                        itemAt.type.isLiveStream();
                        this.pendingTrackItem = itemAt;
                        // Dialog 3 is the progress dialog; its onPrepareDialog starts the metadata
                        // fetch for pendingTrackItem.
                        this.showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                if (this.playlist != null) {
                    final AudioItem itemAt = this.playlist.getItem(itemId);
                    // Only cacheable, non-live items are downloaded. With a bound cache service
                    // the call is direct; otherwise a DOWNLOAD intent starts the service with the
                    // URL and AUTOPLAY true. Group 12 differs only by passing false in both
                    // places.
                    if (itemAt != null && itemAt.isCacheable() && !itemAt.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(itemAt.url, false, true);
                        }
                        else {
                            final Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", itemAt.url);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem itemAt = this.playlist.getItem(itemId);
                    if (itemAt != null && itemAt.isCacheable() && !itemAt.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(itemAt.url, false, false);
                            break;
                        }
                        final Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", itemAt.url);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                }
                break;
            }
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem itemAt = this.playlist.getItem(itemId);
                    if (itemAt != null) {
                        this.cacheService.cancelDownload(itemAt.url);
                    }
                }
                break;
            }
            case 14: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause applies only when the chosen row is the current track of the playlist the
                // service is playing; otherwise nothing happens. Stop in group 17 follows the same
                // rule.
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Rewind: for the current track of the playing playlist the service seeks to 0; the
            // stored cache progress for the item's URI is reset to 0 whenever a cache service is
            // bound. The list is redrawn only when one of these happened.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    else {
                        changed = false;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem itemAt = this.playlist.getItem(itemId);
                    if (itemAt != null) {
                        if (this.cacheService != null) {
                            // Deletes the cached copy through the bound service, or through a
                            // DELETE intent that starts AudioCacheService when none is bound.
                            this.cacheService.deleteItem(itemAt.url);
                            break;
                        }
                        final Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", itemAt.url);
                        this.startService(intent);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio163084_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
     * Pause and stop just send the service action. Previous and next go through the service while
     * it plays this playlist; otherwise they only move the playlist's current index and redraw the
     * list, without starting playback.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (this.isPlayingCurrent()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingCurrent()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat below cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each change with its toast.
            if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
        }
        else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Share becomes an always-shown toolbar action with its icon when shareAsAction is set, else
     * it is removed. The refresh item stays only when needRefreshAction is set, and a spinner
     * requested before the menu existed (progressPending) starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareAsAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshItem();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * goto_current_track only reports that there is no current track. Refresh saves the list
     * position and expands the playlist again. The repeat items count as handled only with a
     * playlist. Unhandled items fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                this.saveListState();
                this.startPlaylistExpand();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share text comes from the service when it has a track: the listening-to line around
            // the now-playing text, skipped when that text is the no-track string, then a space
            // and the URL for remote items. Without a service track it uses getTrackLabel for the
            // playlist's current item; when everything is empty the theme name fills the
            // listening-to line.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.getTrackLabel(this.playlist.getCurrentItem());
                }
                final String text = shareText.length() == 0 ? this.getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.themeStyle)) : shareText;
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Marks that an instance is being retained; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores under the same keys everything onCreate reads back: the pending fetch item, dialog
     * texts, spinner and refresh flags, status text and the pending set-as-sound request. The
     * dialog's scroll offset is captured from its scroll view only while it is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
        bundle.putInt("PendingRequestCode", this.pendingType);
        bundle.putInt("PendingTrackIndex", this.pendingIndex);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A background of -1 leaves the control bar's background as it is; the foreground goes to
     * applyToolbarColors, where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(foregroundColor);
    }

    /**
     * Builds the control bar and list, restores saved state, and either starts a playlist load or
     * build or leaves a running manager job to finish.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio163084_activity_title);
        // The ViewStub is filled with the music_controls layout; with NO_ID as inflated id, the
        // inflated root keeps the id it already has.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once; a value already set is kept.
        if (this.themeStyle == -1) {
            this.themeStyle = ThemeHelper.getThemeId(this);
        }
        boolean showingTrackInfo = false;
        // Restores what onSaveInstanceState stored; a pending fetch item also counts as showing
        // track info, which affects the load age below.
        if (bundle != null) {
            showingTrackInfo = (this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo"));
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            // Defaults of -1 mean no pending set-as-sound request.
            this.pendingType = bundle.getInt("PendingRequestCode", -1);
            this.pendingIndex = bundle.getInt("PendingTrackIndex", -1);
        }
        this.pendingStart = false;
        // Only one load or expansion runs at a time. When the manager is idle, Playlist.isExpandable
        // reports whether this list is expandable. Expandable lists are loaded asynchronously from
        // the saved file and get the refresh action; all others are built immediately from the
        // resource arrays.
        if (!Audio163084_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio163084_track_types, R.array.Audio163084_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // While track info is, or is about to be, on screen the load passes a max age of
                // 0; otherwise it passes 86400000 ms, 24 hours.
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAge = 0L;
                }
                else {
                    maxAge = 86400000L;
                }
                this.startPlaylistLoad(maxAge);
            }
            else {
                // Non-expandable lists are built synchronously from the four resource arrays with
                // the stored modes and shown at once.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio163084/playlist_593566_417767_163084";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio163084_track_files, R.array.Audio163084_track_titles, R.array.Audio163084_track_descriptions, R.array.Audio163084_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.className = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        }
        else {
            // The manager is already busy, so no new request is sent; the receiver registered in
            // onStart handles its result. A fresh start recomputes expandability, a restore keeps
            // the bundle's values, and a running expansion shows the spinner.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio163084_track_types, R.array.Audio163084_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio163084_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // Colors start from the toolbar theme; onToolbarSwatchReady may apply swatch colors later.
        this.applyToolbarColors(-1);
    }

    /**
     * Coming back from the background re-syncs an expandable playlist: an EXPANDED status runs
     * expansion again, a SAVED one reloads the file with a 24-hour max age, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio163084_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause keeps the scroll position and playback state for the next refreshList.
        this.saveListState();
        this.retainingInstance = false;
    }

    /**
     * Binds the audio service with a START action unless a binding exists or is pending, and
     * registers the three receivers only when absent, matching onStop, which unregisters and nulls
     * them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayMode(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerAppReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerAppReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163084.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163084.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163084.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerAppReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // With no service connected yet the seek bar is disabled; onServiceConnected calls this
        // again.
        this.updateSeekBar();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. Any cache
     * sync is cancelled, the service unbound, receivers removed, and cached title and seek bar
     * views dropped so they are looked up again. The spinner is hidden and its pending request
     * forgotten.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio163084_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    /**
     * The playlist reaches the manager through its static setter, set before the SAVE intent is
     * sent; only the file name travels in the intent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163084.PlaylistManager.action.SAVE", null, this, Audio163084_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163084_playlist.json");
        Audio163084_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Ignores null or empty text.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator.
     */
    private void showRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.progressPending = false;
        }
        else {
            // the options menu is not ready yet; start once it is created
            this.progressPending = true;
        }
    }

    /**
     * Clears progressPending even without a menu, so a later onCreateOptionsMenu does not start
     * the spinner.
     */
    private void hideRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * Dialog 2 shows the inflated track-info layout; its OK button and cancel clear
     * showingTrackInfo so recreation does not reopen it. Dialog 3 is an indeterminate progress
     * dialog; cancelling it cancels the running task, forgets the item and removes the dialog so
     * it is built fresh next time. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio163084.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio163084.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (Audio163084.this.trackInfoTask != null) {
                            Audio163084.this.trackInfoTask.cancel(true);
                            Audio163084.this.trackInfoTask = null;
                            Audio163084.this.pendingTrackItem = null;
                            Audio163084.this.removeDialog(3);
                        }
                    }
                });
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
     * Checks the submenu entries matching the stored modes, so the menu agrees with the indicators
     * each time it opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final MenuItem checkedItem = shuffleSubMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int checkedId;
                switch (getRepeatMode()) {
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
                final MenuItem checkedItem = repeatSubMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 2 gets its title, or a no-title text, and for artist, album, year, stream info and
     * description shows heading, divider and text only when the string is non-empty. Dialog 3
     * starts the fetch for pendingTrackItem, or removes itself when there is none.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the scroll view knows
                            // its content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio163084.this.trackInfoScrollY);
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
        else if (id == 3) {
            // Live streams fetch stream metadata by URL, unless that URL is lastBadHtml, in which
            // case the empty result is shown straight away. Other items read their tags: assets
            // through an AssetFileDescriptor, anything else through the URL.
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            if (pendingTrackItem != null) {
                if (pendingTrackItem.type.isLiveStream()) {
                    if (this.isNewStatus(pendingTrackItem.url)) {
                        this.pendingTrackItem = pendingTrackItem;
                        final MetadataFetchTask.DownloadListener metadataListener = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onMetadataLoaded(final TrackMetadata metadata) {
                                Audio163084.this.onTrackInfoLoaded(pendingTrackItem, metadata);
                            }
                        };
                        final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataListener);
                        this.trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[] { pendingTrackItem.url });
                    }
                    else {
                        this.onTrackInfoLoaded(pendingTrackItem, TrackMetadata.empty());
                    }
                }
                else {
                    this.pendingTrackItem = pendingTrackItem;
                    final TrackInfoListener tagListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // A file that can't be read has no tags: the item's own title shows.
                            final String title = info != null ? info.title : null;
                            final String artist = info != null ? info.artist : "";
                            final String album = info != null ? info.album : "";
                            final String year = info != null ? info.year : "";
                            Audio163084.this.trackInfoTask = null;
                            Audio163084.this.pendingTrackItem = null;
                            // The listener may run off the main thread, so the dialog changes are
                            // posted through the handler; a null info leaves artist, album and
                            // year empty and their sections hidden.
                            Audio163084.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio163084.this.removeDialog(3);
                                    // An empty or absent tag title falls back to the item's own
                                    // title.
                                    Audio163084.this.trackInfoTitle = title != null && title.length() > 0 ? title : pendingTrackItem.title;
                                    Audio163084.this.trackInfoArtist = artist;
                                    Audio163084.this.trackInfoAlbum = album;
                                    Audio163084.this.trackInfoYear = year;
                                    Audio163084.this.trackInfoShoutcast = "";
                                    Audio163084.this.trackInfoDescription = pendingTrackItem.description;
                                    Audio163084.this.trackInfoScrollY = 0;
                                    Audio163084.this.showingTrackInfo = true;
                                    Audio163084.this.showDialog(2);
                                }
                            });
                        }
                    };
                    if (pendingTrackItem.isAsset()) {
                        final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(tagListener);
                        this.trackInfoTask = assetMetadataTask;
                        try {
                            final String url = pendingTrackItem.url;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset paths are relative to the playlist folder: folder "audio" and
                            // url "a.mp3" open "audio/a.mp3"; a null or empty folder opens the URL
                            // as is.
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetMetadataTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            // When the asset can't be opened, the info dialog still appears with
                            // the item's own title and description, through onTrackInfoLoaded with
                            // null metadata.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio163084.this.removeDialog(3);
                                        Audio163084.this.onTrackInfoLoaded(pendingTrackItem, null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(tagListener);
                        this.trackInfoTask = remoteMetadataTask;
                        remoteMetadataTask.execute(new String[] { pendingTrackItem.url });
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio163084.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * The request code is the pendingType sent by requestFileSavePermission. A grant runs
     * setAsSound for the remembered index; an empty result array, as when the request is
     * interrupted, counts as denial. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any running metadata fetch, drops the service reference, and stops the blink
        // timer so it no longer touches the label.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        this.blinkTimer.stop();
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * permission is checked with canWriteSettings rather than through resultCode; if granted and a
     * request is remembered, the chain moves on to the storage permission, otherwise the request
     * is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingIndex != -1) {
                    this.requestFileSavePermission(this.pendingType, this.pendingIndex);
                }
            }
            else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into the current playlist. On PLAYLIST_LOADED the
     * manager's playlist replaces the activity's, takes the stored modes, is synced into the
     * service, listed, and saved. PLAYLIST_NOT_LOADED falls back to expanding from resources.
     * PLAYLIST_EXPANDED does the same as loaded without the save and hides the spinner. ERROR with
     * status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean useServicePlaylist = true;
            final String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163084.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked against the playlist shown before this broadcast: the new one goes to
                // the service only when a service exists and holds no playlist or a matching one,
                // so a different playlist being played is not replaced.
                if (Audio163084.this.audioService == null
                        || Audio163084.this.audioService.getPlaylist() != null && !Audio163084.this.audioService.getPlaylist().matches(Audio163084.this.playlist)) {
                    useServicePlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = Audio163084.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio163084.this.getShuffleMode();
                final Playlist playlist = Audio163084_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Audio163084.this.playlist = playlist;
                    // The stored preferences win over the modes saved in the file.
                    Audio163084.this.playlist.repeatMode = repeatMode;
                    Audio163084.this.playlist.shuffleMode = shuffleMode;
                    Audio163084.this.syncServicePlaylist(Audio163084.this.playlist);
                    Audio163084.this.refreshList();
                    Audio163084.this.updateModeIndicators();
                    Audio163084.this.savePlaylist();
                    if (useServicePlaylist) {
                        Audio163084.this.audioService.setPlaylist(Audio163084.this.playlist);
                        Audio163084.this.audioService.startIndex = 0;
                    }
                    Audio163084.this.updateSeekBar();
                    // Paused playback of this playlist starts the time label blinking.
                    if (Audio163084.this.audioService != null && Audio163084.this.isPlayingCurrent()
                            && Audio163084.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio163084.this.startBlinking();
                    }
                }
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio163084.this.startPlaylistExpand();
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163084.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio163084.this.audioService == null
                        || Audio163084.this.audioService.getPlaylist() != null && !Audio163084.this.audioService.getPlaylist().matches(Audio163084.this.playlist)) {
                    useServicePlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = Audio163084.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio163084.this.getShuffleMode();
                final Playlist playlist = Audio163084_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Audio163084.this.playlist = playlist;
                    Audio163084.this.playlist.repeatMode = repeatMode;
                    Audio163084.this.playlist.shuffleMode = shuffleMode;
                    Audio163084.this.syncServicePlaylist(Audio163084.this.playlist);
                    Audio163084.this.refreshList();
                    Audio163084.this.updateModeIndicators();
                    if (useServicePlaylist) {
                        Audio163084.this.audioService.setPlaylist(Audio163084.this.playlist);
                        Audio163084.this.audioService.startIndex = 0;
                    }
                }
                Audio163084.this.hideRefreshItem();
            }
            else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163084.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163084.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            Audio163084.this.hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every service broadcast is ignored unless the service is playing this activity's playlist.
     * STATE_CHANGED sets buttons, blinking and progress for the new state and redraws the list;
     * POSITION_CHANGED moves the seek bar and label; NOW_PLAYING_TEXT_CHANGED sets the title;
     * ERROR puts the error message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio163084.this.isPlayingCurrent()) {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    // Preparing shows the new title and the pause button and resets progress;
                    // Stopped resets progress, shows play and clears a real title; Playing
                    // refreshes the seek bar, which restarts polling; Paused shows play and blinks
                    // the time.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if (Audio163084.this.audioService != null) {
                                Audio163084.this.setTrackTitle(Audio163084.this.audioService.getNowPlayingText());
                            }
                            Audio163084.this.updatePlayPauseButtons(true);
                            Audio163084.this.stopBlinking();
                            if (Audio163084.this.seekBar != null) {
                                Audio163084.this.seekBar.setProgress(0);
                            }
                            Audio163084.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            Audio163084.this.resetProgress();
                            Audio163084.this.updatePlayPauseButtons(false);
                            Audio163084.this.stopBlinking();
                            if (Audio163084.this.statusText != null && !Audio163084.this.statusText.equals(Audio163084.this.getString(R.string.no_track))) {
                                Audio163084.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio163084.this.updateSeekBar();
                            Audio163084.this.updatePlayPauseButtons(true);
                            Audio163084.this.stopBlinking();
                            break;
                        case Paused:
                            Audio163084.this.updatePlayPauseButtons(false);
                            Audio163084.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    final RecyclerView.Adapter adapter = Audio163084.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio163084.this.seekBar != null) {
                        final int position = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                        Audio163084.this.seekBar.setProgress(position);
                        Audio163084.this.setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track string. While the service is stopped and the
                    // title shows something other than that string, incoming text is replaced by
                    // an empty title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio163084.this.getString(R.string.no_track);
                    }
                    else if (Audio163084.this.audioService != null && Audio163084.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio163084.this.statusText != null && !Audio163084.this.statusText.equals(Audio163084.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Audio163084.this.setTrackTitle(nowPlayingText);
                }
                else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)
                        && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio163084.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Background pass that reconciles cache records with the playlist and the player, returning
     * whether any record changed. For each item with a record, the downloaded flag is cleared
     * unless CacheSettings.isCacheEnabled holds and the file exists; with auto-download on, QUEUED
     * cacheable non-live items start downloading; items marked PLAYING or STREAMING that are not
     * the current track become STOPPED. The current track is then marked STREAMING, PLAYING or
     * PAUSED. Without a service only downloaded flags are checked.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio163084 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean cleanupEnabled = CacheSettings.isCacheEnabled();
                final boolean isAutoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean sameAs = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For another playlist AudioItem.empty() is compared instead, and the sameAs
                    // checks below keep any item from counting as current.
                    final AudioItem currentItem = sameAs ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !this.isCancelled(); index++) {
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String url = item.url;
                            final boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.contains(url)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded && !(cleanupEnabled && activity.cachedFileExists(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (isAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !isCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (sameAs && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    final int size = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !this.isCancelled(); index++) {
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String url = item.url;
                            if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).downloaded && !(cleanupEnabled && activity.cachedFileExists(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            return new Boolean(changed);
        }

        /**
         * Redraws the list on the main thread when the pass changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(final Object value) {
            final Boolean result = (Boolean)value;
            if (!this.isCancelled() && result && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
