/*
 * Shows a list of audio tracks and drives a separately running playback service from it. onCreate
 * either builds the playlist straight from resource arrays or asks a playlist manager service to
 * load or expand it. The manager answers through broadcasts that PlaylistManagerReceiver handles,
 * and the list adapter and the playback service are then given the new playlist. onStart binds the
 * playback service and registers three broadcast receivers, and onStop undoes both and may save
 * the playlist, so service calls are guarded by null checks and playlist-match checks. Shuffle and
 * repeat modes live in a shared preferences file and are copied into both the local and the
 * service playlist. Row context menus set a track as a ringtone, notification or alarm sound
 * through a chain of permission prompts, share it, or open a track info dialog filled by
 * background metadata tasks.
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
 * Acts as the click listener for the control buttons wired in onCreate and as the adapter's
 * item-click and context-menu listener, so taps on rows come back through onItemClick and
 * onCreateContextMenu.
 */
public class Audio163071
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.PlaylistItemListener,
PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Stays -1 until onCreate fills it from ThemeHelper.getThemeId. The share paths pass it to
     * ThemeHelper.getThemeName to build fallback text when a track yields none.
     */
    int accentColor = -1;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It is null until the
     * bind completes, so its uses check it first or go through isCurrentPlaylistPlaying, which
     * does.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding by the
     * playlist manager. It decides whether onStop saves the playlist and whether onRestart reloads
     * it, and it is carried through the saved-state bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection that has a playlist starts track 0 and
     * clears the flag; onCreate resets it to false.
     */
    private boolean needsListRefresh;
    /**
     * Sound action waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm sound, -1
     * none. It is also the request code given to requestPermissions, so onRequestPermissionsResult
     * can tell the types apart, and it survives recreation through the bundle.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist row the pending sound action applies to, or -1; it is set and cleared together with
     * pendingPermissionType.
     */
    private int pendingPermissionItem = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was asked for while refreshMenuItem did not exist yet, so
     * onCreateOptionsMenu can start it once the menu is built.
     */
    private boolean refreshAnimating;
    /**
     * True when the options menu should keep its refresh item; onCreateOptionsMenu removes the
     * item otherwise.
     */
    private boolean needsRefreshAction;
    /**
     * The activity's own playlist. When the bound service already holds a matching playlist, this
     * field is replaced by the service's instance, so both then share one current index and
     * playback state.
     */
    private Playlist playlist;
    private CacheHandle cacheSession;
    /**
     * Created lazily by showToast and reused for each later message, with only its text replaced.
     */
    private Toast toast = null;
    /**
     * Cached lookups of the control views. trackTitleView doubles as a marker: while it is null,
     * updateSeekBar refills the title from the service's now-playing text, which is why playTrack
     * and onStop clear it.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Colour for the play, pause, previous and next icons and for the title and time text;
     * applyThemeColors overwrites the starting constant.
     */
    private int primaryColor = -536870913;
    /**
     * Colour for the shuffle and repeat icons while their mode is off, derived from primaryColor
     * through ThemeUtils.getInactiveColor.
     */
    private int tintColor = -536870913;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrack binds
     * again whenever it is false.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * These flags decide which row context menu entries appear and whether onContextItemSelected
     * acts on them; showShareAction instead decides whether the toolbar share item is kept.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Track info dialog state. showingTrackInfo is true while dialog 2 is up and goes false on OK
     * or cancel. The strings hold the dialog text and trackInfoScrollY its scroll offset, all
     * saved in the bundle so a recreated activity shows the same content.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose metadata is being fetched while progress dialog 3 is up. It is cleared when the
     * result arrives or the dialog is cancelled, and parcelled into the bundle while set.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * URL of the last live stream whose fetch gave no metadata; hasNewHtml compares against it so
     * that stream is not fetched again. Declared volatile, so a write on one thread is seen by
     * reads on another.
     */
    volatile String lastHtml;
    /**
     * Running metadata fetch, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask metadataTask;
    private boolean blinkVisible = false;
    // Toggles the current time label while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable(){

        @Override
        public final void run() {
            // Each tick applies the current blinkVisible value and then flips it, so the label
            // alternates between shown and hidden; nothing happens until currentTimeView has been
            // looked up.
            if (Audio163071.this.currentTimeView != null) {
                if (Audio163071.this.blinkVisible) {
                    Audio163071.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    // With INVISIBLE, the label keeps its space while hidden and the controls
                    // do not shift.
                    Audio163071.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio163071.this.blinkVisible = !Audio163071.this.blinkVisible;
            }
        }
    });
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved in the
     * bundle and compared against the no_track string by the playback receiver.
     */
    private String statusText;
    /**
     * Toolbar background colour last reported to onToolbarSwatchReady, which also paints it onto
     * the music controls bar.
     */
    private int toolbarColor;
    /**
     * The no-argument Handler binds to the Looper of the thread constructing the activity, the
     * main thread, so runnables posted here from metadata callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it plays. Each run copies the position into the bar
     * and the time label and reposts itself after 1000 ms only while isPlaying stays true, so the
     * chain ends by itself on pause or stop and updateSeekBar starts it again. For example,
     * position 65000 gives progress 65000 and the label TimeFormatter.format(65000).
     */
    private Runnable seekBarUpdater = new Runnable(){

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position, and the label then reads
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Audio163071.this.setCurrentTime(Audio163071.this.getTimeFormatted(position));
                    } else {
                        seekBar.setProgress(position);
                        Audio163071.this.setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio163071.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };
    private int lastRotation = -1;
    /**
     * Links the activity to the playback service bound in onStart or playTrack. On connect it
     * takes the service, restores the seek bar and blink state, reconciles the two playlists and
     * then refreshes the shuffle and repeat icons.
     */
    private ServiceConnection playlistConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is taken from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            Audio163071.this.updateSeekBar();
            // When the service is paused on this playlist, the time label starts blinking at once.
            if (isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                blinkTimer.start();
            }
            // Three outcomes: the service holds a non-empty playlist matching ours, and its
            // instance replaces ours and goes to the adapter; it holds a non-empty one that does
            // not match, and nothing changes; or it holds none or an empty one, and ours is handed
            // over. In the first and last cases startIndex is reset to 0 and autoplay turned off.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio163071.this.playlist.matches(servicePlaylist)) {
                        Audio163071.this.playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(Audio163071.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (Audio163071.this.needsListRefresh) {
                    Audio163071.this.playTrack(0);
                    Audio163071.this.needsListRefresh = false;
                }
            }
            // The icons follow the stored modes rather than the service, because getShuffleMode
            // and getRepeatMode read the preferences first.
            Audio163071.this.updateShuffleIcon(Audio163071.this.getShuffleMode());
            Audio163071.this.updateRepeatIcon(Audio163071.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection for the cache service. On connect it keeps the service, marks it bound and asks
     * it to load "Audio163071_cache.dat"; on disconnect it clears the flag and cacheSession.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.requestLoad("Audio163071_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Builds the "listening to" share text for an item. The title comes first, then the non-empty
     * artist, album and year in brackets, separated by commas. For example, title "T", artist "A"
     * and year "Y" give "T (A, Y)", and an album "Al" alone gives "T (Al)". Web links add a space
     * and their uri. With no title the uri alone is used and nothing is appended. A null item, or
     * an item with neither title nor uri, gives empty text, which is not put into the string.
     */
    private String describeTrack(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (audioItem.isRemote()) {
                    // A titled item always has non-empty text at this point, so the URL is always
                    // separated by a space.
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.url;
                }
            } else {
                String uri = audioItem.url;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.url;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        // The listening_to string wraps the text; empty text returns "" so callers can substitute
        // their own fallback.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Sets a sound once write-settings access is granted. The type and row are stored first
     * because the permission result carries only the request code, and permissionType doubles as
     * that code. For example, type 2 for row 5 requests with code 2, and
     * onRequestPermissionsResult then sets row 5 as the notification sound.
     */
    private void requestStoragePermission(int permissionType, int itemIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingPermissionItem = itemIndex;
        // When the permission is already granted, the sound is set right away without a prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, a dialog explains the request
            // first. OK asks for the permission with the stored type as request code; Cancel or
            // dismissing clears the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Java matches case labels regardless of their order, so default only
                        // catches buttons other than OK and Cancel.
                        switch (which) {
                            default: {
                                Audio163071.this.pendingPermissionType = -1;
                                Audio163071.this.pendingPermissionItem = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio163071.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio163071.this.pendingPermissionType = -1;
                                Audio163071.this.pendingPermissionItem = -1;
                            }
                        }
                    }

                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }

                });
            } else {
                // No rationale needed: the system prompt appears directly and the pending fields
                // stay set for the result callback.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        } else {
            // Permission already held: type 1 maps to RingtoneManager.TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other value sets nothing.
            switch (permissionType) {
                case 1: {
                    this.setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            // Cleared here because no result callback follows in this branch.
            this.pendingPermissionType = -1;
            this.pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the greatest age
     * in milliseconds the saved file may have. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. Callers pass 86400000, one day, or
     * 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163071.PlaylistManager.action.LOAD", null, this, Audio163071_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163071_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Result of a live-stream metadata fetch. The task fields are cleared at once, but all dialog
     * and field work is posted to handler so it runs on the UI thread whichever thread the
     * listener called from. Dialog 3 is removed before dialog 2 is shown.
     */
    void onTrackInfoLoaded(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.metadataTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Audio163071.this.removeDialog(3);
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after a blank line:
                        // "Station", two line separators, then "Song".
                        if (trackMetadata.getSongTitle().length() > 0) {
                            Audio163071.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
                        } else {
                            Audio163071.this.trackInfoTitle = audioItem.title;
                        }
                        // Five lines: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, joined by the platform line
                        // separator.
                        Audio163071.this.trackInfoShoutcast = (trackMetadata.online != 0 ? Audio163071.this.getString(R.string.metadata_status_online) : Audio163071.this.getString(R.string.metadata_status_offline)) + lineSeparator + Audio163071.this.getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lineSeparator + Audio163071.this.getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lineSeparator + Audio163071.this.getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lineSeparator + Audio163071.this.getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    } else {
                        Audio163071.this.trackInfoTitle = audioItem.title;
                        Audio163071.this.trackInfoShoutcast = "";
                    }
                    // This path never has artist, album or year, so onPrepareDialog hides those
                    // sections.
                    Audio163071.this.trackInfoArtist = "";
                    Audio163071.this.trackInfoAlbum = "";
                    Audio163071.this.trackInfoYear = "";
                    Audio163071.this.trackInfoDescription = audioItem.description;
                    Audio163071.this.trackInfoScrollY = 0;
                    Audio163071.this.showingTrackInfo = true;
                    Audio163071.this.showDialog(2);
                    // A live stream that returned no metadata has its URL recorded, so the next
                    // info request for it skips the fetch through hasNewHtml and shows the item
                    // title straight away.
                    if (audioItem.type.isLiveStream() && (trackMetadata == null || trackMetadata == TrackMetadata.empty())) {
                        Audio163071.this.lastHtml = audioItem.url;
                    }
                }
            });
        }
    }

    /**
     * Fills the info dialog from file tags. An empty or null tag title falls back to the item
     * title, the stream status text is cleared so its section stays hidden, and the scroll starts
     * at the top.
     */
    private void showTrackTags(AudioItem audioItem, String title, String album, String artist, String year) {
        this.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
        this.trackInfoAlbum = album;
        this.trackInfoArtist = artist;
        this.trackInfoYear = year;
        this.trackInfoShoutcast = "";
        this.trackInfoDescription = audioItem.description;
        this.trackInfoScrollY = 0;
        this.showingTrackInfo = true;
        this.showDialog(2);
    }

    /**
     * SHUFFLE keeps the drawable already on the button and colours it with primaryColor;
     * SEQUENTIAL and any other value reset the shuffle drawable and use the dimmer tintColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode everywhere it is kept: the local playlist, the service's playlist,
     * the icon and the preferences file, then shows the message if there is one. Choosing SHUFFLE
     * reshuffles the local playlist immediately.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when there is no local list or hasSameOrder
            // reports that its order differs from the local one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        // Stores the enum name under PLAYLIST_MODE in the file that getShuffleMode reads back with
        // valueOf; commit writes synchronously before returning.
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in tintColor, ONE_TRACK the repeat-one icon in primaryColor,
     * ALL_TRACKS the plain icon in primaryColor; any other value looks like OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the icon and the REPEAT_MODE
     * preference, then shows the message if it is non-empty; the service call is skipped while
     * unbound.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by its which argument; the
     * cancel listener covers back presses and outside taps, which fire no button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * The pause button shows only when the service is playing and its playlist matches this one;
     * otherwise the play button shows. With GONE, the hidden button takes no space.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is connected, the URI is non-empty and a file exists at the
     * path the cache service maps that URI to.
     */
    private boolean cachedFileExists(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * True for a non-null URI that differs from lastHtml. A null URI gives false; while lastHtml
     * is null any non-null URI gives true.
     */
    private boolean hasNewHtml(String uri) {
        if (!(uri == null || uri.equals(this.lastHtml))) {
            return true;
        }
        return false;
    }

    private String getTimeFormatted(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Entry point when the app may not write system settings yet. It stores the pending type and
     * row, explains the need in a dialog, and on OK opens the system write-settings screen for
     * this package with request code 50; onActivityResult then continues with
     * requestStoragePermission.
     */
    private void requestSettingsPermission(int permissionType, final int itemIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingPermissionItem = itemIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default: {
                        Audio163071.this.pendingPermissionType = -1;
                        Audio163071.this.pendingPermissionItem = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // ACTION_MANAGE_WRITE_SETTINGS takes a package: URI naming the app whose
                        // access is being changed.
                        intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                        Audio163071.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio163071.this.pendingPermissionType = -1;
                        Audio163071.this.pendingPermissionItem = -1;
                    }
                }
            }

        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }

        });
    }

    // Hands the loaded playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service's playlist is not the activity's current one and does not match
                // the new one, the service holds another playlist and is left untouched.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the service's
                    // current item. Otherwise the item is looked up in the new list by equality,
                    // then by URL. For example, if the service plays item X at index 4 but X now
                    // sits at index 6 of the new list, index 6 is applied; an index the list
                    // rejects is not applied.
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state whenever the service already
                // had a playlist.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // The new playlist goes to the service even when the service had none before.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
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
     * color -1 means take the primary colour from the toolbar theme attribute, and a theme id of 0
     * then leaves primaryColor as it was. tintColor starts equal to primaryColor and becomes the
     * theme's inactive variant when the attribute resolves. Playback buttons, title and time texts
     * get primaryColor; the shuffle and repeat icons get tintColor.
     */
    private void applyThemeColors(int color) {
        int themeResId;
        if (color == -1) {
            themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.primaryColor = color;
        }
        this.tintColor = this.primaryColor;
        themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
        }
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView) this.findViewById(R.id.pause)) != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        if ((textView = (TextView) this.findViewById(R.id.time_current)) != null) {
            textView.setTextColor(this.primaryColor);
        }
        if ((imageView = (ImageView) this.findViewById(R.id.prev)) != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView) this.findViewById(R.id.next)) != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView) this.findViewById(R.id.indicator_shuffle)) != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView) this.findViewById(R.id.indicator_repeat)) != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        if ((textView = (TextView) this.findViewById(R.id.time_total)) != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, row valid, item not a live
     * stream, and a phone device unless the type is not the ringtone. Passing them all starts
     * SetRingtoneService with the item, the playlist folder and the type; each failure shows its
     * own long toast instead.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(itemIndex)) {
                    audioItem = this.playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (this.isPhoneDevice() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Plays row index. The local playlist's current index moves even if nothing else happens. The
     * service gets the playlist and a play intent carrying the row only when the adapter returns
     * an item and the service is connected. If the service connection has dropped it binds again;
     * otherwise updateSeekBar refreshes the controls at once.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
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
            // Clearing the cached title view makes updateSeekBar fetch the new now-playing text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Label for a RingtoneManager type; TYPE_ALARM is 4, so only 1, 2 and 4 are accepted and any
     * other value throws.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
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
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * statusText is recorded before the view lookup, so it is saved even when the title view does
     * not exist.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from resource arrays in the manager service. A playlist carrying only
     * the id, the stored modes and this class name is handed to the manager first, then the EXPAND
     * intent names the resource arrays and asks for a save afterwards. The refresh animation
     * starts here and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163071.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio163071_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio163071/playlist_593566_417767_163071";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.className = this.getClass().getName();
        Audio163071_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163071_track_files);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163071_track_titles);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163071_track_descriptions);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163071_track_types);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163071_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Binds the playlist to the list: the first call creates the adapter with this activity as its
     * listeners, and later calls swap in the new playlist. The list then scrolls to the row saved
     * by savePlaybackState, 0 by default.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio163071));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                int listIndex = sharedPreferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.needsListRefresh && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // Reads as stopped, or as paused on a different playlist; a service paused on this
                // playlist is left alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
                this.needsListRefresh = false;
            }
        }
    }

    /**
     * The preference wins whenever a preferences object is available, with OFF as the default
     * name; valueOf throws if the stored text names no RepeatMode. The playlist, service and OFF
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Mirrors getRepeatMode for the PLAYLIST_MODE preference, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", Context.MODE_PRIVATE);
        Playlist.ShuffleMode shuffleMode = null;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Writes to this activity's own preferences: the first fully visible row, or 0 when the layout
     * manager reports -1 for none, plus the playlist's playback state name and current index when
     * a playlist exists. Nothing is written before layoutManager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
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
     * Playback state is not checked: this is true whenever the service is connected, a local
     * playlist exists and it matches the service's playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (this.audioService == null || this.playlist == null) {
            return false;
        }
        Playlist servicePlaylist = this.audioService.getPlaylist();
        if (!this.playlist.matches(servicePlaylist)) {
            return false;
        }
        return true;
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so access is taken as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; a device with no TelephonyManager at all
     * counts as a phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Without the item the request is
     * kept in refreshAnimating and replayed by onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshAnimating = false;
        } else {
            this.refreshAnimating = true;
        }
    }

    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }

    /**
     * Re-finds the seek bar on every call because onStop drops the reference. While the service
     * holds this playlist the bar is enabled; with a track loaded it gets the duration as its
     * maximum, the position and both time labels, and the once-a-second updater starts if playing.
     * Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            boolean active = this.audioService != null && this.isCurrentPlaylistPlaying();
            if (active) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on every call. Only user drags act: they seek the
                // service while it holds this playlist, and always move the time label.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio163071.this.audioService != null) {
                            if (Audio163071.this.isCurrentPlaylistPlaying()) {
                                Audio163071.this.audioService.seekTo(progress);
                            }
                            Audio163071.this.setCurrentTime(Audio163071.this.getTimeFormatted(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager reads the playlist from its static slot, so it is stored there before the SAVE
     * intent is sent; the answer comes back as PLAYLIST_SAVED.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163071.PlaylistManager.action.SAVE", null, this, Audio163071_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163071_playlist.json");
        Audio163071_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative rows are ignored.
        if (index >= 0) {
            this.playTrack(index);
            Audio163071.getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row menu. The group id names the action (1 ringtone, 2 notification, 3 alarm, 4
     * share, 6 track info) and the item id carries the row index, which onContextItemSelected
     * reads back. An invalid row gives an empty menu; a row without an item gets a generic header
     * and no track info entry.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone device, the same check setAsRingtone makes.
            if (this.ringtoneAllowed && this.isPhoneDevice()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio163071_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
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

    /**
     * Request code 50 returns from the write-settings screen. If access is now granted and a type
     * and row are still pending, the chain moves on to the storage permission; otherwise the
     * pending action is dropped. super runs for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionItem != -1) {
                    this.requestStoragePermission(this.pendingPermissionType, this.pendingPermissionItem);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the local playlist to the service and starts the play action at the
            // playlist's current index, or 0 without a playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio163071.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only while it holds this playlist.
                // Otherwise the local playlist's current index moves and the adapter redraws so
                // the highlighted row follows; with no playlist a toast says so.
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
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
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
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
                // Two-state toggle: SEQUENTIAL turns into SHUFFLE and any other mode into
                // SEQUENTIAL, each with its own toast.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row index set in onCreateContextMenu; -1 marks items that are not
        // per-row, which go to super.
        int itemIndex = menuItem.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 check write-settings access first; when it is missing,
            // requestSettingsPermission detours through the system screen before the storage
            // permission is requested.
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, itemIndex);
                    } else {
                        this.requestSettingsPermission(1, itemIndex);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemIndex);
                    } else {
                        this.requestSettingsPermission(2, itemIndex);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, itemIndex);
                    } else {
                        this.requestSettingsPermission(3, itemIndex);
                    }
                }
                break;
            }
            // Share uses describeTrack and falls back to the listening_to text built from the
            // theme name when that is empty.
            case 4: {
                if (this.shareAllowed) {
                    Intent intent;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String description = this.describeTrack(audioItem);
                            String shareText = description.length() == 0 ? this.getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.accentColor)) : description;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Track info only stores the row's item and shows progress dialog 3; onPrepareDialog
            // starts the fetch.
            case 6: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingTrackInfoItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Groups 11 and 12 download the item into the cache, 11 with autoplay and 12 without,
            // and only for cacheable, non-live items. When the cache service is not connected, the
            // same request goes out as a DOWNLOAD intent to AudioCacheService.
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.url, false, true);
                        } else {
                            Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }
                        Audio163071.getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.url, false, false);
                        } else {
                            Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling a download needs the connected cache service; without it this entry does
            // nothing.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row.
            case 14: {
                this.playTrack(itemIndex);
                Audio163071.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                this.playTrack(itemIndex);
                Audio163071.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Start over: the service's current track seeks to 0, and the cached progress for the
            // row is reset whenever the cache service is connected. The list redraws only if
            // something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemIndex), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemIndex), 0);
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
            }
            // Deletes the item from the cache, by direct call when connected or by a DELETE intent
            // otherwise.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem.url);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }
            // Unknown groups go to super; every known group reports the item handled, even when
            // its flag or a missing playlist made it do nothing.
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Order matters: the controls are inflated and wired and the list is set up before saved state
     * is read and the playlist is loaded or built, because the resource path calls refreshList,
     * which needs recyclerView and layoutManager.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio163071_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so onToolbarSwatchReady can find
            // music_controls as a LinearLayout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        if ((button = (ImageButton) this.findViewById(R.id.next)) != null) {
            button.setOnClickListener(this);
        }
        if ((button = (ImageButton) this.findViewById(R.id.indicator_shuffle)) != null) {
            button.setOnClickListener(this);
        }
        if ((button = (ImageButton) this.findViewById(R.id.indicator_repeat)) != null) {
            button.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = ThemeHelper.getThemeId(this);
        }
        boolean restoringTrackInfo;
        // A non-null bundle means recreation; the keys match those written in onSaveInstanceState.
        if (bundle != null) {
            boolean wasShowingTrackInfo = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            // Track info is being restored if a fetch was pending or the dialog was showing.
            restoringTrackInfo = this.pendingTrackInfoItem != null ? true : wasShowingTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            this.needsRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            this.pendingPermissionType = bundle.getInt("PendingRequestCode", -1);
            this.pendingPermissionItem = bundle.getInt("PendingTrackIndex", -1);
        } else {
            restoringTrackInfo = false;
        }
        this.needsListRefresh = false;
        // With the manager idle, an expandable playlist is loaded from the saved file, max age one
        // day or 0 while track info is shown or restored, and a plain one is built straight from
        // the resource arrays and shown. With the manager busy no request is sent; a fresh start
        // still works out expandability, and a running expansion starts the refresh animation.
        if (!Audio163071_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio163071_track_types, R.array.Audio163071_track_files);
            if (this.playlistExpandable) {
                this.needsRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio163071/playlist_593566_417767_163071";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this, R.array.Audio163071_track_files, R.array.Audio163071_track_titles, R.array.Audio163071_track_descriptions, R.array.Audio163071_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = this.getShuffleMode();
                loadedExpander.repeatMode = this.getRepeatMode();
                loadedExpander.className = this.getClass().getName();
                this.playlist = loadedExpander.build();
                this.refreshList();
            }
        } else {
            if (bundle == null) {
                this.needsRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio163071_track_types, R.array.Audio163071_track_files);
            }
            if (Audio163071_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // With AudioManager.STREAM_MUSIC, the hardware volume keys control media volume here.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the colour from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog; its view is kept in trackInfoView for onPrepareDialog,
     * and OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog;
     * cancelling it cancels the running fetch, clears the pending item and removes the dialog, but
     * only while a fetch is running.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio163071.this.showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio163071.this.showingTrackInfo = false;
                    }

                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The share item is pinned to the toolbar when showShareAction is set and removed otherwise.
     * The refresh item is kept only when needsRefreshAction is set, and a refresh asked for
     * earlier starts its animation now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needsRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any running fetch, clears the pending item and the service reference, and stops the
     * blink timer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        this.blinkTimer.stop();
    }

    /**
     * Repeat items need a playlist and fall to super without one. The shuffle items set handled to
     * false, so super.onOptionsItemSelected also runs for them after the mode has changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This entry only ever shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshList can return to it
                // when the expanded list arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                Audio163071.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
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
                // Share text comes from the service when it has a track: its now-playing text
                // unless empty or equal to no_track, plus the URL for a remote item. Otherwise the
                // playlist's current item goes through describeTrack, and if the text is still
                // empty the listening_to text with the theme name is used.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.accentColor)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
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
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Scroll position and playback state are saved each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields each time it is shown; dialog 3 starts the
     * metadata fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section (artist, album, year, stream info, description) is shown with its
        // heading and divider only when its text is non-empty. Otherwise all three views are set
        // to GONE.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows track_has_no_title instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so it runs after the new text has been laid out;
                        // trackInfoScrollY is 0 for fresh info and the saved offset after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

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
            // Came here to get metadata.
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams fetch metadata only when the URL differs from lastHtml; otherwise
                // onTrackInfoLoaded runs at once with the empty result.
                if (audioItem.type.isLiveStream()) {
                    if (this.hasNewHtml(audioItem.url)) {
                        this.pendingTrackInfoItem = audioItem;
                        MetadataFetchTask.DownloadListener metadataListener = new MetadataFetchTask.DownloadListener(){

                            @Override
                            public final void onMetadataLoaded(TrackMetadata trackMetadata) {
                                Audio163071.this.onTrackInfoLoaded(audioItem, trackMetadata);
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(metadataListener);
                        this.metadataTask = fetchTask;
                        fetchTask.execute(new String[]{audioItem.url});
                    } else {
                        this.onTrackInfoLoaded(audioItem, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = audioItem;
                    // Tag listener for files: it clears the task fields and posts the dialog swap
                    // to handler, so the views are touched on the UI thread.
                    TrackInfoListener tagListener = new TrackInfoListener(){

                        @Override
                        public final void onTrackInfo(final TrackInfo info) {
                            // Unreadable tags (no info) show none.
                            final String title = info != null ? info.title : null;
                            final String album = info != null ? info.album : null;
                            final String artist = info != null ? info.artist : null;
                            final String year = info != null ? info.year : null;
                            Audio163071.this.metadataTask = null;
                            Audio163071.this.pendingTrackInfoItem = null;
                            if (Audio163071.this.handler != null) {
                                Audio163071.this.handler.post(new Runnable(){

                                    @Override
                                    public final void run() {
                                        Audio163071.this.removeDialog(3);
                                        Audio163071.this.showTrackTags(audioItem, title, album, artist, year);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened under the playlist folder when it is set, for example
                    // folder "a" and file "b.mp3" give "a/b.mp3". If the asset cannot be opened,
                    // the dialog still appears with the item title only.
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
                        this.metadataTask = assetTask;
                        try {
                            String fileName = audioItem.url;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable(){

                                    @Override
                                    public final void run() {
                                        Audio163071.this.removeDialog(3);
                                        Audio163071.this.showTrackTags(audioItem, null, null, null, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items have their tags read from the URL by RemoteMetadataTask.
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(tagListener);
                        this.metadataTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.url});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Audio163071.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                switch (this.getRepeatMode()) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pending types from requestStoragePermission. Only the first
     * grant result is read, and on a grant the stored row is set as that sound. The pending fields
     * are cleared afterwards for every request code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
            }
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * Back from the background with an expandable playlist: an EXPANDED status expands again,
     * SAVED reloads the file with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio163071_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The pending item is written only when present, and the
     * dialog's scroll offset is read live from its scroll view while it shows.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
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
        bundle.putBoolean("NeedRefreshAction", this.needsRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
        bundle.putInt("PendingRequestCode", this.pendingPermissionType);
        bundle.putInt("PendingTrackIndex", this.pendingPermissionItem);
    }

    /**
     * Each receiver is registered only while its field is null, and onStop nulls them, so every
     * start after a stop registers them once again. updateSeekBar runs last so the controls
     * reflect a service that is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayMode(this);
        // The service is bound only once per start. serviceStarted covers the gap between
        // bindService and onServiceConnected. BIND_AUTO_CREATE creates the service if
        // needed.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playlistConnection, Context.BIND_AUTO_CREATE);
        }
        // Playback broadcasts: state, now-playing text, position, track change and error.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerAppReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163071.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163071.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163071.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerAppReceiver(this.playlistReceiver, intentFilter);
            }
        }
        this.updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds the service whether bound or still connecting,
     * unregisters and nulls each receiver, drops cached views and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio163071_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceStarted) {
            this.unbindService(this.playlistConnection);
            // Both flags reset so the next onStart binds again.
            this.serviceBound = false;
            this.serviceStarted = false;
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
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * A background of -1 leaves the controls bar as it is; otherwise the bar takes the toolbar
     * colour. The foreground colour goes to applyThemeColors, where -1 again means the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        static final String RINGTONE_SET = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET";
        static final String ERROR = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!SetRingtoneReceiver.RINGTONE_SET.equals(action)) {
                SetRingtoneReceiver.ERROR.equals(action);
            }
        }
    }

    /**
     * Background pass that brings cache entries in line with the files on disk and with the
     * service's playback. It returns whether any entry changed, and onPostExecute redraws the list
     * only then and only if the task was not cancelled.
     */
    final class CacheSyncTask
    extends AsyncTask {
        /**
         * Read without a null check in doInBackground and onPostExecute, so it must be set before
         * execute.
         */
        Audio163071 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Nothing is checked unless both the playlist and the cache service exist.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // For another playlist the comparison item for every row is AudioItem.empty().
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // The loop tests isCancelled on each pass, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (this.activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // An entry marked downloaded is unmarked when caching is off or
                                // its file is gone.
                                if (cacheItem.downloaded && !(cacheEnabled && this.activity.cachedFileExists(uri))) {
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED cacheable non-live item starts
                                // downloading. Otherwise an entry still marked PLAYING or
                                // STREAMING that is not the service's current item is set to
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(audioItem.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; when stopped it is left as is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the downloaded check runs.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (this.activity.audioCacheService.contains(uri) && this.activity.audioCacheService.getItem(uri).downloaded && !(cacheEnabled && this.activity.cachedFileExists(uri))) {
                                this.activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager. LOADED adopts the loaded playlist, NOT_LOADED falls back to
     * expanding from resources, EXPANDED adopts the expanded one and ends the refresh animation,
     * SAVED is ignored, and ERROR ends the animation only for an ERROR_EXPANDING status.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163071.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service takes the new playlist is decided before the field is
                // replaced: the service must hold no playlist or one matching the old local
                // playlist.
                boolean updateService = Audio163071.this.audioService != null && (Audio163071.this.audioService.getPlaylist() == null || Audio163071.this.audioService.getPlaylist().matches(Audio163071.this.playlist));
                Playlist.RepeatMode repeatMode = Audio163071.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio163071.this.getShuffleMode();
                Playlist loadedPlaylist = Audio163071_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio163071.this.playlist = loadedPlaylist;
                    // The stored preference modes override whatever modes the loaded playlist
                    // carries.
                    Audio163071.this.playlist.repeatMode = repeatMode;
                    Audio163071.this.playlist.shuffleMode = shuffleMode;
                    Audio163071.this.syncServicePlaylist(Audio163071.this.playlist);
                    Audio163071.this.refreshList();
                    Audio163071.this.updateShuffleIcon(Audio163071.this.getShuffleMode());
                    Audio163071.this.updateRepeatIcon(Audio163071.this.getRepeatMode());
                    // The loaded playlist is written back to its file.
                    Audio163071.this.savePlaylistToFile();
                    if (updateService) {
                        Audio163071.this.audioService.setPlaylist(Audio163071.this.playlist);
                        Audio163071.this.audioService.startIndex = 0;
                    }
                    Audio163071.this.updateSeekBar();
                    // A service paused on this playlist restarts the blinking time label.
                    if (Audio163071.this.audioService != null && Audio163071.this.isCurrentPlaylistPlaying() && Audio163071.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio163071.this.blinkTimer != null) {
                        Audio163071.this.blinkTimer.start();
                    }
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio163071.this.expandPlaylist();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163071.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = Audio163071.this.audioService != null && (Audio163071.this.audioService.getPlaylist() == null || Audio163071.this.audioService.getPlaylist().matches(Audio163071.this.playlist));
                Playlist.RepeatMode repeatMode = Audio163071.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio163071.this.getShuffleMode();
                Playlist expandedPlaylist = Audio163071_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio163071.this.playlist = expandedPlaylist;
                    Audio163071.this.playlist.repeatMode = repeatMode;
                    Audio163071.this.playlist.shuffleMode = shuffleMode;
                    Audio163071.this.syncServicePlaylist(Audio163071.this.playlist);
                    Audio163071.this.refreshList();
                    Audio163071.this.updateShuffleIcon(Audio163071.this.getShuffleMode());
                    Audio163071.this.updateRepeatIcon(Audio163071.this.getRepeatMode());
                    if (updateService) {
                        Audio163071.this.audioService.setPlaylist(Audio163071.this.playlist);
                        Audio163071.this.audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the manager had no playlist to give.
                Audio163071.this.stopRefreshSpinner();
            } else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163071.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163071.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Audio163071.this.stopRefreshSpinner();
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

    /**
     * Mirrors the playback service on screen, but every broadcast is ignored unless the service
     * holds this playlist.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio163071.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, the pause button and a steady zeroed time.
                    case Preparing: {
                        if (Audio163071.this.audioService != null) {
                            Audio163071.this.setTrackTitle(Audio163071.this.audioService.getNowPlayingText());
                        }
                        Audio163071.this.updatePlayPauseButtons(true);
                        if (Audio163071.this.blinkTimer != null && Audio163071.this.currentTimeView != null) {
                            Audio163071.this.blinkTimer.stop();
                            Audio163071.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio163071.this.seekBar != null) {
                            Audio163071.this.seekBar.setProgress(0);
                        }
                        Audio163071.this.setCurrentTime("0:00");
                        break;
                    }
                    // Stopped zeroes the bar and time, shows play, stops the blinking, and clears
                    // the title unless it already reads no_track.
                    case Stopped: {
                        if (Audio163071.this.seekBar == null) {
                            Audio163071.this.seekBar = (SeekBar) Audio163071.this.findViewById(R.id.seekbar);
                        }
                        if (Audio163071.this.seekBar != null) {
                            Audio163071.this.seekBar.setProgress(0);
                        }
                        Audio163071.this.setCurrentTime("0:00");
                        Audio163071.this.updatePlayPauseButtons(false);
                        if (Audio163071.this.blinkTimer != null && Audio163071.this.currentTimeView != null) {
                            Audio163071.this.blinkTimer.stop();
                            Audio163071.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio163071.this.statusText != null && !Audio163071.this.statusText.equals(Audio163071.this.getString(R.string.no_track))) {
                            Audio163071.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing refreshes everything through updateSeekBar, which also restarts the
                    // once-a-second updater.
                    case Playing: {
                        Audio163071.this.updateSeekBar();
                        Audio163071.this.updatePlayPauseButtons(true);
                        if (Audio163071.this.blinkTimer != null && Audio163071.this.currentTimeView != null) {
                            Audio163071.this.blinkTimer.stop();
                            Audio163071.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows the play button and starts the blink timer.
                    case Paused: {
                        Audio163071.this.updatePlayPauseButtons(false);
                        if (Audio163071.this.blinkTimer != null) {
                            Audio163071.this.blinkTimer.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the list so row states follow the service.
                RecyclerView.Adapter adapter = Audio163071.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio163071.this.seekBar != null) {
                    // The broadcast position feeds both the bar and the time label; it is skipped
                    // while the bar is not looked up.
                    int position = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                    Audio163071.this.seekBar.setProgress(position);
                    Audio163071.this.setCurrentTime(Audio163071.this.getTimeFormatted(position));
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title does not read no_track, so a stopped player keeps an empty
                // title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Audio163071.this.getString(R.string.no_track);
                } else if (Audio163071.this.audioService != null && Audio163071.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio163071.this.statusText != null && !Audio163071.this.statusText.equals(Audio163071.this.getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                Audio163071.this.setTrackTitle(nowPlaying);
            } else if (!"com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action) && "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message when one is given.
                String errorMessage = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio163071.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

}
