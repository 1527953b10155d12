/*
 * Shows a fixed audio playlist with transport controls and keeps the screen in step with a bound
 * playback service and a separate playlist manager service. The playlist is either built directly
 * from resource arrays or, when it is expandable, requested from the manager service with LOAD or
 * EXPAND intents, whose replies arrive as broadcasts handled by PlaylistManagerReceiver. Playback
 * commands go to AudioService as intents built from action strings the service supplies. State,
 * position and now-playing text come back through AudioServiceReceiver, which only reacts while
 * the service holds a playlist matching this screen's. Shuffle and repeat choices live in shared
 * preferences and are copied onto both the local and the service's playlist. The service binding
 * and all three receivers are set up in onStart and released in onStop, so that pair of callbacks
 * must stay balanced.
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
 * Acts as the click listener for every transport button and as the adapter's row-click and
 * context-menu listener, so the view ids in onClick and the group ids in onContextItemSelected are
 * the points where those callbacks meet.
 */
public class Audio163052 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * These views are looked up lazily by setTrackTitle, setCurrentTime and setTotalTime when
	 * null; onStop and playTrackAt clear trackTitleView so the next use looks it up again.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

    /**
     * At most one of these two buttons is visible at a time; updatePlayPauseButtons flips them
     * together based on whether the service is playing this playlist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Holds the refresh item only while refreshNeeded kept it in the menu; showRefreshAction and
     * hideRefreshAction expand or collapse it, and when it is null the request is parked in
     * progressRequested instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * True whenever the playlist is expandable; onCreateOptionsMenu removes the refresh item when
     * this is false.
     */
    private boolean refreshNeeded;
    /**
     * Records a refresh-progress request made before the menu existed, so onCreateOptionsMenu can
     * replay it; it is also saved across recreation under IS_REFRESH_VISIBLE.
     */
    private boolean progressRequested;

    /**
     * Receives the playback service once bindService completes and reconciles this screen's
     * playlist with whatever the service is already holding.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            // The binder must be a ServiceBinder whose serviceReference yields the AudioService;
            // any other binder type makes this cast throw.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            // The seek bar stays disabled until a service is known and plays this playlist, so it
            // is refreshed as soon as the reference arrives.
            updateSeekBar();

            // Reconnecting to a service that is paused on this same playlist starts the blinking
            // time display, matching what a Paused broadcast would have done.
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if ( blinkTimer != null ) {
                    blinkTimer.start();
                }
            }

            // Both guards matter: the playlist may still be loading from the manager service, in
            // which case PlaylistManagerReceiver does this syncing later.
            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if ( playingPlaylist != null && playingPlaylist.size() != 0 ) {
                    // When the service's list matches this one, the activity switches to the
                    // service's own instance, so the current index and playback state shown in the
                    // rows are the ones the service advances.
                    if (playlist.matches(playingPlaylist)) {

                        // Adopt the instance the service is playing
                        playlist = playingPlaylist;

                        // Every hand-off to the service in this class writes the same pair:
                        // startIndex back to 0 and auto-play off.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                } else {
                    // No playlist is currently active.  Make this so
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Runs at most once per set flag: the first track is played as soon as both the
                // playlist and service exist, then the flag is cleared.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicators are redrawn from stored preferences on each connection because the
            // service's own modes may differ from what the buttons currently show.
            Playlist.ShuffleMode currentShuffleMode = loadShuffleMode();
            updateShuffleIndicator(currentShuffleMode);
            Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
            updateRepeatIndicator(currentRepeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            // Only the flag is cleared; onStart tests it together with serviceBindRequested to
            // decide whether to bind again.
            serviceBound = false;
        }
    };
    /**
     * Set by playerConnection and cleared in onDestroy; nearly every caller null-checks it because
     * clicks and broadcasts can arrive before the binding completes.
     */
    private AudioService audioService;
    /**
     * A code of 1, 2 or 3 means ringtone, notification or alarm is waiting on a permission, and
     * the argument is the playlist index; -1 in either means nothing is pending. Both survive
     * recreation through onSaveInstanceState.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * serviceBindRequested is set before bindService so a second onStart, arriving before
     * onServiceConnected, does not bind again; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Connection for the cache service; on connect it keeps the service reference and asks it to
     * load its attribute file, on disconnect it drops the flag and the cache handle.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheBound = true;

            // Load the list attributes the caching service depends on
            audioCacheService.requestLoad("Audio163052_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            // The service reference itself is kept; only the bound flag and playlistListener are
            // reset.
            cacheBound = false;

            playlistListener = null;
        }
    };
    /**
     * When this is null, the download and delete menu actions fall back to starting
     * AudioCacheService with an intent, while cancel is simply skipped.
     */
    private AudioCacheService audioCacheService;
    private CacheStateTask cacheStateTask;
    private boolean cacheBound;

    /**
     * The list shown in the rows; it is replaced by the service's instance on connect and by the
     * manager's playlist when a load or expansion finishes.
     */
    private Playlist playlist;
    private CacheHandle playlistListener;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Decided by Playlist.isExpandable from the track type and file arrays; it gates every
     * interaction with the playlist manager in onCreate, onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Cleared in onCreate; refreshPlaylistView and onServiceConnected test it to start the first
     * track once.
     */
    private boolean refreshPending;

    /**
     * Feature switches, all on by default; each one controls both the matching context-menu entry
     * and the handling in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * shareEnabled governs the per-track share entry, shareMenuEnabled the options-menu share
     * item.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * A single Toast reused by showToast, so quick successive mode changes replace the text
     * instead of queuing messages.
     */
    private Toast toast = null;

    /**
     * Starting values only; applyThemeColors overwrites both from the toolbar theme or a swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int toolbarColor;

    private static boolean resumeAllowed = true;

    /**
     * -1 means not yet read; onCreate fills it from ThemeHelper.getThemeId and the share actions
     * pass it to ThemeHelper.getThemeName for their fallback text.
     */
    int accentColor = -1;

    /**
     * Created while the activity is constructed, so it posts to the main thread; the metadata
     * callbacks use it to touch dialogs and fields from there.
     */
    private final Handler handler = new Handler();

    /**
     * True while the track-info dialog (id 2) is up; it is saved with the instance state and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * URL of the last live stream whose info was shown without metadata; isNewHtml compares
     * against it so the same stream is not fetched again. Volatile because it is written from a
     * posted runnable and read while preparing dialogs.
     */
    volatile String lastShownUrl;
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched; it is saved as a Parcelable so a recreated activity
     * can resume showing the progress dialog.
     */
    AudioItem pendingTrackInfoItem;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    int trackInfoScrollY;
    String trackInfoShoutcast;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached for the "material" style.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Mirrors the text last passed to setTrackTitle, so it can be saved and restored and compared
     * with the no_track string.
     */
    private String statusText;

    /**
     * Display rotation captured in onCreate.
     */
    private int screenRotation = -1;


    // For saved instance state
    private static final String LIST_INDEX_KEY     = "listIndex";
    /**
     * These three keys are written to getPreferences by savePlaylistState, and LIST_INDEX_KEY is
     * read back in refreshPlaylistView to restore the scroll position.
     */
    private static final String PLAYER_STATE_KEY   = "playerState";
    private static final String CURRENT_TRACK_KEY  = "currentTrack";

    /**
     * The remaining keys are used with the instance-state Bundle in onSaveInstanceState and
     * onCreate.
     */
    private static final String TRACK_INFO_DIALOG  = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML     = "LastBad7Html";

    private static final String TRACK_INFO_TITLE       = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM       = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST      = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR        = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST   = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y    = "TrackInfoScrollY";

    /**
     * Stores progressRequested.
     */
    private static final String IS_REFRESH_VISIBLE      = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION     = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT             = "StatusText";

    /**
     * Evaluates to "audio_event".
     */
    private static String eventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Builds the share text. Example: title "T", album "A", year "Y", no artist gives "T (A, Y)",
     * followed by " " and the URL when the item's URL can be shared. With no title the URL alone
     * is used, even when it cannot be shared. A null item gives "". A non-empty result is wrapped
     * in the listening_to string.
     */
    private String formatTrackLabel(AudioItem audioItem) {

        // Starts empty, so a null item yields an empty string and therefore an empty result.
        String trackTitle = "";
        if(audioItem != null) {
            // A title that is null or empty takes the else branch below and falls back to the URL.
            trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Present fields are joined with ", " in album, artist, year order; for example
                // artist "B" and year "Y" with no album gives "T (B, Y)".
                if ( hasAlbum || hasArtist || hasYear ) {

                    trackTitle += " (";

                    if (hasAlbum) {

                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            trackTitle += artist;
                            if (hasYear) {
                                trackTitle += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                trackTitle += year;
                            }
                        }
                    }
                    trackTitle += ")";
                }

                // Only items reporting isRemote get their URL appended after a space.
                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.url;
                }
            } else {
                // With no title the URL stands alone; with neither title nor URL the result is
                // empty and the caller substitutes its own text.
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    trackTitle = audioItem.url;
                } else {
                    trackTitle = "";
                }
            }
        }

        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Records the pending request first because both the rationale dialog and
     * onRequestPermissionsResult read the stored values instead of the parameters. The request
     * code given to requestPermissions is the same 1, 2 or 3 type code, so
     * onRequestPermissionsResult can switch on it.
     */
    private void requestStoragePermission(int requestCode, int requestArg) {

        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = requestArg;

        // WRITE_EXTERNAL_STORAGE is needed before the ringtone service is started.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // shouldShowRequestPermissionRationale is true after an earlier denial; in that case
            // the user sees an explanation and the system request only follows a tap on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain first, then request the permission if the user agrees.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK requests the permission with the stored code; Cancel and any
                            // other button clear the pending request.
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:{
                                    ActivityCompat.requestPermissions(Audio163052.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:{
                                    // Didn't get permission.  Reset.
                                    pendingRequestCode = -1;
                                    pendingRequestArg  = -1;
                                    break;
                                }
                            }
                        }
                    },new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Didn't get permission.  Reset.
                            pendingRequestCode = -1;
                            pendingRequestArg  = -1;
                        }
                    });
            } else {

                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

            }
        } else {

            // Permission has already been granted.
            switch (requestCode){
                // Already granted: codes 1, 2 and 3 map to the ringtone, notification and alarm
                // types, and the stored index is applied straight away.
                case 1 :{
                    setAsRingtone(requestArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2 :{
                    setAsRingtone(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3 :{
                    setAsRingtone(requestArg, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Cleared after acting so a later onActivityResult does not repeat the same request.
            pendingRequestCode = -1;
            pendingRequestArg  = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON file; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver. Callers pass 86,400,000
     * ms (60 * 60 * 24 * 1000, one day) or 0 as the maximum age.
     */
    private void startPlaylistLoad(long maxAge) {

        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163052.PlaylistManager.action.LOAD",
                null, Audio163052.this, Audio163052_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio163052_playlist.json");
        // The age limit is sent in milliseconds as a long.
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        Audio163052.this.startService(intent);
    }

    /**
     * Row taps start playback of that row through playTrackAt.
     */
    @Override
    public void onItemClick(int position) {

        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Encodes the action in the group id and the playlist position in the item id, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {

	    // Positions outside the playlist produce no entries, so the menu stays empty.
	    if (playlist != null && playlist.isValidIndex(position)) {

	        AudioItem audioItem = playlist.getItem(position);
	        if (audioItem != null) {

				// Track info is offered only when the row has an item; otherwise a generic header
				// is used.
				menu.setHeaderTitle(audioItem.title);
		        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	        } else {

				menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }

            // The ringtone entry additionally needs telephony, since setAsRingtone refuses
            // TYPE_RINGTONE without it.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

	        if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
		}
    }

    /**
     * Dispatches on the clicked view's id; play, pause and stop do nothing until the service is
     * bound.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {

            int viewId = view.getId();
            // Play hands the whole playlist to the service and asks it to start at the playlist's
            // current index, or 0 when there is no playlist.
            if (viewId == R.id.play) {

                if (Audio163052.this.audioService != null) {

                    int startPosition = 0;
                    Intent intent;

                    Audio163052.this.audioService.setPlaylist(Audio163052.this.playlist);
                    Audio163052.this.audioService.startIndex = 0;
                    intent = new Intent(Audio163052.this.audioService.getPlayAction(), null,
                            Audio163052.this, audioService.getClass());
                    startPosition = Audio163052.this.playlist != null ? Audio163052.this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
                            startPosition);
                    // The player type sent is always 0.
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE",
                            0);

                    Audio163052.this.startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {

                if (Audio163052.this.audioService != null) {
                    startService(new Intent(Audio163052.this.audioService.getPauseAction(), null,
                            Audio163052.this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {

                if (Audio163052.this.audioService != null) {
                    startService(new Intent(Audio163052.this.audioService.getStopAction(), null,
                            Audio163052.this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {

                // When the service plays this list it moves the track; otherwise only the local
                // current index moves and the rows are redrawn, so the selection changes without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(Audio163052.this.audioService.getPreviousAction(), null,
                            Audio163052.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio163052.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {

                // Same split as prev: service command when playing this list, otherwise a manual
                // local advance.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(Audio163052.this.audioService.getNextAction(), null,
                            Audio163052.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Neither a matching service nor a local playlist: the user is told there is
                    // no playlist.
                    Toast.makeText(Audio163052.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {

                // The toggle reads the stored preference, not the playlist field, so the button
                // follows what was last saved.
                Playlist.ShuffleMode mode = Audio163052.this.loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; from ONE_TRACK one tap
                // selects ALL_TRACKS with the repeating_all_songs toast.
                Playlist.RepeatMode mode = Audio163052.this.loadRepeatMode();
                switch (mode) {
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
     * The same click listener serves OK and Cancel and tells them apart by the which argument;
     * back or outside taps go to the cancel listener instead.
     */
    private void showPermissionDialog(String message,DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The item id carries the playlist position and the group id the action. Handled groups: 1 to
     * 3 ringtone types, 4 share, 6 track info, 11 and 12 download, 13 cancel download, 14 and 15
     * play, 16 pause, 17 stop, 18 rewind, 19 delete cached copy.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handledResult = false;

        // An id of -1 carries no position, so the item goes to the superclass.
        int itemPosition = item.getItemId();
        if (itemPosition != -1) {

            // Any handled group returns true even when its action was skipped because a feature
            // flag was off or no playlist existed.
            int groupId = item.getGroupId();
            switch (groupId) {

                // Ringtone, notification and alarm share one flow: write-settings permission
                // first, then storage permission, then setAsRingtone.
                case 1: {

                    if (ringtoneEnabled) {

                        // Without write-settings permission, requestWriteSettings opens the system
                        // screen; onActivityResult with code 50 then resumes into
                        // requestStoragePermission using the same stored code and index.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemPosition);
                        } else {
                            requestWriteSettings(1, itemPosition);
                        }
                    }
                    handledResult = true;

                    break;
                }

                case 2: {

                    if (notificationEnabled) {

                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemPosition);
                        } else {
                            requestWriteSettings(2, itemPosition);
                        }
                    }
                    handledResult = true;

                    break;
                }

                case 3: {

                    if (alarmEnabled) {

                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemPosition);
                        } else {
                            requestWriteSettings(3, itemPosition);
                        }
                    }
                    handledResult = true;

                    break;
                }

                // Share builds the text with formatTrackLabel; when no chooser is launched (no
                // item or no playlist) a toast explains why.
                case 4: {

                    if (shareEnabled) {

                        Intent intent = null;

                        if (playlist != null) {

                            AudioItem selectedItem = playlist.getItem(itemPosition);
                            if (selectedItem != null) {

                                String message = formatTrackLabel(selectedItem);
                                // An empty label falls back to listening_to filled with the theme
                                // name.
                                if (message.length() == 0) {
	                                message = getString(R.string.listening_to,
			                                ThemeHelper.getThemeName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {

                                Toast.makeText(Audio163052.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {

                            Toast.makeText(Audio163052.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        // The intent stays null on every error path, so nothing is started then.
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handledResult = true;

                    break;
                }

                // Groups 14 and 15 both play the selected row.
                case 14: {

                    playTrackAt(itemPosition);
                    eventName();
                    getActivityTitleForAnalytics();

                    handledResult = true;

                    break;
                }

                case 15: {

                    playTrackAt(itemPosition);
                    eventName();
                    getActivityTitleForAnalytics();

                    handledResult = true;

                    break;
                }

                // Pause acts only when the service plays a matching playlist and the selected row
                // is its current index; otherwise the item is still reported as handled.
                case 16: {

                    if (audioService != null && playlist != null) {
                        // matches is given the service playlist, which may be null.
                        boolean sameTrack = playlist.matches(audioService.getPlaylist());
                        if (sameTrack && playlist.isCurrentIndex(itemPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    Audio163052.this, audioService.getClass()));
                        }
                    }

                    handledResult = true;

                    break;
                }

                case 17: {

                    if (audioService != null && playlist != null) {
                        boolean sameTrack = playlist.matches(audioService.getPlaylist());
                        if (sameTrack && playlist.isCurrentIndex(itemPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                    Audio163052.this, audioService.getClass()));
                        }
                    }

                    handledResult = true;

                    break;
                }

                // Rewinds the selected track to position 0: the playing track is also seeked in
                // the service, while any other track only has its stored progress reset, which
                // requires the cache service.
                case 18: {

                    if (audioService != null && playlist != null) {
                        boolean changeSeekBar = false;
                        boolean sameTrack = playlist.matches(audioService.getPlaylist());
                        if (sameTrack && playlist.isCurrentIndex(itemPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // The seek applies to the service's current track, which the checks
                            // above tied to this row.
                            audioService.seekTo(0);

                            changeSeekBar = true;

                            // Saves the value for later
                            if ( audioCacheService != null ) {
                                audioCacheService.setProgress(playlist.getUri(itemPosition), 0);
                            }
                        } else if ( audioCacheService != null ) {
                            // Saves the value for later
                            audioCacheService.setProgress(playlist.getUri(itemPosition), 0);

                            changeSeekBar = true;
                        }
                        // Rows are redrawn only when a position was actually changed.
                        if (changeSeekBar) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handledResult = true;

                    break;
                }

                // Stores the item and shows the progress dialog; onPrepareDialog for id 3 starts
                // the actual fetch.
                case 6: {

                    if (playlist != null) {

                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (selectedItem != null) {

                            selectedItem.type.isLiveStream();
                            pendingTrackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }

                    handledResult = true;

                    break;
                }

                // Downloads only cacheable items that are not live streams. With the cache service
                // bound the call is direct; otherwise the service is started with a DOWNLOAD
                // intent.
                case 11: {

                    if (playlist != null) {

                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (   selectedItem   != null
                            && selectedItem.isCacheable() && ! selectedItem.type.isLiveStream() ) {

                            if ( audioCacheService != null ) {

                                // When from a context or item menu, set auto-play
                                audioCacheService.download(selectedItem.url, false, true);
                            } else {

                                // This fallback sets AUTOPLAY to true; group 12 differs only in
                                // passing false both here and in the direct call's last argument.
                                Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                        selectedItem.url);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    handledResult = true;

                    break;
                }

                case 12: {

                    if (playlist != null) {

                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (   selectedItem   != null
                            && selectedItem.isCacheable() && ! selectedItem.type.isLiveStream() ) {

                            if ( audioCacheService != null ) {

                                audioCacheService.download(selectedItem.url, false, false);
                            } else {

                                Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                        selectedItem.url);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }

                    handledResult = true;

                    break;
                }

                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13: {

                    if ( playlist != null && audioCacheService != null ) {

                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (selectedItem != null) {

                            audioCacheService.cancelDownload(selectedItem.url);
                        }
                    }

                    handledResult = true;

                    break;
                }

                // Deletes the cached copy, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19: {

                    if (playlist != null) {

                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (selectedItem != null) {

                            if ( audioCacheService != null ) {

                                audioCacheService.deleteItem(selectedItem.url);
                            } else {

                                Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI",
                                        selectedItem.url);
                                startService(intent);
                            }
                        }
                    }

                    handledResult = true;

                    break;
                }

                // Unknown groups go straight to the superclass, skipping the handledResult path.
                default:
                    return super.onContextItemSelected(item);
            }
        } else {

            handledResult = super.onContextItemSelected(item);
        }

        return handledResult;
    }

    /**
     * Translates playback broadcasts into control updates; every broadcast is ignored unless the
     * service's playlist matches this screen's, so broadcasts about another playlist leave these
     * controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {

                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; a missing or unknown
                    // name makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {

                        // Preparing shows the now-playing text, switches to the pause button,
                        // stops any blinking and resets the time display to 0:00.
                        case Preparing:

                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if ( blinkTimer    != null
                                && currentTimeView != null ) {

                                blinkTimer.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // The seek bar is looked up again here because onStop clears the cached
                        // reference.
                        case Stopped:

                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if ( blinkTimer    != null
                                && currentTimeView != null ) {

                                blinkTimer.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked only when it shows something other than the
                            // no_track text, so a "no track" message stays visible.
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing refreshes duration and position and restarts the periodic
                        // progress updates through updateSeekBar.
                        case Playing:

                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if ( blinkTimer    != null
                                && currentTimeView != null ) {

                                blinkTimer.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;

                        // Paused shows the play button and starts blinking the current time; the
                        // other states stop the blinking and leave the time visible.
                        case Paused:

                            updatePlayPauseButtons(false);

                            if ( blinkTimer != null ) {
                                blinkTimer.start();
                            }

                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so the playing-row marker follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {

                    // The extra holds the position in the same units as getPosition, used both for
                    // the bar and the formatted label; 0 when absent.
                    if (seekBar != null) {

                        int seekPosition = intent
                                .getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String newPlayingText = intent
                            .getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes the no_track string. A non-empty text arriving while
                    // the service is stopped is blanked unless the title already shows no_track;
                    // for example a stopped service with the title "Listening to X" ends with an
                    // empty title.
                    if (newPlayingText == null || newPlayingText.length() == 0) {
                        newPlayingText = getString(R.string.no_track);
                    } else {
                        if ( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped ) {
                            if ( statusText != null && ! statusText.equals(getString(R.string.no_track)) ) {
                                newPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(newPlayingText);
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {

                    // Nothing to update on a track change.
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {

                    // Errors replace the title text; a broadcast without a message changes
                    // nothing.
                    String errorMessage = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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

            if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded playlist replaces the current
     * one, a missing saved file triggers an expansion, and an expansion error collapses the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            Playlist savedPlaylist;

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163052.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced: true when the service has no
                // playlist or its playlist matches the one being replaced.
                boolean playlistWasPlaying = audioService != null
                        && (   audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(playlist));

                // Modes are read from preferences and written onto the incoming playlist, so it
                // carries the user's stored choices instead of whatever modes it arrived with.
                final Playlist.RepeatMode originalRepeatMode = loadRepeatMode();
                final Playlist.ShuffleMode originalShuffleMode = loadShuffleMode();

                // The manager exposes its result through a static current playlist rather than
                // through the broadcast itself.
                savedPlaylist = Audio163052_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;

                    // Syncing first copies the service's current index onto the new list, so
                    // refreshPlaylistView then shows the right row.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

		            Playlist.ShuffleMode currentShuffleMode = loadShuffleMode();
		            updateShuffleIndicator(currentShuffleMode);
		            Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
		            updateRepeatIndicator(currentRepeatMode);

		            // The freshly loaded playlist is sent back for saving.
		            savePlaylistToFile();

                    // Points the service at the new instance when it was on the old list or had
                    // none.
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

		            updateSeekBar();

                    // Restores the blinking time when the service is paused on this playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
			            AudioService.PlaybackState state = audioService.getPlaybackState();
			            if (state == AudioService.PlaybackState.Paused) {
			                if ( blinkTimer != null ) {
                                blinkTimer.start();
			                }
			            }
		            }

                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Nothing was saved.  Do an expansion.
                startPlaylistExpand();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163052.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same replacement steps as the load case, except that nothing is saved from here,
                // since the expansion intent already asked the manager to save.
                boolean playlistWasPlaying = audioService != null
                        && (   audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(playlist));

                final Playlist.RepeatMode originalRepeatMode = loadRepeatMode();
                final Playlist.ShuffleMode originalShuffleMode = loadShuffleMode();

                savedPlaylist = Audio163052_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {

                    playlist = savedPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    Playlist.ShuffleMode currentShuffleMode = loadShuffleMode();
                    updateShuffleIndicator(currentShuffleMode);
                    Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                    updateRepeatIndicator(currentRepeatMode);

                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when no playlist came back, so the refresh progress is always
                // collapsed after an expansion reply.
                hideRefreshAction();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163052.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Nothing to do once the playlist is saved.
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163052.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only ERROR_EXPANDING has an effect; the status string must name a PlaylistStatus
                // constant or valueOf throws.
                String statusString = intent
                        .getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with the service's playback state off the
     * main thread, returning whether any record changed.
     */
    final class CacheStateTask extends AsyncTask {

        /**
         * Must be assigned before execute, since doInBackground reads it without a check.
         */
        Audio163052 activity;

        /**
         * Does nothing unless both the playlist and the cache service exist; the loops stop early
         * once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            boolean shouldRefresh = false;

            if ( activity.playlist != null
                && activity.audioCacheService != null ) {

	            // Both settings are read once per run.
	            boolean cachingEnabled = CacheSettings.isCacheEnabled();
	            boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    // Decides whether the service's current item refers to a row in this list at
                    // all.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int audioItemCount = activity.playlist.size();
                    // isCancelled is tested on every pass so onStop's cancel ends the loop
                    // promptly.
                    for (int i = 0; i < audioItemCount && !isCancelled(); i++) {

                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {

                            String itemUrl = listItem.url;

                            boolean isCurrentItem = listItem.matches(currentItem);

                            // Only items with an existing cache record are reconciled against
                            // disk.
                            if (activity.audioCacheService.contains(itemUrl)) {

                                CacheItem ci = activity.audioCacheService.getItem(itemUrl);
                                // A record marked downloaded is reset when caching is off or its
                                // file is missing; for example caching on but the file deleted
                                // makes isCacheFileAvailable false and the record is reset.
                                if (ci.downloaded
                                        && !(cachingEnabled && activity.isCacheFileAvailable(itemUrl))) {
                                    // The cached copy is gone or caching is off.
                                    activity.audioCacheService.setDownloaded(itemUrl, false);
                                    shouldRefresh = true;
                                }

	                            CacheItem.CacheState itemState = ci.state;
	                            // With auto-download on, queued cacheable non-live items start
	                            // downloading; otherwise a record left PLAYING or STREAMING is set
	                            // to STOPPED unless it is the service's current item in this list.
	                            if ( autoDownloadEnabled
                                    && itemState == CacheItem.CacheState.QUEUED) {
		                            if ( listItem.isCacheable() && ! listItem.type.isLiveStream() ) {
			                            activity.audioCacheService.download(listItem.url, false, false);
		                            }
                                } else if ( (itemState == CacheItem.CacheState.PLAYING
                                                || itemState == CacheItem.CacheState.STREAMING)
                                                && ( !isCurrentPlaylist || !isCurrentItem ) ) {
                                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    shouldRefresh = true;
                                }
                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED to
                            // match the service; a stopped current item is left unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                        shouldRefresh = true;
                                    } else {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                        shouldRefresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    shouldRefresh = true;
					            }
                            }
                        }
                    }
                } else {

                    // Without the playback service only the on-disk check is done.
                    final int audioItemCount = activity.playlist.size();
                    for (int i = 0; i < audioItemCount && !isCancelled(); i++) {

                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {

                            String itemUrl = listItem.url;
                            if (activity.audioCacheService.contains(itemUrl)
                                    && activity.audioCacheService.getItem(itemUrl).downloaded
                                    && !(cachingEnabled && activity.isCacheFileAvailable(itemUrl))) {
                                activity.audioCacheService.setDownloaded(itemUrl, false);
                                shouldRefresh = true;
                            }
                        }
                    }
                }
            }

            // The result is boxed for the untyped AsyncTask and unboxed again in onPostExecute.
            return new Boolean(shouldRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean refreshNeeded = (Boolean)result;

            // A cancelled task, or a run that changed nothing, leaves the rows alone.
            if ( ! isCancelled()
                && refreshNeeded
                && activity.recyclerView != null ) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Rebuilds the playlist from the four resource arrays through the playlist manager; the reply
     * arrives as PLAYLIST_EXPANDED or ERROR, and the refresh progress is shown until then.
     */
    private void startPlaylistExpand() {

        Intent expandIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163052.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio163052_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // onCreate sets the same id in its non-expandable branch.
        playlistExpander.id   = "Audio163052/playlist_593566_417767_163052";
        playlistExpander.source     = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode   = loadShuffleMode();
        playlistExpander.repeatMode      = loadRepeatMode();
        playlistExpander.className = getClass().getName();

        // The manager's static current playlist is set before the intent is sent.
        Audio163052_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio163052_track_files);
        expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio163052_track_titles);
        expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio163052_track_descriptions);
        expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio163052_track_types);
        expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio163052_playlist.json");
        // Asks the manager to save the expanded result, which is why the PLAYLIST_EXPANDED handler
        // does not save.
        expandIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        this.startService(expandIntent);

        showRefreshAction();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio163052_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {return false;}

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Delegates to the shared navigationHelper with the "material" style.
     */
    @Override
    protected boolean isParentReachable() { return navigationHelper.isReachable(this,"material"); }

    @Override
    public String[] getParentClassNamesArray() {return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in order: super setup, toolbar title, music controls from the stub, button
     * listeners, list, restored state, playlist source, volume stream, ads, rotation and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

	    super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio163052_activity_title);

    	// Inflate the audio controls.
    	ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if ( musicControls != null ) {

        	// With View.NO_ID the inflated layout keeps the id declared in its own root.
        	musicControls.setLayoutResource(R.layout.music_controls);
        	musicControls.setInflatedId(View.NO_ID);
        	View musicMain = musicControls.inflate();

            if ( musicMain == null ) {

                musicControls.setVisibility(View.GONE);
            }
        }
        // The buttons are cached here and reused by updatePlayPauseButtons.
        if ( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null ) {
            playButton.setOnClickListener(this);
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton, nextButton, shuffleButton, repeatButton;

        prevButton = (ImageButton)findViewById(R.id.prev);
        if ( prevButton != null ) {
            prevButton.setOnClickListener(this);
        }
        nextButton = (ImageButton)findViewById(R.id.next);
        if ( nextButton != null ) {
            nextButton.setOnClickListener(this);
        }

        shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if ( shuffleButton != null ) {
            shuffleButton.setOnClickListener(this);
        }
        repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if ( repeatButton != null ) {
            repeatButton.setOnClickListener(this);
        }

        // The list view must exist in the layout; later code calls it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // improves performance when items don't alter shape.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only fetched when not already set.
        if (accentColor == -1) {
            accentColor = ThemeHelper.getThemeId(this);
        }

        // Becomes true when restoring with the info dialog shown or a fetch pending; the playlist
        // load then uses a maximum age of 0 instead of one day.
        boolean pastStart = false;

        if ( savedInstanceState != null ) {

            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastShownUrl = savedInstanceState.getString(LAST_BAD7_HTML);

            pastStart = showingTrackInfo;
            pendingTrackInfoItem = savedInstanceState.getParcelable(TRACK_INFO_DIALOG);
            // The permission flow survives rotation because these are saved in
            // onSaveInstanceState.
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingRequestArg = savedInstanceState.getInt("PendingRequestArg", -1);
            if (pendingTrackInfoItem != null) {
                pastStart = true;
            }

            trackInfoTitle       = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum       = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist      = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear        = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast   = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The restored title is shown straight away so the text does not flash empty.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRequested = savedInstanceState.getBoolean(IS_REFRESH_VISIBLE);
            refreshNeeded     = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Cleared on each creation.
        refreshPending = false;

        // If the manager is already busy, no new request is sent; its broadcast will reach the
        // receiver registered in onStart.
        if ( ! Audio163052_PlaylistManager.isLoadingOrExpanding(this) ) {

            playlistExpandable = Playlist.isExpandable(this,R.array.Audio163052_track_types,
                    R.array.Audio163052_track_files);

            if ( playlistExpandable ) {

                // Load the saved playlist; on a fresh start it may be at most one day old.
                refreshNeeded = true;

                // For example a fresh start passes 86,400,000 ms, while a recreation with the info
                // dialog open passes 0.
                startPlaylistLoad((! showingTrackInfo) && (! pastStart) ? 60 * 60 * 24 * 1000 : 0);
            } else {

                // Build the playlist straight from the resources.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // Non-expandable lists are built synchronously from the resource arrays, so no
                // manager reply is awaited.
                playlistExpander.id = "Audio163052/playlist_593566_417767_163052";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio163052_track_files,
                        R.array.Audio163052_track_titles, R.array.Audio163052_track_descriptions,
                        R.array.Audio163052_track_types);
                playlistExpander.source          = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode        = loadShuffleMode();
                playlistExpander.repeatMode           = loadRepeatMode();
                playlistExpander.className      = getClass().getName();
                // The playlist is ready here, so the list is filled at once.
                playlist = playlistExpander.build();

                refreshPlaylistView();
            }
        } else {


            // On a fresh start during a manager operation, both flags are recomputed because there
            // was no saved state to restore them from.
            if ( savedInstanceState == null ) {

                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,R.array.Audio163052_track_types,
                        R.array.Audio163052_track_files);
            }

            // Only an expansion shows the refresh progress; a load does not.
            if (Audio163052_PlaylistManager.isExpanding(this)) {

                showRefreshAction();
            }
        }

	    // Hardware volume keys adjust the music stream while this screen is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(Audio163052.this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once here.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        if ( display != null ) {

            screenRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take its colors from the toolbar theme;
        // onToolbarSwatchReady may reapply them later.
        applyThemeColors(-1);
    }

    /**
     * Flags that the activity is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called on connect, on start, on state changes and after playTrackAt; it re-finds the seek
     * bar every time and enables it only while the service plays this playlist.
     */
    private void updateSeekBar() {

        // Always looked up again, because onStop clears the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ( seekBar != null ) {
            if ( audioService != null && isPlayingCurrentPlaylist() ) {
                seekBar.setEnabled(true);

                // Without a track the bar is reset to 0 and the time labels keep their text.
                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());
                    // The title is filled only when no view is cached, as after onStop or
                    // playTrackAt cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position or duration of -1 is shown as 0:00.
                    int timeMs = audioService.getPosition();
                    if ( timeMs != -1 ) {
                        seekBar.setProgress(timeMs);
                        setCurrentTime(TimeFormatter.format(timeMs));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int durationMs = audioService.getDuration();
                    if (durationMs != -1) {
                        setTotalTime(TimeFormatter.format(durationMs));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the one-second progressUpdater chain only while playing.
                    if (audioService.isPlaying()) {
                        // Update the seek bar periodically while playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. A drag seeks the service only when it
                // plays this list, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    /** Called when the user starts dragging the thumb  */
                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    /** Called when the user stops dragging the thumb */
                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                    }

                    /** Called when the user changes the position using the SeekBar */
                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        if (fromUser && Audio163052.this.audioService != null) {

                            if (isPlayingCurrentPlaylist()) {
                                Audio163052.this.audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                // Runs only inside the matching-service branch, so audioService is non-null here.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {

                // A missing or non-matching service leaves the bar disabled.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Sends the current playlist to the manager for saving; the reply arrives as PLAYLIST_SAVED.
     */
    private void savePlaylistToFile() {

        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163052.PlaylistManager.action.SAVE",
                null, this, Audio163052_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME",
                "Audio163052_playlist.json");

        Audio163052_PlaylistManager.setCurrentPlaylist(playlist);

        Audio163052.this.startService(intent);
    }

    /**
     * Creates the adapter the first time and afterwards only swaps in the new playlist, then
     * restores the scroll position saved by savePlaylistState.
     */
    private void refreshPlaylistView() {

        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Audio163052.this, Audio163052.this, Audio163052.this,
                        playlist, R.layout.audio_list_row_audio163052));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The first completely visible row from the last pause is used, with 0 when nothing
            // was saved.
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if ( sharedPrefs != null ) {
                int listIndexFromPrefs = sharedPrefs.getInt(LIST_INDEX_KEY, 0);
                if ( layoutManager != null ) {
                    layoutManager.scrollToPosition(listIndexFromPrefs);
                }
            }

            // Needs the playlist and the service together; the flag is cleared only when this
            // branch runs.
            if ( refreshPending && playlist != null && audioService != null ) {

                // Start playback at index 0 if the service is idle or paused on another list
                boolean freshList = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped() || (audioService.isPaused() && ! freshList))) {
                    playTrackAt(0);
                }

                refreshPending = false;
            }
        }
    }

	/**
	 * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF. A stored name that is
	 * not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode loadRepeatMode() {

		Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPrefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                MODE_PRIVATE);
        if ( sharedPrefs != null ) {

            String modeName = sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        // The fallbacks apply only when no preferences object was returned, in this order:
        // playlist, service, OFF.
        if ( repeatMode == null ) {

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
	 * Same as loadRepeatMode but for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {

		Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sharedPrefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                MODE_PRIVATE);
        if ( sharedPrefs != null ) {

            String modeName = sharedPrefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if ( shuffleMode == null ) {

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
     * SHUFFLE only recolors the current image; every other mode also resets the image and uses the
     * inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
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
     * Applies the shuffle mode to the local playlist, the service's playlist, the button, the
     * stored preference and, when a message is given, a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {

        // Turning shuffle on reorders the local list at once; turning it off only changes the
        // mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playingPlaylist;
        if (audioService != null) {
            playingPlaylist = audioService.getPlaylist();
        } else {
            playingPlaylist = null;
        }
        // The service's list is reshuffled only when its order differs from the local one or there
        // is no local list.
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
            // Don't shuffle the same list twice
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !playingPlaylist.hasSameOrder(playlist) : true)) {
                playingPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // commit writes synchronously, so loadShuffleMode reads the new value right away.
        SharedPreferences sharedPrefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefEditor = sharedPrefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", mode.name());
                prefEditor.commit();
            }
        }

        // Menu callers pass null, so choices from the options menu show no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK gets its own icon; OFF and ALL_TRACKS share an icon and differ in color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then the local playlist, the indicator and the stored
     * preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences sharedPrefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity",
                MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefEditor = sharedPrefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", mode.name());
                prefEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Carries the service's current position into newPlaylist and then makes it the service's
     * playlist. If the service holds a different list that does not match newPlaylist, it returns
     * without handing anything over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        // With no service nothing happens; the service picks the list up on connect instead.
        if (audioService != null && newPlaylist != null) {

            Playlist playingPlaylist = audioService.getPlaylist();
            // A service with no playlist simply receives the new one.
            if (playingPlaylist != null) {

                // Both callers pass the playlist field itself, so this compares the service's list
                // against newPlaylist.
                if (! playingPlaylist.equals(playlist)) {

                    // Only carry the position over when the service plays an equivalent list.
                    if (! playingPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service list's current index is trusted only when the item there is the
                    // service's current item.
                    int playingItemIndex = playingPlaylist.getCurrentIndex();
                    // For example, index 3 holding something other than the current item leads to
                    // a search in newPlaylist, first by item and then by URL; a hit at 5 makes 5
                    // the current index.
                    if ( playingItemIndex == -1
                        || ! AudioItem.areSame(playingPlaylist.getItem(playingItemIndex),
                            audioService.getCurrentItem()) ) {

                        // Look the current item up by itself, then by its URL
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playingItemIndex = newPlaylist.indexOf(currentItem);
                            if ( playingItemIndex == -1 ) {
                                playingItemIndex = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            playingItemIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's position unchanged.
                    if ( newPlaylist.isValidIndex(playingItemIndex) ) {
                        newPlaylist.setCurrentIndex(playingItemIndex);
                    }
                }

                // Copy the state from the playing instance
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The hand-off happens whether or not an index was copied.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and a file exists at the
     * path the cache service gives for it.
     */
    private boolean isCacheFileAvailable(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

	/**
	 * Stores the first completely visible row, or 0 when none is fully visible, plus the
	 * playlist's playback state and current index.
	 */
	private void savePlaylistState() {

        if (layoutManager != null) {
            // Returns -1 when no row is fully visible.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listIndex == -1 ) {
                listIndex = 0;
            }

            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if ( sharedPrefs != null ) {

                SharedPreferences.Editor prefEditor = sharedPrefs.edit();
                if ( prefEditor != null ) {

                    prefEditor.putInt(LIST_INDEX_KEY, listIndex);

	                // Without a playlist only the scroll index is written.
	                if (playlist != null) {
		                prefEditor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());

		                prefEditor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
	                }

                    prefEditor.commit();
                }
            }
        }
	}

    /**
     * Share prefers the service's now-playing text plus the URL of a remote current item, then the
     * local current item, then the theme-name fallback. Example: now playing "X" on a remote item
     * with URL U gives listening_to("X") followed by " U".
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handledResult = false;

        switch(item.getItemId()) {

            case R.id.share: {

                String message = "";

                if(audioService != null && audioService.hasTrack()) {

                    String trackTitle = audioService.getNowPlayingText();
                    // A now-playing text equal to no_track is not shared; only the URL may remain.
                    if ( trackTitle != null
                            && trackTitle.length() > 0
                            && ! trackTitle.equals(getString(R.string.no_track)) ) {

                        message = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if ( message.length() > 0 ) {
                            message += " ";
                        }
                        message += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no track and the local list has a current
                    // index.
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = formatTrackLabel(currentItem);
                }

                // An empty message at this point falls back to listening_to with the theme name.
                if (message.length() == 0) {

                    message = getString(R.string.listening_to,
	                    ThemeHelper.getThemeName(Audio163052.this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handledResult = true;

                break;
            }

            // This action only shows the no_current_track toast.
            case R.id.goto_current_track: {

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handledResult = true;

                break;
            }

            // The repeat choices need a playlist and are unhandled without one.
            case R.id.repeat_mode_off: {

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);

                    handledResult = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);

                    handledResult = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);

                    handledResult = true;
                }
                break;
            }

            // The shuffle choices leave handledResult false, so super.onOptionsItemSelected also
            // runs for them.
            case R.id.shuffle_mode_off: {

                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);

                break;
            }

            case R.id.shuffle_mode_on: {

                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        null);

                break;
            }

            // The scroll position is saved before expansion so refreshPlaylistView can restore it
            // afterwards.
            case R.id.refresh: {

                savePlaylistState();

                startPlaylistExpand();

                eventName();
                getActivityTitleForAnalytics();

                handledResult = true;

                break;
            }

            // Stop is reported as handled even without a service.
            case R.id.stop: {

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio163052.this, audioService.getClass()));
                }

                handledResult = true;

                break;
            }

            default:
                break;
        }

        // The superclass is consulted only for items not handled above.
        return handledResult || super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time the menu is shown, checking the submenu entries that match the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {


        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                MenuItem modeItem = shuffleMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if ( modeItem != null ) {
                    modeItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {
                // Unrecognised repeat modes check the "off" entry.
                Playlist.RepeatMode mode = loadRepeatMode();

                int itemId;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem modeItem = repeatMenu.findItem(itemId);
                if ( modeItem != null ) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items, and remembers the
     * refresh item for showRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is always shown as a toolbar action; otherwise it is removed.
        if (shareMenuEnabled) {

            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
	            }
            }
        } else {

            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists.
        if (refreshNeeded) {

            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a progress request made before the menu existed.
            if (progressRequested) {
                showRefreshAction();
            }
        } else {

            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Id 2 is the track-info dialog and id 3 the progress dialog shown while metadata is fetched;
     * other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch(id) {

            case 2: {

                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(Audio163052.this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Audio163052.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface i) {

                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            // Cancelling the progress dialog stops a running fetch.
            case 3: {

                ProgressDialog progressDialog = new ProgressDialog(Audio163052.this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Nothing happens when no fetch is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;
                            // Removing the managed dialog means it will not be restored on
                            // recreation and will be rebuilt on the next showDialog(3).
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {

                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Id 2 fills the info view from the trackInfo fields; id 3 starts the metadata fetch for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // Fields are filled only while showingTrackInfo is set and the view exists.
        if (id == 2) {

            if ( showingTrackInfo && trackInfoView != null ) {

                TextView tiTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tiTextView != null ) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tiTextView.setText(trackInfoTitle);
                    } else {
                        tiTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View tiHeaderLine;
                tiHeaderLine = trackInfoView.findViewById(R.id.artist_heading);

                View tiThinLine;
                tiThinLine   = trackInfoView.findViewById(R.id.artist_line);

                tiTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section has a heading, a thin line and a text; all three are shown
                // when the value is non-empty and set to GONE otherwise. Album, year, stream info
                // and description repeat this pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (tiHeaderLine != null) {
                        tiHeaderLine.setVisibility(View.VISIBLE);
                    }
                    if (tiThinLine != null) {
                        tiThinLine.setVisibility(View.VISIBLE);
                    }
                    if (tiTextView != null) {
                        tiTextView.setText(trackInfoArtist);
                        tiTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tiHeaderLine != null) {
                        tiHeaderLine.setVisibility(View.GONE);
                    }
                    if (tiThinLine != null) {
                        tiThinLine.setVisibility(View.GONE);
                    }
                    if (tiTextView != null) {
                        tiTextView.setVisibility(View.GONE);
                    }
                }

                tiHeaderLine = trackInfoView.findViewById(R.id.album_heading);
                tiThinLine   = trackInfoView.findViewById(R.id.album_line);
                tiTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (tiHeaderLine != null) {
                        tiHeaderLine.setVisibility(View.VISIBLE);
                    }
                    if (tiThinLine != null) {
                        tiThinLine.setVisibility(View.VISIBLE);
                    }
                    if (tiTextView != null) {
                        tiTextView.setText(trackInfoAlbum);
                        tiTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tiHeaderLine != null) {
                        tiHeaderLine.setVisibility(View.GONE);
                    }
                    if (tiThinLine != null) {
                        tiThinLine.setVisibility(View.GONE);
                    }
                    if (tiTextView != null) {
                        tiTextView.setVisibility(View.GONE);
                    }
                }

                tiHeaderLine = trackInfoView.findViewById(R.id.year_heading);
                tiThinLine   = trackInfoView.findViewById(R.id.year_line);
                tiTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (tiHeaderLine != null) {
                        tiHeaderLine.setVisibility(View.VISIBLE);
                    }
                    if (tiThinLine != null) {
                        tiThinLine.setVisibility(View.VISIBLE);
                    }
                    if (tiTextView != null) {
                        tiTextView.setText(trackInfoYear);
                        tiTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tiHeaderLine != null) {
                        tiHeaderLine.setVisibility(View.GONE);
                    }
                    if (tiThinLine != null) {
                        tiThinLine.setVisibility(View.GONE);
                    }
                    if (tiTextView != null) {
                        tiTextView.setVisibility(View.GONE);
                    }
                }

                tiHeaderLine = trackInfoView.findViewById(R.id.shoutcast_heading);
                tiThinLine   = trackInfoView.findViewById(R.id.shoutcast_line);
                tiTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (tiHeaderLine != null) {
                        tiHeaderLine.setVisibility(View.VISIBLE);
                    }
                    if (tiThinLine != null) {
                        tiThinLine.setVisibility(View.VISIBLE);
                    }
                    if (tiTextView != null) {
                        tiTextView.setText(trackInfoShoutcast);
                        tiTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tiHeaderLine != null) {
                        tiHeaderLine.setVisibility(View.GONE);
                    }
                    if (tiThinLine != null) {
                        tiThinLine.setVisibility(View.GONE);
                    }
                    if (tiTextView != null) {
                        tiTextView.setVisibility(View.GONE);
                    }
                }

                tiHeaderLine = trackInfoView.findViewById(R.id.description_heading);
                tiThinLine   = trackInfoView.findViewById(R.id.description_line);
                tiTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (tiHeaderLine != null) {
                        tiHeaderLine.setVisibility(View.VISIBLE);
                    }
                    if (tiThinLine != null) {
                        tiThinLine.setVisibility(View.VISIBLE);
                    }
                    if (tiTextView != null) {
                        tiTextView.setText(trackInfoDescription);
                        tiTextView.setVisibility(View.VISIBLE);

                        // The scroll view is looked up only when there is a description to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the restored offset is applied after the text is laid out;
                            // scrolling earlier would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (tiHeaderLine != null) {
                        tiHeaderLine.setVisibility(View.GONE);
                    }
                    if (tiThinLine != null) {
                        tiThinLine.setVisibility(View.GONE);
                    }
                    if (tiTextView != null) {
                        tiTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {

            // Copied into a final local because the callbacks below need it after the field is
            // cleared.
            final AudioItem trackInfoItem = pendingTrackInfoItem;
            if ( trackInfoItem != null ) {

                // Live streams use MetadataFetchTask, other items use asset or remote file
                // metadata.
                if (trackInfoItem.type.isLiveStream()) {

                    // A live stream is fetched only when its URL differs from lastShownUrl; the
                    // same stream shown before without metadata is shown again at once with empty
                    // metadata.
                    boolean newHtml = isNewHtml(trackInfoItem.url);
                    if (newHtml) {

                        pendingTrackInfoItem = trackInfoItem;
                        // showTrackInfo posts its work to the handler, so this callback may run on
                        // any thread.
                        MetadataFetchTask.DownloadListener metadataListener = new MetadataFetchTask.DownloadListener() {

                            @Override
                            public void onMetadataLoaded(TrackMetadata trackMetadata) {

                                showTrackInfo(trackInfoItem, trackMetadata);
                            }
                        };
                        MetadataFetchTask remoteMetadataTask = new MetadataFetchTask(metadataListener);
                        trackInfoTask = remoteMetadataTask;
                        remoteMetadataTask.execute(new String[]{trackInfoItem.url});
                    } else {

                        showTrackInfo(trackInfoItem, TrackMetadata.empty());
                    }
                } else {

                    // The listener clears the task and pending item, then posts the dialog switch
                    // to the main thread.
                    pendingTrackInfoItem = trackInfoItem;
                    TrackInfoListener assetMetadataReceiver
                            = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo localMetadata) {

                            // Cleared before posting so onSaveInstanceState stops saving the
                            // pending item once a result has arrived.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // The progress dialog is removed before the info dialog is
                                        // shown.
                                        removeDialog(3);

                                        trackInfoTitle       = trackInfoItem.title;
                                        trackInfoAlbum       = localMetadata != null ? localMetadata.album : "";
                                        trackInfoArtist      = localMetadata != null ? localMetadata.artist : "";
                                        trackInfoYear        = localMetadata != null ? localMetadata.year : "";
                                        trackInfoShoutcast   = "";
                                        trackInfoDescription = trackInfoItem.description;

                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened through the asset manager; everything else is fetched by
                    // URL.
                    if (trackInfoItem.isAsset()) {

                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(assetMetadataReceiver);
                        trackInfoTask = assetMetadataTask;

                        try {
                            String fileName = trackInfoItem.url;
                            // A non-empty playlist folder is prefixed; for example folder "audio"
                            // and URL "a.mp3" open "audio/a.mp3".
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && ! "".equals(folderName)) {
                                fileName = folderName + "/" + fileName;
                            }

                            AssetFileDescriptor fileDescriptor
                                    = Audio163052.this.getAssets().openFd(fileName);

                            assetMetadataTask.execute(new AssetFileDescriptor[]{fileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {

                        RemoteMetadataTask urlMetadataTask = new RemoteMetadataTask(assetMetadataReceiver);
                        trackInfoTask = urlMetadataTask;

                        urlMetadataTask.execute(new String[]{trackInfoItem.url});
                    }
                }
            } else {
                // No pending item means there is nothing to fetch, so the progress dialog is
                // removed in a posted runnable, after showDialog has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Binds the playback service once, registers the three receivers and refreshes the seek bar.
     */
    @Override
    protected void onStart() {

        super.onStart();

        // Re-read here so a change in preferences is picked up on return.
        playerType = PodcastPreferences.getPlayMode(this);

        // Skipped when already bound or a bind is still in flight.
        if ( ! serviceBound && ! serviceBindRequested ) {
            serviceBindRequested = true;
            Intent playerIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null,
                    Audio163052.this, AudioService.class);
            playerIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE",
                    0);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 ride along on the bind intent.
            Audio163052.this.bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each filter adds CATEGORY_DEFAULT to its actions.
        if (audioServiceReceiver == null) {
            IntentFilter playerStateFilter =
                    new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            playerStateFilter
                    .addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerStateFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            playerStateFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            playerStateFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            playerStateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                registerAppReceiver(audioServiceReceiver, playerStateFilter);
            }
        }

        // Receives the ringtone service's RINGTONE_SET and ERROR actions.
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter =
                    new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Covers every reply the playlist manager sends about this playlist.
        if (playlistManagerReceiver == null) {
            IntentFilter plReceiverFilter =
                    new IntentFilter(
                            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163052.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plReceiverFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plReceiverFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163052.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plReceiverFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plReceiverFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163052.PlaylistManager.broadcast.ERROR");
            plReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null ) {
                registerAppReceiver(playlistManagerReceiver, plReceiverFilter);
            }
        }

        // Refreshes the seek bar right away, before the service may be connected.
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves the playlist if allowed, cancels background work, stops blinking,
     * unbinds, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // Only expandable playlists are saved, and not while the manager is already saving or
        // expanding.
        if (playlistExpandable && ! Audio163052_PlaylistManager.isSavingOrExpanding(this)) {

            savePlaylistToFile();
        }

        // Cancelling makes CacheStateTask leave its loop and skip its row refresh.
        if ( cacheStateTask != null ) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Blinking may have left the time hidden, so it is made visible again.
        if ( blinkTimer != null ) {
            blinkTimer.stop();
            if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
        }

        // bindService registers the connection immediately, so unbinding is needed even when
        // onServiceConnected has not run yet.
        if (serviceBound || serviceBindRequested) {

            unbindService(playerConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }

        // Receivers are nulled after unregistering so the next onStart registers fresh ones.
        if ( audioServiceReceiver != null ) {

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

        // Cleared so that later calls look the views up again.
        trackTitleView = null;
        seekBar = null;

        // Leaves no refresh progress expanded while the screen is away.
        hideRefreshAction();
    }

    /**
     * Saves the track-info state, refresh flags, title and pending permission request for onCreate
     * to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {

        super.onSaveInstanceState(savedState);

        // Only written when a fetch is pending; onCreate reads a null otherwise.
        if (pendingTrackInfoItem != null) {
            savedState.putParcelable(TRACK_INFO_DIALOG, pendingTrackInfoItem);
        }

        savedState.putString(LAST_BAD7_HTML, lastShownUrl);
        savedState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // saved field is left out.
        if (    showingTrackInfo
             && trackInfoView != null ) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {

                trackInfoScrollY = scrollView.getScrollY();

                savedState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Keeps a pending progress request across recreation.
        savedState.putBoolean(IS_REFRESH_VISIBLE, progressRequested);
        savedState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        savedState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedState.putString(STATUS_TEXT, statusText);
        savedState.putInt("PendingRequestCode", pendingRequestCode);
        savedState.putInt("PendingRequestArg", pendingRequestArg);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {

        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {

        super.onResume();

    }

    /**
     * The list position is stored on every pause for refreshPlaylistView to restore.
     */
    @Override
    protected void onPause() {

        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * True for any non-null URL other than lastShownUrl; a null URL gives false, so such an item
     * shows its info without fetching.
     */
    private boolean isNewHtml(String newHtml) {

        return newHtml != null && ! newHtml.equals(lastShownUrl);
    }

    /**
     * Fills the track-info fields for a live stream from the fetched metadata, then swaps the
     * progress dialog for the info dialog on the main thread.
     */
    void showTrackInfo(final AudioItem trackInfo, final TrackMetadata trackMetadata) {

        // Clearing these first stops the fetch from being resumed after recreation.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {

            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3);

                    // Fields are separated by the platform line separator.
                    String lineSeparator = System.getProperty("line.separator");

                    // TrackMetadata.empty() is compared by identity; any other instance is treated
                    // as real metadata.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {

                        // getSongTitle must return non-null here because its length is read.
                        String trackMetadataTitle = trackMetadata.getSongTitle();
                        if ( trackMetadataTitle.length() > 0 ) {
                            trackInfoTitle = trackInfo.title + lineSeparator + lineSeparator + trackMetadataTitle;
                        } else {
                            trackInfoTitle = trackInfo.title;
                        }

                        // Stream details are shown as five lines: online or offline, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast   = (trackMetadata.online != 0
                                                ? getString(R.string.metadata_status_online)
                                                : getString(R.string.metadata_status_offline)) + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                            trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    } else {

                        trackInfoTitle       = trackInfo.title;
                        trackInfoShoutcast   = "";
                    }
                    // Artist, album and year are always cleared in this path.
                    trackInfoArtist      = "";
                    trackInfoAlbum       = "";
                    trackInfoYear        = "";

                    trackInfoDescription = trackInfo.description;

                    trackInfoScrollY = 0;

                    // Marks the dialog as shown before displaying it so prepare fills it.
                    showingTrackInfo = true;
                    showDialog(2);
                    // Recorded only when no metadata came back, so the next request for the same
                    // stream skips the fetch.
                    if (trackInfo.type.isLiveStream() && (trackMetadata == null || trackMetadata == TrackMetadata.empty())) {
                        lastShownUrl = trackInfo.url;
                    }
                }
            });
        }
    }

    /**
     * The parameter means "is playing"; the pause button is shown only when it is true and the
     * service plays this playlist. For example true with the service on another playlist still
     * shows play.
     */
    private void updatePlayPauseButtons(boolean visible) {

        // Both buttons are resolved lazily in case onCreate did not find them.
        boolean playing = visible && isPlayingCurrentPlaylist();

        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if ( pauseButton == null ) {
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
     * Checks only that the service's list matches this one, not the playback state, so a paused or
     * stopped service still counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API 23 the permission is granted at install, so the check is skipped.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(this));
        } else {
            return true;
        }
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no phone; a missing manager
     * counts as having one.
     */
    private boolean hasPhoneService() {
    	boolean hasPhone = true;
	    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	    if ( tm != null && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) ) {
		    hasPhone = false;
	    }
        return hasPhone;
    }

    /**
     * Stores the pending request and asks the user to allow changing system settings; the result
     * returns to onActivityResult with request code 50.
     */
    private void requestWriteSettings(final int requestCode, final int requestArg) {

        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = requestArg;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:{
                            // Opens the system write-settings screen for this app's package.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        // Cancel and other buttons clear the pending request, as does dismissing
                        // the dialog.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:{
                            // Didn't get permission.  Reset.
                            pendingRequestCode = -1;
                            pendingRequestArg  = -1;
                            break;
                        }
                    }
                }
            }
            ,new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Didn't get permission.  Reset.
                    pendingRequestCode = -1;
                    pendingRequestArg  = -1;
                }
            });
    }

    /**
     * Codes 1 to 3 are the type codes from requestStoragePermission; the playlist index comes from
     * pendingRequestArg because the result does not carry it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode){

            case 1 :{
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // Denied or empty results do nothing, since a cancelled request can return an
                    // empty array.
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2 :{
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3 :{
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Other request codes go to the superclass.
            default : {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared for every code, including ones passed to the superclass.
        pendingRequestCode = -1;
        pendingRequestArg  = -1;
    }

	/**
	 * With the menu item present its action view is expanded; otherwise the request is parked in
	 * progressRequested for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {

		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressRequested = false;
		} else {
			progressRequested = true;
		}
	}

	/**
	 * The flag is cleared whether or not the item exists, so a parked request is dropped too.
	 */
	private void hideRefreshAction() {

		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRequested = false;
	}

    /**
     * For expandable playlists it refreshes ads and re-requests the playlist according to the
     * manager's last status.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            // EXPANDED repeats the expansion, SAVED reloads with the one-day limit, and any other
            // status does nothing.
            PlaylistStatus status = Audio163052_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(60 * 60 * 24 * 1000);
            }
        }
    }

    /**
     * Turns a RingtoneManager type into its display label for error toasts; setAsRingtone only
     * receives the three types handled here.
     */
    private String ringtoneTypeName(int type) {

    	final String typeName;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
        	typeName = getString(R.string.ringtone);
        	break;
        case RingtoneManager.TYPE_NOTIFICATION:
        	typeName = getString(R.string.notification_sound);
        	break;
        case RingtoneManager.TYPE_ALARM:
        	typeName = getString(R.string.alarm_sound);
        	break;
        // Any other type is rejected with IllegalArgumentException.
        default:
        	throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Moves the local selection to the index and asks the service to play it, binding first when
     * not yet bound.
     */
    private void playTrackAt(int playlistIndex) {

        // The local index moves even when playback cannot start.
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }

        AudioItem listItem = null;
        // The row item comes from the adapter, so nothing plays before refreshPlaylistView has set
        // one up.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            listItem = adapter.getItem(playlistIndex);
        }

        // Without a service only the local index changes.
        if (listItem != null && audioService != null) {

            Intent intent;

            // The whole playlist is handed over before the play command so the index refers to
            // this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPlayAction(), null,
                    Audio163052.this, audioService.getClass());
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
                    playlistIndex);

            Audio163052.this.startService(intent);

            // Cleared so updateSeekBar refills the title for the new track.
            trackTitleView = null;
            // When unbound, the same play intent is used to bind; once connected,
            // onServiceConnected refreshes the seek bar.
            if (! serviceBound) {

                serviceBindRequested = true;
                Audio163052.this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {

                updateSeekBar();
            }
        }
    }

    /**
     * Reuses one Toast so a new message replaces the previous one; empty messages show nothing.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio163052.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Hands the item, the playlist folder and the type to SetRingtoneService, after checking
     * external storage, the playlist, the index and the item type.
     */
    private void setAsRingtone(int itemIndex, int previewType) {

        // Without mounted external storage the request fails with a toast naming the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {

                // Invalid indexes give a null item and the selected-item error.
                AudioItem selectedItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (selectedItem != null) {

                    // Live streams cannot become ringtones.
                    if (selectedItem.type.isLiveStream()) {

                        String ringtoneType = ringtoneTypeName(previewType);
                        Toast.makeText(Audio163052.this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneType), Toast.LENGTH_LONG)
                                .show();
                    } else {

	                    // The ringtone type also needs telephony; notification and alarm sounds do
	                    // not.
	                    if ( ! hasPhoneService() && previewType == RingtoneManager.TYPE_RINGTONE) {

                            Toast.makeText(Audio163052.this,
	                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	                    } else {

		                    // The service's reply arrives at SetRingtoneReceiver.
		                    Intent intent = new Intent(Audio163052.this, SetRingtoneService.class);
		                    intent.putExtra(
			                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM",
			                    selectedItem);
		                    intent.putExtra(
			                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER",
			                    playlist.folder);
		                    intent.putExtra(
			                    "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE",
			                    previewType);
		                    Audio163052.this.startService(intent);
	                    }
                    }
                } else {

                    Toast.makeText(Audio163052.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {

                Toast.makeText(Audio163052.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {

            String ringtoneType = ringtoneTypeName(previewType);
            Toast.makeText(Audio163052.this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneType),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String newTrackTitle) {

        statusText = newTrackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText(newTrackTitle);
        }
    }

    /**
     * Writes the current-time label, looking it up on first use.
     */
    private void setCurrentTime(String timeString) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if ( totalTimeView != null ) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Updates the seek bar and time once per second while the service reports playing; the chain
     * ends when playback stops or onStop clears the seek bar, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if ( Audio163052.this.audioService != null ) {
                if ( Audio163052.this.seekBar != null ) {

                    int currentPosition = Audio163052.this.audioService.getPosition();
                    // -1 means no position is available, and the label then shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // Rescheduled through the seek bar, so each update runs on the main thread.
                    if (Audio163052.this.audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Blinks the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips blinkVisible and alternates the current-time view between VISIBLE and
        // INVISIBLE; INVISIBLE keeps its space so the controls do not shift.
        @Override
        public void run() {

            if ( currentTimeView != null ) {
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
     * Starts false, so the first tick after a start hides the time.
     */
    private boolean blinkVisible = false;

    /**
     * An rgb of -1 takes the active color from the toolbar theme's primary color; any other value
     * is used directly. The inactive color is derived from it when a toolbar theme exists and
     * equals it otherwise.
     */
    private void applyThemeColors(int rgb) {

        int toolbarResId;

	    // When the theme attribute is missing (0), activeColor keeps its previous value.
	    if ( rgb == -1 ) {
		    toolbarResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		    if (toolbarResId != 0) {
			    activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarResId));
		    }
	    } else {
		    activeColor = rgb;
	    }

	    // Defaults to the active color; the next block overrides it when a toolbar theme is
	    // available.
	    inactiveColor = activeColor;

	    toolbarResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
	    if (toolbarResId != 0) {
		    inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarResId), activeColor);
	    }

        // Transport buttons, title and time labels get the active color.
        ImageView playImage = (ImageView) findViewById(R.id.play);
	    if (playImage != null)
		    playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

	    ImageView pauseImage = (ImageView) findViewById(R.id.pause);
	    if (pauseImage != null)
		    pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

	    TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
	    if (trackTitleTextView != null)
		    trackTitleTextView.setTextColor(activeColor);

	    TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
	    if (currentTimeTextView != null)
		    currentTimeTextView.setTextColor(activeColor);

	    ImageView prevImage = (ImageView) findViewById(R.id.prev);
	    if (prevImage != null)
		    prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

	    ImageView nextImage = (ImageView) findViewById(R.id.next);
	    if (nextImage != null)
		    nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

	    // Shuffle and repeat start with the inactive color; their update methods recolor them by
	    // mode.
	    ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
	    if (shuffleImage != null)
		    shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

	    ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
	    if (repeatImage != null)
		    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

	    TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
	    if (totalTimeTextView != null)
		    totalTimeTextView.setTextColor(activeColor);
	}

	/**
	 * A swatch color of -1 leaves the controls' background unchanged; the text color is always
	 * passed on to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int bodyTextColor) {

        if ( rgb != -1 ) {
            toolbarColor = rgb;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // A body text color of -1 makes applyThemeColors fall back to the toolbar theme.
        applyThemeColors(bodyTextColor);
    }

    /**
     * Request code 50 comes from the write-settings screen; the result code is not used and the
     * permission is checked directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50){
            if(canWriteSettings()){
                // Both parts of the stored request must be set before moving on to the storage
                // permission step.
                if(pendingRequestCode != -1 && pendingRequestArg != -1){
                    requestStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                // No permission to write settings
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
	    // Other request codes still reach the superclass.
	    super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancels any metadata fetch and drops the service reference after the superclass teardown.
     */
    @Override
    protected void onDestroy() {
	    super.onDestroy();

        if ( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // The binding itself was already released in onStop.
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }
}
