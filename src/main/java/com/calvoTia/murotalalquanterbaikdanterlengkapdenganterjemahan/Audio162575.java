/*
 * Shows one audio playlist in a list with a music control panel, and drives playback through a
 * bound AudioService and cached downloads through an AudioCacheService. The playlist is either
 * built straight from resource arrays or loaded, expanded and saved by the
 * Audio162575_PlaylistManager service, which hands results over through its static current
 * playlist and reports back by broadcast. onStart binds the playback service and registers three
 * receivers, and onStop saves the playlist, cancels the cache sync, unbinds and unregisters, so
 * callbacks only arrive between the two. Shuffle and repeat modes live in a private preferences
 * file and are pushed to both the activity's and the service's playlist objects. A per-track
 * context menu sets ringtones, notification or alarm sounds behind a write-settings then storage
 * permission chain, shares text, and opens a track info dialog filled by background metadata
 * tasks.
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
 * Acts as the click listener for every control button and as the adapter's item and context-menu
 * listener, so taps on rows arrive in onItemClick and menu building in
 * onCreateContextMenu(ContextMenu, int).
 */
public class Audio162575 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;

    /**
     * Static, so every instance of this activity asks the same checker in isParentReachable.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

    /**
     * -1 means not resolved yet; onCreate fills it from ThemeHelper, and the share actions use the
     * matching theme name as fallback text.
     */
    int colorTheme = -1;
    /**
     * Request code of a ringtone-type action waiting on a permission: 1 ringtone, 2 notification
     * sound, 3 alarm sound, -1 none; it survives recreation under the
     * "PendingPermissionRequestCode" key.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position that the pending permission request will apply to, -1 when none; it is
     * saved under the "PendingRingtoneType" key.
     */
    private int pendingTrackIndex = -1;
    /**
     * Palette color from onToolbarSwatchReady, also used as the control panel background.
     */
    private int toolbarColor;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and reused, so each new message resets the text of the same
     * Toast object.
     */
    private Toast toast = null;
    /**
     * Tint for control icons and texts and for shuffle or repeat when on; applyColorTheme
     * recomputes it.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat icons when their mode is off; derived from activeColor by
     * applyColorTheme.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Last text passed to setTrackTitle, even when the view wasn't found; saved across recreation
     * and compared with the no_track string by the receiver.
     */
    private String statusText;

    private AudioService audioService;
    /**
     * serviceBound and serviceBinding keep onStart and playTrackAt from binding twice; onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Receives the playback service once bound and reconciles its playlist with the activity's
     * before refreshing the controls.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder gives back the running service through its serviceReference; the cast
            // assumes it is an AudioService.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;

            // The seek bar could not be set up earlier because the service was missing; now it can
            // read duration and position.
            updateSeekBar();

            // Paused on this playlist: flash the elapsed time so the paused state is visible.
            if (isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (progressBlinker != null)
                    progressBlinker.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist playlist = audioService.getPlaylist();

                // The service holds nothing yet, so it takes the activity's playlist without
                // starting playback.
                if (playlist == null || playlist.size() == 0)
                {
                    audioService.setPlaylist(Audio162575.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (Audio162575.this.playlist.matches(playlist))
                {
                    Audio162575.this.playlist = playlist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null)
                        playlistAdapter.setPlaylist(playlist);
                }

                // A refresh queued before the service was bound starts the first track now and is
                // cleared so it runs once.
                if (pendingRefresh)
                {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Icons follow the stored modes, not the service, since the stored value is what the
            // toggles read next.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // Same binder pattern as the playback connection, for the cache service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;
            // The cache service loads its records from the file named by PreferenceName
            // ("Audio162575_cache.dat").
            audioCacheService.requestLoad(PreferenceName);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheServiceBound = false;
            // The listener belongs to the lost service and is dropped with it.
            cacheListener = null;
        }
    };

    private CacheHandle cacheListener;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Running reconciliation task, cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * BlinkTimer calls this repeatedly while started; each call flips the elapsed-time text
     * between visible and invisible, with showInfoFlag holding the state for the next call. The
     * first call after a fresh start hides the text, the second shows it.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (showInfoFlag)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                showInfoFlag = !showInfoFlag;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time once a second; it re-posts itself only while the
     * service reports playing, so pausing or stopping ends the loop and updateSeekBar starts it
     * again.
     */
    private Runnable seekProgressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                // -1 means the service has no position yet; the elapsed time then shows "0:00".
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(seekProgressUpdater, 1000L);
            }
        }
    };

    /**
     * Reconciles the cache service's per-track records with the playlist and the current player
     * state off the main thread, and returns a Boolean telling whether any record changed. The
     * activity field must be set before execute, since doInBackground and onPostExecute read
     * everything through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
    {
        Audio162575 activity;

        @Override
        protected Object doInBackground(Object... args)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // With caching enabled, a record marked downloaded is kept only if its file still
                // exists; with caching disabled, every downloaded mark is cleared. Example: cache
                // on, file deleted from disk, so the mark is cleared and changed becomes true.
                boolean autoDelete = CacheSettings.isCacheEnabled();
                boolean addNewTracks = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // Only when the service plays this playlist is its current item compared;
                    // otherwise the empty item is used so no track counts as current.
                    boolean sameTrack = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentlyPlaying = sameTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, n = activity.playlist.size(); i < n; i++)
                    {
                        // Checked on every track so that onStop's cancel(true) ends the loop
                        // early.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            boolean isCurrentTrack = item.matches(currentlyPlaying);

                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    boolean keep = autoDelete && activity.isCachedFileAvailable(uri);
                                    if (!keep)
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto download on, queued tracks start downloading, skipping
                                // items that are not cacheable or are live streams.
                                if (addNewTracks && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.url, false, false);
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!sameTrack || !isCurrentTrack)
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; when stopped its record is left
                            // as it is.
                            if (sameTrack && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    } // for each track in playlist
                } // service is loaded and bound
                else
                {
                    for (int i = 0, n = activity.playlist.size(); i < n; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded)
                            {
                                boolean keep = autoDelete && activity.isCachedFileAvailable(uri);
                                if (!keep)
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the task's result type is Object; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object resultObject)
        {
            // A cancelled task must not touch the list, since the activity may already be
            // stopping.
            if (!isCancelled())
            {
                boolean changed = ((Boolean) resultObject).booleanValue();
                // Redraws rows only when a record actually changed.
                if (changed && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Inflated by onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description, captured in onSaveInstanceState and applied after the
     * dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 shows; an empty or null one hides its whole row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog 3 is up; non-null means a fetch
     * is pending, and it is saved as "GettingTrackInfo".
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, cancelled on destroy or when the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Address whose metadata fetch last failed; volatile so a write from a task callback is seen
     * on other threads.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable says the track resources must be expanded by the manager
     * service; it decides whether the refresh item is kept, whether onStop saves, and whether
     * onRestart checks the manager's status.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts once the service and list are ready; set false in onCreate.
     */
    private boolean pendingRefresh;
    private boolean configChanging;
    /**
     * Set once in onCreate; playTrackAt and the receivers use it without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the options menu, null until the menu is built or when refresh is not
     * offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spin requested before the menu existed; onCreateOptionsMenu starts it, and it survives
     * recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item is kept in the options menu; set when the playlist is expandable.
     */
    private boolean needsRefresh;

    /**
     * True while the track info dialog is meant to be visible; OK and cancel clear it.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist; it may be swapped for the service's instance on connect or for the
     * manager's result on a broadcast.
     */
    private Playlist playlist;

    /**
     * Feature switches for the context and options menu entries.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    private boolean showInfoFlag = false;
    /**
     * Created while the activity is built, so posted work runs on that thread; task callbacks use
     * it to reach dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded when the activity is created.
     */
    private int lastDisplayRotation = -1;

    /**
     * Yields "audio_event": "Audio" lower-cased plus "_event".
     */
    private static String buildAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Entry point for every finished or failed metadata fetch. It clears the fetch state at once,
     * then posts the dialog work to the handler so it runs on the handler's thread even when
     * called from a task callback: the progress dialog 3 is removed, the text fields are filled,
     * and dialog 2 is shown for onPrepareDialog to populate.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    // The empty metadata instance is recognised by identity, so it falls to the
                    // plain branch like null does.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        String newline = System.getProperty("line.separator");
                        // A known song title follows the item title after a blank line, for
                        // example "Radio" and "Song" give "Radio", an empty line, then "Song".
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Five lines of stream status: online or offline, current and unique
                        // listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // No artist, album or year come from these sources, so onPrepareDialog hides
                    // those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * True for a non-null address that differs from the last failed one; a null address gives
     * false. onPrepareDialog uses it to skip refetching an address that already failed.
     */
    private boolean isNewHtml(String newUrl)
    {
        return newUrl != null && (!newUrl.equals(lastBadHtml));
    }

    /**
     * Requires a bound cache service and a non-empty uri, then checks that the cache path for that
     * uri exists on disk.
     */
    private boolean isCachedFileAvailable(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; maxAgeMillisecs goes
     * along as the maximum age. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the
     * latter leading to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162575.PlaylistManager.action.LOAD", null, this, Audio162575_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PlaylistFilename);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Write-settings needs a runtime grant only from API 23 (M) on; older systems always allow it.
     */
    private boolean canWriteSystemSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Records what is waiting, then explains why the system write-settings screen is needed. OK
     * opens that screen for this package with request code 50, and onActivityResult continues from
     * there; the negative button and back-cancel drop the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;
        DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                        Audio162575.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio162575.this.permissionRequestCode = -1;
                        Audio162575.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Audio162575.this.permissionRequestCode = -1;
                Audio162575.this.pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), callback, onCancel);
    }

    /**
     * Second step of the ringtone chain. When storage write is not granted, it asks either through
     * an explanation dialog, when the system says one should be shown, or directly; the answer
     * comes to onRequestPermissionsResult with the same code. When already granted, the sound is
     * set at once and the pending state cleared.
     */
    private void requestStoragePermission(final int requestCode, final int position)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field, which equals requestCode unless another
                                // request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio162575.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio162575.this.permissionRequestCode = -1;
                                Audio162575.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio162575.this.permissionRequestCode = -1;
                        Audio162575.this.pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), callback, onCancel);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
            switch (requestCode)
            {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons; the callers tell them apart by the which argument.
     */
    private void showPermissionDialog(String permissionText, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener onCancel)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(permissionText).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(onCancel);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reads "PLAYLIST_MODE" from the shared "AudioActivity" preferences, defaulting to SEQUENTIAL.
     * valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
     * constant. The fallback chain of playlist, service, then SEQUENTIAL is taken only when mode
     * is still null.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null)
        {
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
     * Same pattern as loadShuffleMode, with the "REPEAT_MODE" key and OFF as default.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null)
        {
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
     * Applies the mode to the activity's playlist and to the service's, updates the icon, stores
     * the name under "PLAYLIST_MODE" and shows the toast if one is given. Turning shuffle off only
     * changes the mode field; no reordering happens here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When hasSameOrder reports that the service's playlist already has the order just
                // produced, it is not shuffled again, so both lists stay in step.
                boolean needsShuffle = true;
                if (playlist != null)
                    needsShuffle = !servicePlaylist.hasSameOrder(playlist);
                if (needsShuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next loadShuffleMode or menu check reads the
                // new value.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Sets the repeat mode on the service through its setter and on the activity playlist
     * directly, then updates the icon and stores the name under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Expanding the refresh item's action view shows its progress spinner.
     */
    private void startRefreshSpin()
    {
        // without a menu item yet, remember to start the spin once the menu is created
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    /**
     * Stops the spinner if the item exists and always clears the deferred request.
     */
    private void stopRefreshSpin()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * Stores the first fully visible row (0 when none is) under "listIndex" in this activity's
     * preferences, plus the playlist's playback state name and current index; refreshPlaylistView
     * scrolls back to that row. Runs in onPause and before a refresh.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Treats a missing TelephonyManager as telephony present; only a phone type of NONE counts as
     * a device without calls.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The intent carries only the filename, so the playlist must be handed over through
     * setCurrentPlaylist before the service starts. The answer is a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162575.PlaylistManager.action.SAVE", null, this, Audio162575_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PlaylistFilename);
        Audio162575_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Gives the service a replacement playlist while keeping its current track. A service playlist
     * that is neither equal to the activity's nor matching the new one belongs to something else,
     * and the method returns without touching the service. A service with no playlist simply
     * receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's index no longer points at the item it is playing, the
                    // track is searched in the new playlist, first as an item, then by url.
                    // Example: the service is at index 4 but the playing item moved to 6 in the
                    // new list, so the lookup finds 6 and setCurrentIndex(6) follows.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.url);
                        }
                        else
                            index = -1;
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes the service's playing, paused or stopped state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The time and title views are looked up lazily and cached; onStop and playTrackAt null the
     * cached references so they are found again.
     */
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTrackTitle(String title)
    {
        // Kept even when the view is missing, so the text can be saved and restored.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * The first call creates the adapter with this activity as its item and context-menu listener;
     * later calls swap its playlist. The list then scrolls back to the saved row. A queued refresh
     * starts the first track when the service is stopped, or paused on a different playlist, and
     * is cleared either way.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio162575));
            else
            {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null)
                    playlistAdapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (pendingRefresh && playlist != null && audioService != null)
            {
                boolean activePlayback = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !activePlayback) )
                    playTrackAt(0);
                pendingRefresh = false;
            }
        }
    }

    /**
     * Looks the seek bar up afresh each time and enables it only while the service plays this
     * playlist. With a track loaded, it takes the duration as maximum, shows position and total
     * time ("0:00" when the service reports -1), restarts the one-second updater when playing,
     * installs the drag listener and sets the play and pause buttons.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaybackActive())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    int maxPosition = audioService.getDuration();
                    seekBar.setMax(maxPosition);

                    // Only fills the title when the cached view is gone, for example after
                    // playTrackAt or onStop cleared it.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekProgressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar progressBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; progress set by code also triggers this listener
                        // and must not move playback.
                        if (fromUser && audioService != null)
                        {
                            if (isPlaybackActive())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar progressBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar progressBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    /**
     * Shows position zero and "0:00", finding the seek bar if it is not cached.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Acts only when the time view has been found; then it stops the blinking and leaves the time
     * visible, since the blinker may have stopped in its hidden phase.
     */
    private void stopProgressBlink()
    {
        if (progressBlinker != null && currentTimeView != null)
        {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service exists and holds a playlist matching this activity's; most
     * controls check this before sending commands, since the service may be playing another list.
     */
    private boolean isPlaybackActive()
    {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * -1 takes the primary color of the toolbar theme; any other value is used as the active color
     * directly. The inactive tint is derived from the active one through the toolbar theme, and
     * falls back to the active color when there is no such theme. Every control in the panel is
     * then tinted.
     */
    private void applyColorTheme(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
        }
        else
            activeColor = color;

        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(activeColor);
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(activeColor);
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(activeColor);
    }

    /**
     * SEQUENTIAL, and any other value through default, restores the plain icon with the inactive
     * tint; SHUFFLE only switches to the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            switch (mode)
            {
                default:
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ALL_TRACKS uses the plain repeat icon in the active
     * tint; OFF and unknown values use the plain icon in the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when asked for and when the
     * service plays this playlist; for example, with the service playing another playlist, play
     * stays visible.
     */
    private void updatePlayPauseButtons(boolean showPauseIcon)
    {
        boolean pauseVisible = showPauseIcon;
        if (pauseVisible)
            pauseVisible = isPlaybackActive();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (pauseVisible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (pauseVisible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Label used in toasts; any type other than ringtone, notification or alarm throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        String label = null;

        switch (ringtoneType)
        {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
        }

        return label;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid position with an item,
     * not a live stream, and telephony for the ringtone type only, since notification and alarm
     * sounds are also allowed on devices without calls. Each failed check shows its own toast.
     * When all pass, SetRingtoneService gets the item, the playlist folder and the type, and
     * reports back through SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);

                if (item != null)
                {
                    boolean badSource = false;
                    if (item.type.isLiveStream())
                        badSource = true;

                    if (badSource)
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Marks the index as current, then plays the adapter's item at that index through the service
     * with TRACK_INDEX. Without a service nothing plays; the track only becomes current. When not
     * yet bound, the same play intent also binds, and onServiceConnected later updates the
     * controls. Needs the adapter that refreshPlaylistView creates.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem item = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null)
            item = playlistAdapter.getItem(index);

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);
                startService(intent);
                // Forces the next setTrackTitle to look the view up again.
                trackTitleView = null;

                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updateSeekBar();
            }
        }
    }

    /**
     * Resolves to "Audio162575_playlist.json", the file the manager service loads and saves.
     */
    private static final String PlaylistFilename = "Audio162575" + "_playlist" + ".json";
    private static final String PreferenceName = "Audio162575" + "_cache.dat";
    /**
     * Id given to each playlist built here from resources.
     */
    private static final String PlaylistKeyRoot = "Audio162575/playlist_593566_417767_162575";

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio162575_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Parent reachability is checked through the shared checker with the "material" key.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        // audio_main must contain the recycler, the music_controls stub and the ad layout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * -1 means no palette color; the panel background changes only when one arrived. The lightness
     * value then goes to applyColorTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int lightness)
    {
        if (paletteColor != -1)
        {
            toolbarColor = paletteColor;

            LinearLayout musicPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (musicPanel != null)
                musicPanel.setBackgroundColor(toolbarColor);
        }

        applyColorTheme(lightness);
    }

    /**
     * Builds the panel and list, restores state, then either builds the playlist from resources,
     * asks the manager to load it, or waits for a load already running; a result of the manager
     * arrives by broadcast after onStart registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio162575_activity_title);

        // The control panel layout is inflated into the stub; with NO_ID the inflated layout keeps
        // its own id. When nothing is inflated, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            int resId = R.layout.music_controls;
            stub.setLayoutResource(resId);
            stub.setInflatedId(View.NO_ID);
            View overlay = stub.inflate();
            if (overlay == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorTheme == -1)
            colorTheme = ThemeHelper.getThemeId(this);

        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info is being restored when a fetch was pending or the dialog was showing.
            restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            permissionRequestCode = savedInstanceState.getInt("PendingPermissionRequestCode", -1);
            // Pending permission state survives recreation, so the result of a system dialog or
            // the settings screen still finds its track.
            pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneType", -1);
        }
        else
            restoringTrackInfo = false;

        pendingRefresh = false;
        // Only start a load when the manager isn't already busy with one; otherwise its broadcast
        // will deliver the playlist.
        if (!Audio162575_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio162575_track_types, R.array.Audio162575_track_files);
            if (playlistExpandable)
            {
                needsRefresh = true;
                // A saved file up to 86400000 ms (24 hours) old is requested on a plain start; 0
                // is passed while track info is shown or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Non-expandable playlists are built synchronously from the title, description,
                // type and file arrays, with the stored modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PlaylistKeyRoot;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio162575_track_files, R.array.Audio162575_track_titles, R.array.Audio162575_track_descriptions, R.array.Audio162575_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.className = getClass().getName();

                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // After recreation the saved flags are kept; on a fresh start they are computed from
            // the resources.
            if (savedInstanceState == null)
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio162575_track_types, R.array.Audio162575_track_files);
            // The manager is expanding, so the refresh spinner runs until PLAYLIST_EXPANDED or an
            // error.
            if (Audio162575_PlaylistManager.isExpanding(this))
                startRefreshSpin();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adLayout);

        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null)
            lastDisplayRotation = display.getRotation();

        // Theme colors apply until a palette swatch arrives.
        applyColorTheme(-1);
    }

    /**
     * Binds the playback service with the START action and player type 0 unless a bind is already
     * done or running, then registers the service, ringtone and playlist-manager receivers. Each
     * receiver is registered only when its field is null, and onStop nulls them after
     * unregistering, so start and stop stay paired.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start, so a changed preference applies on return.
        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerAppReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerAppReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162575.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162575.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162575.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162575.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerAppReceiver(playlistManagerReceiver, intentFilter);
        }

        // Before the service connects this leaves the seek bar disabled; onServiceConnected runs
        // it again.
        updateSeekBar();
    }

    /**
     * Returning to an expandable playlist: an EXPANDED status from the manager triggers a new
     * expansion, a SAVED status reloads the file with the 24-hour limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio162575_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, then tears down in the
     * reverse order of onStart; cached views are dropped because the next updateSeekBar and
     * setTrackTitle look them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio162575_PlaylistManager.isSaving(this))
            savePlaylistFile();

        if (cacheSyncTask != null)
        {
            // cancel(true) makes the loop's isCancelled check end it and suppresses onPostExecute.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    @Override
    protected void onDestroy()
    {
        // Stops the blinker and any metadata fetch so no callback reaches a destroyed activity.
        super.onDestroy();
        if (progressBlinker != null)
        {
            progressBlinker.stop();
        }

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Hands the manager an empty playlist carrying id, stored modes and class name through its
     * static slot, then sends the resource ids of the track arrays with the filename and a request
     * to save after expanding. The answer is PLAYLIST_EXPANDED, or ERROR with an ERROR_EXPANDING
     * status; both stop the spinner.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162575.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio162575_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PlaylistKeyRoot;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio162575_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio162575_track_files);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio162575_track_titles);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio162575_track_descriptions);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio162575_track_types);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", PlaylistFilename);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpin();
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative positions from the adapter are ignored.
        if (index >= 0)
        {
            playTrackAt(index);
            buildAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id encodes the action and its item id carries the list position, which
     * onContextItemSelected reads back. Groups: FIRST ringtone, +1 notification, +2 alarm, +3
     * share, +5 track info. The ringtone entry needs telephony; the others only their switch.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                if (showRingtoneOption)
                {
                    if (hasTelephony())
                        menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationOption)
                    menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                if (showAlarmOption)
                    menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

                if (showShareOption)
                    menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Repeat entries act only with a playlist; shuffle entries leave handled false, so they also
     * reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Share text comes first from the service's now-playing text wrapped in listening_to,
            // with the url added for a remote item; without a loaded track, from the playlist's
            // current item; and finally from the theme name. Example: a remote item whose
            // now-playing text equals no_track shares only its url.
            case R.id.share:
            {
                String title = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String autoTitle = audioService.getNowPlayingText();
                    if (autoTitle != null && autoTitle.length() > 0 && !autoTitle.equals(getString(R.string.no_track)))
                        title = getString(R.string.listening_to, autoTitle);

                    AudioItem playlistItem = audioService.getCurrentItem();
                    if (playlistItem != null && playlistItem.isRemote() )
                    {
                        if (title.length() > 0)
                            title += " ";
                        title += playlistItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    title = buildNowPlayingText(playlist.getCurrentItem());

                if (title.length() == 0)
                    title = getString(R.string.listening_to, ThemeHelper.getThemeName(this, colorTheme));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved first so the rebuilt list can return to the same
                // row.
                savePlaybackPosition();
                expandPlaylist();
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }
            // Always answers with the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Example: title "A", artist "B", year "2" give "A (B, 2)". Streams append the uri, and an
     * item without a title uses the uri alone. A non-empty result is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String baseText = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                baseText = item.title;

                String artist = item.artist;
                String album  = item.album;
                String year   = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Extra info joins the parts present in the order artist, album, year; for example
                // title "A" with only album "C" gives "A (C)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    String extraInfo = " (";
                    if (hasArtist)
                    {
                        extraInfo += artist;
                        if (hasAlbum)
                            extraInfo += (", " + album);
                        if (hasYear)
                            extraInfo += (", " + year);
                    }
                    else if (hasAlbum)
                    {
                        extraInfo += album;
                        if (hasYear)
                            extraInfo += (", " + year);
                    }
                    else if (hasYear)
                    {
                        extraInfo += year;
                    }
                    extraInfo += ")";
                    baseText += extraInfo;
                }

                if (item.isRemote())
                {
                    if (baseText.length() > 0)
                        baseText += " ";
                    baseText += item.url;
                }
            }
            else
            {
                if (item.url != null && item.url.length() > 0)
                    baseText = item.url;
            }
        }

        return baseText.length() > 0 ? getString(R.string.listening_to, baseText) : "";
    }

    /**
     * Share becomes an always-visible action with its icon; refresh is kept only for expandable
     * playlists and is remembered so a spin asked for earlier can start now. The menu is passed to
     * the superclass with its inflater and a false flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean handled = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needsRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshSpin();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        handled = super.onCreateOptionsMenu(inflater, menu, false);

        return handled;
    }

    /**
     * Runs each time the menu opens, so the check marks always follow the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null)
            {
                MenuItem modeItem = null;
                Playlist.ShuffleMode mode = loadShuffleMode();
                modeItem = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null)
            {
                MenuItem modeItem = null;
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode)
                {
                    default:
                    case OFF:
                        modeItem = submenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        modeItem = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        modeItem = submenu.findItem(R.id.repeat_mode_all);
                        break;
                }

                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id is the playlist position chosen in the context menu; -1, and any group not
     * listed, go to the superclass. Groups FIRST+10 to +18 cover download and play, download only,
     * cancel download, two play actions, pause, stop, rewind and delete cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled;

        int index = item.getItemId();
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                case Menu.FIRST:
                    if (showRingtoneOption)
                    {
                        // Write-settings comes first when it is missing; its result continues to
                        // the storage permission and then to setAsRingtone.
                        if (canWriteSystemSettings())
                            requestStoragePermission(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    }
                    break;
                case Menu.FIRST + 1:
                    if (showNotificationOption)
                    {
                        if (canWriteSystemSettings())
                            requestStoragePermission(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    }
                    break;
                case Menu.FIRST + 2:
                    if (showAlarmOption)
                    {
                        if (canWriteSystemSettings())
                            requestStoragePermission(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    }
                    break;
                case Menu.FIRST + 3:
                {
                    if (showShareOption)
                    {
                        Intent shareIntent = null;
                        String title = "";
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                title = buildNowPlayingText(audioItem);
                                if (title.length() == 0)
                                    title = getString(R.string.listening_to, ThemeHelper.getThemeName(this, colorTheme));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                }
                // The progress dialog's onPrepareDialog starts the fetch for the stored item.
                case Menu.FIRST + 5: // get track info
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null)
                        {
                            pendingTrackItem = playlistItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Without a bound cache service, the download goes through a DOWNLOAD intent to
                // AudioCacheService with the same uri and autoplay flag.
                case Menu.FIRST + 10: // download and play
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.url, false, true);
                            else
                            {
                                Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            buildAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case Menu.FIRST + 11: // download only
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.url, false, false);
                            else
                            {
                                Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case Menu.FIRST + 12: // cancel download
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.url);
                    }
                    break;
                case Menu.FIRST + 13:
                {
                    playTrackAt(index);
                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case Menu.FIRST + 14:
                {
                    playTrackAt(index);
                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause, stop and rewind first clear startIndex and auto play on the service, as
                // other play paths here do.
                case Menu.FIRST + 15: // pause
                    if (audioService != null && playlist != null)
                    {
                        // Pause, stop and rewind act only when this playlist is the one in the
                        // service and the position is its current track.
                        boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case Menu.FIRST + 16: // stop
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case Menu.FIRST + 17: // rewind to start
                {
                    // The list is redrawn only if a progress value was reset.
                    boolean refreshList = false;

                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentTrack)
                        {
                            refreshList = true;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // The current track seeks to zero in the service; its saved progress
                            // in the cache is reset too.
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        else if (audioCacheService != null)
                        {
                            refreshList = true;
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }

                        if (refreshList)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case Menu.FIRST + 18: // delete cached file
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Like downloads, deletion falls back to a DELETE intent when the
                            // cache service is not bound.
                            if (audioCacheService != null)
                                audioCacheService.deleteItem(audioItem.url);
                            else
                            {
                                Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else
            handled = super.onContextItemSelected(item);

        return handled;
    }

    /**
     * Managed dialogs opened with showDialog: 2 shows track info, 3 is the progress dialog during
     * a fetch. Dialog 2 is created once and refilled by onPrepareDialog each time; dialog 3 is
     * removed after each fetch so the next request creates it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        // 2 = track info, 3 = progress while getting track info
        switch (id)
        {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            // OK and back both clear the flag, so a recreated activity does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    });

                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling only acts on a running task; it stops it, forgets the item
                        // and drops the dialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
        }

        return dialog;
    }

    /**
     * For dialog 2, each row shows its text or, when empty, hides its heading, divider and text
     * together. For dialog 3, starts the fetch that fits the pending item; every path ends in
     * showTrackInfoDialog or in removing dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                // set the dialog text values
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                        textView.setText(getString(R.string.track_has_no_title));
                    else
                        textView.setText(trackInfoTitle);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0)
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll is applied after the dialog is laid out; the
                            // offset is 0 for a new dialog or the saved value after recreation.
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                // Live streams are asked for stream metadata, unless their address failed before,
                // in which case the dialog opens at once without it.
                if (item.type.isLiveStream())
                {
                    // get the info for a live stream, unless its address already failed
                    if (isNewHtml(item.url))
                    {
                        pendingTrackItem = item;

                        MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchTask.DownloadListener()
                        {
                            @Override
                            public void onMetadataLoaded(TrackMetadata result)
                            {
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                // instanceof is also false for null, so a null result opens the
                                // dialog with empty metadata.
                                if (result instanceof TrackMetadata)
                                {
                                    showTrackInfoDialog(item, (TrackMetadata) result);
                                }
                                else
                                {
                                    showTrackInfoDialog(item, TrackMetadata.empty());
                                }
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // A bad page or an HTTP error marks the address as failed.
                                if (code == MetadataFetchTask.ERROR_BAD_PAGE || code == MetadataFetchTask.ERROR_HTTP)
                                {
                                    lastBadHtml = item.url;
                                }
                                showTrackInfoDialog(item, TrackMetadata.empty());
                            }
                        });
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] { item.url });
                    }
                    else
                        showTrackInfoDialog(item, TrackMetadata.empty());
                }
                else
                {
                    pendingTrackItem = item;

                    // File tracks use a TrackInfoListener; a null info removes the progress dialog
                    // without showing info and records the address as failed.
                    TrackInfoListener trackInfoHandler = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            // A file that can't be read is a load error.
                            if (info == null)
                            {
                                pendingTrackItem = null;
                                lastBadHtml = item.url;
                                if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                return;
                            }
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // The file's tags are not shown: the dialog gets no stream metadata.
                            showTrackInfoDialog(item, TrackMetadata.empty());
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoHandler);
                        trackInfoTask = assetTask;
                        try
                        {
                            String basePath = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder prefixes the asset path: folder "audio" and url
                            // "a.mp3" give "audio/a.mp3"; a null or empty folder leaves "a.mp3".
                            String finalPath = folder != null && !"".equals(folder) ? folder + "/" + basePath : basePath;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(finalPath) });
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened still opens the dialog, with plain
                            // item text.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfoDialog(item, TrackMetadata.empty());
                                    }
                                });
                        }
                    }
                    else
                    {
                        // Non-asset tracks have their info read from the url by a remote task.
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(trackInfoHandler);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.url });
                    }
                }
            }
            else if (handler != null)
            {
                // No pending item, for example after a restore without one, so the progress dialog
                // is dismissed.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The visible row is stored whenever the activity leaves the foreground.
        savePlaybackPosition();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity is being recreated for a configuration change; onPause resets it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Each key written here is read back in onCreate under the same name, so both must change
        // together.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            // The scroll offset is taken from the live view, since the field is only updated here.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                int scrollY = view.getScrollY();
                trackInfoScrollY = scrollY;
                savedInstanceState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingPermissionRequestCode", permissionRequestCode);
        savedInstanceState.putInt("PendingRingtoneType", pendingTrackIndex);
    }

    /**
     * Codes 1 to 3 set the pending track as ringtone, notification or alarm when the single
     * requested permission was granted; an empty result means the request was cancelled. The
     * pending state is cleared for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // if request is cancelled, the result array is empty.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Play hands the activity's playlist to the service and plays its current index (0 without a
     * playlist). Pause and stop go to the service whatever it plays. Previous and next go to the
     * service only when it plays this playlist; otherwise they move the activity's current track
     * and redraw the list without starting playback.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlaybackActive())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaybackActive())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two shuffle modes with a toast naming the new state.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Request 50 returns from the write-settings screen; if writing is now allowed and a request
     * is pending, the storage step follows, and it may set the sound at once when storage is
     * already granted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50: // write settings permission
                if (canWriteSystemSettings())
                {
                    // now launch an additional request for storage permissions, so we can create the file to set as ringtone
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                        requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
                else
                {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist, so a list shown here is not
     * updated by another list's playback. The state extra must be a PlaybackState name, since
     * valueOf converts it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlaybackActive())
            {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateValue = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");

                    switch (AudioService.PlaybackState.valueOf(stateValue))
                    {
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopProgressBlink();

                            // Clears the title on stop unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");

                            break;
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopProgressBlink();

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // updateSeekBar also restarts the one-second position updater.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopProgressBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null)
                                progressBlinker.start();
                            break;
                    }

                    // Rows are redrawn after every state change so each row's marker follows the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; when the service is stopped and a real title is
                    // shown, it is blanked instead of replaced.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                        nowPlayingText = getString(R.string.no_track);
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's
     * playlist with the stored modes, sync it into the service and refresh the list;
     * PLAYLIST_NOT_LOADED falls back to expansion; an ERROR with status ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162575.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: the service follows the new list only
                // if it had none or held the old one.
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist replacement = Audio162575_PlaylistManager.getCurrentPlaylist();
                if (replacement != null)
                {
                    playlist = replacement;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The loaded playlist is saved again through the manager.
                    savePlaylistFile();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isPlaybackActive())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (progressBlinker != null)
                                progressBlinker.start();
                        }
                    }
                }
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file could be used, so the track resources are expanded instead.
                expandPlaylist();
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162575.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Unlike a load, no save follows here, because expandPlaylist already asked the
                // manager to save after expanding.
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist replacement = Audio162575_PlaylistManager.getCurrentPlaylist();
                if (replacement != null)
                {
                    playlist = replacement;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopRefreshSpin();
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162575.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio162575.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf needs a PlaylistStatus name; only ERROR_EXPANDING has an effect
                    // here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
