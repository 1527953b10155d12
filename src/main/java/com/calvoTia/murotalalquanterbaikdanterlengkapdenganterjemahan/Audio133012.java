/*
 * Shows a list of audio tracks with player controls. Playback is delegated to a bound AudioService
 * that this activity drives with intents and direct calls. The playlist is either built on the
 * spot from resource arrays or loaded, expanded and saved by a playlist manager service, which
 * reports back through broadcasts handled by PlaylistManagerReceiver. Playback changes flow back
 * through AudioServiceReceiver and a one-second progress poll, which update the seek bar, time
 * labels, title and play/pause buttons. Shuffle and repeat modes are stored in shared preferences
 * and pushed into both the local and the service's playlist. Context menu actions set sounds after
 * permission checks, share text, show a track info dialog filled by background tasks, or drive the
 * audio cache service.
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

public class Audio133012 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.ContextMenuListener {
    // Private constants
    private static final String EVENT_CATEGORY = "Audio";
    /**
     * Dialog ids handled by onCreateDialog and onPrepareDialog; the track info dialog is opened by
     * showTrackInfo once metadata is ready.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Progress dialog id; showing it makes onPrepareDialog start the metadata fetch for
     * pendingInfoItem, and showTrackInfo or the failure paths remove it.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Name passed to the cache service's requestLoad when the cache connection comes up.
     */
    private static final String CACHE_BASENAME = "Audio133012_cache.dat";
    /**
     * Playlist file name sent with every load, expand and save request to the playlist manager, so
     * all three work on the same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Audio133012_playlist.json";
    private static boolean firstLaunch = true;

    // Used by isParentReachable() to determine if it's OK to present a "Parent" navigation
    // menu option
    private static ParentChecker parentNavHelper = new ParentChecker();

    // Private variables
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle; saved across rotation and compared against the no_track
     * string to decide whether to blank the title while stopped.
     */
    private String statusText;
    /**
     * True when the track resources need expansion by the playlist manager; gates saving in onStop
     * and reload or re-expansion in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts the list at track 0 and then
     * clears the flag; onCreate resets it to false.
     */
    private boolean pendingPlaylistSetup;
    /**
     * Set true when a configuration change retains this instance and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Records a refresh-animation request made before the options menu existed, so
     * onCreateOptionsMenu can start the animation once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it from the menu.
     */
    private boolean needRefreshAction;
    /**
     * -1 until onCreate reads the theme id; used to name the theme in fallback share text.
     */
    int appId;
    /**
     * Ringtone request in progress: 1 ringtone, 2 notification, 3 alarm, -1 none; it doubles as
     * the runtime permission request code and survives rotation through the saved state.
     */
    private int pendingPermissionType;
    /**
     * Playlist position waiting for a permission result, or -1; paired with pendingPermissionType
     * and cleared together with it.
     */
    private int pendingTrackIndex;
    private PlayerType playerType;
    private Toast toast;
    private int toolbarColor;
    private int primaryTint;
    private int secondaryTint;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding marks a bind in flight so
     * onStart does not bind twice and onStop knows to unbind.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareMenuVisible;
    /**
     * Phase of the paused-time blink: each tick shows the time when true, hides it when false,
     * then flips.
     */
    private boolean blinkOn;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread even
     * when metadata tasks call back from elsewhere.
     */
    private final Handler handler = new Handler();
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation;
    private CacheHandle cacheSession;
    private AudioCacheService cacheService;
    /**
     * True while the track info dialog is meant to be visible; saved across rotation and cleared
     * by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is up and saved so a
     * rotation can restart the fetch.
     */
    AudioItem pendingInfoItem;
    /**
     * Running metadata task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * URL of the last live stream whose metadata came back empty; isNewHtml compares against it so
     * the same stream is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * Dialog field values filled by showTrackInfo and read by onPrepareDialog; they are saved and
     * restored so the dialog can be rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Inflated info dialog content; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop so it stops touching the playlist once the activity stops.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    // Create the Audio object with its default settings
    public Audio133012() {
        // -1 marks "not yet known"; onCreate replaces it with the theme id.
        appId = -1;

        // No permission request or target track is pending at start.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
        // Default to the normal remote stream player
        playerType = PlayerType.STREAM;
        // Starting tints only; applyThemeColors replaces both in onCreate and again when the
        // toolbar swatch arrives.
        primaryTint = 0xdfffffff;
        secondaryTint = 0xdfffffff;
        serviceBound = false;
        serviceBinding = false;

        // Default to showing all context menu items in the playlist context menu
        ringtoneMenuEnabled = true;
        // The context menu adds these entries only while their flags are true, and
        // onContextItemSelected ignores an entry whose flag is false.
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareMenuVisible = true;
        blinkOn = false;

        // Unknown until onCreate reads the display.
        displayRotation = -1;
    }

    // Update the seek bar with the current track's position
    final private Runnable progressUpdater = new Runnable() {
        // Runs every 1000 ms while the service reports playing and stops rescheduling once it does
        // not; onStart and a Playing broadcast restart it through updateSeekBar.
        public void run() {
            // Both go null after onStop or onDestroy; returning here ends the polling loop.
            if (audioService == null || seekBar == null) {
                return;
            }

            // -1 means the service has no position; the label then reads "0:00", and otherwise the
            // position is formatted, for example 75 becomes what TimeFormatter gives for 75.
            int secs = audioService.getPosition();
            if (secs != -1) {
                seekBar.setProgress(secs);
                setCurrentTimeText(TimeFormatter.format(secs));
            } else {
                seekBar.setProgress(secs);
                setCurrentTimeText("0:00");
            }

            // Rescheduling on the seek bar ties the callback to that view's message queue.
            if (audioService.isPlaying()) {
                // Continue checking the progress of whatever track is playing
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    // Handle the asynchronous connection to our service
    final private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on the main thread once binding finishes, which can be well after onStart, so
        // everything here must cope with a playlist that may still be null.
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object; it is read once here and kept
            // in audioService until onDestroy.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The seek bar could not be set up before the service existed, so it is refreshed now.
            updateSeekBar();

            // Set the blinkers right now
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle or empty service receives our playlist; startIndex 0 and autoplay off
                // hand it over without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service isn't playing, or its playlist is empty; use ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds a matching list, its instance is adopted so
                    // the UI shows the service's current index and state, for example after a
                    // rotation rebuilt the activity.
                    if (playlist.matches(servicePlaylist)) {
                        // Refresh ours in case we rotated or otherwise destroyed our UI
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A deferred start request is honoured here because playTrack needs audioService.
                if (pendingPlaylistSetup) {
                    playTrack(0);
                    pendingPlaylistSetup = false;
                }
            }
            // Indicators reflect the stored modes, which are read from preferences rather than the
            // service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // Handle the asynchronous connection to our Audio Cache service
    final private ServiceConnection cacheConnection = new ServiceConnection() {

        // Binding this connection is not done in this class, but when it connects the cache data
        // for this activity is requested by name.
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Load the cache data for this activity
            cacheService.requestLoad(CACHE_BASENAME);
        }

        public final void onServiceDisconnected(ComponentName className) {
            // Dropping cacheSession with the connection prevents use of a session from a dead
            // service.
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Flash the current time while paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // The blink timer calls this repeatedly; it does nothing until the time label has been
        // found.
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

    // Grant background storage permission
    private void requestRingtonePermission(int ringtoneType, int position) {
        // Stored first so both the rationale dialog and onRequestPermissionsResult know which
        // sound and track to set.
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = position;
        // Without storage write permission the request goes through the system prompt, with the
        // sound type as request code; with it, the sound is set immediately.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the user sees it first and the system prompt
            // follows only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingPermissionType (1 to 3),
                                        // which onRequestPermissionsResult maps back to a sound
                                        // type.
                                        ActivityCompat.requestPermissions(Audio133012.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining or any other button abandons the request so no
                                        // stale index is used later.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale needed: ask at once, using the sound type as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Request codes 1-3 map to ringtone, notification and alarm sound
            switch (ringtoneType) {
                // For example a notification request (2) sets the track at position as
                // RingtoneManager.TYPE_NOTIFICATION.
                case 1:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request has completed, so the pending state is cleared.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    // Initiate playlist loading
    private void loadPlaylist(long maxAge) {
        // The manager replies by broadcast: PLAYLIST_LOADED shows the list, PLAYLIST_NOT_LOADED
        // makes the receiver expand it instead. maxAge is in milliseconds; callers pass 86,400,000
        // (24 * 60 * 60 * 1000) or 0.
        Intent serviceRequest = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133012.PlaylistManager.action.LOAD",
                null, this, Audio133012_PlaylistManager.class);
        serviceRequest.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        serviceRequest.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(serviceRequest);
    }

    // Show the retrieved track information
    void showTrackInfo(final AudioItem audioItem,
                                      final TrackMetadata trackMetdata) {
        // Clearing these first marks the fetch finished, so a later cancel or save does not act on
        // it.
        trackInfoLoader = null;
        pendingInfoItem = null;
        if (handler != null) {
            // Called from metadata task listeners, so dialog work is posted to the UI thread.
            handler.post(new Runnable() {
                public final void run() {
                    // Close the progress dialog box
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // No metadata leaves only the item's title and an empty trackInfoShoutcast,
                    // which onPrepareDialog then hides.
                    if (trackMetdata == null || trackMetdata == TrackMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineFeed = System.getProperty("line.separator");
                        if (trackMetdata.getSongTitle().length() > 0) {
                            // With a song title the heading gets two line breaks then the song,
                            // for example title "Station" and song "Song A" give "Station", a
                            // blank line, then "Song A".
                            trackInfoTitle = audioItem.title + lineFeed + lineFeed + trackMetdata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Builds one block of lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each separated
                        // by the platform line separator.
                        trackInfoShoutcast =
                                ((trackMetdata.online != 0)  // Check station online status
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)
                                ) + lineFeed +
                                        getString(R.string.metadata_current_listeners,
                                                trackMetdata.currentListeners, trackMetdata.uniqueListeners) + lineFeed +
                                        getString(R.string.metadata_peak_listeners,
                                                trackMetdata.peakListeners) + lineFeed +
                                        getString(R.string.metadata_max_listeners,
                                                trackMetdata.maxListeners) + lineFeed +
                                        getString(R.string.metadata_bitrate,
                                                trackMetdata.bitrate);
                    }
                    // These fields are not filled from metadata here, so onPrepareDialog hides
                    // their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A fresh dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream whose fetch returned empty metadata is remembered so isNewHtml
                    // skips refetching it next time.
                    if (audioItem.type.isLiveStream() && trackMetdata == TrackMetadata.empty()) {
                        lastBadHtml = audioItem.url;
                    }
                }
            });
        }
    }

    // Set the Shuffle Mode
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Make sure the shuffle mode takes effect in our playlist and the service's playlist
        if (playlist != null) {
            // Shuffling is applied to our list immediately so the displayed order changes.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold a different list; it gets the same mode so next/previous behave
        // consistently.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Reshuffle the service's playlist only if it is separate from ours
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist == null) || !servicePlaylist.matches(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // Update our UI
        updateShuffleIndicator(shuffleMode);

        // Save the value in shared preferences
        SharedPreferences myPrefs = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                Context.MODE_PRIVATE);
        if (myPrefs != null) {
            SharedPreferences.Editor prefsEditor = myPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        // Menu callers pass null to skip the toast; the shuffle and repeat buttons pass a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // Set the Shuffle indicator
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE gets the primary tint; the other modes reset the icon and use the dimmer
            // secondary tint.
            switch (shuffleMode) {
                case SHUFFLE:
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Set the Repeat Mode
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service receives the mode directly, and our list keeps a copy so a later handover
        // carries it.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Stored under REPEAT_MODE, which getRepeatMode reads back.
        SharedPreferences myPrefs = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                Context.MODE_PRIVATE);
        if (myPrefs != null) {
            SharedPreferences.Editor prefsEditor = myPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // Set the Repeat indicator
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon highlighted,
            // ALL_TRACKS the plain icon highlighted.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Create helper dialog for permission to set as ringtone
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share clickListener, which tells them apart by the BUTTON_POSITIVE or
        // BUTTON_NEGATIVE id; dismissing the dialog goes to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Set the play and pause buttons
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the service is playing our list; playback of another list leaves
        // the play button visible.
        boolean isPlaying = (playing && isPlayingCurrentPlaylist());
        // Views are looked up lazily and cached, since this can run before or after the controls
        // exist.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Check whether the URL differs from the last one that failed
    private boolean isNewHtml(String urlString) {
        // A null URL counts as not new, so onPrepareDialog shows the dialog with empty metadata
        // instead of fetching.
        return ((urlString != null) &&
                !urlString.equals(lastBadHtml));
    }

    // Give feedback
    private void showToast(String feedbackMessage) {
        if (feedbackMessage != null && feedbackMessage.length() > 0) {
            // One Toast is created and reused, so a new message replaces the text of the one on
            // screen.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(feedbackMessage);
                toast.show();
            }
        }
    }

    // Talk about permission to change device sounds
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        // Recorded before the dialog so onActivityResult can resume the same request after the
        // system settings screen closes.
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen for this package's modify-settings
                                // permission; request code 50 is matched in onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining or cancelling drops the pending request.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hand the loaded playlist to the service, keeping the current track when possible
    private void setPlaylistFromManager(Playlist newPlaylist) {
        // Nothing happens until both the service and a loaded list exist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // A service list that is a different object from ours and does not match the new
                // list belongs to something else; it is left playing and untouched.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept if it still points at the service's
                    // current item; otherwise the item is looked up in the new list, first as an
                    // item and then by URL.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so the UI reflects what is
                // actually playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startIndex 0 hands the list over without choosing a new starting track.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Set the Total Time Text
    private void setTotalTimeText(String totalTimeText) {
        // Looked up once and cached; onStop does not clear this reference.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    // Set colors
    private void applyThemeColors(int primaryTintColor) {
        int theme;
        // -1 means no tint was supplied, so the theme's primary color is used, if the theme
        // attribute resolves.
        if (primaryTintColor == -1) {
            // Restore style defaults from the theme
            theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            primaryTint = primaryTintColor;
        }
        // Secondary defaults to the primary tint and becomes its inactive variant when the toolbar
        // theme resolves; it colours the shuffle and repeat indicators.
        secondaryTint = primaryTint;
        theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), primaryTint);
        }

        // Apply these colors to the media player controls
        ImageView play = (ImageView) findViewById(R.id.play);
        // Each control is tinted only if present in the inflated layout.
        if (play != null) {
            play.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryTint);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryTint);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryTint);
        }
    }

    // Start the service that sets the item as a device sound
    private void setItemAsSound(int position, int ringtoneType) {
        // External storage must be mounted before a sound can be set; otherwise a toast names the
        // sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem itemToSet = null;

                // An out-of-range position leaves itemToSet null, which ends in the "could not get
                // selected item" toast.
                if (playlist.isValidIndex(position)) {
                    itemToSet = playlist.getItem(position);
                }
                if (itemToSet != null) {
                    // Live streams cannot become device sounds.
                    if (itemToSet.type.isLiveStream()) {
                        // We've got a live stream
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone is refused on devices without a phone radio; notification and
                        // alarm sounds are still allowed.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // We're good to go. Call in the intent service.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM",
                                    itemToSet);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Set the Current Time Text
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    // Play a track from the playlist
    private void playTrack(int position) {
        // The list's current index moves before playback so the adapter highlights the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Get the audio item we'll use
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = ((PlaylistAdapter) adapter).getItem(position);
        }

        if (item != null) {
            // Make sure the service gets its playlist in advance
            if (audioService != null) {
                // The service gets our list first so the TRACK_INDEX in the intent refers to it.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // Pass it the track to play
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", position);
                startService(intent);

                // Reset the track title, in case we get rotated before the
                // service sends a changed-status (Preparing) message
                trackTitleView = null;

                // Bind the service if we haven't done so yet
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    // Name of the analytics event
    private static String getEventName() {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Provide context-appropriate language for the user to read
    private String getSoundTypeName(int soundType) {
        String soundTypeName;
        // Maps a RingtoneManager type to its display name; any other value throws
        // IllegalArgumentException, so callers must pass one of the three constants.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundTypeName;
    }

    // Set the Current Track Title Text
    private void setTrackTitle(String titleText) {
        // Stored even when the view is missing, so the text can be saved and restored across
        // rotation.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    // Start the playlist expander
    private void expandPlaylist() {
        // The manager expands the list from the resource arrays below, saves it after expanding,
        // and answers with PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133012.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio133012_PlaylistManager.class);

        // Include the expansion parameters
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio133012/playlist_593566_417767_133012";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio133012_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio133012_track_files);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio133012_track_titles);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio133012_track_descriptions);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio133012_track_types);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // The refresh icon animates until the expanded or error broadcast calls hideRefreshAction.
        showRefreshAction();
    }

    // Refresh the playlist view with the current playlist
    private void refreshList() {
        if (recyclerView != null) {
            // Set (or refresh) the playlist view adapter
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio133012);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the last place we showed
            SharedPreferences myPrefs = getPreferences(MODE_PRIVATE);
            if (myPrefs != null) {
                int listIndex = myPrefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Starts our list when the service is stopped or paused on a different list; a list
            // already playing is left alone.
            if (pendingPlaylistSetup && playlist != null && audioService != null) {
                boolean currentListIsActive = playlist.matches(audioService.getPlaylist());

                // Start our list if the service is stopped, or paused on another list
                if (audioService.isStopped() || (audioService.isPaused() && !currentListIsActive)) {
                    playTrack(0);
                }

                // Reset the flag
                pendingPlaylistSetup = false;
            }
        }
    }

    // Get the repeat mode
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Preferences hold the mode name, defaulting to OFF; Enum.valueOf throws
        // IllegalArgumentException for an unknown stored name.
        SharedPreferences myPrefs = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                Context.MODE_PRIVATE);
        if (myPrefs != null) {
            String repeatModeName = myPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        // getString returns the OFF default when the key is absent, so these fallbacks apply only
        // when the preferences object is null.
        if (repeatMode == null) {
            // Use the current playlist's value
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

    // Get the shuffle mode
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Same preference file as setShuffleMode; the default is SEQUENTIAL.
        SharedPreferences myPrefs = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                Context.MODE_PRIVATE);
        if (myPrefs != null) {
            String shuffleModeName = myPrefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            // Use the current playlist's value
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

    // Save the current list state
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // -1 means no row is fully visible, which is stored as row 0.
        int topListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (topListIndex == -1) {
            topListIndex = 0;
        }
        SharedPreferences myPrefs = getPreferences(Context.MODE_PRIVATE);
        // listIndex feeds refreshList; playerState and currentTrack hold the playback state name
        // and current index.
        if (myPrefs != null) {
            SharedPreferences.Editor prefsEditor = myPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", topListIndex);
                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.playbackState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    // See whether we're already playing the displayed playlist
    private boolean isPlayingCurrentPlaylist() {
        // True only when the service exists, we have a list, and the service's list matches ours;
        // broadcasts and seek handling depend on it.
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    // Check for permission to change system audio settings
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        // Modifying system settings needs explicit user approval from Android 6.0 (API 23);
        // earlier versions treat it as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    // See whether there is a cellular telephone network available
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only a manager that reports PHONE_TYPE_NONE marks the device as lacking telephony; a
        // missing manager counts as having it.
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    // Animate the Refresh toolbar action icon, if we have an action
    private void showRefreshAction() {
        // If the menu is not built yet the request is stored and replayed in onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    // Stop the Refresh toolbar action icon, if we have one
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // Set the Seekbar behavior
    private void updateSeekBar() {
        // Set the seek bar listener and update total time text
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is interactive only for our list; otherwise it is disabled.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum equals the service's duration so progress and seeks share the
                    // service's position units.
                    seekBar.setMax(audioService.getDuration());

                    // Update total time and seek bar
                    if (trackTitleView == null) {
                        // We just changed orientations. Ask the service for the title text.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int secs = audioService.getPosition();
                    if (secs != -1) {
                        seekBar.setProgress(secs);
                        setCurrentTimeText(TimeFormatter.format(secs));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // -1 means unknown duration, shown as "0:00".
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Check the progress of whatever track is playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int position,
                                                        boolean fromUser) {
                        // Only user drags seek, and only when our list is playing; the label still
                        // follows the thumb.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // Start the playlist saver
    private void savePlaylist() {
        // The manager saves whatever playlist is registered as current, so ours is registered
        // right before the service starts.
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133012.PlaylistManager.action.SAVE",
                null, this, Audio133012_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        Audio133012_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Start the track
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    // Build the context menu for a playlist item
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
        // and the item id encodes the list position; onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem menuItem = playlist.getItem(position);
            if (menuItem != null) {
                menu.setHeaderTitle(menuItem.title);
                menu.add(6,
                        position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is added only on devices with telephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1,
                        position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2,
                        position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3,
                        position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Specify the analytics title
    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = getString(R.string.Audio133012_activity_title);

        return activityTitle;
    }

    // Specify the analytics type
    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY;
    }

    // Provide the class names of the parent activities
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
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
    protected boolean isParentReachable() {
        // ParentChecker is shared statically across instances.
        return parentNavHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Resume the pending request after the write settings screen returns
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the code used by requestWriteSettingsPermission. If approval was granted, the
            // saved request goes on to the storage permission step; otherwise it is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Handle UI clicks
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            // Play resends our list and starts the list's current index, or 0 with no list;
            // PLAYER_TYPE 0 is sent in the extras.
            case R.id.play:
                if (audioService != null) {
                    // Pass the service the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Pass it the track to play
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                // If the service plays our list it moves the track; otherwise only our list's
                // selection changes and the rows redraw.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Toggle the shuffle setting
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycle the repeat setting
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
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
                break;
        }
    }

    // Handle the context menu action
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean event_consumed = true;
        String temp;
        AudioItem audioItem;
        // The menu item id carries the list position set in onCreateContextMenu.
        int listPosition = item.getItemId();

        if (listPosition != -1) {
            // A list item has the focus; which context menu item did they click?
            switch (item.getGroupId()) {
                case 1:
                    if (!ringtoneMenuEnabled) {
                        break;
                    }
                    // Setting a sound needs both the modify-settings approval and storage
                    // permission; without the first, the settings screen is shown and
                    // onActivityResult resumes.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, listPosition);
                    } else {
                        requestWriteSettingsPermission(1, listPosition);
                    }
                    break;
                case 2:
                    if (!notificationMenuEnabled) {
                        break;
                    }
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, listPosition);
                    } else {
                        requestWriteSettingsPermission(2, listPosition);
                    }
                    break;
                case 3:
                    if (!alarmMenuEnabled) {
                        break;
                    }
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, listPosition);
                    } else {
                        requestWriteSettingsPermission(3, listPosition);
                    }
                    break;
                case 4:
                    if (!shareMenuEnabled) {
                        break;
                    }
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem pendingAudioItem = playlist.getItem(listPosition);
                        if (pendingAudioItem != null) {
                            // Share text comes from describeItem; an empty result falls back to
                            // "listening to" plus the theme name.
                            temp = describeItem(pendingAudioItem);
                            if (temp == null || temp.length() == 0) {
                                temp = getString(R.string.listening_to,
                                        ThemeHelper.getThemeName(this, appId));
                            }

                            // Complete the implicit Intent
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, temp);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        // Start the implicit Intent's Activity
                        startActivity(shareIntent);
                    }
                    break;
                case 6:
                    // Show the track info
                    if (playlist != null) {
                        audioItem = playlist.getItem(listPosition);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(listPosition);
                        if (audioItem != null) {
                            // Cacheable, non-live items only. The bound service is called
                            // directly; otherwise a DOWNLOAD intent starts it with AUTOPLAY true,
                            // as direct call download(url, false, true) does.
                            if (audioItem.isCacheable() &&
                                    !audioItem.type.isLiveStream()) {

                                // Start both a download and playback
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                            audioItem.url);
                                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
                                            true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(listPosition);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() &&
                                    !audioItem.type.isLiveStream()) {
                                // Download without starting playback
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                            audioItem.url);
                                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(listPosition);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(listPosition);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pauses only when the selected row is the current track of the list the
                    // service plays.
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(listPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Pause playback
                            startService(new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(listPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Stop playback
                            startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    // The current track is rewound in the player and its cached progress reset to
                    // 0; any other row has only its cached progress reset, if the cache service is
                    // bound.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(listPosition)) {
                            // Rewind the playing track
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            // Save the new position in the cache
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(listPosition), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            // Save the new position in the cache
                            cacheService.setProgress(playlist.getUri(listPosition), 0);
                            changed = true;
                        }
                        // Rows redraw only when something was reset.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(listPosition);
                        if (audioItem != null) {
                            // Deletion goes through the bound service, or a DELETE intent when it
                            // is not bound.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                        audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups and a position of -1 fall through to the base class.
                    event_consumed = false;
                    break;
            }
        } else {
            // No list item has the input focus
            event_consumed = false;
        }

        // Call the base class if we didn't handle the action
        if (!event_consumed) {
            event_consumed = super.onContextItemSelected(item);
        }

        return event_consumed;
    }

    // Configure the activity
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio133012_activity_title);

        // Inflate the player controls
        ViewStub contentControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (contentControlStub != null) {
            contentControlStub.setLayoutResource(R.layout.music_controls);

            // Keep the inflated layout's own ID
            contentControlStub.setInflatedId(View.NO_ID);
            View contentControls = contentControlStub.inflate();
            if (contentControls == null) {
                contentControlStub.setVisibility(View.GONE);
            }
        }

        // Set the button callbacks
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

        // Set up the playlist view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set the app ID
        if (appId == -1) {
            appId = ThemeHelper.getThemeId(this);
        }

        // Restore the configuration
        boolean stillGettingTrackInfo = false;
        // Restores the info dialog state, title, refresh flags and any pending permission request
        // after rotation.
        if (savedInstanceState != null) {
            // Did we get rotated while the info dialog was displayed?
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the progress dialog was up; the fetch is restarted when
            // the dialog is prepared again.
            stillGettingTrackInfo = (pendingInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the displayed title text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }
        pendingPlaylistSetup = false;

        // Determine whether the playlist manager is loading or expanding the playlist
        if (!Audio133012_PlaylistManager.isLoadingOrExpanding(this)) {
            // We're not loading/expanding, so we must initialize the playlist ourselves.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio133012_track_types, R.array.Audio133012_track_files);
            if (playlistExpandable) {
                // Show the Refresh action item
                needRefreshAction = true;

                // Kick off the playlist load; accept a playlist up to a day old
                long trackInfoMillis = (showingTrackInfo || stillGettingTrackInfo) ? 0 : (24 * 60 * 60 * 1000);
                loadPlaylist(trackInfoMillis);
            } else {
                // Load the prebuilt list
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio133012/playlist_593566_417767_133012";
                expander = expander.fromResources(this,
                        R.array.Audio133012_track_files,
                        R.array.Audio133012_track_titles,
                        R.array.Audio133012_track_descriptions,
                        R.array.Audio133012_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // After rotation the saved flags are kept; a fresh start derives them from the
            // resources.
            if (savedInstanceState == null) {
                // Determine the track types if we weren't rotated
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio133012_track_types, R.array.Audio133012_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If we already started expanding the list, show the
            // Refresh action item
            if (Audio133012_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set the stream type for volume change keypresses
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Configure the ads bar
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Record the device's rotation state
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the color scheme
        applyThemeColors(-1);
    }

    // Return the custom layout to be used for the main content view
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Save the current list position
    @Override
    protected void onPause() {
        super.onPause();

        // Saves the top visible row and playback state for refreshList on return.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // Create Options Menu list
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show or remove the share menu item
        if (shareMenuVisible) {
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

        // The refresh item is kept so later show or hide calls can animate it; a stored request
        // from before the menu existed is replayed now.
        if (needRefreshAction) {
            // Remember the refresh item for later use
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Release the track info task and the service reference
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a running metadata task so its listener does not post into a destroyed activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingInfoItem = null;
        audioService = null;
        // Stops the blink timer so it no longer toggles the time label.
        titleBlinker.stop();
    }

    // Save the instance state
    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);

        // If we're getting info, remember it
        if (pendingInfoItem != null) {
            outstate.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        // Remember whether the info dialog is showing
        outstate.putString("LastBad7Html", lastBadHtml);
        outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            // Remember the scroll position of the dialog box
            final ScrollView infoScrollView =
                    ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
            if (infoScrollView != null) {
                trackInfoScrollY = infoScrollView.getScrollY();
                outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outstate.putString("TrackInfoTitle", trackInfoTitle);
        outstate.putString("TrackInfoAlbum", trackInfoAlbum);
        outstate.putString("TrackInfoArtist", trackInfoArtist);
        outstate.putString("TrackInfoYear", trackInfoYear);
        outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outstate.putString("TrackInfoDescription", trackInfoDescription);

        outstate.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        // If we need the "Refresh" icon made visible, indicate that
        outstate.putBoolean("NeedRefreshAction", needRefreshAction);

        // If the playlist is expandable, remember that
        outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outstate.putString("StatusText", statusText);
        outstate.putInt("PendingPermissionType", pendingPermissionType);
        outstate.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Handle the configuration change
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the next pause is for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Reload or re-expand the playlist when we come back
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed: an EXPANDED status expands again, a SAVED status
        // reloads with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio133012_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    // Start the player service and bind to it
    @Override
    protected void onStart() {
        super.onStart();

        // Check and see which player we can use
        playerType = PodcastPreferences.getPlayMode(this);

        // The two flags prevent a second bind while one is pending or done.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // PLAYER_TYPE 0 is sent with the bind intent.
            Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up the Audio Service Broadcast receiver
        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            iFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, iFilter);
            }
        }

        // Set up the Set Ringtone Broadcast receiver
        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, iFilter);
            }
        }

        // Set up the Playlist Manager Broadcast receiver
        if (playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133012.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133012.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133012.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, iFilter);
            }
        }

        // Called here because the seek bar was nulled in onStop; before the service connects this
        // only disables the bar.
        updateSeekBar();
    }

    // Stop the player service
    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist, if we can
        if (playlistExpandable) {
            if (!Audio133012_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancel the cache sync task, if any
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the player service
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the Audio Service Broadcast receiver
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Unregister the Set Ringtone Broadcast receiver
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist manager receiver
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Disconnect volatile references
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady so a restart does not replay an old refresh
        // animation.
        hideRefreshAction();
    }

    // Apply the toolbar swatch colors to the player controls
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {
        // -1 means no background color; the tint is still applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(tintColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    // Handle UI item selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            // Saves the list position first, then expands the playlist with the refresh animation
            // running.
            case R.id.refresh:
                // Save the current position
                saveListPosition();

                // Initiate the playlist expander
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                // Repeat menu choices apply only with a loaded list; otherwise the base class gets
                // the event.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.share:
                String temp = "";
                // With a track loaded the text is "listening to" plus the now-playing text, unless
                // that is the no_track text, followed by the URL for remote items.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        temp = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null &&
                            currentItem.isRemote()) {
                        // Append the track's URL
                        if (temp.length() > 0) {
                            temp = temp + " ";
                        }
                        temp = temp + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    temp = describeItem(playlist.getCurrentItem());
                }
                // Empty text falls back to naming the theme.
                if (temp == null || temp.length() == 0) {
                    temp = getString(R.string.listening_to,
                            ThemeHelper.getThemeName(this, appId));
                }

                // Complete the implicit Intent
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, temp);

                // Start the implicit Intent's Activity
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                consumed = false;
                break;
        }
        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    // Prepare the Options Menu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the shuffle_mode radio button
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // Checks the radio item matching the stored mode.
                int shuffleId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleMenu.findItem(shuffleId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Set the repeat radio button
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatId;
                switch (getRepeatMode()) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(repeatId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Respond to the granted background storage permission
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the sound types used in requestRingtonePermission; a denial or
        // empty result sets nothing.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending request
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    // Create the dialog boxes
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Pass null as the parent view because its going in the dialog layout
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int button) {
                                // OK and cancel both clear the flag so the dialog is not reopened
                                // after rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Indeterminate because the fetch reports no progress.
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling aborts the fetch and clears its state; with no task running the
                    // dialog simply closes.
                    public final void onCancel(DialogInterface dialog) {
                        // Cause the task to abort
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingInfoItem = null;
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

    // Fill in the dialog boxes
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fields are refilled on every showing because the dialog is created once and
                // reused.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set the track title
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the "no title" text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each field's label and divider are hidden when its value is empty

                    // Set the track artist, if it has one
                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View dividerView = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    // Set the track album, if it has one
                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    dividerView = trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    // Set the track year, if it has one
                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    dividerView = trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    // Set the Shoutcast info for this station, if applicable
                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    // Set the description
                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    dividerView = trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);

                            // Posted so the scroll runs after layout; scrolling before it has
                            // measured content would not take effect.
                            final ScrollView scrollView =
                                    ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        // Return to the saved scroll position
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Start the task that retrieves the track info
                final AudioItem pendingItem = pendingInfoItem;
                if (pendingItem != null) {
                    // Live streams fetch stream metadata unless this URL already returned empty
                    // metadata.
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewHtml(pendingItem.url)) {
                            pendingInfoItem = pendingItem;
                            final MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
                                public final void onMetadataLoaded(final TrackMetadata trackMetdata) {
                                    showTrackInfo(pendingItem, trackMetdata);
                                }
                            };
                            // The task is stored so the dialog's cancel handler and onDestroy can
                            // cancel it.
                            MetadataFetchTask webTask = new MetadataFetchTask(listener);
                            trackInfoLoader = webTask;
                            webTask.execute(pendingItem.url);
                        } else {
                            showTrackInfo(pendingItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingInfoItem = pendingItem;
                        // Non-live items read track info in the background; the listener passes
                        // empty metadata to showTrackInfo, so the dialog shows the title and
                        // description.
                        final TrackInfoListener listener = new TrackInfoListener() {
                            public final void onTrackInfo(final TrackInfo info) {
                                // The file's tags are not shown: the dialog gets no stream metadata.
                                showTrackInfo(pendingItem, TrackMetadata.empty());
                            }
                        };
                        if (pendingItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            trackInfoLoader = assetTask;
                            try {
                                // Get the AssetFileDescriptor we'll use
                                String assetName = pendingItem.url;
                                // Assets are resolved relative to the playlist folder, for example
                                // folder "audio" and url "a.mp3" give "audio/a.mp3".
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    assetName = playlistFolder + "/" + assetName;
                                }
                                final AssetFileDescriptor afd = getAssets().openFd(assetName);
                                assetTask.execute(afd);
                            } catch (final IOException e) {
                                // Log the stack trace and move on
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            // Remove the dialog
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            // Show the item's title instead
                                            setTrackTitle(pendingItem.title);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                            trackInfoLoader = remoteTask;
                            remoteTask.execute(pendingItem.url);
                        }
                    }
                } else {
                    // Nothing to retrieve; close the progress dialog
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public final void run() {
                                if (trackInfoLoader == null) {
                                    // Remove the dialog
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                    }
                }
                break;
        }
    }

    // Create helper strings for share action and context menu
    private String describeItem(AudioItem audioItem) {
        // Builds "Title (Artist, Album, Year)", leaving out empty parts, and appends the URL for
        // remote items. For example, title "Track 1" with only album "Vol 2" gives "Track 1 (Vol
        // 2)". With no title, the URL alone is used. A non-empty result is wrapped in the
        // listening_to string.
        String itemTitle = "";

        if (audioItem != null) {
            if (audioItem.title != null &&
                    audioItem.title.length() > 0) {
                // Get all the parts of the item
                itemTitle = audioItem.title;
                String itemArtist = audioItem.artist;
                String itemAlbum = audioItem.album;
                String itemYear = audioItem.year;
                boolean setArtist = itemArtist != null &&
                        itemArtist.length() > 0;
                boolean setAlbum = itemAlbum != null &&
                        itemAlbum.length() > 0;
                boolean setYear = itemYear != null &&
                        itemYear.length() > 0;

                // Add the available parts to the title in parentheses
                if (setArtist || setAlbum || setYear) {
                    itemTitle += " (";

                    // Parts are joined with ", " inside the parentheses, for example artist "A"
                    // and year "1999" with no album give "Track 1 (A, 1999)".
                    if (setArtist) {
                        itemTitle += itemArtist;
                        if (setAlbum) {
                            itemTitle += ", " + itemAlbum;
                        }
                        if (setYear) {
                            itemTitle += ", " + itemYear;
                        }
                    } else if (setAlbum) {
                        itemTitle += itemAlbum;
                        if (setYear) {
                            itemTitle += ", " + itemYear;
                        }
                    } else if (setYear) {
                        itemTitle += itemYear;
                    }
                    itemTitle += ")";
                }
                if (audioItem.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += audioItem.url;
                }
            } else {
                String itemUrl = audioItem.url;
                if (itemUrl != null && itemUrl.length() > 0) {
                    itemTitle = audioItem.url;
                }
            }
        }

        return itemTitle.length() > 0 ? getString(R.string.listening_to, itemTitle) : "";
    }

    // Receive updates from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's results for this activity's list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Retrieve the broadcast parameters
            String action = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133012.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Remember whether the service uses our playlist
                boolean usingService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));

                // Show the new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio133012_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Set the repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hands the new list to the service while keeping the current track where it
                    // can be found.
                    setPlaylistFromManager(playlist);

                    // Show the new list
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the list
                    savePlaylist();

                    // A service that was using our list is given the new instance.
                    if (usingService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // Restarts the blink if the service is paused on this list.
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand the playlist instead
                expandPlaylist();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133012.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Remember whether the service uses our playlist
                boolean usingService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));

                // Show the new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio133012_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Set the shuffle and repeat modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromManager(playlist);

                    // Show the new list
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (usingService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133012.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio133012.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Retrieve the playlist manager's status code
                String statusCode = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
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

    // Receive updates from the AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Applies the player service's broadcasts to the controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Retrieve the broadcast parameters
            String action = intent.getAction();

            // Process the broadcast only if our playlist is playing
            if (isPlayingCurrentPlaylist()) {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED"
                        .equals(action)) {
                    String statusName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    int player = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    // The state extra is converted with valueOf, so a missing or unknown name
                    // throws.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(statusName);
                    switch (newState) {
                        // Stopped resets the bar and time, shows play, stops the blink with the
                        // time visible, and blanks the title unless it shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Blank the status text unless it shows "no track"
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows the new title and the pause button, with time reset to
                        // zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Clear the 'Current Time' text
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Playing refreshes the seek bar, which restarts the progress poll.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts blinking the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;
                    }
                    // Rows redraw so the playing indicator follows the state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    // Seek positions come from the service, defaulting to 0.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION",
                                0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; otherwise the title stays blank while the
                    // player is stopped.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        // Keep the title blank while the player is stopped
                        if (audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED"
                        .equals(action)) {
                    // Nothing to do; the state messages update the UI
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR"
                        .equals(action)) {
                    // Player errors replace the title text.
                    String errorMessage = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Receive updates from the AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Receive results of setting a device sound
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Retrieve the broadcast parameters
            String action = intent.getAction();

            if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR"
                        .equals(action);
            }
        }
    }

    // Synchronizes the cache states with the playlist and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs off the UI thread and returns true when any cache entry changed, so onPostExecute
         * knows to redraw the list.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            if (playlist == null || cacheService == null) {
                return new Boolean(result);
            }
            // Downloaded flags are kept only when caching is enabled and the file exists; queued
            // items are downloaded only when auto-download is on.
            boolean sync_allow_delete = CacheSettings.isCacheEnabled();
            boolean auto_download = CacheSettings.isAutoDownloadEnabled();
            if (audioService != null) {
                boolean servicePlaylistEquals = playlist.matches(audioService.getPlaylist());
                // When the service plays another list, an empty item is used so no row counts as
                // current.
                AudioItem nowPlayingItem = (servicePlaylistEquals) ? audioService.getCurrentItem() : AudioItem.empty();
                int listLength = playlist.size();
                // The loop checks isCancelled between items so onStop's cancel stops it early.
                for (int i = 0; i < listLength && !isCancelled(); i++) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    String fileKey = audioItem.url;
                    boolean currentEntry = audioItem.matches(nowPlayingItem);
                    if (cacheService.contains(fileKey)) {
                        CacheItem cacheItem = cacheService.getItem(fileKey);
                        // A downloaded entry whose file is missing, or any downloaded entry while
                        // caching is disabled, loses its downloaded flag.
                        if (cacheItem.downloaded) {
                            // Clear the downloaded flag unless the cached file is kept
                            boolean cacheFileExists = false;
                            if (sync_allow_delete && cacheService != null && fileKey != null && fileKey.length() > 0 &&
                                    new File(cacheService.getFilePath(fileKey)).exists()) {
                                cacheFileExists = true;
                            }
                            if (!cacheFileExists) {
                                cacheService.setDownloaded(fileKey, false);
                                result = true;
                            }
                        }
                        CacheItem.CacheState cacheStatus = cacheItem.state;
                        if (auto_download && cacheStatus == CacheItem.CacheState.QUEUED) {
                            if (audioItem.isCacheable() &&
                                    !audioItem.type.isLiveStream()) {

                                // Download without starting playback
                                cacheService.download(audioItem.url, false, false);
                            }
                        } else if (cacheStatus == CacheItem.CacheState.PLAYING
                                || cacheStatus == CacheItem.CacheState.STREAMING) {
                            if (!servicePlaylistEquals || !currentEntry) {
                                // We're not playing the same list and/or track as before
                                cacheService.setStatus(fileKey, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                    }
                    // The current track's entry is set to STREAMING, PLAYING or PAUSED from the
                    // service; a stopped service leaves it as is.
                    if (servicePlaylistEquals && currentEntry) {

                        // Get latest status and update the cache
                        boolean playing = audioService.isPlaying();
                        if (playing) {
                            if (audioService.isStreaming()) {
                                cacheService.setStatus(fileKey, CacheItem.CacheState.STREAMING);
                                result = true;
                            } else {
                                cacheService.setStatus(fileKey, CacheItem.CacheState.PLAYING);
                                result = true;
                            }
                        } else if (audioService.isPaused()) {
                            cacheService.setStatus(fileKey, CacheItem.CacheState.PAUSED);
                            result = true;
                        }
                    }
                }
            } else {
                // Without a service only the downloaded flags are checked.
                int listLength = playlist.size();
                for (int i = 0; i < listLength && !isCancelled(); i++) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    String fileKey = audioItem.url;
                    if (cacheService.contains(fileKey)) {
                        CacheItem cacheItem = cacheService.getItem(fileKey);
                        if (cacheItem.downloaded) {
                            // Clear the downloaded flag unless the cached file is kept
                            boolean cacheFileExists = false;
                            if (sync_allow_delete && cacheService != null && fileKey != null && fileKey.length() > 0 &&
                                    new File(cacheService.getFilePath(fileKey)).exists()) {
                                cacheFileExists = true;
                            }
                            if (!cacheFileExists) {
                                cacheService.setDownloaded(fileKey, false);
                                result = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Skips the redraw after cancellation or when nothing changed.
            Boolean resultValue = (Boolean) result;
            if (!isCancelled() && resultValue) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
