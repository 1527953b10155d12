/*
 * Runs a screen that lists the tracks of one playlist, with play, pause, seek, previous, next,
 * shuffle and repeat controls, and hands the actual playback to a bound AudioService. The playlist
 * either comes straight from resource arrays or from a playlist manager service, which loads,
 * expands and saves it and reports back through broadcasts to PlaylistManagerReceiver; that
 * receiver installs the result in the list adapter and in the audio service. Playback state flows
 * the other way, through AudioServiceReceiver broadcasts and a one-second progressUpdater that
 * polls the service while it plays. The playlist field, the audioService reference and the
 * pendingRequest/pendingIndex pair are shared by the UI callbacks, the receivers and the dialog
 * code. Services are bound and receivers registered in onStart and released again in onStop, and
 * shuffle and repeat choices persist in one SharedPreferences file that every mode read goes
 * through.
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
 * Row taps from the list arrive in onItemClick and long presses in onCreateContextMenu, because
 * bindPlaylistAdapter passes this activity to the PlaylistAdapter as both listeners; control
 * buttons reach onClick once onCreate registers them.
 */
public class Audio163073 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {
    // context menu group IDs
    private static final int BASE_GROUP_ID_RINGTONE = 1;
    /**
     * Each context menu entry is added with its group ID as the action and the playlist position
     * as its item ID, so onContextItemSelected reads the action from getGroupId and the track from
     * getItemId.
     */
    private static final int BASE_GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int BASE_GROUP_ID_ALARM_SOUND = 3;
    private static final int BASE_GROUP_ID_SHARE = 4;
    private static final int BASE_GROUP_ID_TRACK_INFO = 6;
    private static final int BASE_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int BASE_GROUP_ID_DOWNLOAD = 12;
    private static final int BASE_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int BASE_GROUP_ID_PLAY_MENU = 14;
    private static final int BASE_GROUP_ID_PLAY_FROM_BEGINNING = 15;
    private static final int BASE_GROUP_ID_PAUSE = 16;
    private static final int BASE_GROUP_ID_STOP = 17;
    private static final int BASE_GROUP_ID_RESET = 18;
    private static final int BASE_GROUP_ID_DELETE_DOWNLOAD = 19;

    // permission request codes
    private static final int FILE_SAVE_PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * These codes serve both as ActivityCompat permission request codes and as the value kept in
     * pendingRequest; onRequestPermissionsResult maps each back to a RingtoneManager type.
     */
    private static final int FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int FILE_SAVE_PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult checks for it before
     * continuing the ringtone flow.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable is its only
     * user here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // views and view state
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays null until onCreateOptionsMenu finds the refresh entry, and also whenever no refresh
     * is needed; startRefreshProgress and stopRefreshProgress do nothing to the menu while it is
     * null.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request that arrived before the menu existed, so onCreateOptionsMenu can
     * replay it; it is also kept across recreation.
     */
    private boolean progressWhenReady;
    /**
     * True when the playlist can be expanded, and decides whether onCreateOptionsMenu keeps or
     * removes the refresh entry.
     */
    private boolean refreshNeeded;
    private int toolbarColor;
    /**
     * True while the track info dialog is open; it is saved in the instance state and guards the
     * field filling in onPrepareDialog.
     */
    boolean showingTrackInfo;
    /**
     * Last text given to setTrackTitle, stored even when no title view exists; the receivers
     * compare it with the no_track string before blanking the title.
     */
    private String statusText;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Replaced in onStart from the player preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // pending ringtone required permissions
    private int pendingRequest = -1;
    /**
     * Together with pendingRequest this carries one ringtone request through the confirm dialog,
     * the settings screen and the permission prompt; -1 in both means nothing is pending, and both
     * are saved across recreation.
     */
    private int pendingIndex = -1;

    // audio service
    private AudioService audioService;
    /**
     * serviceBinding turns true as soon as bindService is called and stays so until onStop
     * unbinds, so onStart does not bind twice while a connection is still on its way.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Once the connection is up, the playlists of the activity and the service are reconciled so
     * that both sides refer to the same list before the UI is redrawn.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // service instance; any other binder type would fail this cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            syncPlayback();
            // The paused display blinks only when the service is paused on this activity's own
            // playlist.
            if (isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // With an empty or missing service playlist, ours is handed over without autoplay;
            // with a matching one, the service's instance is adopted so both sides share one
            // object and its current index; a different playlist in the service is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.matches(currentPlaylist)) {
                        // From here on the local field and the service point to the same Playlist,
                        // so index changes made on either side are seen by the other.
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }

                    // A refresh waiting for the service starts the first track here and is then
                    // cleared, so bindPlaylistAdapter does not start it a second time.
                    if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }

            // Icons are read from the saved preferences rather than from either playlist, so they
            // show the persisted choice.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Note: This is called only when the Service terminates
            // unexpectedly - it is not called when the Service is unbound!
            serviceBound = false;
        }
    };

    // audio cache service
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheHandle cacheHandle;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the cache service from the binder and asks it to load its stored state from
            // this screen's own data file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.requestLoad("Audio163073_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Note: This is called only when the Service terminates
            // unexpectedly - it is not called when the Service is unbound!
            cacheBound = false;
            // The handle belongs to the vanished service, so it is dropped along with the bound
            // flag.
            cacheHandle = null;
        }
    };
    /**
     * Cancelled and cleared in onStop so it cannot keep touching the activity after the screen
     * stops.
     */
    private CacheSyncTask cacheSyncTask;

    // state receiver
    private AudioServiceReceiver stateReceiver;

    // blink timer
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the time if blinkVisible is set and hides it otherwise, then flips
            // the flag, so successive ticks alternate; stopBlinking forces the view visible again
            // when the timer is stopped.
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

    // progress updater
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Polls the service once and reposts itself 1000 ms later only while the service
            // reports isPlaying, so polling ends by itself on pause or stop and is restarted by
            // syncPlayback.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none yet; the label then reads "0:00"
                    // instead of formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Re-run this thread 1 second later
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // ringtone receiver
    private SetRingtoneReceiver ringtoneReceiver;

    // ringtone broadcast receiver
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart and unregistered in onStop; both results it listens for are
         * matched but leave the activity unchanged.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                // no action
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR"
                    .equals(action)) {
                // no action
            }
        }
    }

    // playlist manager receiver and playlist
    private boolean playlistExpandable;
    /**
     * Marks that the first track should start once both the playlist and the service are ready;
     * onCreate resets it to false.
     */
    private boolean refreshPending;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The list shown in the adapter; it is null until built from resources or delivered by the
     * manager, and may become the very object the service holds.
     */
    private Playlist playlist;

    // playlist manager receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both install the manager's current playlist; LOADED also saves
            // and syncs, NOT_LOADED falls back to expanding from resources, and an ERROR with
            // ERROR_EXPANDING stops the refresh spinner.
            String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163073.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The comparison uses the previous local playlist, before it is replaced below:
                // restart is false without a service or when the service holds some other non-null
                // list, and true when it holds none or a matching one.
                boolean restartPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    restartPlaylist = false;
                }

                // Modes are captured before the field is replaced, so the new list inherits the
                // current shuffle and repeat choice instead of whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null result leaves the screen and the service exactly as they were.
                Playlist newPlaylist = Audio163073_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist may already give the list to the service while keeping its
                    // current track; it returns early when the service plays an unrelated list.
                    applyPlaylist(playlist);
                    bindPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The manager writes the list back to the playlist file, with the carried-over
                    // modes included.
                    savePlaylistToFile();
                    // When the service was free or on the same list, it is pointed at the new
                    // instance and its start index reset to 0.
                    if (restartPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    syncPlayback();

                    if (audioService != null) {
                        // update the blink state
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null)
                                    blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No stored playlist could be used, so one is rebuilt from the resource arrays
                // through the expand request.
                expandPlaylist();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163073.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same installation as LOADED, except that no save is sent here, since the expand
                // request asked the manager to save after expanding, and no playback sync runs.
                boolean restartPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    restartPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio163073_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    bindPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (restartPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when no playlist came back, so the spinner never stays up after an
                // expansion result.
                stopRefreshProgress();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163073.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do once saved
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163073.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status is sent by name; valueOf throws IllegalArgumentException for a name
                // that is not a PlaylistStatus constant.
                String status = intent.getStringExtra(
                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Sends a LOAD request for this screen's playlist file to the manager service; the outcome
     * returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the age limit is only
     * forwarded as an extra.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // load the playlist
        Intent loadIntent = new Intent(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163073.PlaylistManager.action.LOAD",
                null, this, Audio163073_PlaylistManager.class);
        loadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio163073_playlist.json");
        loadIntent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * The save intent carries only the file name, so the playlist is first placed in the manager's
     * shared current slot, where the service can pick it up.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163073.PlaylistManager.action.SAVE",
                null, this, Audio163073_PlaylistManager.class);
        saveIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio163073_playlist.json");
        Audio163073_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Builds a working playlist with this screen's id, modes and class name, publishes it as the
     * manager's current list, and sends the resource IDs of the four track arrays so the manager
     * can expand them; the spinner runs until an EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent loaderIntent = new Intent(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163073.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio163073_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id string is used by the resource path in onCreate, so both ways of building
        // the list give it the same id.
        expander.id = "Audio163073/playlist_593566_417767_163073";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Playlist workingList = expander.build();
        Audio163073_PlaylistManager.setCurrentPlaylist(workingList);
        loaderIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio163073_track_files);
        loaderIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio163073_track_titles);
        loaderIntent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio163073_track_descriptions);
        loaderIntent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio163073_track_types);
        loaderIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio163073_playlist.json");
        // With this flag the manager saves after expanding, which is why the EXPANDED branch of
        // the receiver sends no save of its own.
        loaderIntent.putExtra(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(loaderIntent);
        startRefreshProgress();
    }

    /**
     * Hands targetPlaylist to the service while keeping its track position; nothing happens
     * without a service or a target, and an unrelated service playlist makes it return without any
     * change.
     */
    private void applyPlaylist(Playlist targetPlaylist) {
        if (audioService != null && targetPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                // When the service's list is not the activity's current one, the playing track has
                // to be located in the target before the switch.
                if (!activePlaylist.equals(playlist)) {
                    if (!activePlaylist.matches(targetPlaylist)) {
                        return;
                    }
                    // Example: the service list points at index 3, but the service actually plays
                    // item Y; Y is searched in the target by item, then by URL, and if found at 5
                    // the target's index becomes 5.
                    int currentIndex = activePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(activePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        // current track in playback and playlist is out of
                        // sync so find the current track within the new
                        // playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = targetPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = targetPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            // With no current item there is nothing to locate, and -1 fails
                            // isValidIndex below, so the target keeps its own index.
                            currentIndex = -1;
                        }
                    }
                    if (targetPlaylist.isValidIndex(currentIndex)) {
                        targetPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Carries the live playback state over, so the new list shows the track as playing
                // or paused; with no service playlist this step is skipped.
                targetPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(targetPlaylist);
            audioService.startIndex = 0;
        }
    }

    // track info dialog
    private static final int DIALOG_ID_TRACK_INFO = 2;
    /**
     * Both IDs go through the managed showDialog/removeDialog calls, so onCreateDialog builds each
     * dialog and onPrepareDialog fills it each time it is shown.
     */
    private static final int DIALOG_ID_GETTING_METADATA = 3;
    /**
     * Vertical scroll offset of the info dialog; it is captured in onSaveInstanceState and
     * reapplied by onPrepareDialog after the description is set.
     */
    int trackInfoScrollY;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills the same view on every show.
     */
    private View trackInfoView;
    /**
     * These strings are filled by showTrackInfo and shown by onPrepareDialog, where an empty or
     * null value hides its whole row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; it is non-null while the progress dialog is up, and
     * restoring it after recreation restarts the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * Last live-stream URL whose fetch came back empty; isNewUrl uses it to skip fetching that URL
     * again, and volatile keeps writes from any thread visible.
     */
    volatile String lastBadUrl;

    /**
     * Only fills the fields; the caller shows the dialog. Artist, album and year are always
     * blanked, so those rows stay hidden whatever metadata arrives.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        // The empty instance is compared by reference with TrackMetadata.empty(), so it takes the
        // same path as null.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");

            // get the information for the track info view
            if (metadata.getSongTitle().length() > 0) {
                // Example: title "Station" and song "Song" give "Station", two line separators,
                // then "Song".
                this.trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            // Any non-zero online value counts as online.
            String onlineStatus = metadata.online != 0 ?
                    getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);

            // Five lines joined by the system line separator, with none after the last.
            StringBuilder shoutcastText = new StringBuilder();
            shoutcastText.append(onlineStatus);
            shoutcastText.append(newline);
            shoutcastText.append(currentListeners);
            shoutcastText.append(newline);
            shoutcastText.append(peakListeners);
            shoutcastText.append(newline);
            shoutcastText.append(maxListeners);
            shoutcastText.append(newline);
            shoutcastText.append(bitrate);

            this.trackInfoShoutcast = shoutcastText.toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then posts the dialog swap to the handler so it runs on the
     * UI thread: the progress dialog is removed, the fields filled, the scroll reset to the top
     * and the info dialog shown.
     */
    void showTrackInfoAsync(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_ID_GETTING_METADATA);
                    showTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewUrl(item.url);
                }
            });
        }
    }

    // accent color
    private int accentColor = -536870913;
    /**
     * applyThemeColors overwrites both colours in onCreate and again in onToolbarSwatchReady.
     */
    private int iconColor = -536870913;

    // UI state
    private boolean ringtoneAllowed = true;
    /**
     * These flags gate both which context items are offered and whether a chosen item is acted on.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareItem = true;
    /**
     * Tells the next blink tick whether to show or hide the current time.
     */
    private boolean blinkVisible = false;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retaining;
    /**
     * Created with the activity, so runnables posted here run on the activity's main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the text "listening to …" used for sharing. Example: title "A", artist "B", no album,
     * year "1999" gives "A (B, 1999)", followed by " " and the URL when showsUrl is true. A blank
     * title falls back to the URL alone, with no parentheses. A null item, or one with no title
     * and no URL, gives "".
     */
    private String formatTrackTitle(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                trackTitle = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The bracket only opens when at least one of artist, album or year is non-empty,
                // and the first present field takes no comma.
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                // The URL is appended only for items that report isRemote, so a bundled track
                // shares its title alone.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle = trackTitle + item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                trackTitle = item.url;
            }
        }
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Records the request, then takes one of three routes: show a rationale dialog, ask for
     * WRITE_EXTERNAL_STORAGE at once, or, with the permission already granted, call setRingtone
     * directly; the first two routes finish in onRequestPermissionsResult, which reads
     * pendingIndex.
     */
    private void requestStoragePermission(final int request, final int index) {
        pendingRequest = request;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio163073.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequest);
                                break;
                            default:
                                // The negative button lands here and drops the pending request.
                                pendingRequest = -1;
                                pendingIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
            } else {
                // immediately handle the permissions request
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request);
            }
        } else {
            // Maps the request code to its RingtoneManager type; an unknown code does nothing, yet
            // the pending values are still cleared.
            switch (request) {
                case FILE_SAVE_PERMISSION_REQUEST_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case FILE_SAVE_PERMISSION_REQUEST_ALARM_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequest = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Before API 23 there is no run-time write-settings grant, so writing counts as allowed; from
     * M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = (Settings.System.canWrite(this));
        return canWrite;
    }

    /**
     * Always asks first; OK opens the system screen for this package with startActivityForResult,
     * and onActivityResult then checks again and continues to the storage permission.
     */
    private void requestWriteSettings(final int request, final int index) {
        pendingRequest = request;
        pendingIndex = index;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    default:
                        pendingRequest = -1;
                        pendingIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button code; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The key is shared with setRepeatMode through the same named preferences file, and a missing
     * key gives OFF; valueOf throws if the stored text is not a RepeatMode name, and the playlist
     * and service fallbacks apply only if no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Mirrors getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as the default for a missing
     * key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * SHUFFLE only tints the existing drawable with the accent colour; every other mode resets the
     * shuffle drawable and tints it with the inactive icon colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable, ALL_TRACKS keeps the plain repeat drawable,
     * and both use the accent colour, while OFF uses the inactive icon colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the local list, then the service's list, the icon and the saved preference; message
     * is only toasted when non-empty, so menu changes pass null and stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reorders the list right away; switching back to SEQUENTIAL
                // only changes the mode field.
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // shuffle the service playlist unless it already contains the
                // local playlist
                if (playlist != null) {
                    if (!serviceList.matches(playlist)) {
                        serviceList.shuffle();
                    }
                } else {
                    serviceList.shuffle();
                }
            }
        }

        // update the indicator
        updateShuffleIcon(shuffleMode);

        // save setting
        SharedPreferences prefs = getSharedPreferences(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call straight after this sees
                // the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through setRepeatMode rather than by editing its
     * playlist, and the local list is updated after it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // update the indicator
        updateRepeatIcon(repeatMode);

        // save setting
        SharedPreferences prefs = getSharedPreferences(
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is created lazily and reused, with its text replaced for each new message.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * True whenever the service holds a list matching ours, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * When the flag is true and this screen's list is the service's, pause shows and play hides;
     * in every other case play shows. Button references are looked up lazily and kept.
     */
    private void updatePlayButtons(boolean keepHidden) {
        boolean playing = false;
        if (keepHidden) {
            if (isCurrentPlaylistPlaying()) {
                playing = true;
            }
        }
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
     * Needs both the timer and the view; the view is forced visible so a stop in mid-blink does
     * not leave the time hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null URL counts as not new, and so does the URL that last returned empty metadata.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Callers handle the -1 "no value" case themselves and pass real millisecond values here.
     */
    static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * syncPlayback only rewrites the title while titleView is null, so playTrack and onStop clear
     * that field to make the next sync refresh the title from the service.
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

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Stays -1 until onCreate loads the theme id; the share paths use it for their fallback text.
     */
    int themeColor = -1;

    /**
     * -1 means no colour is given, so the accent comes from the primary colour of the toolbar
     * theme; any other value is used as the accent. The icon colour is the theme's inactive
     * variant of the accent, or the accent itself when no toolbar theme is set.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                // With color -1 and no toolbar theme, accentColor keeps its previous value.
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            accentColor = color;
        }

        iconColor = accentColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            iconColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, theme), accentColor);
        }

        // apply theme colors
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(accentColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(accentColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // Shuffle and repeat start with the inactive colour; the update icon methods later
            // switch them to the accent when a mode is on.
            shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String typeName = null;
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream and a phone is present for the ringtone type; only then
     * does it start SetRingtoneService with the item, folder and type. An index of -1 ends in the
     * "could not get item" toast.
     */
    private void setRingtone(int listItemId, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(listItemId)) {
                    item = playlist.getItem(listItemId);
                }
                if (item != null) {
                    // Live streams are refused for all three sound types.
                    if (item.type.isLiveStream()) {
                        // cannot set live stream as ringtone
                        String unable = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // cannot set ringtone when phone is not available
                        String unable = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    // could not get the item so show a generic error message
                    String unable = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
                }
            } else {
                // could not get the selected track so show a generic error
                // message
                String unable = getString(R.string.error_no_playlist);
                Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not available - display 'unable to set
            // ringtone' message to user
            String notAvail = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType));
            Toast.makeText(this, notAvail, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing telephony service counts as a phone; only PHONE_TYPE_NONE reports none.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh entry's action view to show progress, or, without a menu yet, sets the
     * deferred flag that onCreateOptionsMenu acts on.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a menu built later does not start a spinner for work that
     * already ended.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as an unset adapter position, are ignored.
        if (position >= 0) {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Sets the local index, then needs both an adapter item at that index and a service; the
     * service gets our list without autoplay plus a play intent carrying the index, and is bound
     * with that intent if not bound yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = adapter.getItem(index);
        }
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next syncPlayback takes the new track's title from the service.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // When the connection arrives, onServiceConnected runs syncPlayback, so no sync is
                // needed here.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayback();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // An invalid position leaves the menu empty; a null item still gets a generic header and
        // the sound and share entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(BASE_GROUP_ID_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is also hidden on devices without a phone, matching the check in
            // setRingtone.
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(BASE_GROUP_ID_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(BASE_GROUP_ID_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(BASE_GROUP_ID_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(BASE_GROUP_ID_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item ID carries the playlist position, and -1 goes straight to the base class; every
     * known group counts as handled even when its guards stop it, and unknown groups go to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        Intent intent = null;
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Trace on API 23 without the settings grant: confirm dialog, settings screen,
                // onActivityResult, requestStoragePermission, permission prompt,
                // onRequestPermissionsResult, then setRingtone with pendingIndex.
                case BASE_GROUP_ID_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(FILE_SAVE_PERMISSION_REQUEST_RINGTONE, index);
                        } else {
                            requestWriteSettings(FILE_SAVE_PERMISSION_REQUEST_RINGTONE, index);
                        }
                    }
                    break;
                case BASE_GROUP_ID_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettings(FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case BASE_GROUP_ID_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(FILE_SAVE_PERMISSION_REQUEST_ALARM_SOUND, index);
                        } else {
                            requestWriteSettings(FILE_SAVE_PERMISSION_REQUEST_ALARM_SOUND, index);
                        }
                    }
                    break;
                case BASE_GROUP_ID_SHARE:
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String title = formatTrackTitle(audioItem);

                                // With no usable title or URL, the shared text falls back to the
                                // listening_to string built from the theme name.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            ThemeHelper.getThemeName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                // could not get the item so show a generic
                                // error message
                                String unable = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // could not get the selected track so show a
                            // generic error message
                            String unable = getString(R.string.error_no_playlist);
                            Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only stores the item and shows the progress dialog; onPrepareDialog for that
                // dialog starts the actual fetch.
                case BASE_GROUP_ID_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_ID_GETTING_METADATA);
                        }
                    }
                    break;
                case BASE_GROUP_ID_PLAY_MENU:
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case BASE_GROUP_ID_PLAY_FROM_BEGINNING:
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of our list inside the
                // service; any other row is ignored.
                case BASE_GROUP_ID_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case BASE_GROUP_ID_STOP:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case BASE_GROUP_ID_RESET:
                    if (audioService != null && playlist != null) {
                        boolean handledReset = false;
                        // For the current track the service seeks to 0 and the cached progress is
                        // cleared; for any other row only the cached progress is cleared, which
                        // needs a bound cache service.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            handledReset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            handledReset = true;
                        }
                        if (handledReset) {
                            // Rows are redrawn so the reset progress shows at once.
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case BASE_GROUP_ID_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only cacheable, non-live items qualify; without a bound cache service a
                        // DOWNLOAD intent with AUTOPLAY true is sent, which starts the service if
                        // needed.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                intent = new Intent(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                        audioItem.url);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case BASE_GROUP_ID_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Same checks as download-and-play, but the intent sets AUTOPLAY false and
                        // no analytics calls follow.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            } else {
                                intent = new Intent(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                        audioItem.url);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case BASE_GROUP_ID_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case BASE_GROUP_ID_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletes through the bound service when there is one, otherwise
                            // through a DELETE intent to the cache service.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                intent = new Intent(
                                        "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                        audioItem.url);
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

    // Called when a dialog is first created.
    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog inflates its view once into trackInfoView, and OK and cancel both clear
        // showingTrackInfo; the progress dialog is indeterminate and its cancel stops the fetch.
        Dialog dialog = null;
        DialogInterface.OnClickListener clickListener;
        DialogInterface.OnCancelListener cancelListener;
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        showingTrackInfo = false;
                    }
                };
                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            case DIALOG_ID_GETTING_METADATA:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Removing the managed dialog discards the instance, so the next
                        // showDialog builds a fresh one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_ID_GETTING_METADATA);
                        }
                    }
                };

                progressDialog.setOnCancelListener(cancelListener);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    // Called each time a dialog is about to be shown.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_ID_TRACK_INFO) {
            // the scroll position saved in onSaveInstanceState is restored
            // below once the description is shown
            if (showingTrackInfo && trackInfoView != null) {
                // A missing title shows the track_has_no_title text instead of an empty line.
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                // If the field value is blank, then don't display the field
                View label = trackInfoView.findViewById(R.id.artist_heading);
                View localTv = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (localTv != null) {
                        localTv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (localTv != null) {
                        localTv.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.album_heading);
                localTv = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (localTv != null) {
                        localTv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (localTv != null) {
                        localTv.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.year_heading);
                localTv = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (localTv != null) {
                        localTv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (localTv != null) {
                        localTv.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                localTv = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (localTv != null) {
                        localTv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (localTv != null) {
                        localTv.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.description_heading);
                localTv = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (localTv != null) {
                        localTv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // Posted so the saved offset is applied after the new description text has
                        // been laid out.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (localTv != null) {
                        localTv.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_ID_GETTING_METADATA) {
            // Captured in a final local so the callbacks below use this item even if the field
            // changes later.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams fetch stream statistics, except for the URL that last came back
                // empty, which gets the empty result at once without a network call.
                if (item.type.isLiveStream()) {
                    // handle shoutcast stream
                    if (isNewUrl(item.url)) {
                        this.pendingTrackInfoItem = item;
                        MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public final void onMetadataLoaded(TrackMetadata metadata) {
                                pendingTrackInfoItem = null;
                                metadataTask = null;
                                showTrackInfoAsync(item, metadata);
                                // An empty result marks the URL as bad, and any real result clears
                                // the mark, so a station that recovers is fetched again.
                                if (metadata == TrackMetadata.empty()) {
                                    lastBadUrl = item.url;
                                } else {
                                    lastBadUrl = null;
                                }
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        metadataTask = fetchTask;
                        fetchTask.execute(new String[] { item.url });
                    } else {
                        // url has not changed since last failure so there is
                        // nothing to fetch
                        showTrackInfoAsync(item, TrackMetadata.empty());
                    }
                } else {
                    // handle MP3 or other file
                    this.pendingTrackInfoItem = item;
                    // The TrackInfo is not read; null metadata makes showTrackInfo show only the
                    // title and description.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            pendingTrackInfoItem = null;
                            metadataTask = null;
                            showTrackInfoAsync(item, null);
                        }
                    };

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataTask = assetTask;
                        try {
                            String url = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and url "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String from = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(from) });
                        } catch (IOException e) {
                            e.printStackTrace();

                            metadataTask = null;
                            this.pendingTrackInfoItem = null;
                            // If the asset cannot be opened, the basic info is still shown, posted
                            // to the handler rather than run inside onPrepareDialog.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfoAsync(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other non-live item is read from its URL by a remote task.
                        RemoteMetadataTask remote = new RemoteMetadataTask(listener);
                        metadataTask = remote;
                        remote.execute(new String[] { item.url });
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_ID_GETTING_METADATA);
                    }
                });
            }
        }
    }

    // Syncs the seek bar, times and title with the audio service
    private void syncPlayback() {
        // Looked up on every call because onStop clears the field; the bar is enabled only while
        // the service holds our list.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                // update info from audio service
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Keeps a title already shown; titleView is null only at first use or after
                    // playTrack or onStop cleared it.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // -1 means no position yet, so the bar and label start at zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(formatTime(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // continue to track progress if playing
                    if (audioService.isPlaying()) {
                        // Run this thread 1 second later
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Filtering on fromUser keeps programmatic setProgress calls from seeking
                        // the service; seeks reach the service only while our list is current, but
                        // the label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The playing state is passed in, so a playing service shows pause and a paused or
                // stopped one shows play.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // audio service broadcast receiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless our list is the service's; after a state change
            // all rows are redrawn so they show the new status.
            String action = intent.getAction();
            boolean isCurrent = isCurrentPlaylistPlaying();
            if (isCurrent) {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED"
                        .equals(action)) {
                    String stateName = intent.getStringExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

                    // The state travels by name, and valueOf throws for a name that is not a
                    // PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Playing:
                            syncPlayback();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayButtons(false);
                            stopBlinking();

                            // The title is blanked only when it holds something other than the
                            // no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Paused:
                            updatePlayButtons(false);
                            if (blinkTimer != null)
                                blinkTimer.start();
                            break;

                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        default:
                            break;
                    }

                    // update the playlist to indicate the current status
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    // Skipped while seekBar is null, for example after onStop; a missing extra
                    // moves the bar to 0.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(formatTime(seekPosition));
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    // An empty text shows no_track; a non-empty text while stopped is blanked
                    // unless the title already reads no_track. Example: stopped, title "Track A",
                    // text "Track A" gives "".
                    String trackTitle;
                    String text = intent.getStringExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        trackTitle = text;
                        if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    } else {
                        trackTitle = getString(R.string.no_track);
                    }
                    setTrackTitle(trackTitle);
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED"
                        .equals(action)) {
                    // nothing to do
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR"
                        .equals(action)) {
                    // Playback errors replace the title line with the service's message.
                    String message = intent.getStringExtra(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    // audio cache receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * activity has to be assigned before execute, since doInBackground reads it first; the task
     * marks stale cache entries and reports whether it changed any.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio163073 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            // sync cache
            if (activity.playlist != null && activity.cacheService != null) {
                // With caching disabled, cleanup is false, so every entry flagged downloaded is
                // reset to not downloaded, whether or not its file still exists.
                final boolean cleanup = CacheSettings.isCacheEnabled();
                final boolean queue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For a list other than the service's, AudioItem.empty() stands for the
                    // current item, so isPlaying below is expected to stay false.
                    AudioItem currentAudioItem = (isCurrent ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    int total = activity.playlist.size();
                    for (int index = 0; index < total && !this.isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.url;

                            boolean isPlaying = audioItem.matches(currentAudioItem);

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // update cacheItem.downloaded based on file
                                // existence
                                if (cacheItem.downloaded) {
                                    final boolean downloaded = (cleanup && activity.cacheService != null && url != null &&
                                            url.length() > 0 && new File(activity.cacheService.getFilePath(url)).exists());
                                    if (!downloaded) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }

                                // sync cache status
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are only restarted when auto-download is on, and
                                // again only cacheable, non-live items.
                                if (queue && cacheState == CacheItem.CacheState.QUEUED) {
                                    // ensure queued items are downloading
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.url, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Entries still marked PLAYING or STREAMING are set to STOPPED
                                    // unless they are the service's current track.
                                    if (!isCurrent || !isPlaying) {
                                        // stop since the track is not playing
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // update audio status
                            if (isCurrent && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service no status can be known, so only the downloaded flags are
                    // checked.
                    int total = activity.playlist.size();
                    for (int index = 0; index < total && !this.isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.url;

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // update cacheItem.downloaded based on file
                                // existence
                                if (cacheItem.downloaded) {
                                    final boolean downloaded = (cleanup && activity.cacheService != null && url != null &&
                                            url.length() > 0 && new File(activity.cacheService.getFilePath(url)).exists());
                                    if (!downloaded) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedResult = (Boolean) result;
            // The adapter is refreshed only when an entry actually changed and the task was not
            // cancelled.
            if (!this.isCancelled() && changedResult && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns handled or the base class result; the shuffle cases leave handled false, so those
     * items also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;

        int id = item.getItemId();
        switch (id) {
            case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list can scroll
                // back to it.
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String text = "";
                // Sharing prefers the service's now-playing text plus the URL of a remote track,
                // then the local current item, then the theme-name fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text = text + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatTrackTitle(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                // Repeat changes from the menu are ignored while no playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // Always shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View button) {
        if (button != null) {
            int id = button.getId();
            // Play hands our list to the service and starts the list's current index, or index 0
            // without a list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
                            playlist == null ? 0 : playlist.getCurrentIndex());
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
                // While our list is the service's, previous and next go to the service; otherwise
                // only the local index moves and the rows are redrawn, with nothing played.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // could not get the selected track so show a generic error
                    // message
                    String unable = getString(R.string.error_no_playlist);
                    Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // could not get the selected track so show a generic error
                    // message
                    String unable = getString(R.string.error_no_playlist);
                    Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step round OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Display rotation captured at creation, -1 when no display is returned.
     */
    private int rotation = -1;

    /**
     * Inflates the controls, wires the buttons and list, restores saved state, then gets the
     * playlist either through the manager service or built straight from the resource arrays, and
     * finally sets volume control, ads and theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio163073_activity_title);

        // check for music controls view stub
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            // A failed inflate hides the stub, so no half-built controls appear.
            if (musicStub.inflate() == null) {
                // hide music controls if inflating failed
                musicStub.setVisibility(View.GONE);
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

        recycler = (RecyclerView) findViewById(R.id.recycler);

        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recycler.setLayoutManager(layoutManager);

        // Loaded only once, while the field still holds -1.
        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeId(this);
        }

        // Becomes true when a track info fetch was still running before recreation.
        boolean scheduledTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match those written in onSaveInstanceState, including "LastBad7Html".
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                scheduledTrackInfo = true;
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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequest = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }

        // load the playlist
        refreshPending = false;
        // When the manager is not already loading, an expandable list is requested from it;
        // otherwise the list is built directly from the four resource arrays and bound at once,
        // with no broadcast involved.
        if (!Audio163073_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio163073_track_types, R.array.Audio163073_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // A pending or open track info dialog asks for a max age of 0 instead of a day.
                long maxAge = (scheduledTrackInfo || showingTrackInfo ?
                        0L : 86400000L); // 24 hours
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio163073/playlist_593566_417767_163073";
                expander = expander.fromResources(this,
                        R.array.Audio163073_track_files,
                        R.array.Audio163073_track_titles,
                        R.array.Audio163073_track_descriptions,
                        R.array.Audio163073_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();
                bindPlaylistAdapter();
            }
        } else {
            // the playlist manager is already loading the playlist
            if (savedInstanceState == null) {
                // On a fresh start during a running load, expandability is computed here, since no
                // saved state could supply it; the spinner shows only while the manager expands.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio163073_track_types, R.array.Audio163073_track_files);
            }
            if (Audio163073_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(Audio163073.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * The adapter is created once and later only given the new playlist; the list then scrolls to
     * the row saved by saveListPosition, which is 0 when none was saved.
     */
    private void bindPlaylistAdapter() {
        if (recycler != null) {
            // create the playlist adapter
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(Audio163073.this, Audio163073.this,
                        Audio163073.this, playlist, R.layout.audio_list_row_audio163073));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);

                // scroll to the previous or default position
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // start the first track if a refresh is pending
            if (refreshPending && playlist != null && audioService != null) {
                boolean currentListPlaying = playlist.matches(audioService.getPlaylist());
                // A pending refresh starts the first track only while the service is stopped, or
                // while it is paused on another list.
                if (audioService.isStopped() || (audioService.isPaused() && !currentListPlaying)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // check player type setting
        playerType = PodcastPreferences.getPlayMode(this);

        // bind services and set up broadcast receivers

        if (!serviceBound && !serviceBinding) {
            // The START intent is used for binding only; bindService delivers nothing to
            // onStartCommand, so the service just gets created and connected.
            serviceBinding = true;
            Intent startIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // clears the field again.
        if (stateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                registerAppReceiver(stateReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163073.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163073.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163073.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163073.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, intentFilter);
            }
        }

        // onStop leaves audioService set, so this sync can use that earlier reference until the
        // new connection replaces it.
        syncPlayback();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable lists are refreshed: an EXPANDED status expands again and a SAVED status
     * reloads with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio163073_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        retaining = false;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, plus the playback state
     * name and current index in this activity's private preferences.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache task, unbinds
     * the service, unregisters the receivers and drops cached views, in that order.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio163073_PlaylistManager.isSaving(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets serviceBinding too, so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still on its way, and both flags are reset so the next
            // onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // UI field cleanup
        titleView = null;
        // Cleared so the next start looks the views up again from the current layout.
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling the fetch keeps its callback from showing dialogs on a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        blinkTimer.stop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a fetch is running, so onCreate restarts the fetch only then.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the info dialog is showing; otherwise no key is
        // written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingRequest);
        outState.putInt("PendingTrackIndex", pendingIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Used as the title in analytics reporting.
        return getString(R.string.Audio163073_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is pinned to the action bar with its icon, or removed entirely when
        // sharing is turned off.
        if (showShareItem) {
            // put the share item in the Action Bar if possible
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

        // The refresh entry exists only for expandable lists, and a progress request made before
        // the menu existed is replayed now that refreshItem is set.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the current shuffle and repeat entries each time the menu opens, reading the modes
     * from the saved preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // shuffle menu
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // repeat menu
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                }

                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A swatch of -1 keeps the controls' background, but the colours are applied in every
        // case, and a text colour of -1 makes applyThemeColors use the theme's primary colour.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static checker with the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: with the grant given and both pending values
        // set, the flow continues to the storage permission; otherwise the pending request is
        // dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingIndex != -1) {
                    requestStoragePermission(pendingRequest, pendingIndex);
                }
            } else {
                pendingRequest = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant in the first result applies the matching sound type to pendingIndex; a denial
        // does nothing, and the pending values are cleared afterwards for every code, including
        // ones passed to the base class.
        switch (requestCode) {
            case FILE_SAVE_PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case FILE_SAVE_PERMISSION_REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingIndex = -1;
    }
}
