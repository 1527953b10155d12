/*
 * Shows one audio playlist, plays it through a bound AudioService, and mirrors the service's state
 * into the seek bar, the play and pause buttons, the title line and the list rows. The playlist is
 * built straight from resource arrays or, when Playlist.isExpandable says so, loaded or expanded
 * by the Audio163037_PlaylistManager service, which answers with broadcasts that
 * PlaylistManagerReceiver adopts into the playlist field and syncs to the audio service. onStart
 * binds the service and registers the receivers, and onStop saves, unbinds and unregisters them,
 * so both must stay paired. Long-pressing a row opens a context menu whose group ID picks the
 * action and whose item ID carries the row index; it leads to ringtone setting through two
 * permission steps, sharing, or a track info flow that runs showDialog(3), a background fetch,
 * postTrackInfo and showDialog(2). Shuffle and repeat modes persist in shared preferences, and the
 * getters read them back.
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

public class Audio163037 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sFirstRun = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set by onToolbarSwatchReady only when the swatch supplies a colour other than -1, and then
     * painted on the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, even when no title view exists. It is saved as
     * "StatusText", and the Stopped and now-playing handlers compare it with the no_track string
     * to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Filled from the binder in playlistConnection and cleared only in onDestroy, so it can
     * outlive an unbind in onStop; every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart registers it only when null, and onStop
     * unregisters it and sets it back to null.
     */
    private Audio163037.AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when cacheConnection connects. isCached, the cache cases of the context menu and
     * MetadataLoadTask all treat null as "no cache service" and fall back or skip.
     */
    private AudioCacheService audioCacheService;
    private Audio163037.SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * onStop cancels this task and clears the field.
     */
    private Audio163037.MetadataLoadTask metadataLoadTask;
    /**
     * Inflated in onCreateDialog(2). onPrepareDialog fills its child views, and
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info scroll view. It is captured on save, restored in onCreate
     * and reapplied after layout in onPrepareDialog, and reset to 0 each time new info arrives.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields are filled by fillTrackInfo, shown by onPrepareDialog(2), and
     * carried through recreation by the save and restore code under matching keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and cleared by
     * postTrackInfo, by cancelling the progress dialog and by onDestroy. Saved as a parcelable so
     * a pending fetch is restarted after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Task currently fetching track info; the progress dialog's cancel listener and onDestroy
     * cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Live-stream URL recorded when its metadata came back empty; isNewMetadata compares against
     * it so the same URL opens the dialog without fetching again. Being volatile, a write is
     * visible to other threads.
     */
    volatile String lastMetadataHtml;
    /**
     * True when the playlist is managed by the PlaylistManager service; it gates saving in onStop
     * and reloading in onRestart, and survives recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0 and clears the flag;
     * onCreate resets it to false.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu; null until the menu is built, and null when the refresh
     * action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment new info is posted until the info dialog is confirmed or cancelled;
     * onPrepareDialog(2) fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It may be a different object from the service's playlist;
     * matches() decides whether the two count as the same.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheHandle playlistCache;
    /**
     * The seek bar and title view are looked up lazily and set to null in onStop, so they are
     * found again after the next start. A null trackTitleView also makes updateSeekBar reload the
     * title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast;
    /**
     * Both colours start as -536870913 and are replaced by applyThemeColors, which onCreate calls
     * with -1 and onToolbarSwatchReady calls again with the swatch accent.
     */
    private int accentColor;
    private int tintColor;
    /**
     * serviceBound is set when the connection comes up. serviceStarting is set when bindService is
     * called and stays set until onStop, so onStart never binds twice and onStop unbinds after a
     * bind that has not connected yet.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    /**
     * Each flag decides whether its entry is added in onCreateContextMenu and whether
     * onContextItemSelected acts on it.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean showShareAction;
    /**
     * Flipped on every blink tick, so currentTimeView alternates between visible and invisible.
     */
    private boolean blinkVisible;
    /**
     * Created with no looper argument, so it posts to the thread that builds the activity;
     * postTrackInfo relies on this to touch the dialogs from task callbacks.
     */
    private final Handler handler;
    /**
     * -1 until onCreate asks ThemeHelper.getThemeId; the share paths use it for the generic
     * listening_to text.
     */
    int themeColor;
    /**
     * Both are -1 when nothing is pending. The request code 1, 2 or 3 selects ringtone,
     * notification or alarm, and pendingRingtoneType holds the playlist index of the chosen item,
     * not a ringtone type. Both are saved across recreation so the permission results can still
     * finish the job.
     */
    private int pendingRequestCode;
    private int pendingRingtoneType;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * Display rotation captured in onCreate; -1 if no display was found.
     */
    private int displayRotation;
    /**
     * Binding callback for AudioService. It stores the service, reconciles playlists and refreshes
     * the controls.
     */
    private ServiceConnection playlistConnection;
    /**
     * Binding callback for AudioCacheService; on connect it asks the service to load the cache
     * index file.
     */
    private ServiceConnection cacheConnection;
    /**
     * BlinkTimer runs the runnable below on its own schedule; the Paused state starts it, and the
     * other states stop it and force the time label visible.
     */
    private BlinkTimer blinkRunnable;
    /**
     * Progress loop: it refreshes the seek bar and elapsed time, then reposts itself every 1000 ms
     * while the service reports playing, so it ends by itself on pause or stop.
     */
    private Runnable progressUpdater;

    /**
     * Sets defaults and builds the service connections, the blink runnable and the progress
     * runnable; none of them runs until the lifecycle methods bind, start or post them.
     */
    public Audio163037() {
        this.toast = null;
        this.accentColor = -536870913;
        this.tintColor = -536870913;
        this.serviceBound = false;
        this.serviceStarting = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.themeColor = -1;
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
        this.playerType = PlayerType.STREAM;
        this.displayRotation = -1;
        this.playlistConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder is cast to ServiceBinder and the service is taken from its
                // serviceReference; this cast assumes the bound service hands back a
                // ServiceBinder.
                audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
                serviceBound = true;
                updateSeekBar();
                // Reconnecting while the service is paused on this playlist resumes the blinking
                // elapsed time, the same cue the Paused broadcast gives.
                if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused &&
                        blinkRunnable != null) {
                    blinkRunnable.start();
                }

                // Reconciles playlists. If the service holds a non-empty playlist that matches
                // ours, the service's instance is adopted, with its index and state, and shown in
                // the adapter. If the service holds nothing or an empty list, ours is handed over.
                // A non-empty, non-matching service playlist is left as it is.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }

                    // A refresh requested before the service was available starts the first track
                    // now.
                    if (pendingRefresh) {
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }

                // The indicators come from the persisted modes rather than from either playlist.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag changes; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                cacheServiceBound = true;
                // Loading starts as soon as the connection exists, using the cache file name for
                // this screen.
                audioCacheService.requestLoad("Audio163037_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                // The cache handle belongs to the connection, so it is dropped with it.
                playlistCache = null;
            }
        };
        this.blinkRunnable = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Before the time view has been looked up there is nothing to blink, and the phase
                // is not advanced.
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
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    // The seek bar is cleared in onStop, so a pending tick that fires later ends
                    // the loop here without reposting.
                    if (seekBar == null) {
                        return;
                    }

                    int elapsedTime = audioService.getPosition();
                    // -1 means the service has no position, and the label then shows "0:00".
                    if (elapsedTime != -1) {
                        seekBar.setProgress(elapsedTime);
                        setCurrentTimeText(TimeFormatter.format(elapsedTime));
                    } else {
                        seekBar.setProgress(elapsedTime);
                        setCurrentTimeText("0:00");
                    }

                    // Reposting only while playing is what ends the loop; each updateSeekBar call
                    // while playing posts another tick.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }

            }
        };
    }

    /**
     * Builds the share text for a playlist item. With a title, the details follow in brackets in
     * artist, album, year order, joined by ", " and skipping empty ones; a title "Dawn" with
     * artist "A" and year "2001" gives "Dawn (A, 2001)". When showUrl is set, the URL follows
     * after a space. Without a title, the URL alone is used, or an empty string. A non-empty
     * result is passed through the listening_to format string; an empty one is returned as it is.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            nowPlayingText = item.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = nowPlayingText + " (";
                    if (hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (hasAlbum) {
                            nowPlayingText = nowPlayingText + ", " + album;
                        }

                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText = nowPlayingText + year;
                    }

                    nowPlayingText = nowPlayingText + ")";
                }

                // Whether the URL is appended depends on item.isRemote(); for example "Dawn (A,
                // 2001)" becomes "Dawn (A, 2001) " followed by item.url.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }

                    nowPlayingText = nowPlayingText + item.url;
                }
            } else {
                String trackUrl = item.url;
                if (trackUrl != null && trackUrl.length() > 0) {
                    nowPlayingText = item.url;
                } else {
                    nowPlayingText = "";
                }
            }
        }

        return nowPlayingText.length() > 0 ? this.getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * The two pending fields are stored first so that both the rationale dialog and
     * onRequestPermissionsResult can finish the job later. Without storage permission, a rationale
     * dialog runs first when Android asks for one, and otherwise the permission is requested
     * directly. With permission, request code 1, 2 or 3 maps to TYPE_RINGTONE, TYPE_NOTIFICATION
     * or TYPE_ALARM.
     */
    private void checkPermissionAndSetRingtone(final int requestCode, final int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Back or a touch outside the rationale dialog drops the pending request, just as
                // Cancel does.
                final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // showConfirmDialog passes this same listener to both buttons, so the
                        // button constant decides between asking for permission and dropping the
                        // request.
                        switch(i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code doubles as the permission request code, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart.
                                ActivityCompat.requestPermissions(Audio163037.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                        }

                    }
                }, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Any request code other than 1, 2 or 3 sets nothing, but the pending fields are still
            // cleared below.
            switch(requestCode) {
                case 1:
                    this.setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }

    }

    /**
     * Asks the PlaylistManager service to load the saved playlist JSON, passing the maximum age in
     * milliseconds; the caller gets no result here. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and NOT_LOADED falls back to expandPlaylist. onCreate and
     * onRestart pass 86400000, which is 24 hours.
     */
    private void loadPlaylistFile(long maxPlaylistAge) {
        Intent loadPlaylistFileIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163037.PlaylistManager.action.LOAD", null, this, Audio163037_PlaylistManager.class);
        loadPlaylistFileIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163037_playlist.json");
        loadPlaylistFileIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        this.startService(loadPlaylistFileIntent);
    }

    /**
     * Prepares the strings the info dialog shows. The comparison with TrackMetadata.empty() is by
     * reference, so only that shared instance counts as empty. With a song title "S", the title
     * becomes the item title, two line separators and then "S". The stream block has five lines:
     * online or offline status (online when the field is non-zero), current and unique listeners,
     * peak, maximum and bitrate.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                    .append(newline)
                    .append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(newline)
                    .append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(newline)
                    .append(this.getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        // Artist, album and year are always emptied here, so onPrepareDialog hides those three
        // sections for freshly fetched info.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Single exit for every fetch path. The task and the pending item are cleared at once, so a
     * state save no longer restarts the fetch. The dialog work is posted through the handler so it
     * runs on its thread, whatever thread the callback came from.
     */
    void postTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the progress dialog instead of only hiding it, so the
                    // next showDialog(3) rebuilds it and runs onPrepareDialog(3) again.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that produced no metadata records its URL; isNewMetadata then
                    // returns false for that URL, and the next request opens the dialog with empty
                    // metadata without fetching.
                    if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())) {
                        lastMetadataHtml = item.url;
                    }
                }
            });
        }

    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, draws the
     * indicator, persists the mode and may show a toast. The service playlist is shuffled only
     * when its order differs from ours after our shuffle; when both fields hold the same object,
     * hasSameOrder keeps it from being shuffled twice. With no activity playlist, the service
     * playlist is shuffled unconditionally.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String description) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences sharedPrefs = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE by enum name, which getShuffleMode turns back into a
                // constant with valueOf; commit writes synchronously before the toast appears.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu paths pass null and get no toast; the indicator button passes a message.
        if (description != null && description.length() > 0) {
            this.showToast(description);
        }

    }

    /**
     * SHUFFLE keeps the current icon and paints it with the accent colour. Every other mode
     * restores the shuffle icon and paints it with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch(mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Repeat mode is pushed to the service through its setter and written into our playlist's
     * field, then drawn, persisted under REPEAT_MODE and optionally toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPrefs = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            this.showToast(description);
        }

    }

    /**
     * OFF shows the repeat icon in the inactive tint, ONE_TRACK shows the repeat-one icon in the
     * accent colour, and ALL_TRACKS shows the repeat icon in the accent colour; unknown modes look
     * like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch(repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * One listener serves both buttons and must branch on the button constant; the cancel listener
     * covers Back and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of the two buttons is visible when both exist: pause only when isPlaying is true
     * and the service is on this playlist, and play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingCurrentPlaylist = isPlaying && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playingCurrentPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playingCurrentPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * A track counts as cached only when the cache service is bound, the URL is non-empty and a
     * file exists at the path the service gives for that URL.
     */
    private boolean isCached(String url) {
        return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getFilePath(url)).exists();
    }

    /**
     * null is never new; any other string is new unless it equals the last live-stream URL
     * recorded by postTrackInfo.
     */
    private boolean isNewMetadata(String html) {
        return html != null && !html.equals(this.lastMetadataHtml);
    }

    /**
     * Used when the app may not change system settings. It stores the pending request and shows a
     * dialog whose OK opens the system write-settings screen for this package with request code
     * 50. onActivityResult(50) continues with checkPermissionAndSetRingtone if permission was
     * granted and otherwise clears the pending fields.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = itemIndex;
        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch(i) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                }

            }
        }, onCancelListener);
    }

    // Brings the playlist held by the audio service in line with the given playlist.
    private void syncPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds the activity's current playlist object, the index
                // lookup is skipped and only the playback state is copied.
                if (!servicePlaylist.equals(this.playlist)) {
                    // A service playlist that is neither our current object nor a match for the
                    // new list is left playing; the new list is not handed over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only when its item is the same as the
                    // service's current item. Otherwise the current item is searched in the new
                    // list by identity and then by URL; for example, current item X at position 5
                    // of the new list gives index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves its current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list inherits the service's playback state so the rows render the right
                // play or pause state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored. The toast is created once with empty text and reused, so
     * rapid calls replace the text instead of stacking toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Looks up the total-time label on first use and caches it; without the view the call does
     * nothing.
     */
    private void setTotalTimeText(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    /**
     * An argument of -1 means the accent comes from the primary colour of the toolbar theme, if
     * one is set; any other value is used as the accent. The tint is the inactive variant of the
     * accent within the toolbar theme, or the accent itself when no toolbar theme exists. Controls
     * and times get the accent, and the shuffle and repeat indicators get the tint.
     */
    private void applyThemeColors(int accentColorParam) {
        if (accentColorParam == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.accentColor = accentColorParam;
        }

        this.tintColor = this.accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }

        ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }

        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }

        ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }

    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony present when the type is 1 (TYPE_RINGTONE). Each failure shows its own
     * long toast. On success SetRingtoneService receives the item, the playlist folder and the
     * type, and the work happens there.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    audioItem = this.playlist.getItem(itemIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getRingtoneTypeName accepts only 1, 2 and 4 and throws for anything
                        // else, so ringtoneType must be one of the three RingtoneManager
                        // constants.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", audioItem);
                        service.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        service.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(service);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Looks up the elapsed-time label on first use; the blink runnable and updateSeekBar reuse the
     * same cached view.
     */
    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    /**
     * Sets our current index, then takes the item from the adapter rather than the playlist, so
     * playback starts only once the list has an adapter and the service is present. Otherwise only
     * the index moves. The play intent carries the index, and if the service is not bound the same
     * intent is used to bind it.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }

        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes updateSeekBar fetch the now-playing text from
            // the service again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }

            return;
        }

    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps RingtoneManager type constants to user-visible names: 1 ringtone, 2 notification sound,
     * 4 alarm sound. Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch(ringtoneType) {
            case 1:
                ringtoneTypeName = this.getString(R.string.ringtone);
                break;
            case 2:
                ringtoneTypeName = this.getString(R.string.notification_sound);
                break;
            case 4:
                ringtoneTypeName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Installs a playlist shell built by PlaylistExpander, with fixed id, persisted modes and this
     * class name, as the manager's current playlist. It then sends an EXPAND request with the
     * resource array IDs for files, titles, descriptions and types, the save file name and a
     * save-after-expanding flag. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast;
     * meanwhile the refresh action shows progress.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163037.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio163037_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio163037/playlist_593566_417767_163037";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        Audio163037_PlaylistManager.setCurrentPlaylist(expander.build());
        expandPlaylistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163037_track_files);
        expandPlaylistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163037_track_titles);
        expandPlaylistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163037_track_descriptions);
        expandPlaylistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163037_track_types);
        expandPlaylistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163037_playlist.json");
        expandPlaylistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandPlaylistIntent);
        this.showRefreshItem();
    }

    /**
     * Creates the adapter on first use, with this activity as item and context-menu listener, and
     * otherwise swaps the playlist into the existing adapter. It then scrolls to the row saved by
     * savePlaylistState, row 0 if none was saved.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio163037));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean matchesService = this.playlist.matches(this.audioService.getPlaylist());
                // Reads as stopped, or paused while holding a different playlist; in either case a
                // pending refresh starts track 0. Playing, or paused on this playlist, is left
                // alone, and the flag is cleared in every case.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matchesService) {
                    this.playTrack(0);
                }

                this.pendingRefresh = false;
            }

        }
    }

    /**
     * The preference wins, with OFF as its default. valueOf returns a constant or throws
     * IllegalArgumentException for an unknown stored name, so the fallback chain below runs only
     * when getSharedPreferences yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPrefs = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same rule as getRepeatMode: the stored PLAYLIST_MODE, defaulting to SEQUENTIAL, wins, and
     * the playlist, service and constant fallbacks apply only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPrefs = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Writes the first fully visible row to the activity's private preferences, using 0 when no
     * row is fully visible (-1), so refreshList can scroll back. Playback state and current index
     * are added when a playlist exists.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * The service counts as playing this playlist when matches() says so; it does not have to hold
     * the same object. Most controls route to the service only when this is true.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlayingCurrentPlaylist = this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
        return isPlayingCurrentPlaylist;
    }

    /**
     * Before Android M there is no write-settings permission check, so this always returns true on
     * those versions.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as telephony present; otherwise any phone type other than
     * 0 (PHONE_TYPE_NONE) does.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != 0) {
            hasTelephony = true;
        }

        return hasTelephony;
    }

    /**
     * Expanding the action view shows the progress state. Before the menu exists, the request is
     * kept in startProgressWhenReady, and onCreateOptionsMenu replays it.
     */
    private void showRefreshItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * The pending request is dropped even when there is no menu item to collapse.
     */
    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again and enables it only when the service is playing this playlist.
     * With a loaded track it sets the maximum to the duration and fills the elapsed and total
     * labels, showing "0:00" when the service reports -1. If playing, it posts the progress loop
     * after 1000 ms. A new change listener is installed on each call.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when the cached view was cleared,
                    // by onStop or playTrack, so it is not overwritten on every refresh.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int elapsedTime = this.audioService.getPosition();
                    if (elapsedTime != -1) {
                        this.seekBar.setProgress(elapsedTime);
                        this.setCurrentTimeText(TimeFormatter.format(elapsedTime));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int totalTime = this.audioService.getDuration();
                    if (totalTime != -1) {
                        this.setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act. The service seeks only when it is playing this
                        // playlist, but the label always follows the thumb.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * The SAVE intent carries only the file name; the playlist itself goes through the manager's
     * static current-playlist slot, which is set just before the service is started.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163037.PlaylistManager.action.SAVE", null, this, Audio163037_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163037_playlist.json");
        Audio163037_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(savePlaylistIntent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position (-1), are ignored.
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * The group ID encodes the action and the item ID encodes the row, and onContextItemSelected
     * decodes both. For example, choosing "ringtone" on row 7 arrives as group 1, item 7. Only
     * valid rows get a menu, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio163037_activity_title);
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
        // Class names of possible parent screens come from a resource array.
        String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If permission is now granted and something is pending, it continues with the storage
        // permission step; otherwise it drops the pending request.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
                    this.checkPermissionAndSetRingtone(this.pendingRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles every control button. Play hands the playlist to the service and plays its current
     * index, or 0 without a playlist. Prev and next go through the service only when it is playing
     * this playlist; otherwise they move our playlist's cursor and redraw the rows without
     * starting playback. Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = this.getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * An item ID of -1 carries no row and goes to the superclass. Groups 1 to 3 need
     * write-settings permission first and storage permission second. Any unknown group returns the
     * superclass result directly, while every known group reports the event as handled even when
     * it does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            // Groups 1, 2 and 3 are ringtone, notification and alarm. When the app cannot write
            // settings, the request starts at the write-settings dialog, and onActivityResult
            // later feeds it into checkPermissionAndSetRingtone.
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.checkPermissionAndSetRingtone(1, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.checkPermissionAndSetRingtone(2, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.checkPermissionAndSetRingtone(3, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                // Share uses buildNowPlayingText for the row, and falls back to the listening_to
                // text with the theme name when that is empty.
                case 4:
                    if (this.shareMenuEnabled) {
                        Intent shareIntent;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String nowPlayingText = this.buildNowPlayingText(audioItem);
                                String shareText = nowPlayingText.length() == 0
                                        ? this.getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.themeColor))
                                        : nowPlayingText;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                // Group 6 is track info. Storing the item and calling showDialog(3) triggers
                // onPrepareDialog(3), which starts the fetch for pendingTrackItem.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            this.pendingTrackItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a cacheable, non-live item, with auto-play and without
                // it. They call the bound cache service directly, or send a DOWNLOAD intent to
                // start the service when it is not bound.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.url, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.url, false, false);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                    break;
                // Group 13 cancels a download, and only through a bound cache service.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14:
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause (16) and stop (17) act only when the service is on this playlist and the
                // row is its current item; the action is sent as an intent to the service.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Group 18 rewinds. For the current item of the service's playlist it seeks to 0
                // and also resets the stored progress; for any other row it resets only the stored
                // progress, which needs the cache service. The rows redraw only when something
                // changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached copy, through the bound service or a DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(audioItem.url);
                                break;
                            }
                            Intent deleteIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                            this.startService(deleteIntent);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio163037_activity_title);
        // The music controls come from a ViewStub; with NO_ID as the inflated ID, the inflated
        // layout keeps its own root ID, which onToolbarSwatchReady looks up later.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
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

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // recyclerView is used without null checks from here on, so the audio_main layout must
        // contain the recycler view.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = ThemeHelper.getThemeId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // The restored state marks whether the info dialog was open or a fetch was pending;
            // either one makes restoringTrackInfo true, which shortens the playlist load age
            // below.
            boolean wasShowingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = this.pendingTrackItem != null ? true : wasShowingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            this.pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            this.pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
        } else {
            restoringTrackInfo = false;
        }

        // The playlist is set up in one of three ways. If the manager is not busy, an expandable
        // playlist is loaded from file and arrives later by broadcast, while any other playlist is
        // built at once from the resource arrays. If the manager is still loading, the broadcast
        // will deliver the playlist.
        this.pendingRefresh = false;
        if (!Audio163037_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio163037_track_types, R.array.Audio163037_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxPlaylistAge = 86400000L;
                // A track info dialog being restored changes the maximum age from 86400000 (24
                // hours) to 0.
                if (this.showingTrackInfo || restoringTrackInfo) {
                    maxPlaylistAge = 0L;
                }

                this.loadPlaylistFile(maxPlaylistAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio163037/playlist_593566_417767_163037";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio163037_track_files, R.array.Audio163037_track_titles, R.array.Audio163037_track_descriptions, R.array.Audio163037_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.className = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        } else {
            // On a fresh start during loading, the flags were not restored, so they are recomputed
            // from the resources.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio163037_track_types, R.array.Audio163037_track_files);
            }

            if (Audio163037_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }

        // With AudioManager.STREAM_MUSIC, the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad layout is looked up by ID and passed to AdManager.attach.
        AdManager.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation is recorded only when the window manager returns a display.
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the accent from the toolbar theme until the swatch
        // callback supplies a real one.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog IDs are shared with showDialog and removeDialog calls: 2 is the track info dialog and
     * 3 is the indeterminate progress dialog shown while info loads. OK and cancel on the info
     * dialog both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch, so no postTrackInfo
                        // follows. The dialog is removed so it is rebuilt, and onPrepareDialog
                        // runs again next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
     * Share is forced into the action bar when enabled and removed otherwise. Refresh is kept only
     * when needRefreshAction is set, and a progress request made before the menu existed is
     * replayed. It returns the superclass's three-argument variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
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

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Stops the blink timer and any track info fetch, and drops the service reference;
        // unbinding already happened in onStop.
        super.onDestroy();
        if (this.blinkRunnable != null) {
            this.blinkRunnable.stop();
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            // goto_current_track only ever shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before expanding so refreshList can scroll back to it
            // when the expanded playlist arrives.
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Prefers the service's current title, unless it is empty or the no_track text,
                // then adds the item URL when isRemote is set. Without a loaded track, it uses the
                // playlist's current item. If all of that is empty, the generic label for
                // themeColor is shared.
                String nowPlayingText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }

                        nowPlayingText = nowPlayingText + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                this.startActivity(intent);
                handled = true;
                break;
            // The shuffle cases leave handled false, so the superclass also receives these items.
            // The repeat cases do nothing without a playlist.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        // Items not handled here go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll and playback position each time the screen leaves the foreground, and
        // marks the instance as not retained.
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each optional section shows its heading, divider and text only when its string
     * is non-empty, and otherwise all three are set to GONE. An empty title shows the
     * track_has_no_title text. For dialog 3, it starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so it runs after the newly set description has been
                        // laid out; an earlier scrollTo could be clamped to the old content
                        // height.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
            // Track info comes from three sources. For a live stream, metadata is fetched only
            // when isNewMetadata is true for the URL; otherwise the dialog opens with empty
            // metadata. Assets are read through an AssetFileDescriptor, and anything else goes to
            // RemoteMetadataTask. Every result comes back through postTrackInfo.
            final AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // pendingTrackItem is set again before each task starts so a state save during
                    // the fetch keeps it.
                    if (this.isNewMetadata(trackItem.url)) {
                        this.pendingTrackItem = trackItem;
                        MetadataFetchTask.DownloadListener callback = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                postTrackInfo(trackItem, metadata);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{trackItem.url});
                    } else {
                        this.postTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = trackItem;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // The file's tags are not shown: the dialog gets no stream metadata.
                            postTrackInfo(trackItem, TrackMetadata.empty());
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        this.trackInfoTask = assetTask;
                        try {
                            String url = trackItem.url;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // A non-empty playlist folder is prefixed: folder "audio" with url
                            // "a.mp3" opens "audio/a.mp3", while a null or empty folder opens
                            // "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the info dialog still appears, built
                            // from the item alone with null metadata, so it shows the title and
                            // description only.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        fillTrackInfo(trackItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.url});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Ticks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu is shown; an unknown repeat mode ticks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                MenuItem checkedShuffleItem = shuffleModeSubmenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                int repeatItemId;
                switch(this.getRepeatMode()) {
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
                }

                MenuItem checkedRepeatItem = repeatModeSubmenu.findItem(repeatItemId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from checkPermissionAndSetRingtone, and pendingRingtoneType supplies the
     * row index. A denied permission does nothing visible. The pending fields are cleared for
     * every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only managed playlists refresh on restart: EXPANDED status expands again, and SAVED
        // reloads the file with the 24-hour age.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio163037_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(86400000L);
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
        // Marks the instance as retained across a configuration change; onPause clears the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys onCreate restores. The pending item is written only when present. The
     * scroll offset is read from the live dialog only while it is showing; otherwise the restored
     * value is not refreshed.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastMetadataHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
        savedInstanceState.putInt("PendingRequestCode", this.pendingRequestCode);
        savedInstanceState.putInt("PendingRingtoneType", this.pendingRingtoneType);
    }

    /**
     * Binds once per start: serviceStarting blocks a second bindService before the connection
     * arrives, and onStop resets both flags. Each receiver is registered only when its field is
     * null, which keeps registration and onStop's unregistration one to one. The seek bar is
     * refreshed at the end for the current service state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayMode(this);
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent startIntent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.playlistConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerAppReceiver(this.audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerAppReceiver(this.ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163037.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163037.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163037.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163037.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerAppReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A managed playlist is saved on every stop unless the manager is already saving it.
        if (this.playlistExpandable && !Audio163037_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.metadataLoadTask != null) {
            this.metadataLoadTask.cancel(true);
            this.metadataLoadTask = null;
        }

        // Unbinding also covers a bind still in progress, because serviceStarting stays true until
        // here.
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.playlistConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Clearing the cached views makes the next start look them up again and reload the title
        // from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    /**
     * A toolbar colour of -1 leaves the controls background alone; the accent, which may be -1
     * too, always goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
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
     * Takes over the playlists the manager delivers by broadcast. LOADED and EXPANDED adopt the
     * manager's current playlist, apply the persisted modes, sync it into the service and redraw.
     * NOT_LOADED falls back to expanding from resources. An ERROR carrying ERROR_EXPANDING status
     * ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean matchPlaylists;
            Playlist currentPlaylist;
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163037.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist. It is false without a service, and true when the service has
                // no playlist or a matching one; only then is the new list handed over directly.
                matchPlaylists = false;
                if (Audio163037.this.audioService != null) {
                    if (Audio163037.this.audioService.getPlaylist() != null && !Audio163037.this.audioService.getPlaylist().matches(Audio163037.this.playlist)) {
                        matchPlaylists = false;
                    } else {
                        matchPlaylists = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Audio163037.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio163037.this.getShuffleMode();
                currentPlaylist = Audio163037_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio163037.this.playlist = currentPlaylist;
                    Audio163037.this.playlist.repeatMode = repeatMode;
                    Audio163037.this.playlist.shuffleMode = shuffleMode;
                    Audio163037.this.syncPlaylist(Audio163037.this.playlist);
                    Audio163037.this.refreshList();
                    Audio163037.this.updateShuffleIndicator(Audio163037.this.getShuffleMode());
                    Audio163037.this.updateRepeatIndicator(Audio163037.this.getRepeatMode());
                    // A loaded playlist is saved back at once, with the current modes applied.
                    Audio163037.this.savePlaylist();
                    if (matchPlaylists) {
                        Audio163037.this.audioService.setPlaylist(Audio163037.this.playlist);
                        Audio163037.this.audioService.startIndex = 0;
                    }

                    Audio163037.this.updateSeekBar();
                    // As on connection, a service paused on this playlist starts the blinking
                    // elapsed time.
                    if (Audio163037.this.audioService != null && Audio163037.this.isPlayingCurrentPlaylist() && Audio163037.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio163037.this.blinkRunnable != null) {
                            Audio163037.this.blinkRunnable.start();
                        }
                    }
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio163037.this.expandPlaylist();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163037.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                matchPlaylists = false;
                if (Audio163037.this.audioService != null) {
                    if (Audio163037.this.audioService.getPlaylist() != null && !Audio163037.this.audioService.getPlaylist().matches(Audio163037.this.playlist)) {
                        matchPlaylists = false;
                    } else {
                        matchPlaylists = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Audio163037.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio163037.this.getShuffleMode();
                // The expanded playlist is not saved here; the expand request already asked the
                // manager to save after expanding. Refresh progress ends whether or not a playlist
                // arrived.
                currentPlaylist = Audio163037_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio163037.this.playlist = currentPlaylist;
                    Audio163037.this.playlist.repeatMode = repeatMode;
                    Audio163037.this.playlist.shuffleMode = shuffleMode;
                    Audio163037.this.syncPlaylist(Audio163037.this.playlist);
                    Audio163037.this.refreshList();
                    Audio163037.this.updateShuffleIndicator(Audio163037.this.getShuffleMode());
                    Audio163037.this.updateRepeatIndicator(Audio163037.this.getRepeatMode());
                    if (matchPlaylists) {
                        Audio163037.this.audioService.setPlaylist(Audio163037.this.playlist);
                        Audio163037.this.audioService.startIndex = 0;
                    }
                }

                Audio163037.this.hideRefreshItem();
            } else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163037.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163037.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define;
                    // ERROR_EXPANDING is the only status acted on.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio163037.this.hideRefreshItem();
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

    /**
     * Reacts to the audio service's broadcasts only while the service is playing this playlist, so
     * another screen's playback does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio163037.this.isPlayingCurrentPlaylist()) {
                String state;
                RecyclerView.Adapter adapter;
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                    state = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    // Preparing resets the time and shows the pause button. Playing restarts the
                    // seek bar loop through updateSeekBar. Paused shows play and starts blinking.
                    // Stopped resets the bar and blanks the title unless it already reads
                    // no_track. Every state ends with a row redraw.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch(playbackState) {
                        case Preparing:
                            if (Audio163037.this.audioService != null) {
                                Audio163037.this.setTrackTitle(Audio163037.this.audioService.getNowPlayingText());
                            }

                            Audio163037.this.updatePlayPauseButtons(true);
                            if (Audio163037.this.blinkRunnable != null && Audio163037.this.currentTimeView != null) {
                                Audio163037.this.blinkRunnable.stop();
                                Audio163037.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Audio163037.this.seekBar != null) {
                                Audio163037.this.seekBar.setProgress(0);
                            }

                            Audio163037.this.setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            Audio163037.this.updateSeekBar();
                            Audio163037.this.updatePlayPauseButtons(true);
                            if (Audio163037.this.blinkRunnable != null && Audio163037.this.currentTimeView != null) {
                                Audio163037.this.blinkRunnable.stop();
                                Audio163037.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Audio163037.this.updatePlayPauseButtons(false);
                            if (Audio163037.this.blinkRunnable != null) {
                                Audio163037.this.blinkRunnable.start();
                            }
                            break;
                        case Stopped:
                            if (Audio163037.this.seekBar == null) {
                                Audio163037.this.seekBar = (SeekBar)Audio163037.this.findViewById(R.id.seekbar);
                            }

                            if (Audio163037.this.seekBar != null) {
                                Audio163037.this.seekBar.setProgress(0);
                            }

                            Audio163037.this.setCurrentTimeText("0:00");
                            Audio163037.this.updatePlayPauseButtons(false);
                            if (Audio163037.this.blinkRunnable != null && Audio163037.this.currentTimeView != null) {
                                Audio163037.this.blinkRunnable.stop();
                                Audio163037.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Audio163037.this.statusText != null && !Audio163037.this.statusText.equals(Audio163037.this.getString(R.string.no_track))) {
                                Audio163037.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    adapter = Audio163037.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position broadcast moves the bar and label directly, and is ignored
                    // while no seek bar is cached.
                    if (Audio163037.this.seekBar != null) {
                        int progress = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                        Audio163037.this.seekBar.setProgress(progress);
                        Audio163037.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    state = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A new text that arrives while the service is
                    // stopped and the title is not no_track blanks the title instead.
                    if (state == null || state.length() == 0) {
                        state = Audio163037.this.getString(R.string.no_track);
                    } else if (Audio163037.this.audioService != null && Audio163037.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio163037.this.statusText != null && !Audio163037.this.statusText.equals(Audio163037.this.getString(R.string.no_track))) {
                        state = "";
                    }

                    Audio163037.this.setTrackTitle(state);
                } else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action) && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title text; an error with no message leaves
                    // the title as it is.
                    state = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    if (state != null) {
                        Audio163037.this.setTrackTitle(state);
                    }
                }
            }

        }
    }

    /**
     * Background pass that reconciles the cache service's entries with the playlist and the
     * playback state. It reads everything through owner, and it stops early between items once
     * cancelled. It returns whether any entry changed, and onPostExecute then redraws the rows on
     * the UI thread.
     */
    final class MetadataLoadTask extends AsyncTask {
        Audio163037 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified;
            if (this.owner.playlist != null && this.owner.audioCacheService != null) {
                boolean isCleanupEnabled = CacheSettings.isCacheEnabled();
                boolean isAutoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    boolean isPlaylistMatch = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
                    // When the service holds a different playlist, an empty item stands in for the
                    // current one, and the status updates below also need isPlaylistMatch.
                    AudioItem currentItem = isPlaylistMatch ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.owner.playlist.size();
                    modified = false;

                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String trackUrl = item.url;
                            boolean isSameTrack = item.matches(currentItem);
                            if (this.owner.audioCacheService.contains(trackUrl)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(trackUrl);
                                // A downloaded flag is cleared when CacheSettings.isCacheEnabled()
                                // is false or the file is no longer on disk.
                                if (cacheItem.downloaded && !(isCleanupEnabled && this.owner.isCached(trackUrl))) {
                                    this.owner.audioCacheService.setDownloaded(trackUrl, false);
                                    modified = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED cacheable, non-live entry is
                                // started. Otherwise an entry still marked PLAYING or STREAMING
                                // that is not the service's current item is reset to STOPPED.
                                if (isAutoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.owner.audioCacheService.download(item.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlaylistMatch || !isSameTrack)) {
                                    this.owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing,
                            // depending on isStreaming, or PAUSED when paused; a stopped service
                            // changes nothing.
                            if (isPlaylistMatch && isSameTrack) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        this.owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the downloaded flags are checked; play states
                    // are left as they are.
                    int size = this.owner.playlist.size();
                    modified = false;

                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String trackUrl = item.url;
                            if (this.owner.audioCacheService.contains(trackUrl) && this.owner.audioCacheService.getItem(trackUrl).downloaded && !(isCleanupEnabled && this.owner.isCached(trackUrl))) {
                                this.owner.audioCacheService.setDownloaded(trackUrl, false);
                                modified = true;
                            }
                        }
                    }
                }
            } else {
                if (this.owner.playlist != null) {
                    AudioCacheService service = this.owner.audioCacheService;
                }
                modified = false;
            }

            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean)result;
            // A cancelled or unchanged run leaves the list alone.
            if (!this.isCancelled() && modified && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
