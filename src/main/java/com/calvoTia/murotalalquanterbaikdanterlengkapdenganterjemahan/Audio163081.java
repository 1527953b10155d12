/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback by binding to AudioService and sending it intents. The playlist is
 * built straight from resource arrays, or, when it is expandable, loaded or expanded by
 * Audio163081_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into this.playlist
 * and hands to the service. AudioServiceReceiver and the once-a-second progressUpdater keep the
 * seek bar, times, title and play/pause buttons in step with the service. Long-pressing a row
 * opens a context menu that can set a ringtone through a write-settings then storage permission
 * chain and SetRingtoneService, share a text label, or fetch track info in a background task shown
 * through managed dialogs 2 and 3. Shuffle and repeat modes live in shared preferences and are
 * read back on every use.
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

public class Audio163081 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarSwatchColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the instance state and compared with the no_track string by the Stopped and
     * now-playing handlers.
     */
    private String statusText;
    /**
     * Set from the binder in playerConnection and cleared only in onDestroy, so it can outlive the
     * bind; every control checks it for null because binding finishes asynchronously after
     * onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between cacheConnection's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    /**
     * While this is null, the cache entries of the context menu fall back to starting
     * AudioCacheService with DOWNLOAD or DELETE intents instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A running cache status pass; onStop cancels it and drops the reference.
     */
    private CacheCleanupTask cleanupTask;
    /**
     * The view inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * The track-info fields below hold the text dialog 2 shows; showTrackInfo fills them and they
     * go through the instance state so a recreated activity can show the same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info dialog 3 is fetching; non-null means a lookup is running, and it is
     * saved as GettingTrackInfo so onCreate knows a lookup was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The lookup task in flight, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The url of the last live stream whose metadata lookup returned nothing; isNewErrorHtml
     * compares against it so a second request for the same stream skips the network.
     */
    volatile String lastErrorHtml;
    /**
     * True when the track resource arrays need the playlist manager; it decides between loading
     * and building from resources, keeps the refresh action, and makes onStop save the list.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshTrackList or service connection starts track 0 and then clears
     * it.
     */
    private boolean pendingRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept only while needRefreshAction is true; null before the options
     * menu is built.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested while no menu item existed yet, so onCreateOptionsMenu
     * can start it later; also saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh entry stays in the options menu; set whenever the playlist turns out to
     * be expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; its OK and cancel handlers clear it so it is not
     * restored after recreation.
     */
    boolean showingTrackInfo;
    /**
     * This screen's own list; the service may be playing a different one, which is why
     * isPlaylistPlaying guards most playback updates.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHandle cacheState;
    /**
     * Views below are looked up lazily and set back to null to force a fresh lookup, for example
     * by onStop and playTrackAt.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Theme id from ThemeHelper, read once in onCreate; its theme name is the fallback text when a
     * share has no track label.
     */
    int listeningSource = -1;
    /**
     * The context menu group (1 ringtone, 2 notification, 3 alarm) of a ringtone request waiting
     * on a permission, or -1 for none.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist index that request applies to, or -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced by applyColorTheme, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the swatch text color.
     */
    private int toolbarTextColor = -536870913;
    private int accentColor = -536870913;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate which context menu and options menu entries appear and which selections are
     * acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The phase of the blink; each blinkTimer tick shows or hides the current time and flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on its thread; the metadata callbacks post their dialog work
     * through it.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Binding is started in onStart or playTrackAt; this callback finishes the setup that needs
     * the service instance.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The binder carries a reference to the service object, so the activity calls
            // AudioService methods directly from here on.
            Audio163081.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            Audio163081.this.serviceBound = true;
            // Must run after audioService is set, because updateSeekBar reads position and
            // duration from it.
            Audio163081.this.updateSeekBar();
            if (Audio163081.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio163081.this.blinkTimer != null) {
                Audio163081.this.blinkTimer.stop();
            }
            // Three outcomes: a service with no list gets this one without autoplay; a service
            // list that matches this one replaces this.playlist so the screen shows the service's
            // index and state; any other list is left playing and this screen keeps its own.
            if (Audio163081.this.playlist != null && Audio163081.this.audioService != null) {
                final Playlist playlist = Audio163081.this.audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    Audio163081.this.audioService.setPlaylist(Audio163081.this.playlist);
                    Audio163081.this.audioService.startIndex = 0;
                    Audio163081.this.audioService.setAutoPlay(false);
                } else if (Audio163081.this.playlist.matches(playlist)) {
                    Audio163081.this.playlist = playlist;
                    Audio163081.this.audioService.startIndex = 0;
                    Audio163081.this.audioService.setAutoPlay(false);
                    // The adapter must be pointed at the adopted list too, or the rows would keep
                    // drawing the old object.
                    final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio163081.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
                // A refresh that was waiting for the service starts the first track once the list
                // is in place.
                if (Audio163081.this.pendingRefresh) {
                    Audio163081.this.playTrackAt(0);
                    Audio163081.this.pendingRefresh = false;
                }
            }
            // The stored modes are shown, not the service's, since preferences are the source
            // getShuffleMode and getRepeatMode read first.
            Audio163081.this.updateShuffleIcon(Audio163081.this.getShuffleMode());
            Audio163081.this.updateRepeatIcon(Audio163081.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag drops here; audioService keeps its value until onDestroy.
            Audio163081.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // On connect the cache service is asked to load its state from the
            // Audio163081_cache.dat file.
            Audio163081.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            Audio163081.this.cacheBound = true;
            Audio163081.this.cacheService.requestLoad("Audio163081_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // A lost cache service also drops the cache state, which depends on it.
            Audio163081.this.cacheBound = false;
            Audio163081.this.cacheState = null;
        }
    };
    // Toggles the current time text on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio163081.this.currentTimeView != null) {
                if (Audio163081.this.blinkOn) {
                    Audio163081.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    Audio163081.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio163081.this.blinkOn = !Audio163081.this.blinkOn;
            }
        }
    });
    /**
     * Polls the service for its position and posts itself again one second later only while the
     * service reports playing, so the loop ends by itself on pause or stop and updateSeekBar
     * restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio163081.this.audioService == null) {
                return;
            }
            if (Audio163081.this.seekBar == null) {
                return;
            }
            final int position = Audio163081.this.audioService.getPosition();
            // A position of -1 means none is known; the text then shows 0:00 instead of a
            // formatted -1.
            if (position != -1) {
                Audio163081.this.seekBar.setProgress(position);
                Audio163081.this.setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                Audio163081.this.seekBar.setProgress(position);
                Audio163081.this.setCurrentTimeText("0:00");
            }
            if (Audio163081.this.audioService.isPlaying()) {
                Audio163081.this.seekBar.postDelayed(Audio163081.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * Example: title "T", artist "A", year "Y" gives "T (A, Y)". For items that show their url, a
     * space and the url follow. Without a title, the url alone is used, or an empty label. The
     * result is passed through the listening_to string unless it is empty.
     */
    private String buildTrackLabel(final AudioItem item) {
        // The label is built in stages: title, optional details in brackets, optional url, then
        // the listening_to wrapper.
        String label;
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Only the parts that are present are joined, in the order artist, album, year,
                // with ", " between them; for example title "T", no artist, album "B", year "Y"
                // gives "T (B, Y)".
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
                // Remote items get their url after the bracketed details, so a share can be opened
                // by the reader.
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + item.url;
                }
            }
            else {
                // With no title the url is the whole label, and it is not appended a second time.
                final String url = item.url;
                if (url != null && url.length() > 0) {
                    label = item.url;
                }
                else {
                    label = "";
                }
            }
        }
        else {
            label = "";
        }
        // An empty label stays empty rather than becoming a bare listening_to sentence; callers
        // then substitute their own fallback text.
        return label.length() > 0 ? this.getString(R.string.listening_to, label) : "";
    }

    /**
     * Carries out a ringtone, notification or alarm request once external storage may be written.
     * pendingRequestCode is the context menu group (1, 2 or 3). pendingTrackIndex holds the
     * playlist index of the chosen item. Both are stored first so the rationale dialog
     * and onRequestPermissionsResult can resume or drop the request. Both go back to -1 when the
     * request ends, however it ends.
     */
    private void requestStoragePermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        // Without the storage grant the request either explains itself first or asks right away;
        // with it the work runs at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True after the user has turned the request down before without blocking it, so a
            // dialog explains why the permission is needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showChoiceDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Any answer but the positive one drops the pending request.
                        switch (which) {
                            default: {
                                Audio163081.this.pendingRequestCode = -1;
                                Audio163081.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending group doubles as the permission request code, which
                                // is how onRequestPermissionsResult knows which ringtone type to
                                // set.
                                ActivityCompat.requestPermissions(Audio163081.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio163081.this.pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio163081.this.pendingRequestCode = -1;
                                Audio163081.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio163081.this.pendingRequestCode = -1;
                        Audio163081.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // Same request as the dialog's positive button, sent directly when no explanation
                // is due.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
            }
        }
        else {
            // Groups map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to TYPE_NOTIFICATION
            // (2), 3 to TYPE_ALARM (4); these are the only values getRingtoneTypeName accepts.
            switch (pendingRequestCode) {
                case 1: {
                    this.setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * maxAge is the maximum age in milliseconds given to the manager; callers pass 86400000 (24 hours)
     * or 0. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(final long maxAge) {
        // The manager service reads the playlist from Audio163081_playlist.json and reports back
        // through the broadcasts PlaylistManagerReceiver listens for.
        final Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163081.PlaylistManager.action.LOAD", null, this, Audio163081_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163081_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Called from the metadata callbacks with the looked-up data; the fields are cleared at once
     * so the lookup no longer counts as running, and the UI work is posted through handler.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog 3 is removed first so it does not stay under the info
                    // dialog.
                    Audio163081.this.removeDialog(3);
                    // TrackMetadata.empty() is compared by identity, so only that exact object
                    // counts as no stream data.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        final String property = System.getProperty("line.separator");
                        // A known song title goes under the item title after a blank line, for
                        // example "Radio", line break, line break, "Song".
                        if (trackMetadata.getSongTitle().length() > 0) {
                            Audio163081.this.trackInfoTitle = audioItem.title + property + property + trackMetadata.getSongTitle();
                        }
                        else {
                            Audio163081.this.trackInfoTitle = audioItem.title;
                        }
                        final StringBuilder sb = new StringBuilder();
                        String status;
                        // A nonzero online value shows the online status string, zero the offline
                        // one.
                        if (trackMetadata.online != 0) {
                            status = Audio163081.this.getString(R.string.metadata_status_online);
                        }
                        else {
                            status = Audio163081.this.getString(R.string.metadata_status_offline);
                        }
                        // Five lines joined by the system line separator: status, current and
                        // unique listeners, peak, maximum listeners and bitrate.
                        Audio163081.this.trackInfoShoutcast = sb.append(status).append(property).append(Audio163081.this.getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners)).append(property).append(Audio163081.this.getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners)).append(property).append(Audio163081.this.getString(R.string.metadata_max_listeners, trackMetadata.maxListeners)).append(property).append(Audio163081.this.getString(R.string.metadata_bitrate, trackMetadata.bitrate)).toString();
                    }
                    else {
                        Audio163081.this.trackInfoTitle = audioItem.title;
                        Audio163081.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // rows.
                    Audio163081.this.trackInfoArtist = "";
                    Audio163081.this.trackInfoAlbum = "";
                    Audio163081.this.trackInfoYear = "";
                    Audio163081.this.trackInfoDescription = audioItem.description;
                    Audio163081.this.trackInfoScrollY = 0;
                    Audio163081.this.showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which copies these fields into the
                    // inflated view.
                    Audio163081.this.showDialog(2);
                    Audio163081.this.isNewErrorHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes the toolbar text color; other modes set the
     * shuffle drawable with the dimmer accent color, so the tint shows whether shuffle is on.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                default: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's, stores it, then shows the
     * toast. The service's copy is not shuffled a second time when it has the same order as this
     * activity's list. Null or empty text gives no toast, which is how the options menu calls it.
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
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // hasSameOrder stops the service's copy from being shuffled again when it already has
            // this list's new order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        // The same preferences file holds both PLAYLIST_MODE and REPEAT_MODE, which getShuffleMode
        // and getRepeatMode read back.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after this sees the
                // new value.
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS take the toolbar
     * text color and OFF the accent color.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                default: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The service gets the mode first, then this playlist, the icon, the stored REPEAT_MODE and
     * finally the optional toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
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

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back or outside touch goes to the cancel listener instead.
     */
    private void showChoiceDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and this
     * activity's playlist is the one in the service, so this screen still shows play while another
     * list plays.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlaylistPlaying();
        // Both buttons are looked up lazily and cached.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a cache service, a non-empty url, and an existing file at the path the
     * service gives for that url.
     */
    private boolean hasCachedFile(final String url) {
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getFilePath(url)).exists();
    }

    /**
     * True when url differs from the last url whose live metadata lookup failed. A null url is never
     * new.
     */
    private boolean isNewErrorHtml(final String url) {
        return url != null && !url.equals(this.lastErrorHtml);
    }

    /**
     * Ringtone types need the system write-settings grant before storage; the positive button
     * opens the settings screen for this package with request code 50, and onActivityResult
     * continues the chain from there.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showChoiceDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    default: {
                        Audio163081.this.pendingRequestCode = -1;
                        Audio163081.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The package: uri limits the settings screen to this app's own toggle.
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                        Audio163081.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio163081.this.pendingRequestCode = -1;
                        Audio163081.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio163081.this.pendingRequestCode = -1;
                Audio163081.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Gives a freshly loaded list to the service while keeping the service's current track and
     * playback state if that track is in the new list.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            // A service holding no list just receives the new one at the end.
            if (servicePlaylist != null) {
                        if (!servicePlaylist.equals(this.playlist)) {
                    // A service list that does not match the new one belongs to something else; it
                    // is left untouched and the method returns without handing over the new list.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when the item at it is the service's current
                    // item; for example index 5 whose item is the one playing makes the new list's
                    // index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    // Otherwise the playing item is searched in the new list, first as an item and
                    // then by its url; for example a track found at position 7 makes the index 7.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so rows draw the right play or
                // pause state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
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
     * textColor -1 means take the primary color of the toolbar theme; if that theme attribute is
     * missing, the previous toolbarTextColor is kept.
     */
    private void applyColorTheme(final int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            final int themeAttrRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeAttrRes != 0) {
                this.toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttrRes));
            }
        }
        else {
            this.toolbarTextColor = toolbarTextColor;
        }
        // The accent starts as the text color and becomes the theme's inactive variant of it when
        // the toolbar theme exists.
        this.accentColor = this.toolbarTextColor;
        final int themeAttrRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeAttrRes != 0) {
            this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeAttrRes), this.toolbarTextColor);
        }
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleText = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.toolbarTextColor);
        }
        final TextView timeCurrentText = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(this.toolbarTextColor);
        }
        final ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat always get the accent here; updateShuffleIcon and updateRepeatIcon
        // switch the active mode to the text color.
        final ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotalText = (TextView)this.findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(this.toolbarTextColor);
        }
    }

    /**
     * index is the playlist index and ringtoneType the type number 1, 2 or 4. The checks run in this order, and
     * each failure ends with a long toast: storage mounted, playlist present, index valid, item
     * not a live stream, and a phone radio for the ringtone type only. The work itself goes to
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(final int index, final int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getRingtoneTypeName throws for any type other than 1, 2 or 4, so ringtoneType must be one of
            // those even on this error path.
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item;
        // An out-of-range index is treated like a missing item.
        if (this.playlist.isValidIndex(index)) {
            item = this.playlist.getItem(index);
        }
        else {
            item = null;
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // Live streams have no file to copy, so they are refused.
        if (item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type needs a phone radio; notification and alarm sounds work on any
        // device.
        if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The service gets the item, the playlist folder and the type; its outcome comes back as
        // the RINGTONE_SET or ERROR broadcast.
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(intent);
    }

    /**
     * Looked up lazily and cached in totalTimeView.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * The index is set on this.playlist before any check, so the list highlight moves even when
     * playback cannot start. Playback needs a row at index in the adapter and a bound service. The
     * whole playlist then goes to the service, which is started with TRACK_INDEX index.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // The adapter check uses the row at index, so an index the adapter cannot resolve stops
        // here.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) == null) {
            return;
        }
        if (this.audioService == null) {
            return;
        }
        // The whole list goes to the service each time, which makes this screen's list the one the
        // service plays.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        this.audioService.setAutoPlay(false);
        // The play intent goes to whatever class the bound service is, carrying the track index.
        final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", index);
        this.startService(intent);
        // Clearing the cached title view makes the next updateSeekBar refresh the title from the
        // service's now-playing text.
        this.trackTitleView = null;
        // Without a live binding the same intent also binds; updateSeekBar then runs from
        // onServiceConnected instead of here.
        if (!this.serviceBound) {
            this.bindRequested = true;
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        this.updateSeekBar();
    }

    /**
     * Looked up lazily and cached in currentTimeView.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Always "audio_event": "Audio" lowercased plus "_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the RingtoneManager type values 1, 2 and 4; anything else throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * statusText is recorded before the view check, so it survives even when the title view is not
     * found.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four track resource arrays and save it as
     * Audio163081_playlist.json; the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163081.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio163081_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio163081/playlist_593566_417767_163081";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.className = this.getClass().getName();
        // The template list carrying id, modes and class name is handed over through a static
        // setter, not the intent.
        Audio163081_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163081_track_files);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163081_track_titles);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163081_track_descriptions);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163081_track_types);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163081_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The refresh animation started here is stopped by the PLAYLIST_EXPANDED or
        // ERROR_EXPANDING broadcast.
        this.startRefreshAnimation();
    }

    /**
     * Shows this.playlist in the list, creating the adapter on first use with this activity as
     * item and context menu listener, then scrolls to the saved position.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio163081));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // listIndex is the row saved by saveListPosition in this activity's own preferences, 0
        // when none was saved.
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
            final boolean sameAs = this.playlist.matches(this.audioService.getPlaylist());
            // The first track starts only when the service is stopped, or paused on a different
            // list; a paused track of this list is left alone.
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                this.playTrackAt(0);
            }
            this.pendingRefresh = false;
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as default; valueOf throws if the stored text is not a RepeatMode
     * name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // The playlist, then the service, then OFF are consulted only when no preferences object
        // came back.
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, with the playback state name and current index when a
     * playlist exists, so refreshTrackList can scroll back to it.
     */
    private void saveListPosition() {
        if (this.layoutManager == null) {
            return;
        }
        int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, for example an empty list, and is stored as 0.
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

    /**
     * True when this list matches the service's list, whatever the playback state; it does not
     * mean audio is sounding.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE, such as a tablet without a radio; a missing manager counts
     * as having telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * With a refresh item the action view is expanded now; without one, refreshAnimating records
     * the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshAnimating = false;
            return;
        }
        this.refreshAnimating = true;
    }

    /**
     * Collapses the refresh item's action view when it exists and always clears the pending
     * request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }

    /**
     * Rebuilds the seek bar state from the service; it re-finds the bar each call because onStop
     * drops the cached view.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        // The bar is enabled only when this list is in the service; otherwise it shows disabled so
        // no seek is sent for another list.
        if (this.audioService != null && this.isPlaylistPlaying()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                // The duration becomes the bar's maximum, so progress and service position share
                // one unit.
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is refreshed only when its cached view was cleared, as playTrackAt and
                // onStop do.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }
                final int duration = this.audioService.getDuration();
                if (duration != -1) {
                    this.setTotalTimeText(TimeFormatter.format(duration));
                }
                else {
                    this.setTotalTimeText("0:00");
                }
                // Polling starts only while playing; progressUpdater keeps itself going from
                // there.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            // The listener is set on every call, replacing the previous one.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser) {
                        if (Audio163081.this.audioService == null) {
                            return;
                        }
                        // Only user drags seek, and only when this list is in the service; the
                        // time text follows the thumb either way.
                        if (Audio163081.this.isPlaylistPlaying()) {
                            Audio163081.this.audioService.seekTo(progress);
                        }
                        Audio163081.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            // Play/pause visibility follows the service after each refresh.
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
        else {
            // Without the service or with another list playing the bar is left with its old
            // progress but cannot be dragged.
            this.seekBar.setEnabled(false);
        }
    }

    /**
     * Passes the list to the manager statically and asks it to write Audio163081_playlist.json.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163081.PlaylistManager.action.SAVE", null, this, Audio163081_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163081_playlist.json");
        Audio163081_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            this.playTrackAt(index);
            Audio163081.getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the row index, which onContextItemSelected reads back. The
     * ringtone entry needs a phone radio as well as being enabled.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Each entry's group selects the action in onContextItemSelected: 6 track info, 1
                // ringtone, 2 notification, 3 alarm, 4 share.
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio163081_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio163081.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // 50 is the request code requestWriteSettingsPermission uses for the system settings
        // screen.
        if (requestCode == 50) {
            // The grant is read from canWriteSettings, not resultCode; with it the chain moves on
            // to the storage step, without it the pending request is dropped.
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands the list to the service and starts it at this list's current index, or 0
        // without a list, with player type 0.
        if (id == R.id.play) {
            if (this.audioService == null) {
                return;
            }
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            int currentIndex;
            if (this.playlist != null) {
                currentIndex = this.playlist.getCurrentIndex();
            }
            else {
                currentIndex = 0;
            }
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", currentIndex);
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            Audio163081.getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
        else if (id == R.id.pause) {
            if (this.audioService == null) {
                return;
            }
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        else if (id == R.id.stop) {
            if (this.audioService == null) {
                return;
            }
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        else if (id == R.id.prev) {
            // When this list is in the service, the service moves; otherwise only this list's
            // current index moves and the rows are redrawn, so the highlight can be moved before
            // playing.
            if (this.isPlaylistPlaying()) {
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
            if (this.isPlaylistPlaying()) {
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
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            switch (this.getRepeatMode()) {
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // The item id is the row index set in onCreateContextMenu; -1 marks an item that did not
        // come from that menu.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1: {
                if (this.ringtoneEnabled) {
                    // With write-settings already allowed the chain goes straight to the storage
                    // step; otherwise the settings screen comes first.
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                }
                break;
            }
            case 4: {
                if (this.shareEnabled) {
                    Intent intent;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String trackLabel = this.buildTrackLabel(item);
                            String shareText;
                            // An empty label, such as an item with neither title nor url, is
                            // replaced by the listening_to text with the theme name.
                            if (trackLabel.length() == 0) {
                                shareText = this.getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.listeningSource));
                            }
                            else {
                                shareText = trackLabel;
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        // The item is stored before showDialog(3) because onPrepareDialog reads
                        // pendingTrackItem to start the lookup.
                        this.pendingTrackItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Groups 11 and 12 download a cacheable, non-live item, 11 with autoplay and 12
            // without, directly through the bound cache service or by a DOWNLOAD intent when none
            // is bound.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(item.url, false, true);
                        }
                        else {
                            final Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", item.url);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }
                        Audio163081.getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(item.url, false, false);
                            break;
                        }
                        final Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", item.url);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                }
                break;
            }
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.url);
                    }
                }
                break;
            }
            // Both groups play the row.
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                Audio163081.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only on the row that is current in the service's copy of this
            // list.
            case 16: {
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
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed;
                    // Restarting the current track seeks to 0 and resets its stored progress; for
                    // any other row only the stored progress is reset, which needs the cache
                    // service.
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
            // Deletes the item's cached file directly or through a DELETE intent.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteItem(item.url);
                            break;
                        }
                        final Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", item.url);
                        this.startService(intent);
                    }
                }
                break;
            }
            // Unknown groups go to the superclass; known ones return true even when their checks
            // did nothing.
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Order matters: controls and list are set up first, then saved state is restored, then the
     * playlist is loaded or built, and finally colors are applied.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio163081_activity_title);
        // The controls layout is inflated into the music_controls stub; setInflatedId(NO_ID)
        // leaves the inflated view's own id in place.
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
        // The layout manager is kept in a field for saveListPosition and refreshTrackList.
        this.recyclerView.setLayoutManager(this.layoutManager = new LinearLayoutManager(this));
        // listeningSource is read from the theme only once.
        if (this.listeningSource == -1) {
            this.listeningSource = ThemeHelper.getThemeId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // restoringTrackInfo becomes true when a track info dialog was showing or a lookup was in progress.
            restoringTrackInfo = (this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo"));
            this.lastErrorHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // A saved title is shown again at once, before the service reconnects.
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            // A ringtone request waiting on a permission survives recreation through these two
            // keys.
            this.pendingRequestCode = bundle.getInt("PendingRequestCode", -1);
            this.pendingTrackIndex = bundle.getInt("PendingTrackIndex", -1);
        }
        else {
            restoringTrackInfo = false;
        }
        this.pendingRefresh = false;
        // When the manager is not already loading, the list is either loaded from file or built
        // from resources here; when it is, the activity waits for its broadcast.
        if (!Audio163081_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio163081_track_types, R.array.Audio163081_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A normal start passes 24 hours as the maximum age; a start that shows or
                // restores track info passes 0.
                this.startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the stored modes.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio163081/playlist_593566_417767_163081";
                final Playlist.PlaylistExpander withResources = playlistExpander.fromResources(this, R.array.Audio163081_track_files, R.array.Audio163081_track_titles, R.array.Audio163081_track_descriptions, R.array.Audio163081_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = this.getShuffleMode();
                withResources.repeatMode = this.getRepeatMode();
                withResources.className = this.getClass().getName();
                this.playlist = withResources.build();
                this.refreshTrackList();
            }
        }
        else {
            // A fresh start while the manager is busy still needs to know whether the list is
            // expandable; a restart already restored it from the bundle.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio163081_track_types, R.array.Audio163081_track_files);
            }
            // An expansion already in progress shows the refresh animation.
            if (Audio163081_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust music volume while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyColorTheme take its colors from the toolbar theme.
        this.applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            // Dialog 2 is the track info sheet; its view is kept in trackInfoView so
            // onPrepareDialog can fill it each time it is shown.
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio163081.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio163081.this.showingTrackInfo = false;
                    }
                }).create();
            }
            // Dialog 3 is an indeterminate progress dialog shown while track info is fetched.
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling it cancels the running task and removes the dialog, so the next
                // request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio163081.this.trackInfoTask != null) {
                            Audio163081.this.trackInfoTask.cancel(true);
                            Audio163081.this.trackInfoTask = null;
                            Audio163081.this.pendingTrackItem = null;
                            Audio163081.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // An enabled share entry is forced into the toolbar with its icon; a disabled one is
        // removed.
        if (this.shareMenuEnabled) {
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
        // The refresh item is remembered only when needed, and a request recorded before the menu
        // existed starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Unbinding happens in onStop; here the lookup task is cancelled and the service reference
     * dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        this.blinkTimer.stop();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The list position is saved first so refreshTrackList can scroll back after the
            // expansion.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                Audio163081.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat entries need a playlist; without one they fall through to the superclass.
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
            case R.id.share: {
                String shareText = "";
                // With a track in the service the text is its now-playing text unless that is the
                // no_track string, plus the url for remote items.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildTrackLabel(this.playlist.getCurrentItem());
                }
                String string;
                // An empty result falls back to listening_to with the theme name.
                if (shareText.length() == 0) {
                    string = this.getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.listeningSource));
                }
                else {
                    string = shareText;
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, string);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // These two set the mode but report unhandled, so the superclass also receives the
            // selection.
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
        // The superclass runs only for selections not handled here.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saving here keeps the list position when the user leaves the screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListPosition();
        this.configRetained = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set; each optional section is shown
        // with its heading and line only when its text is non-empty.
        if (id == 2) {
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing title shows the track_has_no_title text.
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
                            // The scroll position is restored in a posted runnable, after the text
                            // has been laid out, so it is not clamped to an empty view.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio163081.this.trackInfoScrollY);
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
        }
        else if (id == 3) {
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            if (pendingTrackItem != null) {
                if (pendingTrackItem.type.isLiveStream()) {
                    // A stream whose url is not the last failed one is fetched over the network; a
                    // repeat of the failed url shows the info without stream data at once.
                    if (this.isNewErrorHtml(pendingTrackItem.url)) {
                        this.pendingTrackItem = pendingTrackItem;
                        final MetadataFetchTask.DownloadListener remoteMetadataCallback = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
                                // Non-empty metadata opens the info dialog; an empty result
                                // records the url as failed and shows no_online_metadata.
                                if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                                    Audio163081.this.showTrackInfo(pendingTrackItem, trackMetadata);
                                    return;
                                }
                                Audio163081.this.lastErrorHtml = pendingTrackItem.url;
                                if (Audio163081.this.handler != null) {
                                    Audio163081.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio163081.this.removeDialog(3);
                                            Audio163081.this.trackInfoTask = null;
                                            Audio163081.this.pendingTrackItem = null;
                                            new AlertDialog.Builder(Audio163081.this).setMessage(Audio163081.this.getString(R.string.no_online_metadata)).setCancelable(true).setPositiveButton(android.R.string.ok, null).create().show();
                                        }
                                    });
                                }
                            }
                        };
                        final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(remoteMetadataCallback);
                        this.trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[] { pendingTrackItem.url });
                    }
                    else {
                        this.showTrackInfo(pendingTrackItem, TrackMetadata.empty());
                    }
                }
                else {
                    this.pendingTrackItem = pendingTrackItem;
                    // Files and assets use the track info callback: any non-null info opens the
                    // dialog without stream data, null shows no_data_offline_track.
                    final TrackInfoListener audioTrackMetadataCallback = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(final TrackInfo trackInfo) {
                            if (trackInfo != null) {
                                // The file's tags are not shown: the dialog gets no stream metadata.
                                Audio163081.this.showTrackInfo(pendingTrackItem, TrackMetadata.empty());
                                return;
                            }
                            Audio163081.this.trackInfoTask = null;
                            Audio163081.this.pendingTrackItem = null;
                            if (Audio163081.this.handler != null) {
                                Audio163081.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio163081.this.removeDialog(3);
                                        new AlertDialog.Builder(Audio163081.this).setMessage(Audio163081.this.getString(R.string.no_data_offline_track)).setCancelable(true).setPositiveButton(android.R.string.ok, null).create().show();
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened from the playlist folder; folder "audio" and url "a.mp3"
                    // give "audio/a.mp3", a null or empty folder gives "a.mp3".
                    if (pendingTrackItem.isAsset()) {
                        final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(audioTrackMetadataCallback);
                        this.trackInfoTask = assetMetadataTask;
                        try {
                            final String url = pendingTrackItem.url;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetMetadataTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio163081.this.removeDialog(3);
                                        new AlertDialog.Builder(Audio163081.this).setMessage(Audio163081.this.getString(R.string.no_data_offline_track)).setCancelable(true).setPositiveButton(android.R.string.ok, null).create().show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(audioTrackMetadataCallback);
                        this.trackInfoTask = remoteMetadataTask;
                        remoteMetadataTask.execute(new String[] { pendingTrackItem.url });
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio163081.this.removeDialog(3);
                        new AlertDialog.Builder(Audio163081.this).setMessage(Audio163081.this.getString(R.string.error_no_track)).setCancelable(true).setPositiveButton(android.R.string.ok, null).create().show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Checks the submenu entry that matches the stored shuffle mode.
                final MenuItem checkedItem = shuffleSubMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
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
                // Unexpected repeat values check the off entry, like OFF.
                switch (this.getRepeatMode()) {
                    default: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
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
     * An empty result array, which an interrupted
     * request produces, counts as denied. The pending pair is cleared for every code, including
     * the ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
        }
        // Clearing after the switch ends the pending request whatever the outcome.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio163081_PlaylistManager.getStatus(this);
            // A list left EXPANDED is expanded again; a SAVED one is reloaded with a 24 hour
            // maximum age; any other status does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears it.
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A running lookup is saved so onCreate knows track info was being fetched.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastErrorHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read only while the dialog is showing; otherwise no value is
        // saved and onCreate restores 0.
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
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
        bundle.putInt("PendingRequestCode", this.pendingRequestCode);
        bundle.putInt("PendingTrackIndex", this.pendingTrackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshed on every start.
        this.playerType = PodcastPreferences.getPlayMode(this);
        // bindRequested stops a second bind while the first is still connecting; onStop clears
        // both flags.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The bind intent carries the START action and player type 0.
            final Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start and unregistered in onStop, so the activity
        // hears broadcasts only while visible.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerAppReceiver(this.audioServiceReceiver, intentFilter);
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
            final IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163081.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163081.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163081.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163081.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerAppReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Uses the service if it is still set from an earlier binding; otherwise
        // onServiceConnected repeats this.
        this.updateSeekBar();
    }

    /**
     * An expandable playlist is written out before leaving unless the manager is saving it. The
     * cached views are cleared so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio163081_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        // A cache pass still running is cancelled so it stops touching the activity's fields.
        if (this.cleanupTask != null) {
            this.cleanupTask.cancel(true);
            this.cleanupTask = null;
        }
        // Unbinding also covers a bind still connecting, since bindService was called in either
        // case.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping these views makes the next start look them up and refresh the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A swatchColor of -1 means no swatch color, so the controls background stays as it is.
     * textColor goes to applyColorTheme, where -1 also means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        this.applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The activity's layout is audio_main.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while the activity is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * serviceHeldOldList is computed before this.playlist is replaced. It therefore asks whether the service held
     * nothing or held the old list, and only then is the new list pushed again. The stored repeat
     * and shuffle settings override the ones in the loaded list. A loaded list is saved again
     * right away.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // A loaded list replaces this.playlist with the stored modes, is matched against the
            // service, shown, and saved back to file.
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163081.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist changes, so it compares the service's list with
                // the old one.
                final boolean serviceHeldOldList = Audio163081.this.audioService != null && (Audio163081.this.audioService.getPlaylist() == null || Audio163081.this.audioService.getPlaylist().matches(Audio163081.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio163081.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio163081.this.getShuffleMode();
                // The manager hands the result over through a static getter; null leaves
                // everything as it was.
                final Playlist pendingPlaylist = Audio163081_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    Audio163081.this.playlist = pendingPlaylist;
                    Audio163081.this.playlist.repeatMode = repeatMode;
                    Audio163081.this.playlist.shuffleMode = shuffleMode;
                    Audio163081.this.syncServicePlaylist(Audio163081.this.playlist);
                    Audio163081.this.refreshTrackList();
                    Audio163081.this.updateShuffleIcon(Audio163081.this.getShuffleMode());
                    Audio163081.this.updateRepeatIcon(Audio163081.this.getRepeatMode());
                    // Saved right after loading, so the file carries the overridden modes.
                    Audio163081.this.savePlaylist();
                    if (serviceHeldOldList) {
                        Audio163081.this.audioService.setPlaylist(Audio163081.this.playlist);
                        Audio163081.this.audioService.startIndex = 0;
                    }
                    // The seek bar follows the new list, and a paused service of this list stops
                    // the blink timer.
                    Audio163081.this.updateSeekBar();
                    if (Audio163081.this.audioService != null && Audio163081.this.isPlaylistPlaying() && Audio163081.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio163081.this.blinkTimer != null) {
                        Audio163081.this.blinkTimer.stop();
                    }
                }
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio163081.this.expandPlaylist();
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163081.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean serviceHeldOldList = Audio163081.this.audioService != null && (Audio163081.this.audioService.getPlaylist() == null || Audio163081.this.audioService.getPlaylist().matches(Audio163081.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio163081.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio163081.this.getShuffleMode();
                final Playlist pendingPlaylist = Audio163081_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    Audio163081.this.playlist = pendingPlaylist;
                    Audio163081.this.playlist.repeatMode = repeatMode;
                    Audio163081.this.playlist.shuffleMode = shuffleMode;
                    Audio163081.this.syncServicePlaylist(Audio163081.this.playlist);
                    Audio163081.this.refreshTrackList();
                    Audio163081.this.updateShuffleIcon(Audio163081.this.getShuffleMode());
                    Audio163081.this.updateRepeatIcon(Audio163081.this.getRepeatMode());
                    if (serviceHeldOldList) {
                        Audio163081.this.audioService.setPlaylist(Audio163081.this.playlist);
                        Audio163081.this.audioService.startIndex = 0;
                    }
                }
                Audio163081.this.stopRefreshAnimation();
            }
            else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163081.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163081.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String statusName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                    if (statusName == null) {
                        return;
                    }
                    // valueOf throws for a status name that is not a PlaylistStatus.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING: {
                            Audio163081.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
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
     * Turns the service's broadcasts into seek bar, time, title and button updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about another list are ignored entirely, so this screen stays at rest
            // while a different list plays.
            if (!Audio163081.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and zeroes the bar and time before any
                    // position is known.
                    case Preparing: {
                        if (Audio163081.this.audioService != null) {
                            Audio163081.this.setTrackTitle(Audio163081.this.audioService.getNowPlayingText());
                        }
                        Audio163081.this.updatePlayPauseButtons(true);
                        if (Audio163081.this.blinkTimer != null && Audio163081.this.currentTimeView != null) {
                            Audio163081.this.blinkTimer.start();
                            Audio163081.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio163081.this.seekBar != null) {
                            Audio163081.this.seekBar.setProgress(0);
                        }
                        Audio163081.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped shows play, zeroes the bar, and blanks the title unless it already
                    // reads no_track.
                    case Stopped: {
                        if (Audio163081.this.seekBar == null) {
                            Audio163081.this.seekBar = (SeekBar)Audio163081.this.findViewById(R.id.seekbar);
                        }
                        if (Audio163081.this.seekBar != null) {
                            Audio163081.this.seekBar.setProgress(0);
                        }
                        Audio163081.this.setCurrentTimeText("0:00");
                        Audio163081.this.updatePlayPauseButtons(false);
                        if (Audio163081.this.blinkTimer != null && Audio163081.this.currentTimeView != null) {
                            Audio163081.this.blinkTimer.start();
                            Audio163081.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio163081.this.statusText != null && !Audio163081.this.statusText.equals(Audio163081.this.getString(R.string.no_track))) {
                            Audio163081.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing re-reads everything through updateSeekBar, which also restarts the
                    // one-second polling.
                    case Playing: {
                        Audio163081.this.updateSeekBar();
                        Audio163081.this.updatePlayPauseButtons(true);
                        if (Audio163081.this.blinkTimer != null && Audio163081.this.currentTimeView != null) {
                            Audio163081.this.blinkTimer.start();
                            Audio163081.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows play and stops the blink timer.
                    case Paused: {
                        Audio163081.this.updatePlayPauseButtons(false);
                        if (Audio163081.this.blinkTimer != null) {
                            Audio163081.this.blinkTimer.stop();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change so their play indicators follow the
                // service.
                final RecyclerView.Adapter adapter = Audio163081.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio163081.this.seekBar != null) {
                    // Missing SEEK_POSITION counts as 0.
                    final int intExtra2 = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                    Audio163081.this.seekBar.setProgress(intExtra2);
                    Audio163081.this.setCurrentTimeText(TimeFormatter.format(intExtra2));
                }
            }
            else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // While stopped, new now-playing text is replaced by an empty title unless the
                    // title already reads no_track.
                    if (Audio163081.this.audioService != null && Audio163081.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio163081.this.statusText != null && !Audio163081.this.statusText.equals(Audio163081.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    // An empty or missing text shows no_track.
                    nowPlayingText = Audio163081.this.getString(R.string.no_track);
                }
                Audio163081.this.setTrackTitle(nowPlayingText);
            }
            else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action) && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio163081.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Walks the playlist off the main thread to make the cache service's records agree with the
     * files on disk and with what the service is playing; onPostExecute redraws the list when
     * anything changed.
     */
    final class CacheCleanupTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Must be set before execute, since every step reads the activity's fields through it.
         */
        Audio163081 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            boolean changed;
            // Without a playlist or cache service nothing is checked and the result is false.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                final boolean cleanupEnabled = CacheSettings.isCacheEnabled();
                final boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // sameAs tells whether the service plays this list; otherwise current is
                    // AudioItem.empty() and no row is treated as the playing one.
                    final boolean sameAs = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    final AudioItem current = sameAs ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on every item so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            final boolean matches = item.matches(current);
                            if (this.activity.cacheService.contains(url)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                // A record marked downloaded is unmarked when caching is disabled
                                // or its file is missing.
                                if (cacheItem.downloaded && !(cleanupEnabled && this.activity.hasCachedFile(url))) {
                                    this.activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, a QUEUED cacheable non-live item is sent
                                // to download again; otherwise a PLAYING or STREAMING mark on any
                                // row that is not the service's current one becomes STOPPED.
                                if (queueEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.url, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!sameAs || !matches)) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; a stopped service leaves its status alone.
                            if (sameAs && matches) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            if (this.activity.cacheService.contains(url) && this.activity.cacheService.getItem(url).downloaded && !(cleanupEnabled && this.activity.hasCachedFile(url))) {
                                this.activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (this.activity.playlist != null) {
                    final AudioCacheService service = this.activity.cacheService;
                }
                changed = false;
            }
            // The Boolean result tells onPostExecute whether any record changed.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object value) {
            final Boolean changed = (Boolean)value;
            // A cancelled pass or one with no changes leaves the list as it is.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
