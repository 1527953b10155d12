/*
 * Drives a screen that lists audio tracks and controls their playback through a separately running
 * audio service. On start the activity binds to that service and registers receivers for its
 * state, position, now-playing and error broadcasts, while a playlist manager service loads,
 * expands or saves the track list and answers with broadcasts that replace the shared playlist
 * field. Buttons, list rows and the context and options menus either send action intents to the
 * audio service or change the local playlist, and shuffle and repeat choices are kept in shared
 * preferences so they outlive the activity. Setting a track as a system sound passes through a
 * write-settings check, a storage permission request and then a ringtone service, with the pending
 * type and row kept in fields across those steps. Track details are fetched by background tasks
 * behind a progress dialog and then shown in a second dialog whose text survives recreation
 * through the saved instance state.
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

/**
 * Receives clicks from the control buttons through View.OnClickListener, and row clicks and
 * context-menu requests from the playlist adapter through its two listener interfaces; the adapter
 * is created in updateAdapter with this activity passed for both listener roles.
 */
public class Audio163066 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so one checker instance is shared by every instance of this activity;
     * isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; it is written to the saved state as StatusText and put
     * back on the title view in onCreate, and the receiver compares it with the no_track string
     * before clearing it.
     */
    private String statusText;

    // local reference to the bound audio service
    private AudioService audioService;
    /**
     * Registered in onStart only while null and unregistered and set back to null in onStop, so at
     * most one instance is registered at a time.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Set true and false only by cacheConnection's callbacks; cacheService is the reference
     * actually checked before cache calls.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and cleared in onStop so no background scan outlives the visible activity.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Root view of the track-info dialog, inflated in onCreateDialog for id 2; onPrepareDialog and
     * onSaveInstanceState look up child views through it.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * The trackInfo* strings hold the text shown in the track-info dialog; showTrackInfo fills
     * them, onPrepareDialog copies them into views, and they travel through the saved instance
     * state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched; non-null while the progress dialog (id 3) is up, saved
     * as a parcelable so a recreated activity knows a fetch was running.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream for which showTrackInfo got no metadata; isNotLastBad compares
     * against it so the same URL is not fetched again, and it is kept across recreation in the
     * saved state.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the track resources need expanding; it decides
     * whether onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point where both a playlist and the service exist (onServiceConnected or
     * updateAdapter) starts track 0 and clears the flag; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item whose action view is expanded or collapsed to show the refresh
     * progress; null before the menu exists or when needRefreshAction is false.
     */
    private MenuItem refreshItem;
    /**
     * Records a startRefreshProgress call made before the menu existed, so onCreateOptionsMenu can
     * start the progress once refreshItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is true only for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is meant to be visible; both of its dismiss paths
     * set it back to false.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows. After onServiceConnected finds a matching service list, this
     * field points at the service's own instance, so later changes made here are seen by the
     * service.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHandle cacheHandle;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate fills it from ThemeHelper; the share actions pass it to
     * ThemeHelper.getThemeName for the fallback text.
     */
    int themeColor = -1;

    // parameters for pending request to ask user for permission to save file
    private int pendingType = -1;
    /**
     * Together with pendingType this remembers which row and which sound type (1 ringtone, 2
     * notification, 3 alarm) wait for a permission; -1 in both means nothing is pending, and every
     * path that ends the request resets both.
     */
    private int pendingIndex = -1;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Default tints used until applyThemeColors replaces them; tintColor marks active controls and
     * dimTintColor marks inactive shuffle and repeat indicators.
     */
    private int tintColor = 0xdfffffff;
    private int dimTintColor = 0xdfffffff;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; onStop unbinds
     * only if this or bindPending is set.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so onStart does not bind a second time while a bind is in
     * flight; onStop clears it together with serviceBound.
     */
    private boolean bindPending = false;

    /**
     * All start true; each gates both adding its entry in onCreateContextMenu and acting on the
     * entry in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareIcon = true;

    /**
     * Which visibility the next blink tick applies; flipped on each tick.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so it posts to the thread that built the activity; showTrackInfo
     * and onPrepareDialog use it to push UI work there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured once in onCreate.
     */
    private int rotation = -1;

    /**
     * Binding callbacks for the audio service; on connect they reconcile the playlist this screen
     * shows with the one the service holds and refresh every control that depends on the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service returns a ServiceBinder whose serviceReference holds the service object,
            // so the activity can call it directly instead of only through intents.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;
            // Runs only now that audioService is set, since updateSeekBar needs the service to
            // decide whether the bar is enabled.
            updateSeekBar();

            // blink the current time while the service is paused
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Three outcomes: a service list matching ours replaces our instance; a service with
            // no list or an empty one takes ours; a service playing some other list is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // Adopting the service's instance means the current index and playback state
                    // the service keeps are what the list and the adapter show.
                    if (playlist.matches(audioPlaylist)) {
                        // the playlist is the same, use the service's
                        // playlist from now on.
                        playlist = audioPlaylist;
                        // Reset the start index and turn autoplay off so that handing over or
                        // adopting the list does not itself start playback.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter still holds the old instance, so it must be given the
                        // adopted one or rows would draw stale state.
                        PlaylistAdapter pa =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // the audio service doesn't have a playlist, let it play
                    // the list we have.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // if we tried to refresh earlier, but could not start a track
                // because the playlist had not been loaded, try again now.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // and update indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service; on connect it asks the service to load the cache
     * from its data file so cache state is available for the list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Same binder scheme as the audio service: the object is taken from the binder's
            // serviceReference.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // request that the cache loads itself
            cacheService.requestLoad("Audio163066_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping cacheHandle with the connection keeps it from referring to a service that
            // is gone.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    // toggles the visibility of the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time label between visible and invisible; the null check covers
            // ticks that arrive before the label has been looked up.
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
     * Polls the service once a second while it plays; each run posts itself again only if the
     * service is still playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 is treated as no position and shown as 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String currentTime =
                                TimeFormatter.format(position);
                        setCurrentTime(currentTime);
                    } else {
                        seekBar.setProgress(position);
                        String currentTime = "0:00";
                        setCurrentTime(currentTime);
                    }

                    // Posted on the seek bar, so the delay is measured from this run and the loop
                    // stops as soon as isPlaying returns false.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The stored preference wins; the playlist and then the service are consulted only when no
     * preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences pref = getSharedPreferences(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                Context.MODE_PRIVATE);
        if (pref != null) {
            String modeName = pref.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException for a name that is not a ShuffleMode
            // constant, so the stored string must be written from mode.name() as setShuffleMode
            // does.
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        // valueOf never returns null, so this fallback runs only when getSharedPreferences gave
        // null; then the playlist's mode beats the service's and SEQUENTIAL is the last default.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup order as getShuffleMode, using the REPEAT_MODE key and OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences pref = getSharedPreferences(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                Context.MODE_PRIVATE);
        if (pref != null) {
            String modeName = pref.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * True only when the service holds a list that matches the one shown; most controls and all
     * service broadcasts are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Asks the playlist manager service to write the current list to its JSON file; the result
     * comes back as a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163066.PlaylistManager.action.SAVE",
                null, this, Audio163066_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio163066_playlist.json");
        // The list is handed over through a static slot on the manager, not in the intent, so it
        // must be set before startService runs.
        Audio163066_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * The play and pause buttons swap places: exactly one of them is visible whenever both views
     * exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // the pause button is only shown while this list is the one playing
        boolean showPause = playing && isPlayingCurrentPlaylist();

        // The button is looked up lazily because the controls are inflated from a view stub and
        // the field may be null when this first runs.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Records the text in statusText even when the title view cannot be found, so the text still
     * reaches the saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Lazily resolves the current-time label; the blink timer and the receivers later use the
     * cached field.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Lazily resolves the total-time label and sets its text.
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
     * Rebuilds the seek bar state from the service: it is enabled and tracks progress only when
     * this list is the one the service holds, and disabled otherwise.
     */
    private void updateSeekBar() {
        // Looked up on every call because onStop drops the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration as the service reports it, so progress
                    // values and seekTo positions share one unit.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second polling loop only while playing; a paused or
                    // stopped track shows its last position without updates.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call; it is harmless because only the latest
                // listener is kept.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags are forwarded; programmatic setProgress calls from the
                        // polling loop and the receivers report fromUser false and so do not seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                // Called here so the buttons match the service state whenever the bar is
                // refreshed, for example after binding.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Another list or no service: the bar cannot seek, and the buttons are left as
                // they are.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Applies the mode to the shown list and to the service's list, refreshes the indicator,
     * persists the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist =
                (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // If the service shares our instance it now has the same order as ours and is not
            // shuffled a second time; it is shuffled only when it holds a separate list in a
            // different order or we have no list.
            if ((mode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist == null)
                    || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Stored in the same preferences file that getShuffleMode reads, so the choice also
        // applies the next time a playlist is built.
        SharedPreferences pref = getSharedPreferences(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call straight after sees the
                // new value.
                editor.commit();
            }
        }

        // The menu paths pass null, so they change the mode silently; the indicator taps pass a
        // message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the shuffle state by tint only: bright for SHUFFLE, dim with the plain shuffle icon
     * otherwise.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // The SHUFFLE case keeps whatever icon is already set and only changes its colour.
            switch (mode) {
                case SHUFFLE:
                    // make the shuffle indicator bright
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL: {
                    // set the shuffle icon:
                    Drawable icon = getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(icon);

                    // dim the shuffle indicator
                    shuffleIndicator.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    // set the shuffle icon:
                    Drawable icon = getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(icon);

                    // dim the shuffle indicator
                    shuffleIndicator.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The repeat mode is set through the service's setter but on the shown list's field directly;
     * both must change so the service and the list agree.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences pref = getSharedPreferences(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Chooses icon and tint for the repeat state: ALL_TRACKS and ONE_TRACK are bright with their
     * own icons, OFF is dim with the plain repeat icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // In the ALL_TRACKS case the second setColorFilter call replaces the first, so the
            // final tint is tintColor with SRC_IN.
            switch (mode) {
                case ALL_TRACKS: {
                    // set the repeat-all icon:
                    Drawable icon = getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(icon);

                    // brighten the repeat indicator
                    repeatIndicator.setColorFilter(
                            ThemeUtils.getAttrColor(this,
                                    R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    // set the repeat-one icon:
                    Drawable icon = getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(icon);

                    // brighten the repeat indicator
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    // set the repeat-off icon:
                    Drawable icon = getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(icon);

                    // dim the repeat indicator
                    repeatIndicator.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Saves, in this activity's private preferences, the first fully visible row plus the list's
     * playback state and current index; updateAdapter scrolls back to the saved row.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // find out which track is at the top of the list and save
            // that index
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example an empty list, so 0 is saved instead.
            if (index == -1) {
                index = 0;
            }

            // getPreferences gives a file private to this activity, separate from the shared file
            // that holds the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // save the list position, the player state and the
                    // selected track
                    editor.putInt("listIndex", index);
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
     * Records the request first so the later callbacks know which row and sound type to use, then
     * either acts at once or asks for WRITE_EXTERNAL_STORAGE.
     */
    private void requestStoragePermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        // With the permission already held, the type maps straight to a RingtoneManager type: 1
        // ringtone, 2 notification, 3 alarm; any other type does nothing.
        if (ContextCompat.
                checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            // we have permission
            switch (type) {
                case 1: {
                    setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setSystemSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Nothing waits on a callback in this branch, so the pending request ends here.
            pendingType = -1;
            pendingIndex = -1;
        } else {
            // first we have to ask for permission to write to the storage
            if (ActivityCompat.
                    shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain why the permission is needed
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Both buttons share this listener: OK asks the system again and
                                // the negative button falls into default, which clears the pending
                                // request.
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // they want to give us permission. Ask again.
                                        ActivityCompat.
                                                requestPermissions(Audio163066.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingType);
                                        break;
                                    }

                                    default: {
                                        // user changed their mind
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // user cancelled the dialog
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // The request code is the sound type, so onRequestPermissionsResult can match
                // cases 1, 2 and 3 and know what to set.
                ActivityCompat.
                        requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                type);
            }
        }
    }

    /**
     * The same listener serves the OK and Cancel buttons, so callers tell them apart by the
     * whichButton value; the cancel listener covers back-press or tap-outside dismissal.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // setPositiveButton and setNegativeButton get the same listener, so Cancel arrives with
        // BUTTON_NEGATIVE and reaches the default branch of the callers' switch.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the row
     * holds an item, that the item is not a live stream and that a ringtone is wanted only on a
     * device with telephony; only then does it hand the work to SetRingtoneService.
     */
    private void setSystemSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // A live stream has no fixed file to copy, so it is refused with a message
                    // naming the sound type.
                    if (item.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasTelephony()
                            && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // Ringtones are refused when hasTelephony is false; notification and alarm
                        // sounds still pass.
                        Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // write the sound file and the setting using a service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service gets the item, the playlist folder and the RingtoneManager
                        // type, which is all it needs to locate the audio and pick which setting
                        // to write.
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for the messages in setSystemSound; every
     * caller in this class passes one of the three types handled.
     */
    private String getSoundTypeName(int type) {
        String name = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                // Any other type is a programming error and throws rather than returning null.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return name;
    }

    /**
     * Decides whether ringtone entries make sense on this device.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present, so only a manager that reports
        // PHONE_TYPE_NONE disables ringtones.
        return (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Settings.System.canWrite is only available from API 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Records the pending request, then explains why write-settings access is needed and on OK
     * opens the system page for it; the answer arrives in onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // open the system page where the user can grant the permission
                                Intent intent = new Intent(android.provider.Settings.
                                        ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this app's package so the system page opens
                                // directly on its entry.
                                intent.setData(Uri.parse(
                                        "package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                                // Request code 50 is the value onActivityResult checks before
                                // continuing to the storage permission step.
                                startActivityForResult(intent, 50);
                                break;
                            }

                            default: {
                                // user changed their mind
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // user cancelled the dialog
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view, or defers it until the
     * menu exists.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            // the menu has been created, so it is OK to start the animation.
            MenuItemCompat.expandActionView(refreshItem);
            // The deferred flag is cleared once the animation has actually started, so
            // onCreateOptionsMenu will not start it again.
            startProgressWhenReady = false;
        } else {
            // the menu has not yet been created. Set a flag so we will
            // start the progress when the menu gets created.
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag even when there is no menu, so a refresh that ends before the menu
     * exists does not start progress later.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to load the saved JSON list, passing maxAge in milliseconds; the
     * result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163066.PlaylistManager.action.LOAD",
                null, this, Audio163066_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio163066_playlist.json");
        // onCreate passes either one day or zero here, and onRestart passes one day.
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and swaps the list afterwards, restores the saved
     * scroll row, then handles a pending refresh.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            // The adapter is built with this activity as both item listener and context-menu
            // listener.
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter =
                        new PlaylistAdapter(this, this, this, playlist,
                                R.layout.audio_list_row_audio163066);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Reads the row saved by saveListState; with nothing saved this is 0, the top of
                // the list.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // if we tried to refresh earlier, but could not start a track
            // because the playlist had not been loaded, try again now.
            if (pendingRefresh && playlist != null && audioService != null) {
                // The pending refresh starts track 0 only if the service is stopped, or paused on
                // a different list; a service playing or paused on this same list is left alone.
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean sameList = playlist.matches(audioPlaylist);
                // Example: a service paused on this same list gives sameList true, so nothing
                // starts; the flag is still cleared below either way.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Builds the share text for one item, treating title as station, artist as show, album as host
     * and year as episode. Example: title Radio, artist Morning, album empty, year 12 gives "Radio
     * (Morning, 12)"; a remote item then gets " " and its URL appended, and the whole text is
     * wrapped in listening_to.
     */
    private String formatNowPlaying(AudioItem item) {
        String title = "";
        if (item != null) {
            // Without a title, the URL alone is used; with neither, the result is the empty
            // string.
            String station = item.title;

            if (station != null && station.length() > 0) {
                String show = item.artist;
                String host = item.album;
                String episode = item.year;

                // we have a station name, so that goes first
                title = station;

                // if we have show, host, or episode, add details
                // in parenthesis
                boolean hasShow = (show != null && show.length() > 0);
                boolean hasHost = (host != null && host.length() > 0);
                boolean hasEpisode = (episode != null && episode.length() > 0);
                if (hasShow || hasHost || hasEpisode) {
                    title += " (";
                    if (hasShow) {
                        title += show;
                        if (hasHost)
                            title += ", " + host;
                        if (hasEpisode)
                            title += ", " + episode;
                    } else if (hasHost) {
                        title += host;
                        if (hasEpisode)
                            title += ", " + episode;
                    } else {
                        title += episode;
                    }
                    title += ")";
                }

                // web links also get their uri appended
                if (item.isRemote()) {
                    // The separating space is added only if there is already text before the URL.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
            } else {
                // we don't have a station name, does the item have a uri?
                if (item.url != null && item.url.length() > 0) {
                    title = item.url;
                }
            }
        }
        // A non-empty title is wrapped in the listening_to string. An empty one gives "".
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Keeps one Toast and replaces its text, so repeated messages reuse the same toast instead of
     * creating a new one each time; empty or null messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this,
                        "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Created on the first showToast call and reused afterwards.
     */
    private Toast toast = null;

    /**
     * Sets tintColor and dimTintColor and applies them to the music controls; swatch -1 means no
     * colour was given and the toolbar theme is used.
     */
    private void applyThemeColors(int swatch) {
        // use the given swatch to tint the music controls, or derive the
        // tint from the toolbar theme if there is none
        if (swatch == -1) {
            // If the toolbar theme attribute is missing, getAttrResourceId yields 0 and tintColor
            // keeps its previous value.
            int theme = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (theme != 0) {
                tintColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            tintColor = swatch;
        }

        // dimTintColor starts equal to tintColor and is replaced by ThemeHelper's inactive variant
        // only when there is a toolbar theme.
        dimTintColor = tintColor;
        int theme = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (theme != 0) {
            dimTintColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, theme), tintColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(tintColor);
        }

        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(tintColor);
        }

        ImageView reverseIcon = (ImageView) findViewById(R.id.prev);
        if (reverseIcon != null) {
            reverseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView forwardIcon = (ImageView) findViewById(R.id.next);
        if (forwardIcon != null) {
            forwardIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat icons start dim here; updateShuffleIndicator and
        // updateRepeatIndicator brighten them when their mode is active.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(tintColor);
        }
    }

    /**
     * Returns "audio_event" after lower-casing the literal.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and a file exists at the
     * path the cache service gives for that URL.
     */
    private boolean cachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    // hands the given playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // At both call sites the field already holds newPlaylist, so this compares the
                // service's list with the new one; when they are not equal the service's current
                // track is carried into the new list.
                if (!servicePlaylist.equals(playlist)) {
                    // A service playing a different list keeps it, and the new list is not handed
                    // over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only if the item there is the
                    // item the service is playing; otherwise that item is searched for in the new
                    // list.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: service index 4 but the service's current item is not the item at
                    // 4, so the current item is looked up in the new list, found say at 7, and 7
                    // becomes the new current index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                // A second lookup by URL covers an item that is not found as an
                                // equal object but has the same address.
                                index = newPlaylist.indexOfUri(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied even when the lists are equal, so rows
                // show the real state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Resetting startIndex to 0 matches what every other hand-over in this class does.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The next methods answer questions the base activity asks: title and type for analytics,
     * whether this is a detail screen, and toolbar and window colour handling.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio163066_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] parents =
                getResources().getStringArray(R.array.activity_000_classes);
        return parents;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Starts a fresh expansion of the track resources by the playlist manager, which answers with
     * PLAYLIST_EXPANDED or an ERROR broadcast, and shows refresh progress meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163066.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio163066_PlaylistManager.class);

        Playlist.PlaylistExpander pl =
                new Playlist.PlaylistExpander(this);
        // This id is also used when onCreate builds the list from resources, so the two builds
        // identify the same playlist.
        pl.id = "Audio163066/playlist_593566_417767_163066";
        pl.source = Playlist.PlaylistSource.AUTOMATIC;
        pl.shuffleMode = getShuffleMode();
        pl.repeatMode = getRepeatMode();
        // The mode fields come from preferences so the expanded list starts with the user's
        // shuffle and repeat choices.
        pl.className = getClass().getName();

        // pass this to the playlist manager
        Audio163066_PlaylistManager.setPlaylist(pl.build());

        // and start it working
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio163066_track_files);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio163066_track_titles);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio163066_track_descriptions);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio163066_track_types);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio163066_playlist.json");
        // Asks the manager to save the expanded list, so a later load can be used instead of
        // expanding again.
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Progress starts after the request is sent; PLAYLIST_EXPANDED or ERROR_EXPANDING stop it.
        startRefreshProgress();
    }

    /**
     * Selects a row and asks the audio service to play it; needs recyclerView to exist, which
     * onCreate ensures.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is read through the adapter, so a row the adapter cannot supply, or a missing
        // adapter, stops the call before the service is touched.
        PlaylistAdapter pa =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playFirstItem =
                (pa != null) ? pa.getItem(index) : null;

        // Without a service only the selection changes; playback needs both an item and the
        // service.
        if (playFirstItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The play action and service class come from the service object, and TRACK_INDEX
            // tells it which row to play.
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this, audioService.getClass());
            serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
                    index);
            startService(serviceIntent);
            // Dropping the cached title view makes updateSeekBar look it up and set the
            // now-playing text again.
            titleView = null;

            // If not yet bound, binding is requested and onServiceConnected will refresh the bar;
            // otherwise the bar is refreshed now.
            if (!serviceBound) {
                bindPending = true;
                bindService(serviceIntent,
                        serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Negative positions are ignored; any other position plays that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each menu entry uses the row position as its item id and the action as its group id: 6 track
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected reads them back
     * the same way.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null
                && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The header shows the track title; if the row holds no item, a generic title is
                // used and the track-info entry is left out.
                menu.setHeaderTitle(item.title);
                // track info
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a device with telephony, matching the
            // check in setSystemSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request code 50 is the write-settings page opened by requestWriteSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // The system page returns no useful result code, so the permission is checked again
            // directly.
            if (canWriteSettings()) {
                // settings may be written now; continue with the storage permission
                if (pendingType != -1 && pendingIndex != -1) {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            } else {
                // if it was not granted, the user changed their mind.
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        // Forwarded for every request code so the base activity still sees its own results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the music control buttons by view id; play, pause and stop need the service,
     * while prev and next work on the local list when another list is playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this screen's list to the service first, so pressing play
                    // switches the service to this list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
                            (playlist != null)
                                    ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is the same value onStart uses when binding.
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When this list is playing, the service moves to the previous track; otherwise
                // only the local selection moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // toggle shuffle mode
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so a tap always turns it off.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // cycle repeat mode
                Playlist.RepeatMode mode = getRepeatMode();
                // Taps cycle OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context-menu choices; the item id is the row position and the group id selects
     * the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // an item id of -1 means no list row was selected
        boolean handled = false;
        // Every handled group returns true, even when its checks fail and it does nothing; unknown
        // groups go to the base class.
        final int index = menuItem.getItemId();
        if (index != -1) {
            final int group = menuItem.getGroupId();
            switch (group) {
                case 1:
                    // ringtone
                    if (ringtoneEnabled) {
                        // The write-settings check comes first; the storage request follows either
                        // now or, after the settings page, from onActivityResult.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:
                    // share
                    if (shareEnabled) {
                        Intent intent = null;
                        // Shares the formatted item text as plain text; an empty text falls back
                        // to listening_to with the app theme name.
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String text = formatNowPlaying(item);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ThemeHelper.
                                                    getThemeName(this, themeColor));
                                }

                                intent = new Intent(android.content.Intent.
                                        ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.
                                        EXTRA_TEXT, text);
                            } else {
                                Toast toast = Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Track info shows the progress dialog; onPrepareDialog for id 3 then starts the
                // fetch for trackInfoItem.
                case 6: {
                    // track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            item.type.isLiveStream();
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Groups 11 and 12 download a cacheable, non-live item, through the bound cache
                // service if there is one, otherwise by a DOWNLOAD intent; the boolean passed
                // decides whether playback follows the download.
                case 11: {
                    // download and play
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(index);
                        if (item != null && item.isCacheable()
                                && !item.type.isLiveStream()) {
                            // The last argument is the autoplay choice: true here for
                            // download-and-play, false in group 12.
                            if (cacheService != null) {
                                cacheService.download(item.url,
                                        false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                        item.url);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                case 12: {
                    // download
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(index);
                        if (item != null && item.isCacheable()
                                && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.url,
                                        false, false);
                                // This break leaves the switch, so the intent fallback below is
                                // used only when the cache service is not bound.
                                break;
                            }
                            Intent intent = new Intent(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                    item.url);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                    break;
                }

                // Cancel download works only through the bound cache service; no intent fallback
                // exists for it.
                case 13: {
                    // cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both play the row.
                case 14:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // pause the current track
                    if (audioService != null && playlist != null) {
                        // Pause, stop and reset act only when the row is the current one of the
                        // list the service holds.
                        boolean samePlaylist =
                                playlist.matches(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(index);
                        if (samePlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    // stop the current track
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist =
                                playlist.matches(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(index);
                        if (samePlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;

                case 18: {
                    // reset the track position to the beginning
                    if (audioService != null && playlist != null) {
                        boolean success;
                        boolean samePlaylist =
                                playlist.matches(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(index);

                        // Resetting the current track seeks the player to 0 and also clears the
                        // saved cache progress for its URI.
                        if (samePlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            success = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            success = true;
                        } else {
                            success = false;
                        }

                        // The rows are redrawn only when some progress was actually reset.
                        if (success) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: {
                    // delete the saved file
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item.url);
                                // As in group 12, the DELETE intent is the fallback when no cache
                                // service is bound.
                                break;
                            }
                            Intent intent = new Intent(
                                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                    item.url);
                            startService(intent);
                        }
                    }
                    break;
                }

                // Returning here skips the handled flag, so the base class result is returned as
                // is.
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Sets up the controls and list, restores the saved dialog and refresh state, then gets a
     * playlist by one of three paths: waiting for a manager already at work, loading the saved
     * list, or building it from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio163066_activity_title);

        // inflate the music controls into their view stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the music controls layout; View.NO_ID keeps the id the
            // inflated layout gives its root.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View musicControlsView = stub.inflate();
            // If inflation returns no view, the stub is hidden so it takes no space.
            if (musicControlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All control buttons send clicks to onClick, which tells them apart by view id.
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
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView must exist in this layout: playTrack, onClick and the receivers use it
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only set once; a value already present is kept.
        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeId(this);
        }

        boolean showingDetails = false;
        if (savedInstanceState != null) {
            // Chained assignment: both locals get the saved flag.
            showingDetails =
                    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingType = savedInstanceState.getInt("PendingType", -1);
            pendingIndex = savedInstanceState.getInt("PendingIndex", -1);
            trackInfoItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved fetch item means the progress dialog was up, which also counts as showing
            // details.
            if (trackInfoItem != null) {
                showingDetails = true;
            }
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
            // Restored so a refresh that was in progress when the activity was recreated shows its
            // progress again once the menu exists.
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A fresh activity never carries over a pending refresh.
        pendingRefresh = false;
        // If the manager is already loading or expanding, this activity only waits for its
        // broadcast instead of starting a new request.
        boolean hasPlaylist = Audio163066_PlaylistManager.isLoadingOrExpanding(this);
        if (hasPlaylist) {
            // On a fresh start the expandable check decides whether the refresh menu item is
            // shown; a recreated activity already restored both flags.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio163066_track_types,
                        R.array.Audio163066_track_files);
            }

            // A running expansion shows progress at once.
            boolean isRefreshing = Audio163066_PlaylistManager.isExpanding(this);
            if (isRefreshing) {
                startRefreshProgress();
            }
        } else {
            // With no manager at work, an expandable list is loaded from its saved file, and a
            // plain one is built right here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio163066_track_types,
                    R.array.Audio163066_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000); when the track-info dialog or its
                // fetch was showing, 0 is passed instead.
                loadPlaylist((!showingTrackInfo && !showingDetails) ? 86400000L : 0L);
            } else {
                // Builds the list directly from the four track resource arrays, with the same id
                // as expandPlaylist and the stored modes.
                Playlist.PlaylistExpander
                        pl = new Playlist.PlaylistExpander(this);
                pl.id = "Audio163066/playlist_593566_417767_163066";
                pl = pl.fromResources(this,
                        R.array.Audio163066_track_files,
                        R.array.Audio163066_track_titles,
                        R.array.Audio163066_track_descriptions,
                        R.array.Audio163066_track_types);
                pl.source = Playlist.PlaylistSource.AUTOMATIC;
                pl.shuffleMode = getShuffleMode();
                pl.repeatMode = getRepeatMode();
                pl.className = getClass().getName();
                playlist = pl.build();

                // The list is ready now, so the adapter is set up immediately instead of after a
                // broadcast.
                updateAdapter();
            }
        }

        // Make volume control affect only the audio playback volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad layout is passed to AdManager as it is, even if the lookup returns null.
        AdManager.attach(this, contentAdLayout);

        // get the current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // getDefaultDisplay can return null, in which case rotation stays -1.
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no swatch yet; onToolbarSwatchReady calls this again with the toolbar's text
        // colour.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track-info dialog and id 3 the progress dialog shown while
     * details are fetched; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // track info
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                // The dialog is built around trackInfoView; its text is filled in onPrepareDialog,
                // which runs on every showDialog(2).
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                // Both OK and cancel clear the flag, so a later save does not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            // Indeterminate because the fetch task reports no progress amount.
            case 3: {
                // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling stops the fetch task and clears the item, so a late result
                        // cannot open the info dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // removeDialog discards the managed dialog, so a later showDialog(3)
                            // builds a fresh one through onCreateDialog.
                            removeDialog(3);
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
     * Keeps or removes the share and refresh items according to the flags, then hands off to the
     * base class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // show the share item as an action, or remove it
        if (showShareIcon) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // keep the refresh item so its progress can be started or stopped later
        if (needRefreshAction) {
            // Kept so startRefreshProgress and stopRefreshProgress can expand and collapse it
            // later.
            refreshItem = menu.findItem(R.id.refresh);

            // Starts progress that was requested before the menu existed.
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            // Nulling the field makes later progress calls only touch the deferred flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A fetch still running after destruction would post a dialog to a dead activity, so it is
        // cancelled here.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Only the reference is dropped; unbinding already happened in onStop.
        audioService = null;
    }

    /**
     * Options menu actions; items that do not set handled also go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This item always shows the no-current-track message.
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;

            case R.id.refresh: {
                // save the state of the list, then refresh it
                saveListState();

                // The list position is saved first so updateAdapter can scroll back after the
                // expanded list arrives.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;

            // The shuffle items leave handled false, so the base class also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat changes here require a list, unlike the repeat indicator tap.
            case R.id.repeat_mode_off:
                // if playlist exists, set playlist repeat mode
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                // if playlist exists, set playlist repeat mode
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                // if playlist exists, set playlist repeat mode
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Builds share text from the service's now-playing text when it has a track, otherwise
            // from the selected row, otherwise from the theme name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    // use the now playing text from the service
                    String playerText = audioService.getNowPlayingText();
                    // The service's no_track text is not worth sharing, so it is skipped and only
                    // a remote URL, if any, is used.
                    if (playerText != null && playerText.length() > 0
                            && !playerText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, playerText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Example: now-playing text "Song" and a remote item give the wrapped "Song"
                    // text, a space and the item's URL.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                } else {
                    // otherwise use the selected track, if there is one
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // getCurrentIndex of -1 means no row is selected, so formatNowPlaying is
                        // not called.
                        text = formatNowPlaying(playlist.getCurrentItem());
                    }
                }

                // The share always has text: the listening_to string with the theme name when
                // nothing else was found.
                if (text.length() == 0) {
                    // no now playing text, so use the app name
                    text = getString(R.string.listening_to,
                            ThemeHelper.getThemeName(this, themeColor));
                }

                Intent intent = new Intent(android.content.Intent.
                        ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
                break;
        }

        // The base class is asked only when this switch did not handle the item.
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Saves the list position every time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListState();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingInstance = false;
    }

    /**
     * Fills the dialogs just before each showing: id 2 copies the stored text into the info view,
     * id 3 starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Nothing is filled unless the dialog is meant to be showing and its view exists.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, station status, description) shows
                // its heading, rule and text only when its string is non-empty, and hides all
                // three otherwise.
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

                View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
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

                View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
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

                View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                final ScrollView scrollView =
                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                // showTrackInfo always clears artist, album and year, so for dialogs it fills only
                // the title, station status and description sections can show.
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

                        // restore the scroll position once the view is laid out
                        if (scrollView != null) {
                            // Posted so the scroll runs after the text has been laid out;
                            // scrolling before layout has no content height to move through.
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
            // The item is copied into a final local because the listener and runnables below
            // capture it after trackInfoItem is cleared.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams are queried for stream metadata; files are read through an asset or
                // remote task.
                if (item.type.isLiveStream()) {
                    // skip fetching for the uri that failed last time
                    if (isNotLastBad(item.url)) {
                        // Assigning the same item back keeps trackInfoItem set while the task
                        // runs.
                        trackInfoItem = item;
                        MetadataFetchTask.DownloadListener metadataFetchListener =
                                new MetadataFetchTask.DownloadListener() {
                                    @Override
                                    public void onMetadataLoaded(TrackMetadata metadata) {
                                        showTrackInfo(item, metadata);
                                    }
                                };
                        // The task is kept in trackInfoTask so the progress dialog's cancel and
                        // onDestroy can stop it.
                        MetadataFetchTask task = new MetadataFetchTask(metadataFetchListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        // The URL failed last time, so the dialog opens at once with only the
                        // title; a null URL also takes this path because isNotLastBad returns
                        // false for it.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    // The file listeners ignore the TrackInfo they receive and always pass empty
                    // metadata, so for files the dialog shows only title and description.
                    TrackInfoListener metadataFetchListener =
                            new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(TrackInfo info) {
                                    // The file's tags are not shown: the dialog gets no stream metadata.
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            };
                    // Bundled assets are opened through the asset manager; anything else is read
                    // from its URL.
                    if (item.isAsset()) {
                        // read the metadata from the bundled asset
                        AssetMetadataTask task = new AssetMetadataTask(metadataFetchListener);
                        trackInfoTask = task;
                        try {
                            String fileName = item.url;
                            String directory = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and url "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder gives "a.mp3".
                            String path = directory != null && !"".equals(directory)
                                    ? directory + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // openFd throws IOException when the path cannot be opened, for
                            // example a missing asset; the fetch is then abandoned.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                // Posted so the dialog is removed after this prepare call returns;
                                // showTrackInfo with null then opens the info dialog with the
                                // title alone.
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // read the metadata from the remote file
                        RemoteMetadataTask task = new RemoteMetadataTask(metadataFetchListener);
                        // Same bookkeeping as the asset branch: the task is kept so it can be
                        // cancelled.
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                // With no item there is nothing to fetch, so the progress dialog is removed after
                // this call returns.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // check the item matching the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = null;
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL ticks the shuffle-on entry.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // check the item matching the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = null;
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any other value tick the repeat-off entry.
                switch (mode) {
                    case ALL_TRACKS:
                        item = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case ONE_TRACK:
                        item = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case OFF:
                    default:
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types passed by requestStoragePermission; on a grant
     * the stored row is set as that sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            // An empty result array means the request was interrupted, which counts as not
            // granted.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
                break;
        }

        // regardless of whether permission was granted, we no longer have a
        // pending permissions request.
        pendingType = -1;
        // Every result, granted or not, ends the pending request.
        pendingIndex = -1;
    }

    /**
     * When an expandable list comes back into view, it is refreshed by the manager's saved status:
     * EXPANDED expands again and SAVED reloads.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus savedStatus =
                    Audio163066_PlaylistManager.readStatus(this);
            if (savedStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (savedStatus == PlaylistStatus.SAVED) {
                // Same one-day limit as onCreate: 86400000 ms is 24 hours.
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

    /**
     * Marks that a configuration-change instance is being retained.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value onCreate restores, under the same keys; the keys in both methods must
     * stay in step.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only written while a fetch is pending; onCreate treats its presence as the progress
        // dialog being up.
        if (trackInfoItem != null) {
            savedInstanceState.
                    putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putInt("PendingType", pendingType);
        savedInstanceState.putInt("PendingIndex", pendingIndex);
        savedInstanceState.
                putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog shows; otherwise
        // the stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the current position of the scrollview
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.
                        putInt("TrackInfoScrollY",
                                trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.
                putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.
                putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.
                putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.
                putString("StatusText", statusText);
    }

    /**
     * False for a null URL or the URL that last gave no metadata; onPrepareDialog fetches only
     * when this is true.
     */
    private boolean isNotLastBad(String url) {
        return ((url != null) && !url.equals(lastBadHtml));
    }

    /**
     * Binds to the audio service, registers the three receivers and refreshes the seek bar; onStop
     * undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read again on every start, so a change in podcast preferences applies the next time the
        // screen is shown.
        playerType = PodcastPreferences.getPlayMode(this);

        // Both flags are checked so a bind still in flight is not started twice.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The START action and player type 0 go with the bind intent to the service.
            Intent intent = new Intent(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE",
                    0);
            bindService(intent, serviceConnection,
                    BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null, and onStop nulls the field after
        // unregistering.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            // CATEGORY_DEFAULT must be present for an intent to match this filter's category test.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerAppReceiver(audioReceiver, filter);
            }
        }

        // Listens for the ringtone service's success and error broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }

        // Listens for all five playlist manager outcomes: loaded, not loaded, saved, expanded and
        // error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163066.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163066.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163066.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163066.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }

        // Reflects whatever the service is doing now; before binding completes the bar stays
        // disabled.
        updateSeekBar();
    }

    /**
     * Tears down in roughly the reverse order of onStart and drops cached views so they are looked
     * up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable
                && !Audio163066_PlaylistManager.isSavingOrExpanding(this)) {
            // save an expandable list that has not been saved yet
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // unbindService is called when a bind is pending too, since bindService has already
        // registered the connection.
        if (serviceBound || bindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        // onServiceConnected starts the blinking again when paused.
        if (blinkTimer != null) {
            // The label is made visible after stopping so it is not left hidden mid-blink;
            // onServiceConnected restarts the blink if still paused.
            blinkTimer.stop();
            if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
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
        // These views are looked up again after the next start.
        titleView = null;
        seekBar = null;
        // Stops any refresh progress and clears the deferred flag so it does not restart on the
        // next menu build.
        stopRefreshProgress();
    }

    /**
     * Called with the toolbar colours once they are known; -1 means no swatch.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textSwatch) {
        // The music controls take the toolbar colour as their background only for a real swatch.
        if (swatch != -1) {
            toolbarColor = swatch;

            // use the swatch as the music controls background
            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            // The lookup uses the music_controls id, which after inflation belongs to the inflated
            // layout's root if that layout gives it one.
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // set the tint for the controls
        applyThemeColors(textSwatch);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Turns fetch results into dialog text and swaps the progress dialog for the info dialog;
     * called by the fetch listeners and by onPrepareDialog's fallbacks.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // the result may arrive off the UI thread, so post the update
        trackInfoTask = null;
        // Clearing these first means a cancel arriving afterwards finds no task to stop.
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog goes first, then showDialog(2) opens the info dialog
                    // filled by onPrepareDialog.
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    // Example: item title "Station" and song "Song" give "Station", a blank line,
                    // then "Song". A status other than 0 reads as online. Null metadata or
                    // TrackMetadata.empty() gives the title alone and an empty shoutcast section.
                    if (metadata != null
                            && metadata != TrackMetadata.empty()) {
                        // The song title is added below the item title only when it is non-empty.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline
                                    + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // station status and listener data
                        trackInfoShoutcast =
                                ((metadata.online != 0)
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                        + newline +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners,
                                                metadata.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate,
                                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the item itself, not from the fetched metadata.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // record that we're showing the track info dialog
                    showingTrackInfo = true;

                    // Opening the dialog after the fields are set makes onPrepareDialog see the
                    // new values.
                    showDialog(2);
                    // A live stream that gave no metadata is remembered, so the next request for
                    // it skips the fetch.
                    if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * Mirrors audio service broadcasts into the controls, but only while this screen's list is the
     * one the service holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another list are ignored entirely.
            final String action = intent.getAction();

            // only react to broadcasts while this list is the one playing
            if (isPlayingCurrentPlaylist()) {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED"
                        .equals(action)) {
                    // The state name must be the exact name of a PlaybackState constant, because
                    // valueOf throws on anything else.
                    String stateName =
                            intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE",
                            0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Preparing counts as playing for the buttons, so pause shows while
                            // the track loads.
                            updatePlayPauseButtons(true);

                            // stop blinking the current time
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // reset seek bar and time
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }

                        // The seek bar is looked up here because onStop may have cleared the
                        // field.
                        case Stopped: {
                            // reset seek bar and time
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            // stop blinking the current time
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // clear any status text other than "no track"
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                // A status other than no_track is blanked, so a stopped player
                                // shows no stale title.
                                setTrackTitle("");
                            }
                            break;
                        }

                        case Playing: {
                            // Re-reads duration and position from the service and restarts
                            // polling.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            // stop blinking the current time
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        }

                        // While paused the time label blinks until a Preparing, Stopped or Playing
                        // broadcast stops it.
                        case Paused: {
                            updatePlayPauseButtons(false);

                            // blink the current time while paused
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }

                        default:
                            break;
                    }

                    // Every state change redraws the rows so the row indicators follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    // The position extra defaults to 0 when missing.
                    if (seekBar != null) {
                        int position =
                                intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION",
                                        0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    // Empty or missing text becomes no_track; text arriving while the service is
                    // stopped blanks the title unless it already reads no_track.
                    String nowPlayingText =
                            intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null
                            && nowPlayingText.length() != 0) {
                        // while stopped, clear any status text other than "no track"
                        if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText =
                                getString(R.string.no_track);
                    }
                    // Example: text "Song" while playing shows "Song"; "Song" while stopped with
                    // status "Old" shows an empty title.
                    setTrackTitle(nowPlayingText);
                } else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED"
                        .equals(action)
                        && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR"
                        .equals(action)) {
                    // Only the ERROR action reaches here; TRACK_CHANGED matches no branch and
                    // changes nothing.
                    String errorMessage =
                            intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's result broadcasts; it computes the action comparisons but
     * changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR"
                        .equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results: a loaded or expanded list replaces the shown one and is
     * synced to the service; not loaded starts an expansion; an expansion error stops the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // updateService decides whether the new list is also handed straight to the service
            // after syncServicePlaylist.
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163066.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // && binds tighter than ||, so this reads: no service, or a service holding a list
                // that does not match the list shown before this load.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list comes from the manager's static slot, the same slot savePlaylist
                // and expandPlaylist fill.
                Playlist loadedPlaylist = Audio163066_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The list is synced to the service before the adapter and indicators are
                    // refreshed, so rows see the service's current index and state.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again straight away through the manager.
                    savePlaylist();
                    // updateService is only true when audioService was non-null at the check
                    // above.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service playing this list gets the blinking time label back.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so the track resources are expanded instead.
                expandPlaylist();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163066.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same rule as the loaded case, checked against the list shown before the
                // expansion.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio163066_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress stops whether or not the manager returned a list.
                stopRefreshProgress();
            } else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163066.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163066.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra is a PlaylistStatus name; valueOf throws for any other string.
                String status = intent.getStringExtra(
                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expansion error stops the progress; other error statuses are ignored
                    // here.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for cache service broadcasts; it does nothing with them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // updates the cache state of the playlist items and refreshes the list
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Activity whose playlist and services the task reads; it must be set before execute.
         */
        Audio163066 activity;

        /**
         * Walks every playlist item and brings its cache entry in line with the files on disk and
         * the player, returning whether anything changed so onPostExecute knows to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean update;
            // Without a playlist or a bound cache service there is nothing to check and the result
            // is false.
            if (activity.playlist != null
                    && activity.cacheService != null) {
                // Both settings are read once per run, so a change during the scan takes effect on
                // the next run.
                boolean isSaveEnabled =
                        CacheSettings.isCacheEnabled();
                boolean shouldQueue =
                        CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another list, no item here is current and any item
                    // marked playing or streaming is set to stopped.
                    boolean isCurrentList =
                            activity.playlist.matches(
                                    activity.audioService.getPlaylist());

                    AudioItem current;
                    if (isCurrentList) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        // A placeholder item so item.matches has something to compare against;
                        // isCurrentItem is only trusted together with isCurrentList.
                        current = AudioItem.empty();
                    }

                    int size = activity.playlist.size();
                    update = false;
                    // The loop checks isCancelled each pass, so cancelling in onStop ends the scan
                    // at the next item.
                    for (int i = 0;
                         (i < size)
                                 && !isCancelled();
                         i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            // Example: item 3 is the service's current item on this list, so it
                            // takes the mirror branch below and is never set to stopped.
                            boolean isCurrentItem = item.matches(current);

                            // Only items already known to the cache have a state to correct;
                            // unknown URLs skip to the current-item check.
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(url);

                                // a downloaded item whose file is gone is no longer downloaded
                                if (cacheItem.downloaded
                                        && !(isSaveEnabled && activity.cachedFileExists(url))) {
                                    // With caching disabled every downloaded entry is marked not
                                    // downloaded; with it enabled only those whose file is gone.
                                    activity.cacheService.setDownloaded(url, false);
                                    update = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items start downloading only when auto-download is on;
                                // the same cacheable, non-live rule as the manual download
                                // applies.
                                if (shouldQueue
                                        && (cacheState
                                        == CacheItem.CacheState.QUEUED)) {
                                    // start downloading queued items
                                    if (item.isCacheable()
                                            && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url,
                                                false, false);
                                    }
                                } else if (((cacheState
                                        == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!isCurrentList || !isCurrentItem)) {
                                    // items that are no longer playing are stopped
                                    activity.cacheService.setStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    // An item left in a playing or streaming state while something
                                    // else plays is set to stopped.
                                    update = true;
                                }
                            }

                            // The current item's cache state follows the player: streaming,
                            // playing or paused; a stopped player leaves it unchanged.
                            if (isCurrentList && isCurrentItem) {
                                // mirror the player state for the current item
                                if (activity.audioService.isPlaying()) {
                                    // Each call here sets update, so while the current item plays
                                    // every run ends with a redraw.
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                        update = true;
                                    } else {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                        update = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded flags are checked; no playing
                    // state can be corrected.
                    int size = activity.playlist.size();
                    update = false;
                    for (int i = 0;
                         (i < size) && !isCancelled();
                         i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;

                            // a downloaded item whose file is gone is no longer downloaded
                            if (activity.cacheService.contains(url)
                                    && activity.cacheService.getItem(url).downloaded
                                    && !(isSaveEnabled && activity.cachedFileExists(url))) {
                                // Same rule as above: caching off, or file missing, clears the
                                // downloaded flag.
                                activity.cacheService.setDownloaded(url, false);
                                update = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService localCacheService =
                            activity.cacheService;
                }
                // The result is false for this path.
                update = false;
            }
            // Boxed because AsyncTask is used without type parameters and returns Object.
            return new Boolean(update);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the list only when the scan changed something and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean update = (Boolean) result;

            // refresh the list if any cache item changed
            if (!isCancelled() && update && activity.recyclerView != null) {
                // notifyDataSetChanged rebinds every row so cache indicators show the new states.
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
