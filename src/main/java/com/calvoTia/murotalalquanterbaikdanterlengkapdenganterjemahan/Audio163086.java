/*
 * Drives a screen that lists audio tracks and controls their playback through a bound
 * AudioService. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded or expanded by the Audio163086_PlaylistManager service, which answers with
 * broadcasts that PlaylistManagerReceiver turns into a new playlist, synced with the player
 * service and pushed into the list adapter. Buttons, list taps and context-menu items send intents
 * to the player service, and AudioServiceReceiver mirrors its state, position and title broadcasts
 * back into the controls. Shuffle and repeat modes persist in shared preferences and are applied
 * to both the local and the service playlist. Binding and receiver registration happen in onStart
 * and are undone in onStop.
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
 * The activity is its own click listener for the control buttons and also serves the playlist
 * adapter's item-click and context-menu callbacks; setupAdapter passes this activity to the
 * adapter for those roles, so adapter events end in onItemClick and onCreateContextMenu below.
 */
public class Audio163086 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. Showing the progress
     * dialog (3) is what starts the metadata fetch in onPrepareDialog, and the fetch result then
     * opens the info dialog (2).
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_SHOW_PROGRESS_FOR_TRACK_INFO = 3;

    /**
     * Request codes 1 to 3 go to requestPermissions and come back in onRequestPermissionsResult,
     * where each maps to one RingtoneManager type; ensureStoragePermission applies the same
     * mapping when the permission is already held.
     */
    private static final int PERMISSION_RINGTONE_REQUEST_CODE = 1;
    private static final int PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int PERMISSION_ALARM_SOUND_REQUEST_CODE = 3;
    /**
     * Used only for startActivityForResult on the system write-settings screen, so
     * onActivityResult can tell that return apart from the storage permission codes 1 to 3.
     */
    private static final int PERMISSION_WRITE_SETTINGS_REQUEST_CODE = 50;

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    // Controls for music playback.
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    // The track title is always held in the following attribute.
    // Do not set it directly; use setTrackTitle().
    private String statusText;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Inflated anew each time onCreateDialog builds the info dialog; onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view; onSaveInstanceState records it, onCreate
     * restores it, and onPrepareDialog posts a scrollTo with it so the text reopens at the same
     * place after recreation. Fresh info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo or by the tag listener in onPrepareDialog
     * before the info dialog opens, and they survive recreation through the instance state, so
     * onPrepareDialog can refill a dialog reshown after rotation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up; it is saved as a
     * parcelable, and onCreate treats a restored one as a request still in flight.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared once results arrive.
     */
    TrackInfoTask pendingTask;

    /**
     * URL of the last live stream whose metadata came back empty; differsFromLastHtml compares
     * against it, so asking again for the same stream shows its info straight away instead of
     * repeating a fetch that found nothing.
     */
    volatile String lastLoadedHtml;

    /**
     * Assigned in onCreate; playTrackAt, onClick and the receivers dereference it without a null
     * check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true and null otherwise;
     * showRefreshAction uses a null value as the sign that it must defer.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a request to show refresh progress that arrived before the menu existed;
     * onCreateOptionsMenu replays it, and the flag is kept in the instance state so it survives
     * rotation.
     */
    private boolean progressWhenReady;

    /**
     * True if the refresh action has to be shown in the options menu.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog is open; both dialog buttons and cancelling clear it. onCreate
     * uses it to choose the playlist cache age, and onPrepareDialog fills the dialog only when it
     * is set.
     */
    boolean showingTrackInfo;

    /**
     * -1 means not resolved yet; onCreate fills it from ThemeHelper.getThemeId, and the share
     * actions pass it to ThemeHelper.getThemeName for the fallback share text.
     */
    int accentColor = -1;

    /**
     * The playlist shown in the list. When the bound service already plays a matching playlist,
     * this field is replaced by the service's own instance so both share one current index and
     * playback state.
     */
    private Playlist playlist;
    private CacheHandle pendingCacheTask;
    /**
     * -1 in both fields means no permission flow is pending. Despite its name,
     * pendingPermissionType holds the track index that setAsRingtone later receives, which is why
     * it is saved under PendingTrackIndex; the request code picks the ringtone type.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionType = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast instance is created lazily and reused by showToast, which only replaces its text
     * before showing it again.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Placeholder tints; applyThemeColors overwrites both at the end of onCreate and again in
     * onToolbarSwatchReady.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding turns true when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, so a second bind is not issued while one is
     * pending, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Obtained from the binder in playerConnection and cleared only in onDestroy; since the
     * connection is asynchronous, every user checks it for null.
     */
    private AudioService service;
    /**
     * Service that performs cache management and downloads audio files
     */
    private AudioCacheService cacheService;
    /**
     * Currently running task to update UI based on cache status
     */
    private CacheSyncTask cacheTask;
    /**
     * Flag indicating if the cache service has been bound
     */
    private boolean cacheBound;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it when
     * null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Flipped on every blink tick; it decides whether the next tick shows or hides the current
     * time.
     */
    private boolean blinkOn = false;
    /**
     * Created with the thread that constructs the activity, so posted runnables such as those in
     * showTrackInfo run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * When true, the first track starts playing as soon as both the playlist and the service are
     * available; onServiceConnected and setupAdapter consume it and clear it, and onCreate resets
     * it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * True when the track resources describe a playlist that goes through the manager service. It
     * is kept in the instance state and gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Receives the player service; on connect it adopts or supplies the playlist and brings the
     * seek bar, blinking and shuffle and repeat indicators in line with the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder localBinder) {
            ServiceBinder binder = (ServiceBinder) localBinder;
            service = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs right after binding so the seek bar, times and buttons show whatever the
            // service is already playing.
            updateSeekBar();

            // The service may have been paused on this playlist while the screen was away, so the
            // blinking paused marker is restarted here.
            if (isPlayingPlaylist() && service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && service != null) {

                Playlist servicePlaylist = service.getPlaylist();

                // A service holding a non-empty playlist is adopted only if it matches ours, so a
                // service busy with another playlist is left untouched; a service with no or an
                // empty playlist simply receives ours, without auto-play.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    // The service already plays this playlist, so use the service's copy.
                    if (playlist.matches(servicePlaylist)) {
                        // Using the service's instance keeps the list in step with the service's
                        // current index and state; the adapter is pointed at the same object.
                        playlist = servicePlaylist;
                        service.startIndex = 0;
                        service.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    service.setPlaylist(playlist);
                    service.startIndex = 0;
                    service.setAutoPlay(false);
                }

                // Consumes a refresh that was requested before the service connected, starting
                // playback at the first track.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            /*
             * Synchronize the shuffle indicator and repeat indicators with what's on the
             * service.
             */

            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service; on connect it asks the service to load the cache data file, and
     * on disconnect it clears the bound flag and the pending cache task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder localBinder) {
            ServiceBinder binder = (ServiceBinder) localBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.requestLoad("Audio163086_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheTask = null;
        }

    };

    /**
     * Blinking timer that alternates the visibility of the current time view
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time view between visible and invisible. blinkOn starts false,
            // so the first tick hides the time and the second shows it again; the null check skips
            // ticks until the view has been looked up.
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
     * Updates the seek bar while the current audio is playing
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Shows the service position on the seek bar and the time label; a position of -1 is
            // shown as 0:00.
            if (service != null) {
                if (seekBar != null) {
                    int position = service.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Reschedules itself every second only while the service is playing, so the
                    // loop ends by itself when playback stops; updateSeekBar starts it again.
                    if (service.isPlaying()) {
                        seekBar.postDelayed(Audio163086.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /*
     * Utility methods
     */

    private String buildTrackLabel(AudioItem item) {

        // Builds the share text for an item: the title, then artist, album and year in parentheses
        // joined by commas, skipping empty parts; for example title A, artist B and year 2000 with
        // no album give "A (B, 2000)". A remote item adds a space and its URL. With no title the
        // URL is used alone, and with neither the method returns an empty string instead of the
        // listening_to text.
        String extraText = "";

        if (item != null) {

            String title = item.title;

            if (title != null && title.length() > 0) {

                extraText = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses are added only when at least one of artist, album or year is
                // present, so a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {

                    extraText = title + " (";

                    if (hasArtist) {
                        extraText = extraText + artist;
                        if (hasAlbum) {
                            extraText = extraText + ", " + album;
                        }
                        if (hasYear) {
                            extraText = extraText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        extraText = extraText + album;
                        if (hasYear) {
                            extraText = extraText + ", " + year;
                        }
                    } else if (hasYear) {
                        extraText = extraText + year;
                    }

                    extraText = extraText + ")";
                }

                // The URL is added only on this titled path; the untitled path below already uses
                // the URL as the whole text.
                if (item.isRemote()) {
                    if (extraText.length() > 0) {
                        extraText = extraText + " ";
                    }
                    extraText = extraText + item.url;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    extraText = item.url;
                } else {
                    extraText = "";
                }
            }
        }
        // Wraps the label in the listening_to resource string; callers treat an empty result as
        // the cue to use their own fallback text.
        return extraText.length() > 0 ? getString(R.string.listening_to, extraText) : "";
    }

    private void ensureStoragePermission(final int requestCode, int type) {

        // The request is recorded before anything else, because the rationale dialog callbacks and
        // onRequestPermissionsResult read these fields rather than the arguments.
        pendingPermissionRequestCode = requestCode;
        pendingPermissionType = type;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // The rationale path explains the storage request in a dialog first; only a positive
            // answer goes on to the system prompt, while a negative answer, any other button or
            // cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Passes the stored request code, which equals requestCode
                                        // unless another request has replaced it in the meantime.
                                        ActivityCompat.requestPermissions(Audio163086.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequestCode);
                                        break;

                                    default:
                                        pendingPermissionRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequestCode = -1;
                                pendingPermissionType = -1;
                            }
                        }
                );
            } else {
                // The system prompt answers in onRequestPermissionsResult, which reads the track
                // index from pendingPermissionType.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With the permission already held, the request code maps straight to a ringtone type
            // and type is passed on as the track index; unknown codes do nothing, and the pending
            // request is cleared either way.
            switch (requestCode) {
                case PERMISSION_RINGTONE_REQUEST_CODE:
                    setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE:
                    setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM_SOUND_REQUEST_CODE:
                    setAsRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager to load the saved playlist file, passing maxAge as the age
        // limit; the manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
        // makes the receiver fall back to expandPlaylist.
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163086.PlaylistManager.action.LOAD",
                null, this, Audio163086_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio163086_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Fills the track info fields from the item and the metadata read from the stream server.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        // TrackMetadata.empty() is compared by reference and treated like null; in that case only
        // the item title is shown and the stream statistics section stays empty, which hides it in
        // onPrepareDialog.
        if (metadata != null && metadata != TrackMetadata.empty()) {

            String EOL = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                // With a song title the dialog title becomes the item title, a blank line, then
                // the song, joined with the platform line separator.
                trackInfoTitle = item.title + EOL + EOL + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Stream statistics, one per line: a nonzero online flag picks the online text, then
            // current and unique listeners, peak, maximum and bitrate, each formatted through its
            // resource string.
            trackInfoShoutcast =
                    (metadata.online != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) + EOL +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + EOL +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + EOL +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + EOL +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Stream metadata carries no artist, album or year, so these are emptied and their dialog
        // sections hide.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the track info dialog on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        // Clearing the pending fields first means a state save from now on records no fetch in
        // progress, so a recreated activity will not fetch again.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            // Posting to the handler lets fetch callbacks call this from any thread while the
            // dialog work runs on the main thread.
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // removeDialog discards the managed progress dialog, so the next
                            // showDialog call builds a new one and onPrepareDialog starts a new
                            // fetch.
                            removeDialog(DIALOG_SHOW_PROGRESS_FOR_TRACK_INFO);
                            setTrackInfo(item, metadata);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);

                            // Remembers a live stream that yielded no metadata, so
                            // differsFromLastHtml lets a repeat request skip the fetch.
                            if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())) {
                                lastLoadedHtml = item.url;
                            }
                        }
                    }
            );
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The local playlist takes the new mode and, for shuffle, is reshuffled at once.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (service != null) {
            servicePlaylist = service.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        // The service copy gets the same mode; for shuffle it is reshuffled only when its order
        // differs from the local playlist's, so a second shuffle is avoided when the two orders
        // already agree.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle;
                if (playlist != null) {
                    shuffle = servicePlaylist.hasSameOrder(playlist) == false;
                } else {
                    shuffle = true;
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        // Stored as the enum name under PLAYLIST_MODE in the shared AudioActivity preferences,
        // where getShuffleMode reads it; commit writes synchronously.
        SharedPreferences sp = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu paths pass null, so only the indicator button produces a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Synchronizes the shuffle indicator icon with the shuffle state.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        // SHUFFLE keeps the current drawable and only applies the active tint; SEQUENTIAL and any
        // other mode reset the shuffle icon and apply the inactive tint.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * Synchronizes the repeat indicator icon with the repeat state.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        // Both OFF and ALL_TRACKS use the plain repeat icon, so only the tint tells them apart;
        // ONE_TRACK switches to the repeat-one icon.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (mode) {

                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:

                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(colorPrimary);
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {

        // The service and the local playlist are updated separately because they can be different
        // objects when the service plays another playlist.
        if (service != null) {
            service.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences sp = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                // Stored as the enum name under REPEAT_MODE, where getRepeatMode and
                // onPrepareOptionsMenu read it back.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu paths pass null here, so only the indicator button cycle shows a toast.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void refreshPlaylist() {
        // Saves the list scroll position, then expands the playlist from the resources again;
        // expandPlaylist shows the refresh progress until the manager reports back.
        savePosition();
        expandPlaylist();
        buildEventName();
        getActivityTitleForAnalytics();
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener positiveCallback,
                                      DialogInterface.OnCancelListener cancelCallback) {

        // The same click listener serves both buttons and tells them apart by the which argument;
        // dismissal by back or outside touch goes to cancelCallback.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveCallback).setNegativeButton(android.R.string.cancel, positiveCallback).setOnCancelListener(cancelCallback).create().show();
    }

    private void updatePlayPauseButtons(boolean stopUpdate) {

        // Despite its name, the argument is the caller's playing flag; the pause button shows only
        // when it is true and this activity's playlist is the one in the service, so playback of
        // another playlist still shows the play button here.
        boolean isPlaying = stopUpdate && isPlayingPlaylist();

        // The button views are looked up lazily, so this works before onCreate has cached them and
        // after anything clears them.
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

    /**
     * Returns true if the cached file for the given uri exists.
     */
    private boolean cachedFileExists(String uri) {
        // False when the cache service is not bound or the URI is null or empty; otherwise it
        // checks that the file at the cache service's path for this URI exists.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    private boolean differsFromLastHtml(String uri) {
        String html = uri;
        // A null URI counts as unchanged, so a live stream without a URL shows its info without a
        // fetch.
        if (html != null && !html.equals(lastLoadedHtml)) {
            return true;
        } else {
            return false;
        }
    }


    private void requestWriteSettingsPermission(int requestCode, int type) {
        // The track and request are stored because the answer comes back through onActivityResult
        // after the system settings screen, not through a callback.
        pendingPermissionRequestCode = requestCode;
        pendingPermissionType = type;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionType = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user lets this package change
                                // system settings; returning lands in onActivityResult with
                                // PERMISSION_WRITE_SETTINGS_REQUEST_CODE.
                                Intent permissionsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionsIntent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                                startActivityForResult(permissionsIntent, PERMISSION_WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            default:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                }
        );
    }

    /**
     * Hands the given playlist to the service, keeping the current track of the service in sync.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (service != null && newPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                // Both callers have already assigned newPlaylist to the playlist field, so this
                // checks whether the service still holds some other object; if that object doesn't
                // match the new playlist, the service is playing something else and is left alone.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept when it still points at the service's
                    // current item; otherwise the current item is looked up in the new playlist,
                    // first as an item and then by URL. For example, a stale index with current
                    // item X found at position 5 gives 5.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem())) {
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state even when the playlists are the same object,
                // so the list shows the right state.
                newPlaylist.playbackState = service.getPlaybackState();
            }

            // Hands over the playlist and resets startIndex, the same pair of steps used by
            // playTrackAt and the play button.
            service.setPlaylist(newPlaylist);
            service.startIndex = 0;
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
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
     * Applies the control colors in this activity.
     *
     * @param themeName color to use, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int themeName) {

        // -1 asks for the primary color of the toolbar theme; if that theme attribute resolves to
        // 0, the previous active color stays. Any other value is used directly, as
        // onToolbarSwatchReady does with its default color.
        if (themeName == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = themeName;
        }

        // The inactive tint starts equal to the active one and is replaced with a theme-derived
        // variant of it when the toolbar theme is found.
        inactiveColor = activeColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        // Play, pause, previous, next, the title and both time labels get the active color.
        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);

        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);

        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateIndicators later gives the active
        // tint to whichever mode is on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Sets the selected track as ringtone, notification sound or alarm sound of the phone
     */
    private void setAsRingtone(int trackIndex, int type) {

        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, then telephony, and each failure shows its own long toast. The real work is done
        // by SetRingtoneService, which receives the item, the playlist folder and the type as
        // extras.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            AudioItem item;

            if (playlist != null) {

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {

                    if (!item.type.isLiveStream()) {

                        // Only the phone ringtone needs telephony; notification and alarm sounds
                        // can be set on a device without it.
                        if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private void setTotalTime(String time) {
        // The view is looked up lazily and cached, since onStop does not clear it.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void playTrackAt(int position) {

        // The local current index moves even when the service is missing, so the list can still
        // highlight the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Assumes onCreate has set the recycler view; the item comes from the adapter, and no item
        // at that position means no playback starts.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem selectedItem = null;

        if (adapter != null) {
            selectedItem = adapter.getItem(position);
        }

        if (selectedItem != null) {

            if (service != null) {

                // The service gets our playlist without auto-play, then a play intent with
                // TRACK_INDEX starts the chosen track.
                service.setPlaylist(playlist);
                service.startIndex = 0;
                service.setAutoPlay(false);

                Intent playIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
                playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", position);

                startService(playIntent);
                // Clearing the cached title view makes updateSeekBar reload the title from the
                // service's now-playing text.
                titleView = null;

                // If the service is not bound yet, binding with the play intent gets the
                // connection callback to update the controls later; otherwise they are updated
                // now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String time) {
        // Looked up lazily and cached; the blink runnable and stopBlinking use the same cached
        // view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Builds the event name based on the activity.
     *
     * @return Analytics event name.
     */
    private static String buildEventName() {
        // The name is a constant, so the result is always audio_event.
        String name = "Audio";
        return name.toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int type) {

        String name;

        // Only the three RingtoneManager types are accepted; every caller here passes one of those
        // constants, and any other value throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void setTrackTitle(String title) {
        // statusText is always updated, even if the view is missing, because it is saved in the
        // instance state and compared with the no_track text by the receivers.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void expandPlaylist() {

        // Start the expander
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163086.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio163086_PlaylistManager.class);

        // A playlist carrying the id, the shuffle and repeat modes and this class's name is
        // published through the manager's shared current playlist before the service starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio163086/playlist_593566_417767_163086";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio163086_PlaylistManager.setCurrentPlaylist(expander.build());

        // Tell the expander where to get the playlist
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio163086_track_files);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio163086_track_titles);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio163086_track_descriptions);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio163086_track_types);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio163086_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        // Shows refresh progress now, or defers it until the menu exists; PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status hides it again.
        showRefreshAction();
    }

    private void setupAdapter() {
        if (recyclerView != null) {
            // The adapter is created once and then only given the new playlist, so the list keeps
            // its adapter across reloads.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio163086));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                // Restores the scroll position that savePosition stored under listIndex,
                // defaulting to the top.
                int i = sp.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(i);
                }
            }

            // A pending refresh starts the first track only when the service is stopped, or paused
            // on a different playlist, so playback that is running or paused on this playlist is
            // not interrupted.
            if (pendingRefresh && playlist != null && service != null) {
                boolean isSame = playlist.matches(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;
        SharedPreferences sp = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);

        if (sp != null) {
            // Reads the stored name with OFF as the default; a stored name that is not in the enum
            // makes valueOf throw.
            mode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // Used only when no preferences object is available: the local playlist, then the service,
        // then OFF.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (service != null) {
                mode = service.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);

        if (sp != null) {
            // Reads the stored name with SEQUENTIAL as the default; as with repeat, an unknown
            // name makes valueOf throw.
            mode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Used only when no preferences object is available: the local playlist, then the service,
        // then SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (service != null) {
                mode = service.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePosition(){
        if (layoutManager != null) {

            // The first fully visible row is the scroll anchor; -1, returned when no row is fully
            // visible, is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }
            // These go to the activity's own preferences, not to the shared AudioActivity file
            // that holds the modes; the playback state name and current index are stored only when
            // a playlist exists.
            SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        boolean isPlaylist;

        // Uses matches rather than identity, so a separately loaded playlist with the same content
        // still counts as the one playing.
        if (service != null && playlist != null && playlist.matches(service.getPlaylist())) {
            isPlaylist = true;
        } else {
            isPlaylist = false;
        }

        return isPlaylist;
    }

    private boolean canWriteSettings() {

        // Before API 23 changing system settings needs no runtime grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stops blinking the current time and leaves it visible.
     */
    private void stopBlinking() {
        // Does nothing if the time view has not been looked up yet; otherwise the timer stops and
        // the time is left visible, whichever state the last tick left it in.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasPhone() {

        // Defaults to true when no TelephonyManager is available, so the ringtone option stays on.
        boolean hasPhone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            hasPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhone;
    }

    private void showRefreshAction() {
        // Expanding the refresh item's action view is the progress indicator; without the item,
        // the request is kept in progressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in both cases, so a hide also cancels a deferred show.
        progressWhenReady = false;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateSeekBar() {

        // Looked up on each call because onStop clears the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            // The bar is enabled only when the service plays this activity's playlist; in every
            // other case, including no service yet, it is disabled.
            if (service != null && isPlayingPlaylist()) {

                seekBar.setEnabled(true);
                if (service.hasTrack()) {
                    // The track duration becomes the bar's maximum, so progress values are
                    // positions in the same units as service.getPosition.
                    seekBar.setMax(service.getDuration());
                    // The title comes from the service only when the cached title view was
                    // cleared, as playTrackAt and onStop do.
                    if (titleView == null) {
                        setTrackTitle(service.getNowPlayingText());
                    }

                    int currentPosition = service.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = service.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the one-second updater, which keeps rescheduling itself while the
                    // service plays.
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags are handled; a seek is sent only when this
                                // playlist is the service's, but the time label follows the thumb
                                // either way.
                                if (fromUser && service != null) {
                                    if (isPlayingPlaylist()) {
                                        service.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );

                // The playing flag is passed on so the play or pause button matches the service.
                updatePlayPauseButtons(service.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist(){
        Intent saveIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163086.PlaylistManager.action.SAVE",
                null, this, Audio163086_PlaylistManager.class);
        saveIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio163086_playlist.json");
        // Publishes the local playlist through the manager's shared current playlist before
        // starting SAVE, because the intent carries only the file name.
        Audio163086_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Starts blinking the current time.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void updateIndicators() {
        // Both indicators come from the stored modes, not from the service.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position >= 0) {
            playTrackAt(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {

        // The group id encodes the action and the item id the row position, and
        // onContextItemSelected decodes both; invalid positions get no menu at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setAsRingtone.
            if (ringtoneMenuEnabled && hasPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /*
     * Overridden methods
     */

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio163086_activity_title);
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
        // Delegates to the shared navigation checker with the fixed string it expects.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: if writing is now allowed, the flow
        // continues to the storage permission step with the stored request and track; otherwise
        // the pending request is dropped.
        if (requestCode == PERMISSION_WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionRequestCode != -1 && pendingPermissionType != -1) {
                    ensureStoragePermission(pendingPermissionRequestCode, pendingPermissionType);
                }
            } else {
                pendingPermissionRequestCode = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View button) {

        if (button != null) {
            int id = button.getId();

            // Play hands our playlist to the service and starts it at the playlist's current
            // index, or at 0 without a playlist, with player type 0.
            if (id == R.id.play) {

                if (service != null) {

                    service.setPlaylist(playlist);
                    service.startIndex = 0;

                    Intent playIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {

                if (service != null) {
                    Intent pauseIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(pauseIntent);
                }

            } else if (id == R.id.stop) {

                if (service != null) {
                    Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(stopIntent);
                }

            } else if (id == R.id.prev) {

                // isPlayingPlaylist also ensures the service is non-null. When the service plays
                // this playlist it is told to move; otherwise only the local cursor moves and the
                // list is redrawn so the highlight follows.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(service.getPreviousAction(), null, this, service.getClass());
                    startService(prevIntent);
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

            } else if (id == R.id.next) {

                if (isPlayingPlaylist()) {

                    Intent nextIntent = new Intent(service.getNextAction(), null, this, service.getClass());
                    startService(nextIntent);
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

            } else if (id == R.id.indicator_shuffle) {

                // Shuffle toggles between its two modes based on the stored mode.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat)  {

                Playlist.RepeatMode mode = getRepeatMode();

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // announced by a toast.
                switch (mode) {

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
    public boolean onContextItemSelected(MenuItem menuItem) {

        boolean selected;
        // The item id carries the row position set in onCreateContextMenu; -1 goes straight to the
        // base class.
        int position = menuItem.getItemId();

        if (position != -1) {
            switch (menuItem.getGroupId()) {

                case 1:

                    // Each sound type first needs the right to write system settings and only then
                    // storage access; without the first, the settings screen is opened and
                    // onActivityResult resumes the flow.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSION_RINGTONE_REQUEST_CODE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_RINGTONE_REQUEST_CODE, position);
                        }
                    }

                    break;

                case 2:

                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE, position);
                        }
                    }

                    break;

                case 3:

                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSION_ALARM_SOUND_REQUEST_CODE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_ALARM_SOUND_REQUEST_CODE, position);
                        }
                    }

                    break;

                case 4:

                    if (shareMenuEnabled) {
                        Intent intent = null;

                        // Sharing uses buildTrackLabel and falls back to the listening_to text
                        // with the theme name when the label is empty.
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String text = buildTrackLabel(item);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ThemeHelper.getThemeName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }

                    break;

                case 6:

                    // Show track info

                    if (playlist != null) {

                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            item.type.isLiveStream();
                            // Storing the item and showing the progress dialog is enough;
                            // onPrepareDialog reads pendingItem and starts the fetch.
                            pendingItem = item;
                            showDialog(DIALOG_SHOW_PROGRESS_FOR_TRACK_INFO);
                        }
                    }

                    break;

                case 11:

                    // Only remote, non-live items can be downloaded; the cache service is called
                    // directly when bound, otherwise a DOWNLOAD intent carries the same URI and
                    // auto-play flag. Here auto-play is true, while group 12 below asks for the
                    // same download without it.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.url, false, true);
                            } else {
                                Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", item.url);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;

                case 12:

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.url, false, false);
                            } else {
                                Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", item.url);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;

                case 13:

                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.url);
                        }
                    }

                    break;

                case 14:
                    // Play now
                    playTrackAt(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:

                    // Pause track

                    if (service != null && playlist != null
                            && playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        service.startIndex = 0;
                        service.setAutoPlay(false);

                        Intent pauseIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
                        startService(pauseIntent);
                    }

                    break;

                case 17:

                    // Stop track

                    if (service != null && playlist != null
                            && playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        service.startIndex = 0;
                        service.setAutoPlay(false);

                        Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                        startService(stopIntent);
                    }

                    break;

                case 18:

                    // Reset progress

                    if (service != null && playlist != null) {

                        boolean changed;

                        // Resetting the current track also seeks the player to 0; any other row
                        // only has its saved progress in the cache set to 0, which needs the bound
                        // cache service. The list is redrawn only if something changed.
                        if (playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            service.startIndex = 0;
                            service.setAutoPlay(false);
                            service.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                case 19:
                    // Remove file from cache

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // The cache entry is removed through the bound service or, when not
                            // bound, through a DELETE intent for the same URI.
                            if (cacheService != null) {
                                cacheService.deleteItem(item.url);
                            } else {
                                Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", item.url);
                                startService(intent);
                            }
                        }
                    }

                    break;

                default:
                    // Unknown groups return the base result directly, skipping the selected flag
                    // below.
                    return super.onContextItemSelected(menuItem);
            }

            selected = true;
        } else {
            selected = super.onContextItemSelected(menuItem);
        }

        return selected;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio163086_activity_title);

        // The music controls are inflated from a stub; NO_ID leaves the inflated view with the id
        // from its own layout, and a failed inflate hides the stub.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);

            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }


        // Each control is wired to onClick only if its view exists in the inflated layout.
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

        // The recycler and its layout manager must exist before setupAdapter, and fixed size is
        // declared for it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ThemeHelper.getThemeId(this);
        }

        boolean pullTrackInfo;

        // Restores the dialog state, title, refresh flags and pending permission request saved in
        // onSaveInstanceState.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastLoadedHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A restored pendingItem means a fetch was in progress, so track info still counts as
            // wanted, just as an open info dialog does.
            if (pendingItem != null) {
                pullTrackInfo = true;
            } else {
                pullTrackInfo = showingTrackInfo;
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
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingPermissionType = savedInstanceState.getInt("PendingTrackIndex", -1);
        } else {
            pullTrackInfo = false;
        }

        // A refresh is never carried over into a new instance.
        pendingRefresh = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file and
        // arrives later through the playlist receiver, whose registration happens in onStart;
        // otherwise the playlist is built right here from the four resource arrays and shown at
        // once.
        if (!Audio163086_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio163086_track_types, R.array.Audio163086_track_files);

            if (playlistExpandable) {
                // The refresh action is needed; the load below gets a one-day limit normally and 0
                // when track info is open or being fetched.
                needRefreshAction = true;
                // Only accept a cached playlist up to a day old unless track info is being shown.
                loadPlaylist(!showingTrackInfo && !pullTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio163086/playlist_593566_417767_163086";

                // Builds the playlist directly from the track file, title, description and type
                // arrays, with the stored modes.
                Playlist.PlaylistExpander resourceExpander = expander
                        .fromResources(
                                this,
                                R.array.Audio163086_track_files,
                                R.array.Audio163086_track_titles,
                                R.array.Audio163086_track_descriptions,
                                R.array.Audio163086_track_types
                        );

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                setupAdapter();
            }
        } else {
            // When the manager is busy, its result will still reach the receiver; a fresh start
            // recomputes expandability, while a restored one kept the saved flags. Progress shows
            // only during expansion.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio163086_track_types, R.array.Audio163086_track_files);
            }

            if (Audio163086_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adLayout);

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {

            case DIALOG_TRACK_INFO:

                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog in any way clears showingTrackInfo, so a
                                // later recreation will not reopen it.
                                showingTrackInfo = false;
                            }
                        };

                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        };

                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, listener).setOnCancelListener(onCancelListener).create();

                break;

            case DIALOG_SHOW_PROGRESS_FOR_TRACK_INFO:

                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so the
                // next request builds a new one; if no task is recorded, cancelling does nothing
                // more.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_SHOW_PROGRESS_FOR_TRACK_INFO);
                                }
                            }
                        }
                );

                break;

            default:

                dialog = super.onCreateDialog(id);

                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry becomes an always-shown action with the share icon, or is removed when
        // sharing is off.
        if (shareOptionEnabled) {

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

        // The refresh entry is kept and cached only when needed; a progress request made before
        // the menu existed is replayed now.
        if (needRefreshAction) {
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

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels the fetch so its callback cannot show dialogs for a destroyed activity; the
        // blinker is stopped too.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        service = null;
        blinker.stop();
    }

    /**
     * Handle a menu item in the actionbar.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Items left unhandled here go on to the base class.
        boolean handled = false;

        switch(item.getItemId()) {

            case R.id.goto_current_track:

                // This entry only shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;

            case R.id.refresh:

                refreshPlaylist();
                handled = true;

                break;

            case R.id.repeat_mode_all:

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
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
                    handled = true;
                }

                break;

            case R.id.share:

                String trackname = "";

                // Share text comes from the service's now-playing text unless it is empty or the
                // no_track text, followed by the URL for remote items; without a track it uses the
                // playlist's current item, and if both are empty it falls back to the theme name.
                if ((service != null) && service.hasTrack()) {
                    String serviceTrackname = service.getNowPlayingText();

                    if ((serviceTrackname != null) &&
                            (serviceTrackname.length() > 0) &&
                            (serviceTrackname.equals(getString(R.string.no_track)) == false)) {

                        trackname = getString(R.string.listening_to, serviceTrackname);
                    }

                    AudioItem audioItem = service.getCurrentItem();

                    if ((audioItem != null) && audioItem.isRemote()) {

                        if (trackname.length() > 0) {
                            trackname = trackname + " ";
                        }

                        trackname = trackname + audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackname = buildTrackLabel(playlist.getCurrentItem());
                }

                if (trackname.length() == 0) {
                    trackname = getString(R.string.listening_to, ThemeHelper.getThemeName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackname);
                startActivity(intent);

                handled = true;

                break;

            case R.id.shuffle_mode_off:

                // Both shuffle entries apply the mode without a toast and leave handled false, so
                // the base class also sees the item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
                handled = false;

                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
                handled = false;

                break;

            case R.id.stop:
                if (service != null) {
                    Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(stopIntent);
                }
                handled = true;

                break;

            default:
                break;
        }

        if (handled == false) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {

        super.onPause();

        // The list position and playback state are saved each time the screen leaves the
        // foreground.
        savePosition();

        retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            // Each section of the info dialog (artist, album, year, stream statistics,
            // description) shows its heading, divider and text only when its text is non-empty; a
            // missing title shows the no-title text.
            if (showingTrackInfo && trackInfoView != null) {

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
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

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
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

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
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

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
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

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                            line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {

                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out the new
                        // text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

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
        } else if (id == DIALOG_SHOW_PROGRESS_FOR_TRACK_INFO) {

            // Chooses how to get info for the pending item: live streams read stream metadata,
            // asset files and remote files read tags; with no pending item an empty item is shown.
            final AudioItem item = pendingItem;

            if (item != null) {

                if (item.type.isLiveStream()) {

                    // A stream that already gave no metadata skips the fetch and shows its info at
                    // once.
                    if (differsFromLastHtml(item.url)) {

                        pendingItem = item;

                        // Reads the metadata from the stream server.
                        MetadataFetchTask task = new MetadataFetchTask(
                                new MetadataFetchTask.DownloadListener() {
                                    @Override
                                    public void onMetadataLoaded(TrackMetadata metadata) {
                                        // The callback goes through showTrackInfo, which posts to
                                        // the handler.
                                        showTrackInfo(item, metadata);
                                    }
                                }
                        );
                        pendingTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {

                    pendingItem = item;

                    // Shows the tags read from the audio file.
                    TrackInfoListener listener =
                            new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(TrackInfo tags) {
                                    // Tag results take over directly: a non-empty tag title wins
                                    // over the item title, and null tags leave artist, album and
                                    // year empty so their sections hide.
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_SHOW_PROGRESS_FOR_TRACK_INFO);
                                    if (tags != null && tags.title != null && tags.title.length() > 0) {
                                        trackInfoTitle = tags.title;
                                    } else {
                                        trackInfoTitle = item.title;
                                    }
                                    trackInfoArtist = tags != null ? tags.artist : "";
                                    trackInfoAlbum = tags != null ? tags.album : "";
                                    trackInfoYear = tags != null ? tags.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            };

                    // An asset path is the playlist folder plus the file name, or the bare name
                    // when the folder is null or empty; for example folder audio and file a.mp3
                    // give audio/a.mp3. If the asset can't be opened, an empty info dialog is
                    // shown instead.
                    if (item.isAsset()) {

                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        pendingTask = assetTask;

                        try {
                            String fileName = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                showTrackInfo(item, TrackMetadata.empty());
                                            }
                                        }
                                );
                            }
                        }
                    } else {

                        // Any item that is not an asset has its tags read from its URL.
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                // With nothing pending, an empty item with empty metadata is shown so the progress
                // dialog still gets closed.
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                showTrackInfo(AudioItem.empty(), TrackMetadata.empty());
                            }
                        }
                );
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {

                // Checks the submenu entry that matches the stored shuffle mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleItemId = R.id.shuffle_mode_on;
                }

                MenuItem item = submenu.findItem(shuffleItemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {

                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId;

                // Checks the submenu entry that matches the stored repeat mode; an unknown mode
                // checks off.
                switch (repeatMode) {

                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = submenu.findItem(repeatItemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the first result is checked since exactly one permission was requested; a denial
        // does nothing beyond clearing the pending request at the end.
        switch (requestCode) {
            case PERMISSION_RINGTONE_REQUEST_CODE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_ALARM_SOUND_REQUEST_CODE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every code, including ones handled by the base class.
        pendingPermissionRequestCode = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Back from the background, an expandable playlist is refreshed according to the manager
        // status: EXPANDED expands again, SAVED reloads the file with the one-day limit, and other
        // statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio163086_PlaylistManager.readStatus(this);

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
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is written only while a fetch runs; onCreate takes its presence as a fetch
        // to resume.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastLoadedHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is open; otherwise the
        // field's last value is saved.
        if (showingTrackInfo && trackInfoView != null) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
        savedInstanceState.putInt("PendingRequestCode", pendingPermissionRequestCode);
        // The track index for the pending permission flow lives in pendingPermissionType.
        savedInstanceState.putInt("PendingTrackIndex", pendingPermissionType);
    }

    /**
     * Binds the audio service and registers the broadcast receivers if not already done.
     */
    @Override
    protected void onStart() {

        super.onStart();

        // The play mode is reread on every start.
        playerType = PodcastPreferences.getPlayMode(this);

        // Binds with the START action and auto-create; serviceBinding blocks a second bind until
        // the connection arrives or onStop unbinds.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts for state, title, position, track and errors; AudioServiceReceiver
        // ignores them unless the service plays this playlist.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                this.registerAppReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                this.registerAppReceiver(ringtoneReceiver, filter);
            }
        }

        // Manager broadcasts about loading, saving, expanding and errors, handled by
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163086.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163086.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163086.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163086.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                this.registerAppReceiver(playlistReceiver, filter);
            }
        }

        // If the service is still null, as on a first start, this disables the bar; the connection
        // callback calls it again once bound.
        updateSeekBar();
    }

    /**
     * Saves the playlist, unbinds the audio service and unregisters the broadcast receivers.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // Saves only an expandable playlist, and not while the manager is already saving or
        // expanding it.
        if (playlistExpandable
                && !Audio163086_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when only binding was pending, so the connection is always released.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Dropping the cached views makes the next onStart look them up again and lets
        // updateSeekBar reload the title.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int accentColor, int defaultColor) {
        // A real accent color also becomes the background of the music controls; the control tints
        // are then derived from defaultColor, where -1 means the toolbar theme.
        if (accentColor != -1) {
            toolbarColor = accentColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(defaultColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163086.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced: true when a service exists and has no
                // playlist or has one that matches the old local playlist, so it should follow the
                // reload.
                boolean isSame = service != null && (service.getPlaylist() == null || service.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist keeps the stored modes, not the ones in the file; it is then
                // synced with the service, shown, and saved again.
                Playlist loadedPlaylist = Audio163086_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    setupAdapter();
                    updateIndicators();
                    savePlaylist();

                    // A service that was following the old playlist gets the new one even if
                    // syncWithServicePlaylist returned early.
                    if (isSame) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }

                    updateSeekBar();

                    if (service != null && isPlayingPlaylist()
                            && service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is built again from the resources.
                expandPlaylist();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163086.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same as the loaded case, except no save follows, because the expand request
                // already asked the manager to save.
                boolean isSame = service != null && (service.getPlaylist() == null || service.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio163086_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {

                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    setupAdapter();
                    updateIndicators();

                    if (isSame) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                }

                // Expansion finished, so the refresh progress ends.
                hideRefreshAction();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163086.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163086.PlaylistManager.broadcast.ERROR".equals(action)) {
                String result = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if (result != null) {
                    // The STATUS extra must hold a PlaylistStatus name, since valueOf throws on
                    // anything else; only ERROR_EXPANDING needs the progress hidden.
                    PlaylistStatus status = PlaylistStatus.valueOf(result);
                    switch(status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this activity's playlist, so another
            // playlist's playback never changes these controls.
            if (isPlayingPlaylist()) {

                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);

                    // Preparing shows the new title and the pause button with time at zero;
                    // Stopped resets progress and clears the title unless it already reads
                    // no_track; Playing refreshes the seek bar, which restarts the updater; Paused
                    // shows the play button and blinks. The list is redrawn after every state
                    // change.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if (service != null) {
                                setTrackTitle(service.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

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

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Moves the bar and the time label to the reported position, 0 when the
                        // extra is missing.
                        int position = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String nowPlaying = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");

                    // An empty or missing text shows the no_track message.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        // Don't overwrite the cleared title once the service has stopped.
                        if (service != null && service.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlaying);
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {

                    // Error messages replace the track title; a missing message changes nothing.
                    String message = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");

                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the files on disk and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, player service and cache service the task reads; it must be set
         * before execute.
         */
        Audio163086 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without a playlist or a bound cache service there is nothing to check and the result
            // is false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageReadable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.service != null) {
                    boolean isSame = activity.playlist.matches(activity.service.getPlaylist());
                    // When the service plays another playlist the empty item is used, so no row
                    // counts as current.
                    AudioItem currentItem = isSame ? activity.service.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on every item, so cancelling the task in onStop ends
                    // the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An entry marked downloaded is reset when caching is disabled or
                                // its file is missing.
                                if (cacheItem.downloaded && !(storageReadable && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote, non-live items are downloaded without auto-play
                                // when automatic downloads are allowed; otherwise a playing or
                                // streaming marker left on a row that is not the service's current
                                // track is set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSame || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's marker follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused.
                            if (isSame && isCurrent) {
                                if (activity.service.isPlaying()) {
                                    if (activity.service.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.service.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the downloaded check runs.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(storageReadable && activity.cachedFileExists(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // The result says whether any cache entry changed, which tells onPostExecute whether
            // to redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object value) {
            // The list is redrawn only when something changed and the task was not cancelled.
            Boolean result = (Boolean) value;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
