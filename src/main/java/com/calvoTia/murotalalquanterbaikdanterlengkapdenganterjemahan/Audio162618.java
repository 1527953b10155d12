/*
 * Shows one playlist of audio tracks as a list with transport controls, and drives a bound
 * AudioService to play it, seek in it, and change shuffle and repeat modes. onCreate builds the
 * views and either builds the playlist from resource arrays or asks Audio162618_PlaylistManager to
 * load or expand it. onStart binds the service and registers receivers for the service and
 * playlist-manager broadcasts, and onStop undoes both. The receivers copy each new playlist into
 * the shared playlist field and hand it to the service. The receivers for playback state only act
 * while the service plays this playlist. Per-track context actions show track info through
 * dialogs, cache or share a track, or set it as a ringtone, notification or alarm sound, passing
 * first through a write-settings step and then a storage-permission step.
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
import android.content.res.Resources;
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

public class Audio162618 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Theme id looked up in onCreate when still -1. The share actions pass it to
     * ThemeHelper.getThemeName to build fallback text when a track gives no label.
     */
    int theme_index = -1;

    /**
     * Request codes used both with requestPermissions and as keys that pick the sound type: 1
     * gives a ringtone, 2 a notification sound and 3 an alarm sound, in ensureStoragePermission
     * and in onRequestPermissionsResult alike.
     */
    private static final int PERM_READ_PHONE_STATE = 1;
    private static final int PERM_WRITE_EXTERNAL_STORAGE = 2;
    private static final int PERM_WRITE_SETTINGS = 3;

    /**
     * Request code of the system write-settings screen; onActivityResult uses it to resume the
     * pending sound request.
     */
    private static final int PERM_REQUEST_SAVE_SETTINGS = 50;

    /**
     * Ids for showDialog, which routes them to onCreateDialog once and to onPrepareDialog on every
     * show.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    /**
     * Context-menu group ids. onContextItemSelected switches on the group id, while the item id
     * carries the track position. The values must stay distinct because they are case labels in a
     * single switch.
     */
    private static final int TRACK_INFO_MENU = 6;
    private static final int RINGTONE_MENU = 1;
    private static final int NOTIFICATION_MENU = 2;
    private static final int ALARM_MENU = 3;
    private static final int SHARE_MENU = 4;
    private static final int CACHE_AND_PLAY_MENU = 11;
    private static final int CACHE_ONLY_MENU = 12;
    private static final int CANCEL_DOWNLOAD_MENU = 13;
    private static final int PLAY_MENU = 14;
    private static final int FULL_MENU = 15;
    private static final int PAUSE_MENU = 16;
    private static final int STOP_MENU = 17;
    private static final int RESET_MENU = 18;
    private static final int DELETE_MENU = 19;

    /**
     * File names handed to the playlist manager and to the cache service when they load and save.
     */
    private static final String PLAYLIST_FILENAME = "Audio162618_playlist.json";
    private static final String CACHE_FILENAME = "Audio162618_cache.dat";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS_WHEN_MENU_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_NOW_PLAYING_TEXT = "StatusText";

    /**
     * pendingRequestCode holds one of the PERM_ codes. pendingTrackIndex holds the playlist
     * position of the chosen track. Both are -1
     * when nothing is pending. Every path that finishes or abandons a request resets both, and
     * onActivityResult resumes only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Background colour from onToolbarSwatchReady, applied to the music controls bar.
     */
    private int toolbarColor;

    /**
     * Replaced in onStart with the value from PodcastPreferences.getPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and reused, so each new message replaces the text of the same
     * Toast instead of making another.
     */
    private Toast mToast = null;

    /**
     * Created in onCreate; refreshList scrolls it and savePlaybackPosition reads the first fully
     * visible row from it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up in onCreate. Several methods call getAdapter on it without a null check, so it
     * must exist in the layout.
     */
    protected RecyclerView recyclerView;

    /**
     * Inflated in onCreateDialog for the track-info dialog and kept so that onPrepareDialog and
     * onSaveInstanceState can reach its child views.
     */
    private View trackInfoView;

    /**
     * The metadata task that is running, if any. showTrackInfo clears it, and the progress
     * dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Track whose info is being fetched. It is set before showDialog(PROGRESS_DIALOG), read by
     * onPrepareDialog to start the fetch, and saved in the bundle so a recreated activity can
     * restore it.
     */
    AudioItem pendingTrackItem;

    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Title text for the track-info dialog. showTrackInfo fills it, the bundle carries it across
     * recreation, and an empty value shows track_has_no_title.
     */
    String trackInfoTitle;

    /**
     * Stream status lines for live streams; empty for files, which hides that section of the
     * dialog.
     */
    String trackInfoShoutcast;

    /**
     * showTrackInfo sets this and the album and year fields to "", so their dialog sections stay
     * hidden unless a restored bundle brings values back.
     */
    String trackInfoArtist;

    String trackInfoAlbum;

    String trackInfoYear;

    /**
     * Copied from the item's description; an empty value hides the description section of the
     * dialog.
     */
    String trackInfoDescription;

    /**
     * True from showTrackInfo until the dialog's OK button or a cancel. onSaveInstanceState only
     * captures the scroll position while it is set.
     */
    boolean showingTrackInfo;

    /**
     * URL of the last live stream whose metadata came back null or empty. isNewError compares
     * against it, so info for that same stream is then shown without fetching again.
     */
    volatile String lastErrorHtml;

    /**
     * Refresh item of the options menu; null until onCreateOptionsMenu runs, or when the menu has
     * no refresh item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when startRefreshSpinner runs before the menu exists; onCreateOptionsMenu then starts
     * the spinner.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps its refresh item; it is true for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources. It
     * controls the autosave in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * When true, refreshList or onServiceConnected, whichever runs first with both a playlist and
     * a service, plays track 0 and clears the flag.
     */
    private boolean pendingAutoPlay;
    /**
     * The playlist shown in the list. Load and expand broadcasts replace it, and
     * onServiceConnected replaces it with the service's own copy when they match.
     */
    private Playlist playlist;
    /**
     * Set when the service connects and cleared in onDestroy; most handlers test it for null
     * before using it.
     */
    private AudioService audioService;

    /**
     * Set only through cacheServiceConnection. Cache menu actions call it directly when set, and
     * otherwise send intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private StatusListener cacheListener;
    /**
     * Cancelled and dropped in onStop so a running scan stops at its next cancellation check.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Looked up again by updateSeekBar and cleared in onStop so the next start finds the current
     * view.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Colours used until applyThemeColors replaces them with values derived from the theme.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBindRequested is set before bindService, so onStart does not bind a second time
     * before the connection arrives; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared in
     * onPause.
     */
    private boolean configChanging;

    /**
     * Switches for the context-menu entries. onCreateContextMenu and onContextItemSelected both
     * check them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Which visibility the blink runnable applies next; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; showTrackInfo and the dialog code
     * use it to run view work there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * AsyncTask that syncs the playlist with the cache.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity; it must be set before execute, because doInBackground reads it without
         * a null check.
         */
        Audio162618 activity;

        /**
         * Reconciles cache records with the playlist off the main thread and returns TRUE when any
         * record was changed. With no audio service, it only checks downloaded files; with one, it
         * also fixes play states.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            AudioItem currentItem;
            // Set whenever a cache record is written, even when the new state equals the old, so
            // onPostExecute may refresh the list without need.
            boolean needsUpdate = false;
            // Without both a playlist and a cache service there is nothing to reconcile, and the
            // result is FALSE.
            if (activity.playlist != null && activity.cacheService != null) {
                // Flags for quick access.
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a service, play states can be checked against what the service is playing.
                // The else branch only checks downloaded files.
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Get the current item only if we know the audio service is playing the current playlist.
                    currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // isCancelled is tested on each pass, so a cancel from onStop ends the scan
                    // after the current item.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.url;
                        // With no playing playlist, currentItem is AudioItem.empty(), so isCurrent
                        // is meant to be false for every real item.
                        boolean isCurrent = item.matches(currentItem);
                        if (activity.cacheService.contains(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A record marked downloaded stays so only when caching is enabled and
                            // its file exists. With caching turned off, every downloaded record is
                            // reset, because exists is then false.
                            if (cacheItem.downloaded) {
                                // Do files exist?
                                boolean exists = keepDownloads && activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getFilePath(url)).exists();
                                if (!exists) {
                                    activity.cacheService.setDownloaded(url, false);
                                    needsUpdate = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading here when auto-download is on, unless
                            // they are not cacheable or are live streams. These items skip the
                            // stale check below.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    activity.cacheService.download(item.url, false, false);
                            } else {
                                // Check for stale play/stream states.
                                boolean isStale = (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !isCurrent);
                                if (isStale) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                        }
                        // The current item's record is brought in line with the service: STREAMING
                        // or PLAYING while it plays, PAUSED while paused, and left alone when
                        // stopped.
                        if (isPlayingPlaylist && isCurrent) {
                            // Initialize play/stream state for current item.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    needsUpdate = true;
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    needsUpdate = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                needsUpdate = true;
                            }
                        }
                    }
                } else {
                    // Same downloaded-file check as above, without play-state handling, because
                    // there is no service to compare against.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.url;
                        if (activity.cacheService.contains(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                // Do files exist?
                                boolean exists = keepDownloads && activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getFilePath(url)).exists();
                                if (!exists) {
                                    activity.cacheService.setDownloaded(url, false);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else {
                // Cache service not bound yet: nothing is checked and the result stays FALSE.
                if (activity.playlist != null) {
                    AudioCacheService cs = activity.cacheService;
                }
            }
            // Boxed so onPostExecute can cast the raw AsyncTask result back to Boolean.
            return new Boolean(needsUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the whole list only when the scan changed something
         * and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean boolResult = (Boolean)result;

            if (!isCancelled() && boolResult.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Second step of setting a sound; the caller handles write-settings access first. whichMethod
     * is a PERM_ code and position is the playlist position. With storage access already granted,
     * the sound is set at once. Otherwise the request goes through the permission prompt,
     * sometimes after a rationale dialog, and finishes in onRequestPermissionsResult.
     */
    private void ensureStoragePermission(int whichMethod, int position) {
        int writeExternalStorage;

        // Stored before any dialog or prompt, because the dialog listeners and
        // onRequestPermissionsResult read these fields instead of the arguments.
        pendingRequestCode = whichMethod;
        pendingTrackIndex = position;

        // Granted storage access leads straight to setAsSound below; otherwise the request waits
        // on the user.
        writeExternalStorage = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Now if not enabled, request it of the user.
        if (writeExternalStorage != PackageManager.PERMISSION_GRANTED) {
            // The rationale flag comes back true after an earlier denial, so a confirm dialog
            // explains the request before the system prompt appears.
            boolean mustAsk = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (mustAsk) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK asks for the permission using the stored request code.
                                // Cancel, back or touching outside clears both pending fields, so
                                // onActivityResult cannot resume the request later.
                                boolean accepted = false;
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        accepted = true;
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        accepted = false;
                                }
                                if (accepted) {
                                    ActivityCompat.requestPermissions(Audio162618.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                } else {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Just ask blindly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        whichMethod);
            }
        } else {
            // We will be ready to call this method...
            switch (whichMethod) {
                // Same code-to-sound mapping as onRequestPermissionsResult, so the two switches
                // must be changed together. The pending fields are cleared after the switch,
                // because no permission callback follows this path.
                case PERM_READ_PHONE_STATE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERM_WRITE_EXTERNAL_STORAGE:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERM_WRITE_SETTINGS:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Wrap up.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Returns the activity_000_classes string array, which the base class uses for parent-class
     * names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        String runtimes[] = resources.getStringArray(R.array.activity_000_classes);
        return runtimes;
    }

    /**
     * Asks Audio162618_PlaylistManager to load PLAYLIST_FILENAME. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the latter
     * leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        // Start the playlist manager in "load" mode.
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162618.PlaylistManager.action.LOAD", null, this,
                Audio162618_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Callers pass 86400000 ms, which is 24 × 60 × 60 × 1000, one day; onCreate passes 0 while
        // restoring track info.
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Ends a track-info fetch. The task and pending item are cleared at once, and the dialog work
     * is posted to the main-thread handler so that task callbacks can call this from any thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata meta) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the cached progress dialog, so the next request creates a
                    // new one and onPrepareDialog starts a new fetch.
                    Audio162618.this.removeDialog(PROGRESS_DIALOG);
                    // Compared by identity with TrackMetadata.empty(), the marker the callers pass
                    // when there is no stream metadata.
                    if (meta != null && meta != TrackMetadata.empty()) {
                        String sep = System.getProperty("line.separator");

                        // The stream's song title goes below the item title after a blank line.
                        // For example, item "Radio" with song "X" gives "Radio", an empty line,
                        // then "X".
                        if (meta.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + sep + sep + meta.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Five lines: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate, each taken from the metadata
                        // counts.
                        trackInfoShoutcast = (meta.online != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                + sep
                                + getString(R.string.metadata_current_listeners,
                                meta.currentListeners, meta.uniqueListeners)
                                + sep
                                + getString(R.string.metadata_peak_listeners,
                                meta.peakListeners)
                                + sep
                                + getString(R.string.metadata_max_listeners,
                                meta.maxListeners)
                                + sep
                                + getString(R.string.metadata_bitrate,
                                meta.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Blanked for every item, which makes onPrepareDialog hide the artist, album
                    // and year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top; only a restored bundle brings back a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates the dialog the first time and then runs onPrepareDialog,
                    // which copies the fields set above into the view.
                    showDialog(TRACK_INFO_DIALOG);

                    // Recording the URL makes isNewError false for it, so the next info request
                    // for this live stream skips the fetch and shows the stored item text.
                    if (meta == null || meta == TrackMetadata.empty()) {
                        lastErrorHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * SHUFFLE only re-tints the icon with the active colour and keeps its drawable; SEQUENTIAL and
     * any other mode reset the drawable and use the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the
     * indicator, saves the mode to PREFS_NAME where loadShuffleMode reads it, and shows the toast
     * if one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold a different object from playlist, so its copy gets the mode as
        // well.
        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is shuffled again only when hasSameOrder reports an order
                // different from the playlist just shuffled, or when there is no local playlist to
                // compare against.
                if (playlist != null ? !pl.hasSameOrder(playlist) : true) {
                    pl.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so a loadShuffleMode right after this sees the new
                // mode.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the active
     * colour. OFF and any other mode show the plain icon in the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and the playlist, updates the indicator, and saves the mode to
     * PREFS_NAME for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. cancelListener
     * covers back presses and taps outside, which press no button.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(
                Audio162618.this);

        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows pause only when showPause is set and the service plays this playlist, and shows play
     * in every other case. The buttons are looked up lazily in case onCreate ran before they
     * existed.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean isCurrentPlaylist = showPause && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isCurrentPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isCurrentPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /*
     * Whether the given text differs from the last recorded error HTML.
     */
    private boolean isNewError(String html) {
        // A null html counts as not new, and so does the URL stored in lastErrorHtml.
        boolean isNew = html != null && !html.equals(lastErrorHtml);

        return isNew;
    }

    // Asks the user to allow this app to write system settings.
    private void requestWriteSettingsPermission(int whichMethod, int position)
    {
        // Stored first, because the result comes back through onActivityResult, which reads only
        // these fields.
        pendingRequestCode = whichMethod;
        pendingTrackIndex = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean accepted = false;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                accepted = true;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                accepted = false;
                        }
                        // OK opens the system screen for this package's write-settings access. Its
                        // result returns with PERM_REQUEST_SAVE_SETTINGS and moves on to
                        // ensureStoragePermission when access was granted.
                        if (accepted) {
                            final Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                            startActivityForResult(intent, PERM_REQUEST_SAVE_SETTINGS); // User will be prompted.
                        } else {
                            // Declining or cancelling clears both fields, so a later
                            // onActivityResult does not resume this request.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages are dropped.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0)
            return;

        if (mToast == null)
            mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (mToast != null) {
            mToast.setText(message);
            mToast.show(); }
    }

    /**
     * Looks up the total-time view lazily and skips the text when the layout has no such view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Passing -1 takes the active colour from the primary colour of the toolbar_theme attribute.
     * When that attribute is missing, the previous activeColor is kept. The inactive colour is
     * derived from the active one, or equals it when the attribute is missing.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int colorId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (colorId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, colorId));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        {
            // Derived after activeColor is final, because getInactiveColor takes it as input.
            int colorId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (colorId != 0) {
                inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, colorId), activeColor);
            }
        }
        // Tints each control with the active colour; shuffle and repeat start inactive until their
        // indicators are updated.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null)
            track.setTextColor(activeColor);

        TextView time_current = (TextView) findViewById(R.id.time_current);
        if (time_current != null)
            time_current.setTextColor(activeColor);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView time_total = (TextView) findViewById(R.id.time_total);
        if (time_total != null)
            time_total.setTextColor(activeColor);
    }

    /**
     * Last step of setting a sound: id is a playlist position, and whichSound is a RingtoneManager
     * type. Each refusal shows its own toast: storage not mounted, no playlist, a bad position, a
     * live stream, or a ringtone on a device without a phone.
     */
    private void setAsSound(int id, int whichSound) {
        // Are external storage writes available?
        String state = Environment.getExternalStorageState();
        if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null; // this is what we'll set.

            if (playlist != null) {
                // An index outside the playlist leaves item null and leads to the
                // could-not-get-item toast.
                if (playlist.isValidIndex(id))
                    item = playlist.getItem(id);
                if (item != null) {
                    // getSoundTypeName throws for types other than the three RingtoneManager ones,
                    // but only those three reach this point.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(whichSound)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && whichSound == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist's folder and the
                        // sound type. It reports back through RINGTONE_SET or ERROR broadcasts,
                        // which SetRingtoneReceiver listens for.
                        Intent rswIntent = new Intent(this,
                                SetRingtoneService.class);
                        rswIntent.putExtra(
                                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
                        rswIntent.putExtra(
                                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        rswIntent.putExtra(
                                "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", whichSound);
                        startService(rswIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(whichSound)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Last title shown. onSaveInstanceState saves it, and the receiver compares it with no_track
     * before blanking the title.
     */
    private String statusText;

    /**
     * Records the text even when the view is missing, so the bundle and later comparisons still
     * see it.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(status);
    }

    /**
     * Looks up the current-time view lazily, as the other text setters do.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Mirrors service broadcasts into the controls. Nothing happens unless the service is playing
     * this playlist, so broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                    String newState = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws for a missing or unknown state extra, so the service
                    // must always send a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
                    switch (state) {
                        // Preparing shows the service's title and the pause button, stops any
                        // blink and resets the bar and time to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            // Stop the blinkage.
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        // updateSeekBar sets the duration and starts the once-per-second progress
                        // updater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            // Stop the blinkage.
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows play and makes the current time blink until a later state
                        // stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            // Initiate the blinkage.
                            if (blinkTimer != null)
                                blinkTimer.start();
                            break;

                        // Stopped resets the bar and the time. The title is cleared unless it
                        // already shows no_track. stop() does not reset visibility, so the time
                        // view is made visible explicitly.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && statusText
                                    .equals(getString(R.string.no_track)) == false) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Each state change redraws every row, so that row indicators follow the
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Missing extras give position 0, which puts the bar and label back at the
                        // start.
                        int position = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    // An empty or missing title shows the no_track string.
                    if (title == null || title.length() == 0)
                        title = getString(R.string.no_track);
                    else {
                        // Blank the title while stopped, unless it already shows "no track".
                        boolean reset = audioService != null && audioService.getPlaybackState()
                                == AudioService.PlaybackState.Stopped;
                        if (reset && statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                            title = "";
                    }
                    setTrackTitle(title);
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
                    // The service's error text replaces the title; a missing message leaves the
                    // title as it was.
                    String message = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    // Hands the new playlist to the audio service, keeping the current track position.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Here playlist has already been replaced with newPlaylist at every call site, so the
        // equals test asks whether the service already holds the new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                if (!currentPlaylist.equals(playlist)) {
                    // A different playlist in the service stays in the service untouched; only a
                    // matching one is replaced.
                    if (!currentPlaylist.matches(newPlaylist))
                        return;
                    // The service's own index counts when its item is still the service's current
                    // item. Otherwise the current item is looked up in newPlaylist, first by item,
                    // then by URL.
                    int newIndex = currentPlaylist.getCurrentIndex();
                    if (newIndex == -1 ||
                            !AudioItem.areSame(
                                    currentPlaylist.getItem(newIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // For example, if the service plays the item at index 4 and that item
                            // sits at index 2 in the reloaded list, newIndex becomes 2.
                            newIndex = newPlaylist.indexOf(item);
                            // Fall back to tracking by URL.
                            if (newIndex == -1)
                                newIndex = newPlaylist.indexOfUri(item.url);
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1 or one outside newPlaylist keeps newPlaylist's own current
                    // index.
                    if (newPlaylist.isValidIndex(newIndex))
                        newPlaylist.setCurrentIndex(newIndex);
                }
                // Carries the live playback state into the new object, so rows draw the right
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist at all; in that case the new playlist
            // is handed over without index or state changes.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles playlist-manager broadcasts: a loaded or expanded playlist is adopted and handed to
     * the service. A failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist newPlaylist = null;
            String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162618.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, against the old playlist; a service with
                // no playlist counts as current.
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // The saved preference modes override the modes stored in the loaded playlist.
                Playlist.RepeatMode newRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode newShuffleMode = loadShuffleMode();

                // Get the new playlist, set it as the current one.
                newPlaylist = Audio162618_PlaylistManager.getPlaylist();
                // A null playlist from the manager leaves the current playlist and list unchanged.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncServicePlaylist(playlist);
                    // refreshList puts the new playlist into the adapter, restores the saved
                    // scroll position and may start a pending autoplay.
                    refreshList();
                    // refresh them just in case changed
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Update the saved playlist based on loaded version
                    savePlaylist();
                    // Hands playlist to the service again, even after syncServicePlaylist, when
                    // the service was on the old playlist or had none.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // The receiver cannot have seen a Paused broadcast for the new object, so a
                    // paused current track starts blinking here.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        // Restart the blinking if the current track is paused.
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            // Initiate the blinkage.
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the playlist is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162618.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without savePlaylist: expandPlaylist asks the
                // manager to save after expanding.
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode newRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode newShuffleMode = loadShuffleMode();

                // Get the new playlist, set it as the current one.
                newPlaylist = Audio162618_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    // refresh them just in case changed
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stopped whether or not a playlist came back, so the spinner cannot stay on.
                stopRefreshSpinner();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162618.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162618.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws on an unknown status name; only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Makes index the current track and asks the service to play it. This only happens when the
     * adapter has an item at index and the service is connected; otherwise only the local index
     * changes.
     */
    private void playTrack(int index) {
        Playlist pl = playlist;
        if (pl != null)
            pl.setCurrentIndex(index);
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
        boolean isSameTrack = item != null;
        // isSameTrack only says the adapter returned an item for index.
        if (isSameTrack && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // The service gets this playlist and index 0 as its start index, with autoplay off;
            // the track to play travels in the TRACK_INDEX extra.
            audioService.setAutoPlay(false);
            Intent audioIntent = new Intent(
                    audioService.getPlayAction(), null,
                    Audio162618.this, audioService.getClass());
            audioIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);
            startService(audioIntent);
            // Clearing the cached view makes updateSeekBar reload the title from the service for
            // the new track.
            trackTitleView = null;
            // Rebind so we can monitor the position.
            if (!serviceBound) {
                // Binding again lets onServiceConnected run updateSeekBar; an existing binding
                // updates the bar at once.
                serviceBindRequested = true;
                bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Keeps the service reference and syncs the controls on connect. Afterwards, the activity and
     * the service share one playlist object when they hold matching playlists.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A track that was paused before this activity bound starts blinking at once, since no
            // Paused broadcast will come.
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Initiate the blinkage.
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            // Hand the playlist to the service, or adopt the service's copy of the same playlist.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty service takes this playlist. A service holding a matching playlist
                // keeps its own object, which the activity adopts so indexes and states stay
                // shared. Any other playlist is left in the service.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null)
                        playlistAdapter.setPlaylist(currentPlaylist);
                }
                // A deferred autoplay starts once both the playlist and the service exist.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators are drawn from the saved preferences rather than from either playlist
            // object.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Asks the cache service to load CACHE_FILENAME as soon as the binding exists.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.requestLoad(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Builds an empty playlist shell with the saved modes, gives it to the manager through its
     * static setter, and sends EXPAND with the resource ids of the track arrays. The spinner runs
     * until PLAYLIST_EXPANDED or an ERROR broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162618.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio162618_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id string is used by the resource build in onCreate, so both ways of building
        // give the playlist one id.
        expander.id = "Audio162618/playlist_593566_417767_162618";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Playlist newPlaylist = expander.build();
        // Must be set before startService, because the manager's expand action works on this
        // object.
        Audio162618_PlaylistManager.setPlaylist(newPlaylist);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio162618_track_files);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio162618_track_titles);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio162618_track_descriptions);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio162618_track_types);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to write the expanded playlist to PLAYLIST_FILENAME, which is why the
        // EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Shows playlist in the list, restores the last saved scroll position and starts a pending
     * autoplay. It does nothing before onCreate has looked up the RecyclerView.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        // The first call creates the adapter with this activity as its click and context-menu
        // listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio162618));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }
        // Restore the previous track position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Read from getPreferences, the activity's own file, not PREFS_NAME; with no saved
            // value, the list scrolls to row 0.
            int index = prefs.getInt(PREF_CURRENT_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Start the playback if scheduled to do so.
        if (pendingAutoPlay && playlist != null && audioService != null) {
            boolean sameId = playlist.matches(audioService.getPlaylist());
            boolean stopped = audioService.isStopped();
            // Autoplay starts track 0 when the service is stopped, or when it is paused on another
            // playlist. In every case the flag is cleared, so it fires at most once.
            if (stopped || (audioService.isPaused() && !sameId))
                playTrack(0);
            pendingAutoPlay = false;
        }
    }

    /**
     * Shuffle and repeat modes live in the shared PREFS_NAME file; the list, player-state and
     * track keys go to the activity's getPreferences file.
     */
    private static final String PREFS_NAME = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_CURRENT_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK_INDEX = "currentTrack";

    /**
     * Reads the saved repeat mode, OFF when none is stored. Enum.valueOf throws on an unknown name
     * and never returns null, so the fallback below only runs when getSharedPreferences returns
     * null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) { // final catch all
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Reads the saved shuffle mode, SEQUENTIAL when none is stored, with the same fallback rules
     * as loadRepeatMode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) { // final catch all
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, the playlist's playback state and its current index.
     * Nothing is written before onCreate has made the layout manager.
     */
    private void savePlaybackPosition() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is returned when no row is fully visible, for example in an empty list;
            // row 0 is stored then.
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_CURRENT_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREF_CURRENT_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Necessary to remove the delayed progress updater from the Handler.
    private Runnable progressUpdater = new Runnable() {
        // Moves the bar and label from the service position, then schedules itself again after
        // 1000 ms while the service is playing. Once playback stops, the chain ends.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows 0:00 in the label; the bar receives -1 as it is.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Update again if we're still playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * True only when the service is connected, a playlist exists, and the playlist matches the one
     * the service holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The write-settings permission is only checked from API 23 (M) on; earlier versions report
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device without a
     * phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Localised name of a RingtoneManager sound type, used in the refusal toasts; any other type
     * throws.
     */
    private String getSoundTypeName(int type) {
        String name;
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

    /**
     * Expands the refresh item's action view, or sets startProgressWhenReady when the menu is not
     * built yet, so onCreateOptionsMenu can start it later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a menu built later does not start a spinner that was
     * already stopped.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The bar
     * is only enabled while the service plays this playlist, and a queued progressUpdater keeps it
     * moving.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The duration becomes the bar's maximum, so positions and seeks use the same
                    // units as getPosition and seekTo.
                    seekBar.setMax(audioService.getDuration());
                    // The title is only reloaded after playTrack or onStop cleared the cached
                    // view, so a restored title is not overwritten on every update.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    // Start an updater to manage the change.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch) {
                        // Ignores setProgress calls from code, so updates from the updater or
                        // broadcasts do not seek back into the track.
                        if (fromTouch && audioService != null) {
                            // If the service has moved to another playlist since the bar was
                            // enabled, only the label changes.
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });
                // Play or pause is shown from the service's playing state, read at this moment.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service, or a service playing another playlist, the bar is disabled but
                // keeps its last progress.
                seekBar.setEnabled(false);
            }
        }
    }


    /**
     * Gives playlist to the manager through its static setter before asking it to save to
     * PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        // Start the playlist manager in "save" mode.
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162618.PlaylistManager.action.SAVE", null, this,
                Audio162618_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio162618_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved here, so refreshList can restore it after a restart.
        savePlaybackPosition();
        configChanging = false;
    }

    // Toggles the current time view to make it blink while paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Flips the current-time view between visible and invisible on each tick. Callers that
        // stop the timer set VISIBLE themselves, because the last tick may have hidden it.
        @Override
        public void run() {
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the blink callbacks and cancels a running metadata fetch, so nothing touches the
        // destroyed views.
        blinkTimer.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Rows report their position; negative positions are ignored.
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
     * Builds the menu for one row: each item's id is the row position, and its group is the action
     * code that onContextItemSelected switches on. Positions outside the playlist get no items.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_MENU, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with a phone, the same test setAsSound applies.
            if (ringtoneEnabled && isPhoneDevice())
                menu.add(RINGTONE_MENU, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(NOTIFICATION_MENU, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(ALARM_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(SHARE_MENU, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Routes the control buttons. Play, pause and stop go to the service as intents; prev and next
     * move the service when it plays this playlist, and otherwise move the local index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service first, so it plays the shown list
                    // from its current index, or from 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", currentTrack);
                    playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // With the service not on this playlist, only the local current index moves
                    // and the list redraws to show it.
                    playlist.previous();
                    // Just update the view since the audio player isn't running.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SHUFFLE and SEQUENTIAL based on the saved mode, not on either
                // playlist object.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else { // Default from anything else is to assume sequential and turn off.
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode mode = loadRepeatMode();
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
     * Sets up the views, restores saved state, then gets a playlist. An expandable playlist is
     * loaded through the manager; otherwise it is built from resources at once. When the manager
     * is already busy, the activity waits for its broadcasts.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio162618_activity_title);

        // The controls stub is inflated with music_controls; when inflation gives nothing, the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root's own id unchanged instead of giving it a new one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // The buttons come from the layout just inflated, so they must be looked up after the
        // stub.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        // The layout must contain R.id.recycler; setHasFixedSize is called on it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (theme_index == -1)
            theme_index = ThemeHelper.getThemeId(this);

        boolean restoringTrackInfo;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastErrorHtml = bundle.getString(STATE_LAST_BAD7_HTML);
            pendingTrackItem = bundle.getParcelable(STATE_GETTING_TRACK_INFO);
            // Set when a fetch was pending or the dialog was open, so the playlist below is loaded
            // without the one-day age limit.
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = bundle.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            // The restored title is shown at once, before any service broadcast arrives.
            statusText = bundle.getString(STATE_NOW_PLAYING_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean(STATE_START_PROGRESS_WHEN_MENU_READY);
            needRefreshAction = bundle.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(STATE_IS_EXPANDABLE);
            // Restores a sound request that was waiting when the activity was recreated. The key
            // PendingRingtoneType holds the track position written from pendingTrackIndex.
            pendingRequestCode = bundle.getInt("PendingRequestCode", -1);
            pendingTrackIndex = bundle.getInt("PendingRingtoneType", -1);
        } else {
            restoringTrackInfo = false;
        }

        pendingAutoPlay = false;
        // Starts a playlist only when the manager is idle; a busy manager will send its result to
        // the receiver registered in onStart.
        if (!Audio162618_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio162618_track_types,
                    R.array.Audio162618_track_files);
            // Expandable playlists come from the manager's saved file, while others are built here
            // from the four track resource arrays.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load without an age limit while track info is being restored, else allow one day.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio162618/playlist_593566_417767_162618";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio162618_track_files,
                        R.array.Audio162618_track_titles,
                        R.array.Audio162618_track_descriptions,
                        R.array.Audio162618_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = loadShuffleMode();
                loaded.repeatMode = loadRepeatMode();
                loaded.className = getClass().getName();
                // A playlist built from resources is shown at once, without going through the
                // manager.
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // With a bundle, the restored playlistExpandable and needRefreshAction are kept; a
            // fresh start works them out again from the resources.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio162618_track_types, R.array.Audio162618_track_files);
            }
            // Shows the spinner while an expansion begun by an earlier instance is still running.
            if (Audio162618_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Theme colours are applied first; onToolbarSwatchReady may replace them later.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Uses the audio_main layout; findViewById calls in onCreate rely on it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reports whether the parent activity is reachable, asking sHelper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return sHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio162618_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static AndromoActivity.ParentChecker sHelper = new AndromoActivity.ParentChecker();

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean sFirstLaunch = true;

    /**
     * A background of -1 leaves the controls bar as it is; the foreground colour always goes to
     * applyThemeColors, where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        // The item id is the track position set in onCreateContextMenu. -1 means the item is
        // not from that menu, so it goes to super.
        int position = item.getItemId();
        // Items carrying a position are handled in the switch below; groups not matched there fall
        // through to super.
        if (position != -1) {
            // The group id of each context menu item is used as the action code.
            switch (item.getGroupId()) {
                case TRACK_INFO_MENU:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Only records the item and opens the progress dialog; onPrepareDialog
                            // starts the metadata fetch.
                            pendingTrackItem = audioItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;

                // PLAY_MENU and FULL_MENU both just play the track at the menu position.
                case PLAY_MENU:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case FULL_MENU:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Stops the service only when the chosen row is the current track of the playlist
                // it is playing; for other rows, nothing happens.
                case STOP_MENU:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.matches(audioService.getPlaylist());
                        if (isCurrent && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Pauses on the same terms as stop: the chosen row must be the current track of
                // the playlist being played.
                case PAUSE_MENU:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.matches(audioService.getPlaylist());
                        if (isCurrent && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case RESET_MENU:
                    // Reset position both within cache and if current track scrub bar that too.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        boolean isCurrent = playlist.matches(audioService.getPlaylist());
                        // For the playing track, the service seeks to 0 as well; for other rows,
                        // only the cached progress is reset, and nothing changes without a cache
                        // service.
                        if (isCurrent && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            // Set the track position to 0.
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        // Refresh the list after resetting the position.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Downloads through the bound cache service, or else through an intent to
                // AudioCacheService. The true argument here and false for cache-only mirror the
                // AUTOPLAY extra of that intent.
                case CACHE_AND_PLAY_MENU:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Live streams and items that cannot be cached are skipped.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case CACHE_ONLY_MENU:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Needs the bound cache service; without it, a cancel request is dropped.
                case CANCEL_DOWNLOAD_MENU:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.url);
                    }

                    break;

                // Deletes through the bound service or, when unbound, through a DELETE intent to
                // AudioCacheService.
                case DELETE_MENU:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case SHARE_MENU:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem thisItem = playlist.getItem(position);
                            if (thisItem != null) {
                                String message = buildTrackLabel(thisItem);
                                // An item with neither a title nor a URL gives an empty label, so
                                // the theme name is shared in its place.
                                if (message.length() == 0) {
                                    String themeName = ThemeHelper.getThemeName(this,
                                            theme_index);
                                    message = getString(R.string.listening_to, themeName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Setting a sound takes two steps: write-settings access first, then storage
                // through ensureStoragePermission. The PERM_ code travels through both steps and
                // picks the sound type.
                case RINGTONE_MENU:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERM_READ_PHONE_STATE, position);
                        } else {
                            requestWriteSettingsPermission(PERM_READ_PHONE_STATE, position);
                        }
                    }
                    break;

                case NOTIFICATION_MENU:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERM_WRITE_EXTERNAL_STORAGE, position);
                        } else {
                            requestWriteSettingsPermission(PERM_WRITE_EXTERNAL_STORAGE, position);
                        }
                    }
                    break;

                case ALARM_MENU:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERM_WRITE_SETTINGS, position);
                        } else {
                            requestWriteSettingsPermission(PERM_WRITE_SETTINGS, position);
                        }
                    }
                    break;

                // Returns directly, skipping the handled flag below.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Saved only during a fetch; onCreate uses its presence to restore track info.
        if (pendingTrackItem != null)
            state.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        state.putString(STATE_LAST_BAD7_HTML, lastErrorHtml);
        state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset comes from the live dialog view, and only while the dialog is showing;
        // otherwise onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(STATE_START_PROGRESS_WHEN_MENU_READY, startProgressWhenReady);
        state.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(STATE_IS_EXPANDABLE, playlistExpandable);
        state.putString(STATE_NOW_PLAYING_TEXT, statusText);
        // Saves a pending sound request so onActivityResult or onRequestPermissionsResult can
        // still finish it after recreation.
        state.putInt("PendingRequestCode", pendingRequestCode);
        state.putInt("PendingRingtoneType", pendingTrackIndex);
    }

    @Override
    protected void onStart() {
        // Gets the player type, binds the audio service once, and registers the three receivers
        // that onStop unregisters.
        super.onStart();
        // Read the preferred player type from preferences.
        playerType = PodcastPreferences.getPlayMode(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceBindRequested) {
            // Marked before binding, so that a second onStart before the connection arrives does
            // not bind again.
            serviceBindRequested = true;
            Intent audioIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Attach listeners to the audio service.
        if (audioServiceReceiver == null) {
            // Every broadcast that AudioServiceReceiver handles is listed here; an action left out
            // would never reach it.
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerAppReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerAppReceiver(ringtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162618.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162618.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162618.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerAppReceiver(playlistManagerReceiver, filter);
        }

        // Brings the bar up to date with a service that is already connected; a new binding
        // updates it again on connect.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Autosave the playlist unless the playlist manager is busy with it.
        if (playlistExpandable && !Audio162618_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // A running cache scan is stopped so it does not outlive the visible activity.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds an established connection or one still being connected.
        if (serviceBound || serviceBindRequested) {
            // unbindService also cancels a binding still waiting for its connection.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Get these updated next time through.
        trackTitleView = null;
        // Cleared so updateSeekBar finds the view again next time and so the progress updater
        // stops moving it.
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Creates the two managed dialogs: the track-info dialog, whose view is kept for
     * onPrepareDialog, and an indeterminate progress dialog that cancels the fetch when dismissed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Inflated without a parent, because the dialog hosts it; trackInfoView keeps it
                // for later lookups.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(
                    Audio162618.this).setCancelable(true);
                dialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both end the showing state, so onSaveInstanceState
                                // no longer saves the scroll offset.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog. Nothing is cleared
                        // when no task has started yet.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG);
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
     * Fills the track-info dialog from the stored fields, or starts the fetch that the progress
     * dialog waits for.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case TRACK_INFO_DIALOG: {
                // Each section shows its heading, rule and text only when its field is non-empty,
                // and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            tv.setText(trackInfoTitle);
                        else
                            tv.setText(getString(R.string.track_has_no_title));
                    }
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View ruleView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (ruleView != null)
                            ruleView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (ruleView != null)
                            ruleView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    ruleView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (ruleView != null)
                            ruleView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (ruleView != null)
                            ruleView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    ruleView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (ruleView != null)
                            ruleView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (ruleView != null)
                            ruleView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (ruleView != null)
                            ruleView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (ruleView != null)
                            ruleView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    ruleView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (ruleView != null)
                            ruleView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once would be limited by the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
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
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (ruleView != null)
                            ruleView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
            }
            break;

            case PROGRESS_DIALOG: {
                // The pending item decides the fetch: live streams query stream metadata, while
                // files read an asset or a remote URL. Every path ends in showTrackInfo, or in
                // removing the dialog.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose URL matches lastErrorHtml skips the network and
                        // shows the item with empty metadata.
                        if (isNewError(item.url)) {
                            pendingTrackItem = item;
                            MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            // Stored so cancelling the dialog or onDestroy can cancel it; the
                            // listener passes the result to showTrackInfo.
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // The file's tags are not shown: the dialog gets no stream metadata.
                                showTrackInfo(item, TrackMetadata.empty());
                            }
                        };
                        // Assets are opened relative to the playlist's folder. For example, folder
                        // "audio" and URL "a.mp3" give "audio/a.mp3"; an empty or null folder
                        // leaves the URL unchanged.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoTask = task;
                            try {
                                String itemUrl = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    itemUrl = folder + "/" + itemUrl;
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(itemUrl) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A missing or unopenable asset clears the fetch state and shows
                                // the item's own text without metadata.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG);
                                            showTrackInfo(item, TrackMetadata.empty()); // Shows the error.
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { item.url });
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch. The removal is posted so
                    // it runs after showDialog has finished preparing the dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_DIALOG);
                            }
                        });
                    }
                }
            }
            break;

        }
    }

    /**
     * When the activity comes back from stop, an expandable playlist is refreshed from the
     * manager: a status of EXPANDED expands again, SAVED reloads with a one-day age limit, and
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Refresh the list.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio162618_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled here; other results go to super unchanged.
        switch (requestCode) {
            case PERM_REQUEST_SAVE_SETTINGS:
                // Access granted moves on to the storage step with the stored code and position.
                // Access refused clears both, ending the request.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ends the storage step of setting a sound. The PERM_ code picks the sound type, and
     * pendingTrackIndex supplies the track position. An empty grantResults array means the
     * prompt was interrupted, which counts as denied. The pending fields are cleared for every
     * request code, including codes passed to super, so a later result never reuses a stale
     * position.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Uses the same code-to-sound mapping as ensureStoragePermission, with the position taken
        // from pendingTrackIndex.
        switch (requestCode) {
            case PERM_READ_PHONE_STATE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERM_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERM_WRITE_SETTINGS:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Signal completion.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Inflates the list menu and keeps share as an action. The refresh item is kept only for
     * expandable playlists and starts a spinner that was requested earlier. The last call goes to
     * the base class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // With sharing off, the item is removed instead of hidden.
            menu.removeItem(R.id.share);
        }


        // Assign the refresh menu item.
        if (needRefreshAction) {
            // Stored so startRefreshSpinner and stopRefreshSpinner can work its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id = 0;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Only items handled here skip super: the shuffle items return false
     * on purpose, and the repeat items do so when there is no playlist, so super sees those too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false; // to pass menu along
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false; // to pass menu along
                break;

            // Repeat changes need a playlist; without one they do nothing here and go to super.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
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

           case R.id.refresh:
                // Saves the scroll position before expanding, so refreshList can restore it when
                // the new playlist arrives.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Share text: the service's now-playing title in listening_to, followed by the URL for
            // remote tracks. With no service track, the label of the playlist's current item is
            // used, and if that is still empty, the theme name.
            case R.id.share: {
                String msg = "";
                // For example, title "Song" on a remote track gives listening_to("Song"), a space,
                // then the URL.
                if (audioService != null && audioService.hasTrack()) {
                    // Update the composed message.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        // wrap track title as a phrase.
                        msg = getString(R.string.listening_to, title);
                    }
                    // A remote track with no usable title still shares its URL alone.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (msg.length() > 0)
                            msg += " ";
                        msg += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildTrackLabel already wraps its result in listening_to.
                    msg = buildTrackLabel(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    String themeName = ThemeHelper.getThemeName(this, theme_index);
                    msg = getString(R.string.listening_to, themeName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            }

            // Only shows the no_current_track message; the list does not scroll.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

        }

        // super runs only when no case above set handled.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Formats "title (artist, album, year)", dropping absent parts and the brackets when none are
     * present. The URL follows when shouldShowUrl allows, and a non-empty result is wrapped in
     * listening_to. Example: title "T" with album "Al" and no artist or year gives "T (Al)".
     * Without a title, only the URL is used. A null item yields "" without listening_to.
     */
    private String buildTrackLabel(AudioItem item) {
        String detail = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                detail = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket joins artist, album and year with commas in that order. For example,
                // artist "A" and year "1999" without an album give "T (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    detail += " (";
                    if (hasArtist) {
                        detail += artist;
                        if (hasAlbum)
                            detail += ", " + album;
                        if (hasYear)
                            detail += ", " + year;
                    } else if (hasAlbum) {
                        detail += album;
                        if (hasYear)
                            detail += ", " + year;
                    } else {
                        if (hasYear)
                            detail += year;

                    }
                    detail += ")";
                }
                // The URL is added for remote items that have a title; a local file's path is left
                // out.
                if (item.isRemote()) {
                    if (detail.length() > 0)
                        detail += " ";
                    detail += item.url;
                }
            } else {
                // Without a title, the URL alone becomes the label, and a missing or empty URL
                // leaves it empty.
                String url = item.url;
                if (url != null && url.length() > 0)
                    detail = item.url;
            }
        }
        // An empty label stays "" instead of becoming listening_to with nothing in it, so callers
        // can test the length and fall back to the theme name.
        return detail.length() > 0 ? getString(R.string.listening_to, detail) : "";
    }

}
