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
 * Serves as its own click listener for the control buttons and as the adapter's row and
 * context-menu listener, so row taps arrive in onItemClick and long-press menus are built in
 * onCreateContextMenu with the row position as argument.
 */
public class Audio162614 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Assigned in onCreate and read through getAdapter() by playTrack, onClick, the broadcast
     * receivers and the sync task without a null check, so it must be set before any of them can
     * run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up again on every updateSeekBar call and cleared in onStop; progressUpdater and the
     * position broadcast skip their work while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private MenuItem refreshMenuItem;

    private static boolean sFirstStart = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker sMenuHelper = new AndromoActivity.ParentChecker();

    /**
     * Set true when a configuration-change retain is requested and reset to false in onPause.
     */
    private boolean retainingConfig;

    /**
     * True only between onServiceConnected and onStop or a disconnect; playTrack binds again when
     * it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call so onStart does not bind a second time while a
     * connection is still pending; only onStop clears it, and onStop unbinds when either this flag
     * or serviceBound is set.
     */
    private boolean serviceStarting = false;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it, and it is saved in the instance bundle.
     */
    private boolean progressPending;
    /**
     * True when the track resources describe a playlist that the manager must expand; it decides
     * whether onRestart reloads and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item; when false, onCreateOptionsMenu removes the item and drops the
     * reference.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * These flags start true; they decide which context-menu entries are added and acted on, and
     * whether the share item is shown as an icon.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;

    /**
     * Holds the url of the last live stream whose info was shown without stream metadata;
     * hasNewHtml compares against it so that stream is not fetched again. It is saved under
     * "LastBad7Html".
     */
    volatile String lastHtml;
    /**
     * Filled by setTrackInfo, rendered by onPrepareDialog and carried across recreation through
     * the instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on its thread; showTrackInfo and the
     * asset-failure path post dialog changes through it.
     */
    private final Handler handler = new Handler();

    private int rotationValue = -1;
    /**
     * -1 means not resolved yet; onCreate fills it from ThemeHelper, and the share fallback turns
     * it into a theme name.
     */
    int themeIndex = -1;
    private int toolbarColor;

    private String statusText;
    /**
     * Replaced by applyThemeColors; used for the play, pause, prev and next icons, the title and
     * time labels, and active shuffle or repeat indicators.
     */
    private int themeColor = -536870913;
    /**
     * Inactive shade derived from themeColor by applyThemeColors; used for shuffle and repeat
     * indicators while those modes are off.
     */
    private int tintColor = -536870913;
    /**
     * When true, track 0 is started as soon as both a playlist and a connected service exist, from
     * either onServiceConnected or refreshList; each path clears it once it acts.
     */
    private boolean refreshPending;

    /**
     * -1 means no ringtone request is waiting; 1, 2 and 3 select ringtone, notification sound and
     * alarm sound in the permission and settings callbacks.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, every caller stores the playlist index of the chosen track here, and
     * setRingtoneForItem uses it to pick the item; -1 means none.
     */
    private int pendingRingtoneType = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheHandle cacheHandle;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheBound;

    /**
     * The list this screen shows and edits; it is replaced by load or expand broadcasts, or by the
     * service's copy when that one matches.
     */
    private Playlist playlist;

    /**
     * The running metadata fetch, if any; cleared when results arrive, when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Track whose info was requested; onPrepareDialog of the progress dialog starts the fetch for
     * it, and the bundle keeps it so a recreated activity counts the info as showing.
     */
    AudioItem pendingTrackInfoItem;
    int trackInfoScrollY;

    /**
     * Created on first use and reused, so repeated messages replace the text of one toast.
     */
    private Toast toast = null;
    private Audio162614.CacheSyncTask syncTask;
    /**
     * Inflated once by onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;

    // overlays that we keep around
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    /**
     * Shuffle and repeat modes live in this named preferences file, while scroll position and
     * player state use getPreferences, the activity's own file.
     */
    private static final String PREFS_NAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity";
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Receives the bound AudioService; a connection may arrive from onStart's idle bind or from
     * playTrack.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            // Refreshes the seek bar, times, title and buttons from the service state before the
            // playlists are reconciled.
            updateSeekBar();

            // go directly to blinking if paused
            if(isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // if the service doesn't have a playlist, share ours
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks receives our list as its own, with start index 0 and
                // auto-play off; a service holding some other non-matching list keeps it and ours
                // stays separate.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if(playlist.matches(servicePlaylist)) {
                    // the service has the same playlist, so use its copy
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // The adapter is pointed at the adopted service copy so rows reflect the
                    // service's current index and state.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A refresh requested before the connection existed is carried out here by
                // starting track 0.
                if(refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Both indicators are drawn from the saved preferences, not from the service.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            // Once bound, the cache service is asked to load its state from the file named for
            // this playlist.
            cacheService.requestLoad("Audio162614_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    // toggles the current time label on and off
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the label if blinkVisible was true and hides it otherwise, then
            // flips the flag, so the label alternates every tick.
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms while the service reports playing and stops by itself
            // afterwards; a position of -1 is shown as "0:00".
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // keep updating only while playing
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" with empty parts left out, plus the url when the item
     * shows it. Example: title "T", no artist, album "B", year "Y" gives "T (B, Y)". With no
     * metadata at all it is just "T". With no title only the url is used, and showsUrl is not
     * consulted. Non-empty credits go through R.string.listening_to; empty ones are returned as they
     * are.
     */
    private String buildNowPlayingText(AudioItem item) {

        CharSequence nowPlayingCredits = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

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

                        if(hasYear) {
                            name += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        name += year;
                    }

                    name += ")";
                }

                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }

                    name += item.url;
                }

                nowPlayingCredits = name;
            }
            else {
                name = item.url;
                if (name != null && name.length() > 0) {
                    nowPlayingCredits = item.url;
                }
            }
        }

        return nowPlayingCredits.length() > 0 ? getString(R.string.listening_to, nowPlayingCredits) : "";
    }

    /**
     * The request code and track index are stored before any prompt, because the dialog buttons
     * and onRequestPermissionsResult arrive later and read them from the fields.
     */
    private void requestStorageAndSetRingtone(int requestCode, final int ringtoneType) {

        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        int storagePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // If the user declined before, an explanation dialog comes first; OK asks for the
        // permission with the stored code, while Cancel, another button or dismissal clears both
        // pending fields.
        if(storagePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio162614.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                // Without a rationale the system prompt appears at once, and
                // onRequestPermissionsResult finishes the request.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        // if we're already granted then we can call our set function
        {
            // With permission already held, codes 1, 2 and 3 set the track as ringtone,
            // notification or alarm; any other code does nothing, and the pending fields are
            // cleared either way.
            switch (requestCode) {
                case 1:
                    setRingtoneForItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneForItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneForItem(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * The manager answers with a PLAYLIST_LOADED broadcast, or with PLAYLIST_NOT_LOADED, which
     * makes PlaylistManagerReceiver expand the list instead; a max age of 0 comes from onCreate
     * when track info was showing.
     */
    private void loadPlaylist(long maxCacheAgeMillis) {
        // start the service to load the list of tracks
        Intent serviceIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162614.PlaylistManager.action.LOAD", null, this, Audio162614_PlaylistManager.class);
        serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162614_playlist.json");
        serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Metadata counts as absent when it is null or is the very object TrackMetadata.empty()
     * returns, compared by reference.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        if(metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // always display the current track, plus the stream title if there is one
            if(metadata.getSongTitle().length() > 0) {
                // Example: item title "A" and stream song "B" give "A", two line separators, then
                // "B".
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // The stream block has five lines: online or offline, current and unique listeners,
            // peak, maximum and bitrate, each through its string resource.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked here, so their dialog sections stay hidden
        // after a fresh fetch.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The task and pending item are cleared right away, while the dialog swap is posted to the
     * handler: the progress dialog goes, the fields are filled, scroll resets to the top and the
     * info dialog opens.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO_ID);

                    // Remembering the url when no metadata came back lets the next request for the
                    // same live stream skip the fetch, because hasNewHtml then returns false.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        lastHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * SHUFFLE only recolors with the theme color and keeps the current drawable; SEQUENTIAL and
     * any other mode reset the icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            switch(mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Changes our list and the service's list, redraws the indicator, saves the mode, then shows
     * the message if it is non-empty; menu paths pass null and get no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // update the playlist we're managing
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // update the service playlist too
        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // The service list is reshuffled only when hasSameOrder says it differs from ours, so
            // when the two already agree the service keeps the order just produced.
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean resetShuffle = true;
                if(playlist != null) {
                    if(servicePlaylist.hasSameOrder(playlist)) {
                        resetShuffle = false;
                    }
                }

                if(resetShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // to preserve the shuffle setting, save it to SharedPreferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                // The enum name is stored and commit writes it synchronously; getShuffleMode reads
                // it back with valueOf.
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // display confirmation for user action
        if(message != null) {
            if(message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon, ALL_TRACKS keeps the plain icon but uses the theme
     * color, and OFF or any other mode uses the plain icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            switch(mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first, then our list, the indicator and the saved preference, in the
     * same order setPlaylistMode uses.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // pass through to the service
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // update the playlist
        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // to preserve the repeat setting, save it to SharedPreferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // display confirmation for user action
        if(message != null) {
            if(message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button id; dismissing by back
     * or touching outside calls the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only when playback is reported and the service plays a list matching ours; if
     * the service plays another list, play stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // only show pause if the service is playing our playlist
        boolean isSamePlaylist = false;
        if(isPlaying) {
            isSamePlaylist = isPlayingCurrentPlaylist();
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null) {
            if (isSamePlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            if (isSamePlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs a bound cache service and a non-empty url; the answer is whether a file exists at the
     * path the service computes for that url.
     */
    private boolean isCachedFileAvailable(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * A null value never counts as new.
     */
    private boolean hasNewHtml(String html) {
        // it's new if it's not the exact same string
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Asks the user to allow writing system settings; OK opens the system screen for this package,
     * and onActivityResult continues with the storage step when it returns.
     */
    private void requestSettingsAndSetRingtone(int requestCode, final int ringtoneType) {

        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                        // Request code 50 is the one onActivityResult checks to resume the pending
                        // ringtone request.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // hands the given playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist setPlaylist) {
        // Does nothing without a service or a list. A service with no playlist receives
        // setPlaylist as is. Otherwise the hand-over happens only when the service list is
        // the playlist field or matches setPlaylist. In the second case the service's current
        // track is first located in setPlaylist. Every caller shown passes the playlist field, so
        // both checks look at the same object.
        if(audioService != null && setPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {

                if(!servicePlaylist.equals(playlist)) {
                    if(!servicePlaylist.matches(setPlaylist)) {
                        return;
                    }

                    // find the track the service is playing in the new playlist
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    // When the service's own index is missing or no longer points at its current
                    // item, the item is searched in the new list, first with indexOf and then by
                    // its url.
                    if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceTrackIndex = setPlaylist.indexOf(currentItem);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = setPlaylist.indexOfUri(currentItem.url);
                            }
                        }
                        else {
                            serviceTrackIndex = -1;
                        }
                    }

                    // An index that is invalid for the new list, such as -1 when the track was not
                    // found, leaves the new list's current index as it was.
                    if (setPlaylist.isValidIndex(serviceTrackIndex)) {
                        setPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }

                // The new list takes over the service's playback state whenever the service
                // already had a list.
                setPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(setPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if(message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * A color of -1 takes the primary color of the toolbar theme; when that theme attribute is
     * missing, themeColor keeps its previous value.
     */
    private void applyThemeColors(int color) {
        if(color == -1) {
            // no swatch color, so read it from the toolbar theme
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(resId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else {
            themeColor = color;
        }

        // The tint equals the theme color unless a toolbar theme exists, in which case the theme
        // supplies an inactive variant of it.
        tintColor = themeColor;

        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(resId != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), themeColor);
        }

        // Transport icons and time or title labels get themeColor, while shuffle and repeat get
        // the tint, whatever their current mode, until their indicator methods redraw them.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if(iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if(iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if(tv != null) {
            tv.setTextColor(themeColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if(tv != null) {
            tv.setTextColor(themeColor);
        }

        iv = (ImageView)findViewById(R.id.prev);
        if(iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.next);
        if(iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if(iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if(iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if(tv != null) {
            tv.setTextColor(themeColor);
        }
    }

    /**
     * ringtoneType is a playlist index here. Each failed check ends with a long toast: no mounted
     * storage, no playlist, no item at that index, a live stream, or a ringtone request on a
     * device without a phone.
     */
    private void setRingtoneForItem(int ringtoneType, int setType) {

        // check to make sure we have external storage
        boolean hasStorage = false;
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            hasStorage = true;
        }

        if(hasStorage) {
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(ringtoneType)) {
                    item = playlist.getItem(ringtoneType);
                }
                if(item != null) {
                    // a live stream can't be used as a ringtone
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio162614.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(setType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // without a phone only notification and alarm sounds can be set
                        if (hasTelephony() || setType != RingtoneManager.TYPE_RINGTONE) {
                            // The service receives the item, the playlist folder and the
                            // RingtoneManager type; its outcome is broadcast as RINGTONE_SET or
                            // ERROR.
                            Intent intent = new Intent(Audio162614.this, SetRingtoneService.class);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", setType);
                            Audio162614.this.startService(intent);
                        } else {
                            Toast.makeText(Audio162614.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(Audio162614.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            }
            else {
                Toast.makeText(Audio162614.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio162614.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(setType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves our current index, hands the whole list to the service and sends a play intent with
     * the index; the row's item comes from the adapter, and nothing happens without an item or a
     * service.
     */
    private void playTrack(int whichIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(whichIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = adapter.getItem(whichIndex);
        }
        if(item != null && audioService != null) {

            // hand the whole playlist to the service so PREV/NEXT work
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            // we start it ourselves, so suppress the service auto-start
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", whichIndex);
            startService(serviceIntent);

            // Clearing the cached title view makes the next updateSeekBar read the service's
            // now-playing text again, since it sets the title only while this view is null.
            trackTitleView = null;

            // if the service wasn't bound, bind it so we can get current track name and position
            if (!serviceBound) {
                // The same play intent is used for binding, so the connection callback will
                // refresh the controls once the service is attached.
                serviceStarting = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;

        switch(ringtoneType) {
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
     * The text is also kept in statusText so it survives recreation and can be compared with the
     * "no track" string.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void startPlaylistExpand() {
        // the application context keeps the service independent of this activity
        Intent serviceIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162614.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio162614_PlaylistManager.class);

        // The descriptor carries the playlist id, the saved shuffle and repeat modes and this
        // class name.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio162614/playlist_593566_417767_162614";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        // The descriptor is registered with the manager before the intent is sent, so the service
        // finds it when the expand request arrives.
        Audio162614_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio162614_track_files);
        serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio162614_track_titles);
        serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio162614_track_descriptions);
        serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio162614_track_types);
        serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162614_playlist.json");
        serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshSpinner();
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then scrolls to the saved
     * position and runs a pending refresh.
     */
    private void refreshList() {
        if(recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // only create a new adapter if one doesn't already exist
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio162614
                ));
            } else {
                // otherwise update its datasource
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // restore the scroll position if we have one
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // The index saved by savePlaylistState, or 0 on first run.
                int listIndex = settings.getInt(LIST_INDEX, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // a refresh was requested before the playlist was ready, so start it now
            if (refreshPending && playlist != null && audioService != null) {
                // isNewList is true when the service already holds the same playlist. Track 0
                // starts when the service is stopped, or when it is paused on a different
                // list. Once inside, the flag is cleared whether or not a track starts.
                boolean isNewList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isNewList)) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Reads the saved repeat mode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(settings != null) {
            // valueOf throws IllegalArgumentException for a stored name that is no longer a
            // constant of the enum.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        // The chain through the playlist, then the service, then OFF runs only when the
        // preferences object was null.
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default and last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(settings != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(playlistMode == null) {
            if(playlist != null) {
                playlistMode = playlist.shuffleMode;
            }
            else if(audioService != null) {
                playlistMode = audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Writes the first completely visible row, or 0, and, when a playlist exists, its playback
     * state and current index, to the activity's own preferences; nothing is saved without a
     * layout manager.
     */
    private void savePlaylistState() {
        if(layoutManager != null) {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(scrollPosition == -1) {
                // nothing was completely visible so use the first one instead
                scrollPosition = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null) {
                    editor.putInt(LIST_INDEX, scrollPosition);

                    if(playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both service and playlist exist and our list matches the service's list; most
     * playback controls and broadcasts depend on this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean sameList = false;
        if(audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(playlist.matches(servicePlaylist)) {
                sameList = true;
            }
        }
        return sameList;
    }

    /**
     * Before Android M no permission is needed, so it returns true.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!Settings.System.canWrite(this)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Phone type NONE means no telephony; a missing TelephonyManager is treated as having one.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if(manager == null) {
            // couldn't get it, so just let it try
            hasTelephony = true;
        }
        else if(manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }

        return hasTelephony;
    }

    /**
     * Expanding the refresh item's action view shows the spinner; without the item the request
     * waits in progressPending.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            // show it once the menu item exists
            progressPending = true;
        }
    }

    /**
     * The pending request is dropped even when no menu item exists yet.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * The view is fetched again on each call, so a bar cleared in onStop comes back here.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            // The bar is disabled, and the play and pause buttons are left untouched, unless the
            // service plays our list.
            if(audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached, which
                    // is the case after playTrack or onStop.
                    if(trackTitleView == null) {
                        String trackName = audioService.getNowPlayingText();
                        setTrackTitle(trackName);
                    }

                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if(totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-per-second updater, which keeps going only while the service
                    // plays.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call; a drag seeks only while our
                // list plays, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener
                        (new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                                if (fromTouch) {
                                    if (audioService != null) {

                                        // only seek in the track if it's our playlist that's playing
                                        if (isPlayingCurrentPlaylist()) {
                                            audioService.seekTo(progress);
                                        }

                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }
                        });

                // Runs only on the enabled path, with the service's current playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The manager saves whatever is registered as its current playlist, so this list is registered
     * before the save intent is sent; the PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162614.PlaylistManager.action.SAVE", null, this, Audio162614_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio162614_playlist.json");
        Audio162614_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Negative positions are ignored; any other one plays that track.
     */
    @Override
    public final void onItemClick(int position) {
        if(position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry stores the row position as its item id and the action as its group id, which
     * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An
     * invalid position adds nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices that report telephony.
            if(ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio162614_activity_title);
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

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return sMenuHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the write settings screen
        if(requestCode == 50) {
            // After the settings screen, a still-missing permission drops the pending request;
            // otherwise the storage step runs with the saved code and track index, which may
            // prompt again or set the sound at once.
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStorageAndSetRingtone(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            int whichView = view.getId();

            // The play button needs a connected service; it hands over our list and starts at our
            // current index, or 0 without a list, with player type 0.
            if (whichView == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // start the playlist from wherever the user currently is in the playlist
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (whichView == R.id.pause) {
                if(audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (whichView == R.id.stop) {
                if(audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (whichView == R.id.prev) {
                // While the service plays our list it moves tracks itself; otherwise only our
                // current index moves and the list is redrawn, without starting playback.
                if(isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else {
                    if(playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio162614.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (whichView == R.id.next) {
                if(isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else {
                    if(playlist != null) {
                        // A manual advance on our own list, used while the service is not playing
                        // it.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio162614.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (whichView == R.id.indicator_shuffle) {

                // sequential - clicking turns on shuffle
                // shuffle - clicking turns it off

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (whichView == R.id.indicator_repeat) {

                // off - clicking turns on single-track repeat
                // one-track - clicking turns on multi-track repeat
                // all-tracks - clicking stops repeating everything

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

    /**
     * Groups 1 to 3 go through the write-settings check, then the storage check. Any group here
     * consumes the item even when its feature flag is off, and unknown groups or id -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        // the item id holds the track index, the group id the action
        int trackIndex = item.getItemId();
        if(trackIndex != -1) {
            final Audio162614 activity = this;
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        if (!canWriteSettings()) {
                            requestSettingsAndSetRingtone(1, trackIndex);
                        }
                        else {
                            requestStorageAndSetRingtone(1, trackIndex);
                        }
                    }

                    result = true;
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (!canWriteSettings()) {
                            requestSettingsAndSetRingtone(2, trackIndex);
                        }
                        else {
                            requestStorageAndSetRingtone(2, trackIndex);
                        }
                    }

                    result = true;
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (!canWriteSettings()) {
                            requestSettingsAndSetRingtone(3, trackIndex);
                        }
                        else {
                            requestStorageAndSetRingtone(3, trackIndex);
                        }
                    }

                    result = true;
                    break;


                case 4:
                    // Shares text built from the chosen row, not from the track that is playing.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {

                            AudioItem audioItem = null;
                            audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                String nowPlayingCredits = buildNowPlayingText(audioItem);

                                // buildNowPlayingText gives an empty string when the item has nothing
                                // to show, and this fallback then applies.
                                if (nowPlayingCredits.length() == 0) {
                                    nowPlayingCredits = getString(R.string.listening_to, ThemeHelper.getThemeName(activity, themeIndex));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingCredits);
                            } else {
                                Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(activity, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                    break;

                // Starts the info flow: the progress dialog's onPrepareDialog reads
                // pendingTrackInfoItem and launches the fetch.
                case 6:
                    result = true;

                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);

                        if(audioItem != null) {
                            audioItem.type.isLiveStream();

                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                    break;

                case 11:
                    // download and play
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);

                        // Only remote, non-live items are downloaded; with a bound cache service
                        // the call is direct, otherwise an intent carries the url and the
                        // auto-play choice.
                        if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if(cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            }
                            else {
                                // the intent starts the cache service if needed
                                Intent serviceIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);

                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    result = true;
                    break;

                case 12:
                    // download only
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);

                        if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if(cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            }
                            else {
                                // the intent starts the cache service if needed
                                Intent serviceIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);

                                startService(serviceIntent);
                            }
                        }
                    }

                    result = true;
                    break;


                case 13:
                    // cancel download
                    if (playlist != null && cacheService != null) {
                        // Cancelling needs a bound cache service; without one the item is consumed
                        // with no effect.
                        AudioItem cancelItem = playlist.getItem(trackIndex);
                        if(cancelItem != null) {
                            cacheService.cancelDownload(cancelItem.url);
                        }
                    }
                    result = true;
                    break;

                // Groups 14 and 15 both play the chosen track.
                case 14:
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();

                    result = true;
                    break;

                case 15:
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();

                    result = true;
                    break;

                case 16:
                    // pause - if it's the current track
                    boolean isPlaying = false;
                    if(audioService != null) {
                        if(playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if(playlist.matches(servicePlaylist)) {
                                // Pause and stop apply only while the service holds our playlist
                                // and the chosen row is the current track. Otherwise
                                // the item is consumed with no effect.
                                if (playlist.isCurrentIndex(trackIndex)) {
                                    isPlaying = true;
                                }
                            }
                        }
                    }

                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, activity, audioService.getClass());
                        startService(serviceIntent);
                    }

                    result = true;
                    break;

                case 17:
                    // stop - if it's the current track
                    isPlaying = false;
                    if(audioService != null) {
                        if(playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if(playlist.matches(servicePlaylist)) {
                                if (playlist.isCurrentIndex(trackIndex)) {
                                    isPlaying = true;
                                }
                            }
                        }
                    }

                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, activity, audioService.getClass());
                        startService(serviceIntent);
                    }

                    result = true;
                    break;

                case 18:
                    // reset the saved position of the track
                    if(audioService != null && playlist != null) {
                        // For the current track of our list playing in the service, playback jumps
                        // back to 0 and the cached progress is reset; for any other track only the
                        // cached progress is reset, which needs the cache service.
                        boolean dirty;
                        if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            dirty = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            dirty = true;
                        }
                        else {
                            dirty = false;
                        }

                        // The list is redrawn only when something was reset, so rows showing
                        // progress update.
                        if (dirty) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    result = true;
                    break;

                case 19:
                    // delete the cached file
                    if (playlist != null) {
                        // Deletion goes straight to a bound cache service, or through a DELETE
                        // intent that starts it.
                        AudioItem deleteItem = playlist.getItem(trackIndex);
                        if(deleteItem != null) {
                            if(cacheService != null) {
                                cacheService.deleteItem(deleteItem.url);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", deleteItem.url);
                                startService(serviceIntent);
                            }
                        }
                    }
                    result = true;
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Inflates the controls, wires listeners and the list, restores saved state, then either
     * builds the playlist or asks the manager for it; player binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio162614_activity_title);

        // inflate the player controls into the content
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // hook up the click handlers...
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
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

        // The layout must contain this RecyclerView, since it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only when unset, so a value already present is kept.
        if(themeIndex == -1) {
            themeIndex = ThemeHelper.getThemeId(this);
        }

        boolean showingMetadata = false;
        // Restores every key onSaveInstanceState writes; missing keys give false, null, or -1 for
        // the pending fields.
        if(savedInstanceState != null) {
            boolean showing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showing;
            lastHtml = savedInstanceState.getString("LastBad7Html");

            // A fetch that was waiting when the activity was destroyed counts as showing info,
            // which later forces a fresh load with max age 0.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackInfoItem != null) {
                showing = true;
            }

            showingMetadata = showing;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown right away, before the service reconnects.
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
        }

        // No refresh is pending at creation, whatever happened before.
        refreshPending = false;

        if (!Audio162614_PlaylistManager.isLoadingOrExpanding(this)) {
            // we don't have a playlist - determine whether we need to expand it or just load it
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio162614_track_types, R.array.Audio162614_track_files);
            // The manager is neither loading nor expanding. An expandable playlist is loaded from
            // the saved file, any other is built directly from the resource arrays. When the
            // manager is busy, expandability is recomputed only on a fresh start, since a recreated activity
            // restored it from the bundle.
            if (playlistExpandable) {
                needRefreshAction = true;

                // load the saved playlist unless it's older than a day
                // (1 day = 86,400,000 milliseconds); when track info was showing, always reload
                long maxCacheAgeMillis = 86400000;
                if(showingTrackInfo || showingMetadata) {
                    maxCacheAgeMillis = 0;
                }
                loadPlaylist(maxCacheAgeMillis);
            }
            else {
                // if not then we can create it here...
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio162614/playlist_593566_417767_162614";
                builder = builder.fromResources(this,
                        R.array.Audio162614_track_files,
                        R.array.Audio162614_track_titles,
                        R.array.Audio162614_track_descriptions,
                        R.array.Audio162614_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                builder.shuffleMode = savedShuffleMode;
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                builder.repeatMode = savedRepeatMode;
                builder.className = getClass().getName();

                // The saved shuffle and repeat modes are applied before the list is built.
                playlist = builder.build();

                // have the list render the playlist
                refreshList();
            }
        }
        else {
            // Only a fresh start recomputes expandability here; a recreated activity keeps the
            // values restored from the bundle.
            if (savedInstanceState == null) {
                 playlistExpandable = Playlist.isExpandable(this, R.array.Audio162614_track_types, R.array.Audio162614_track_files);
                 needRefreshAction = playlistExpandable;
            }

            // A running expansion keeps its spinner visible across recreation.
            if (Audio162614_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // volume buttons control the music stream in this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad view is placed in the content ad layout.
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            // The rotation is read once at creation.
            rotationValue = display.getRotation();
        }

        // -1 asks for the toolbar theme color; onToolbarSwatchReady may apply a swatch color
        // later.
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs: the track-info dialog and the indeterminate progress dialog
     * shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // The view is kept in a field because onPrepareDialog fills it each time the
                // dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO_ID:
                // Cancelling stops a running fetch and removes the dialog, so it is not shown
                // again for a fetch that will not finish.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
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

    /**
     * Shows share as an always-visible icon or removes it, keeps the refresh item only when
     * needed, and replays a waiting spinner request now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareIconEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressPending) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops the blinker, cancels any fetch and drops service and pending-item references so late
     * callbacks find nothing to use.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinker.stop();

        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int itemId = item.getItemId();
        // The scroll position is saved before expanding, so the list returns to the same row
        // afterwards.
        if(itemId == R.id.refresh) {

            // save current position
            savePlaylistState();

            // refresh the list
            startPlaylistExpand();

            getEventName();
            getActivityTitleForAnalytics();

            result = true;
        } else if(itemId == R.id.shuffle_mode_on) {
            // The shuffle items leave result false, so the superclass also sees them; no toast is
            // shown.
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if(itemId == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if(itemId == R.id.goto_current_track) {
            // This item always answers with the "no current track" message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else if(itemId == R.id.stop) {
            result = true;
            if(audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if(itemId == R.id.share) {
            // Uses the service's now-playing text, unless it equals the "no track" string, plus
            // the url of a remote current item.
            result = true;
            String nowPlayingCredits = "";
            if(audioService != null && audioService.hasTrack()) {
                String name = audioService.getNowPlayingText();
                if(name != null && name.length() > 0) {
                    if(!name.equals(getString(R.string.no_track))) {
                        nowPlayingCredits = getString(R.string.listening_to, name);
                    }
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if(currentItem != null && currentItem.isRemote()) {
                    if(nowPlayingCredits.length() > 0) {
                        nowPlayingCredits += " ";
                    }
                    nowPlayingCredits += currentItem.url;
                }
            }
            else if(playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a track in the service, the text comes from our list's current item
                // through buildNowPlayingText.
                nowPlayingCredits = buildNowPlayingText(playlist.getCurrentItem());
            }

            // Example: with nothing to credit, the shared text becomes the "listening to" string
            // filled with the theme name.
            if(nowPlayingCredits.length() == 0) {
                nowPlayingCredits = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingCredits);
            startActivity(intent);
        }

        // Items not handled here, or handled with result false, still reach the superclass.
        return (result || super.onOptionsItemSelected(item));
    }

    /**
     * The list position is stored on every pause so refreshList can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // save the scroll position
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Fills the info dialog from the stored fields, or, for the progress dialog, starts fetching
     * info for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id == DIALOG_TRACK_INFO_ID) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, rule and text appear only when its text is non-empty;
                // the same pattern repeats for album, year, stream and description.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the scroll position once the layout is done
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Scrolling is posted so it runs after layout, when the scroll view
                            // knows its content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == DIALOG_GETTING_TRACK_INFO_ID) {
            // With no pending item, for example after a cancel, the dialog is removed on the
            // handler.
            final AudioItem trackItem = pendingTrackInfoItem;
            if(trackItem != null) {
                if(trackItem.type.isLiveStream()) {
                    // A live stream is fetched only if its url differs from lastHtml; otherwise
                    // the info is shown at once without metadata.
                    if(hasNewHtml(trackItem.url)) {
                        pendingTrackInfoItem = trackItem;
                        MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                showTrackInfo(trackItem, metadata);
                            }
                        };
                        MetadataFetchTask streamTask = new MetadataFetchTask(listener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{trackItem.url});
                    }
                    else {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = trackItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // The file's tags are not shown: the dialog gets no stream metadata.
                            showTrackInfo(trackItem, TrackMetadata.empty());
                        }
                    };
                    // Asset tracks are opened as file descriptors for the asset task; other
                    // non-live tracks go to the remote task by url.
                    if(trackItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataTask = assetTask;
                        try {
                            String url = trackItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and url "a.mp3" open "audio/a.mp3"; with a
                            // null folder only "a.mp3" is opened.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            // On failure nothing is fetched, so the pending state is cleared and
                            // the progress dialog removed through the handler.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.url});
                    }
                }
            }
            else if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                });
            }
        }
    }

    /**
     * Checks the radio items that match the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if(submenu != null) {
                MenuItem modeItem = null;
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                if(playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeItem = submenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    modeItem = submenu.findItem(R.id.shuffle_mode_on);
                }
                if(modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int modeItemId = 0;
                switch (repeatMode) {
                    case OFF:
                        modeItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        modeItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem modeItem = submenu.findItem(modeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 set the sound for the stored track index only when the first result is granted;
     * other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Only expandable playlists act here: the ad refreshes, and the manager's status decides
     * between a new expansion and a load with a one-day limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio162614_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxCacheAgeMillis = 86400000;
                loadPlaylist(maxCacheAgeMillis);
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
     * Marks that a configuration change is being retained; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back; the dialog scroll offset is captured only while info
     * is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingRingtoneType", pendingRingtoneType);
    }

    /**
     * Reads the play mode, binds the player unless a binding is in place or pending, registers
     * each receiver that is not yet registered, and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // This bind uses the START action with player type 0, which does not ask the service to
        // play.
        if(!serviceBound && !serviceStarting) {
            // bind the service, just not playing anything...
            serviceStarting = true;

            Intent serviceIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // request notifications about the playback service
        if(audioServiceReceiver == null) {
            // Covers state, now-playing text, position, track-change and error broadcasts;
            // AudioServiceReceiver ignores all of them unless the service plays our list.
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            registerAppReceiver(audioServiceReceiver, filter);
        }

        // request notifications about setting ringtones
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            registerAppReceiver(setRingtoneReceiver, filter);
        }

        // request notifications about the playlist manager
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162614.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162614.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162614.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            registerAppReceiver(playlistManagerReceiver, filter);
        }

        // Brings the controls up to date with whatever the service reports, even before a new
        // connection arrives.
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable list, cancels the sync task, unbinds, unregisters
     * receivers, forgets cached views and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written out before the activity is hidden, unless a save or
        // an expansion is running, so onRestart or a new onCreate can load it.
        if(playlistExpandable && !Audio162614_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Binding counts as pending or done, so both flags are reset together and onStart can bind
        // again.
        if(serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes updateSeekBar fetch them again and re-read the title after a
        // restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * A background of -1 leaves the controls' color alone; the foreground color, which may also be
     * -1, goes through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if(backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent broadcast) {
            String action = broadcast.getAction();
            if(!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns manager broadcasts into playlist changes: a loaded or expanded list replaces the
     * playlist field, a failed load starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent broadcast) {
            String action = broadcast.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162614.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // only hand the playlist to the service if it isn't playing another one
                boolean shouldSync = true;
                // Decided before the playlist is replaced: syncing is allowed only when a service
                // exists and either has no list or holds one matching our previous list.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    shouldSync = false;
                }

                // The saved modes are read first and forced onto the loaded list, so it follows
                // the user's settings rather than what was stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio162614_PlaylistManager.getCurrentPlaylist();
                if(savedPlaylist != null) {
                    playlist = savedPlaylist;

                    // restore the user's settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track and state are carried into the new list before
                    // the adapter is redrawn.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back right away through the manager.
                    savePlaylist();

                    // When allowed, the service gets the new list again after the sync.
                    if(shouldSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // go directly to blinking if paused
                    if(audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // we were going to load it but it failed - expand it instead
                startPlaylistExpand();
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162614.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, minus the extra save; the spinner is hidden whether or not
                // a list came back.
                boolean shouldSync = true;
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    shouldSync = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio162614_PlaylistManager.getCurrentPlaylist();
                if(savedPlaylist != null) {
                    playlist = savedPlaylist;

                    // restore the user's settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(shouldSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshSpinner();
            }
            else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162614.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162614.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name goes through PlaylistStatus.valueOf; only ERROR_EXPANDING has an
                // effect.
                String statusString = broadcast.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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
        public void onReceive(Context ctx, Intent broadcast) {
        }
    }

    /**
     * Applies player broadcasts to the controls only while the service plays a list matching ours;
     * everything else is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent broadcast) {
            String action = broadcast.getAction();

            // if it came from a service playing a different playlist, ignore it
            if(isPlayingCurrentPlaylist()) {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = broadcast.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    broadcast.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    // The state name is turned back into the service's PlaybackState enum.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        // Preparing shows the new title, shows pause, stops blinking with the time
                        // visible and resets progress to "0:00".
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            break;

                        // Stopped resets the bar and time, shows play, stops blinking and clears
                        // the title unless it already reads "no track".
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // clear the status unless it already says there is no track
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;

                        // Playing refreshes everything through updateSeekBar, which also restarts
                        // the once-per-second updater.
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows play and starts the blinking time label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the rows so per-track state icons follow the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int seekPos = broadcast.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = broadcast.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    // Example: an empty or missing text becomes the "no track" string; a non-empty
                    // text while the service is stopped becomes "" unless the title already reads
                    // "no track".
                    if(nowPlayingText != null && nowPlayingText.length() != 0) {
                        // while stopped, clear the text unless it already says there is no track
                        if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    else {
                        nowPlayingText = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if(!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)
                        && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title; a missing message leaves it unchanged.
                    String errorMessage = broadcast.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");

                    if(errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // brings the cache states of the playlist items in line with the player
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be set before execute, because doInBackground reads the playlist and services
         * through it without a check.
         */
        Audio162614 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // These two settings decide whether downloaded flags survive and whether queued
                // items start downloading.
                boolean autoRemove = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    // When the service plays another list, an empty item stands in, and the
                    // isSamePlaylist checks below keep every row from being treated as current.
                    AudioItem playingItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int x = 0; x < playlistSize && !isCancelled(); x++) {
                        AudioItem item = activity.playlist.getItem(x);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.matches(playingItem);
                            if (activity.cacheService.contains(url)) {
                                // A downloaded flag is cleared unless caching is enabled and the
                                // file exists; with caching disabled every downloaded flag is
                                // cleared.
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // downloaded, but the file isn't there
                                if (cacheItem.downloaded && !(autoRemove && activity.isCachedFileAvailable(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                                // Queued items start downloading when auto-download is on and the
                                // item is remote and not live; otherwise PLAYING or STREAMING on a
                                // row that is not the current track becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrent)) {
                                    // no longer playing since it's not the current track
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track of our list takes STREAMING, PLAYING or PAUSED
                            // from the service; any other player state leaves it as it was.
                            if (isSamePlaylist && isCurrent) {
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
                    // clean up only
                    int playlistSize = activity.playlist.size();
                    // Without a service, only the downloaded flags are checked, by the same rule
                    // as above.
                    for (int x = 0; x < playlistSize && !isCancelled(); x++) {
                        AudioItem item = activity.playlist.getItem(x);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).downloaded
                                    && !(autoRemove && activity.isCachedFileAvailable(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The flag travels to onPostExecute as the task result.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object changed) {
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && (Boolean) changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
