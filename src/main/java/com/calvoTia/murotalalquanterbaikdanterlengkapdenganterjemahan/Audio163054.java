/*
 * Runs a playlist screen for audio tracks. It gets its playlist in one of two ways: it builds it
 * straight from resource arrays, or it asks a separate playlist-manager service to load, expand or
 * save it, and that service answers through broadcasts handled by PlaylistManagerReceiver.
 * Playback runs in an AudioService that is bound in onStart and unbound in onStop; the activity
 * sends it explicit play, pause, stop, next and previous intents, and AudioServiceReceiver updates
 * the seek bar, time labels and play/pause buttons only while that service is playing this
 * screen's playlist. Shuffle and repeat modes are kept in one shared-preferences file and are
 * applied again each time a playlist is swapped in. Long-pressing a row can share the track, show
 * its track info through two managed dialogs, or set it as a ringtone, notification or alarm sound
 * after a chain of write-settings and storage permission steps.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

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
import java.util.List;

/**
 * Acts as the playlist adapter's item listener and context-menu listener, and as the click
 * listener for every transport button, so row taps, long presses and control presses all arrive at
 * this one instance.
 */
public class Audio163054 extends AndromoActivity implements PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

    /**
     * Created in onCreate; the layout manager is also used by savePlaylistState and refreshList to
     * save and restore the first visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown in the RecyclerView. The service connection and PlaylistManagerReceiver may
     * replace it with the service's instance or with a freshly loaded one, so callers must not
     * keep their own reference to it.
     */
    private Playlist playlist;

    /**
     * -1 means "not yet resolved"; onCreate replaces it with ThemeHelper.getThemeId, and the share
     * actions pass it to ThemeHelper.getThemeName as fallback text.
     */
    int accentColor = -1;
    /**
     * The last text put in the title view. It is written even when the view is missing, saved
     * across recreation, and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    /**
     * Together with pendingPermissionCode this holds the ringtone action (1 ringtone, 2
     * notification, 3 alarm) and the playlist row while the permission chain runs; -1 means
     * nothing is pending. Every outcome resets both to -1, and both are saved in the instance
     * state so the chain survives rotation.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionCode = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Both tints are replaced in applyToolbarTheme. The active tint colours enabled controls; the
     * inactive one colours the shuffle and repeat icons when those modes are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private static boolean sharedEnabled = true;
    private boolean retainingInstance;
    /**
     * serviceBound turns true in onServiceConnected and serviceBindRequested turns true when
     * bindService is called. If either is set, onStop unbinds, and onStart binds again only when
     * both are false, which prevents a double bind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    /**
     * These flags gate the context-menu entries and the toolbar share action; the handlers check
     * them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Whether the toolbar keeps the refresh item. It is true for expandable playlists, and
     * onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can show it once the menu is built; it is saved across recreation.
     */
    private boolean progressRequested;
    private MenuItem refreshMenuItem;
    /**
     * When set, the next refreshList or service connection starts row 0, and then clears the flag
     * so playback is triggered once.
     */
    private boolean pendingRefresh;
    /**
     * Track-info dialog state: showingTrackInfo is true while dialog 2 is open,
     * pendingTrackInfoItem is the row whose info is being fetched behind dialog 3, and
     * lastTrackInfoHtml holds the url of the last live stream shown without metadata, which
     * isNewTrackInfo compares against to skip another fetch.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackInfoItem;
    volatile String lastTrackInfoHtml;
    /**
     * Computed by Playlist.isExpandable from the track type and file arrays. When true, the
     * playlist comes from the manager service as a saved JSON file; when false, it is built
     * directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * cacheService is set when cacheConnection connects; cacheState is cleared on disconnect, and
     * cacheTask is cancelled and dropped in onStop.
     */
    private CacheHandle cacheState;
    private CacheCleanupTask cacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The task fetching metadata for dialog 3. Keeping it here lets the progress dialog's cancel
     * listener and onDestroy stop it.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. showTrackInfo fills them, onPrepareDialog renders them,
     * and they are saved in the instance state so the dialog can be rebuilt after recreation with
     * the same text and scroll offset.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * A single checker shared by every instance; isParentReachable asks it whether the "material"
     * parent can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio163054_activity_title);
    }

    /**
     * Returns "audio_event", because "Audio".toLowerCase() gives "audio" and the suffix is
     * appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        super.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio163054_activity_title);

        // Inflates the music-controls layout into the stub. NO_ID leaves the inflated root's own
        // id in place instead of overriding it; the stub is hidden only if inflation yields
        // nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each transport button is looked up and given this activity as its click listener, and a
        // missing button is skipped. The play and pause buttons are cached in fields because
        // updatePlayPauseButtons toggles them often.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton control = (ImageButton) findViewById(R.id.prev);
        if (control != null) {
            control.setOnClickListener(this);
        }
        control = (ImageButton) findViewById(R.id.next);
        if (control != null) {
            control.setOnClickListener(this);
        }

        control = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (control != null) {
            control.setOnClickListener(this);
        }
        control = (ImageButton) findViewById(R.id.indicator_repeat);
        if (control != null) {
            control.setOnClickListener(this);
        }

        // The playlist list is required: the calls below dereference it without a null check, and
        // setHasFixedSize is valid only because adapter changes never resize the view itself.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolves the accent only on the first create; a value that is already set is kept.
        if (this.accentColor == -1) {
            this.accentColor = ThemeHelper.getThemeId(this);
        }

        // Restores what onSaveInstanceState wrote, using the same keys. The track-info strings let
        // dialog 2 reopen with the same content, and the permission fields let a permission chain
        // that was in progress continue after rotation.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
            this.pendingPermissionCode = savedInstanceState.getInt("PendingPermissionCode", -1);
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            this.statusText = savedInstanceState.getString("StatusText");
            // Putting the saved status back into the title bar right away avoids an empty title
            // until the service reconnects and sends fresh text.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
        }

        // Decides how the playlist is obtained. If the manager service is already loading or
        // expanding, no new request is made, and the result arrives later through
        // PlaylistManagerReceiver.
        this.pendingRefresh = false;
        boolean expanding = Audio163054_PlaylistManager.isLoadingOrExpanding(this);
        if (!expanding) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio163054_track_types, R.array.Audio163054_track_files);
            // For an expandable playlist, the saved JSON may be at most 86,400,000 ms (24 hours)
            // old. If a track-info dialog is showing or pending, 0 is passed instead. For example,
            // a fresh launch with no dialog passes 86400000L.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                startPlaylistLoad(!this.showingTrackInfo && this.pendingTrackInfoItem == null ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four parallel resource
                // arrays, using the saved shuffle and repeat modes, and refreshList attaches it to
                // the adapter at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio163054/playlist_593566_417767_163054";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio163054_track_files, R.array.Audio163054_track_titles, R.array.Audio163054_track_descriptions, R.array.Audio163054_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = loadShuffleMode();
                playlistExpander.repeatMode = loadRepeatMode();
                playlistExpander.className = this.getClass().getName();
                this.playlist = playlistExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation the restored
            // values are kept. The spinner is shown only for an expansion, not for a plain load.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio163054_track_types, R.array.Audio163054_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio163054_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adLayout);

        // Stores the display rotation current at creation in lastRotation.
        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take the colour from the toolbar theme attribute instead
        // of a swatch.
        applyToolbarTheme(-1);
    }

    /**
     * Shows pause only when the service is playing and its playlist matches this one; otherwise
     * play is shown. For example, if the service is playing a different playlist, this screen
     * still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean play = playing && isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (play) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (play) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resolves the active tint: for -1 it is the toolbar theme's primary colour, and if that theme
     * attribute is missing (resource id 0) the previous active colour is kept. The inactive tint
     * is derived from the active one through the theme, or equals it when there is no theme.
     * Transport controls and time labels get the active tint; the shuffle and repeat indicators
     * get the inactive one until their update methods recolour them.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            // no color given, derive it from the toolbar theme instead
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context theme = ThemeUtils.getThemedContext(this, resId);
                this.activeColor = ThemeUtils.getPrimaryColor(theme);
            }
        } else {
            this.activeColor = color;
        }
        // Starts equal to the active tint so that, without a toolbar theme, the shuffle and repeat
        // indicators look the same as the other controls.
        this.inactiveColor = this.activeColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context theme = ThemeUtils.getThemedContext(this, resId);
            this.inactiveColor = ThemeUtils.getInactiveColor(theme, this.activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Called with palette swatches. A toolbar swatch of -1 leaves the controls' background
     * untouched, and the accent swatch is passed on, so -1 there also falls back to the theme
     * colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch) {
        if (toolbarSwatch != -1) {
            this.toolbarColor = toolbarSwatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(accentSwatch);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * From API 23 (M), changing system sounds needs the user-granted write-settings permission; on
     * older releases the check always passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device counts as a phone unless telephony reports PHONE_TYPE_NONE; if there is no
     * TelephonyManager, it is still treated as a phone. This gates the ringtone menu entry and
     * refuses ringtones on devices without phone service.
     */
    private boolean isPhoneDevice() {
        boolean reply = true;
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                reply = false;
            }
        }

        return reply;
    }

    /**
     * First step of the permission chain when system settings cannot be written. The action and
     * row are stored, and on OK the system write-settings screen for this package is opened with
     * request code 50. onActivityResult picks the chain up again from there.
     */
    private void requestSettingsPermission(final int action, final int position) {
        this.pendingPermissionRequest = action;
        this.pendingPermissionCode = position;

        // One listener serves both dialog buttons. Only the positive button continues; the
        // negative button and the cancel listener both clear the pending request so a later result
        // is ignored.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        // cancel
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
            }
        };

        showConfirmDialog(this.getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Second step of the chain. If storage access is already granted, the chosen sound is set at
     * once and the pending values are cleared. Otherwise the permission is requested, optionally
     * after a rationale dialog, and the request code is the action number, so
     * onRequestPermissionsResult can tell which sound type was wanted.
     */
    private void requestStoragePermission(final int action, final int position) {
        this.pendingPermissionRequest = action;
        this.pendingPermissionCode = position;

        int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response!
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(Audio163054.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            default:
                                // cancel
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                    }
                };

                showConfirmDialog(this.getString(R.string.file_save_permission_request), listener, cancelListener);

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        action);
            }
        } else {
            // Action codes here match the context-menu group ids: 1 ringtone, 2 notification, 3
            // alarm. Any other code does nothing.
            switch (action) {
                case 1:
                    this.setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // no action for other code values
                    break;
            }

            this.pendingPermissionRequest = -1;
            this.pendingPermissionCode = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the action numbers passed to requestPermissions. The row comes from
     * pendingPermissionCode, stored before the request. A cancelled request gives empty arrays and
     * does nothing. Codes 1 to 3 are not passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Whatever the outcome, the pending values are cleared after the switch, so a stale row
        // can never be reused by a later permission result.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // clean up
        this.pendingPermissionRequest = -1;
        this.pendingPermissionCode = -1;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If settings are now writable
     * and a request is still pending, the chain moves on to the storage permission; if not, the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 &&
                        this.pendingPermissionCode != -1) {
                    this.requestStoragePermission(this.pendingPermissionRequest, this.pendingPermissionCode);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Looks the label up lazily, because onStop drops some cached views and the controls layout
     * may not exist.
     */
    private void setTotalTime(String total) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(total);
        }
    }

    /**
     * True only for a non-null url that differs from the last live stream shown without metadata.
     * For example, if the last url was "u1" and the new one is "u1", the result is false and the
     * dialog opens with empty metadata instead of fetching again.
     */
    private boolean isNewTrackInfo(String newHtml) {
        return (newHtml != null && !newHtml.equals(this.lastTrackInfoHtml));
    }

    /**
     * A download counts as valid only when the cache service is bound, the uri is non-empty, and
     * the file at the cache service's path for that uri exists on disk.
     */
    private boolean isDownloadFileValid(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0
                && new File(this.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Null or empty text is ignored. A single Toast is created lazily and reused, so a new message
     * replaces the text of that toast instead of building another one.
     */
    private void showToast(String text) {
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
     * Applies the mode to the service and to the local playlist, recolours the icon, and persists
     * the mode name under REPEAT_MODE. loadRepeatMode reads it back, so the preference file, not
     * the playlist, is the source of truth.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // save the new mode
        SharedPreferences settings = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", android.content.Context.MODE_PRIVATE);
        // The same preference file name is used by the shuffle methods and both load methods;
        // changing it in one place would break the others.
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        // A toast appears only when a message is passed: button presses pass one, menu selections
        // pass null.
        if (statusText != null && statusText.length() > 0) {
            this.showToast(statusText);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK show their own repeat drawable in the active tint; any other mode
     * shows the plain repeat drawable in the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffles the local playlist first, then the service's playlist. The service's copy is
     * shuffled separately only when it is a different order, so the two lists do not end up with
     * two independent shuffles of the same tracks. The mode name is stored under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String statusText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (this.audioService != null ? this.audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // A service playlist in the same order as this.playlist is not shuffled again,
                // since this.playlist was just shuffled above.
                if (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // save the new mode
        SharedPreferences settings = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", android.content.Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            this.showToast(statusText);
        }
    }

    /**
     * SHUFFLE only recolours the current drawable with the active tint. SEQUENTIAL and any other
     * mode reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SHUFFLE:
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL's name. Enum.valueOf never returns null, so
     * the fallback chain below (playlist, then service, then SEQUENTIAL) runs only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", android.content.Context.MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * The same scheme as loadShuffleMode, for REPEAT_MODE with a default of OFF; the later
     * fallbacks run only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioActivity", android.content.Context.MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private void setCurrentTime(String current) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(current);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so onSaveInstanceState still
     * stores the latest text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Progress ticker. Each run copies the service position into the seek bar and time label, and
     * reposts itself after 1000 ms only while the service is still playing, so pausing or stopping
     * ends the loop. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row that savePlaylistState stored under listIndex (0 by default).
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio163054);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts row 0 when the service is stopped, or when it is paused on
            // a different playlist; a pause on this playlist is left alone so the user can resume.
            // The flag is then cleared.
            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    /**
     * Marks the row current, then, if the adapter has an item there and a service is connected,
     * hands the playlist to the service and starts playback with the row passed as TRACK_INDEX.
     * Without a service, only the current index changes.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        // startIndex 0 and autoplay off come before the play intent, so the service starts from
        // the explicit TRACK_INDEX rather than any state of its own.
        if (item != null && this.audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes updateSeekBar fetch the service's now-playing
            // text again, because it sets the title only when this field is null.
            this.trackTitleView = null;
            // If the service is not bound yet, bind now with the same intent; onServiceConnected
            // then calls updateSeekBar, which is the path taken here when already bound.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request so onCreateOptionsMenu can show it once the item is created.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressRequested = false;
        } else {
            this.progressRequested = true;
        }
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressRequested = false;
    }

    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays. A skeleton
     * playlist carrying the id, source, saved modes and class name is placed in the manager's
     * shared slot before the service is started, and SAVE_AFTER_EXPANDING makes the manager store
     * the result in the same JSON file that loads read. The finished list comes back as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163054.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio163054_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio163054/playlist_593566_417767_163054";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.className = this.getClass().getName();
        Audio163054_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163054_track_files);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163054_track_titles);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163054_track_descriptions);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163054_track_types);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163054_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        this.showRefreshAction();
    }

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0) in this activity's private
     * preferences, plus the playback state and current track when a playlist exists. Nothing is
     * written when there is no layout manager.
     */
    private void savePlaylistState() {
        int position = 0;
        if (this.layoutManager != null) {
            position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Asks the manager service to load the saved JSON if it is at most maxAgeMilliseconds old. The
     * receiver handles PLAYLIST_LOADED by adopting the list and PLAYLIST_NOT_LOADED by starting an
     * expansion.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163054.PlaylistManager.action.LOAD", null, this, Audio163054_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163054_playlist.json");
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Publishes the current playlist through the manager's shared slot before starting the SAVE
     * request, so the service has the list to write when it runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163054.PlaylistManager.action.SAVE", null, this, Audio163054_PlaylistManager.class);
        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.FILENAME", "Audio163054_playlist.json");
        Audio163054_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // hands a freshly loaded playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without a connected service or a loaded list.
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist audioPlaylist = this.audioService.getPlaylist();
            if (audioPlaylist != null) {
                // If the service already holds this screen's own playlist object, the index is
                // left as it is and only the playback state is copied below.
                if (!audioPlaylist.equals(this.playlist)) {
                    // The service is playing some other playlist, so it keeps that list and is not
                    // touched.
                    if (!audioPlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // The current item is searched in the loaded list first by equality, then by
                    // url. For example, if the playing item now sits at index 4 of the reloaded
                    // list, index 4 becomes current; if it was removed, both lookups give -1.
                    int currentTrack = audioPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentTrack), this.audioService.getCurrentItem())) {
                        // the original current item is not still current, so try to find it again
                        AudioItem reloadedItem = this.audioService.getCurrentItem();
                        if (reloadedItem != null) {
                            currentTrack = loadedPlaylist.indexOf(reloadedItem);
                            if (currentTrack == -1) {
                                // perhaps the item changed, try to match by url
                                currentTrack = loadedPlaylist.indexOfUri(reloadedItem.url);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // isValidIndex rejects -1 and out-of-range indexes, so a failed lookup leaves the
                    // loaded playlist's own current index in place rather than pointing at a
                    // missing row.
                    if (loadedPlaylist.isValidIndex(currentTrack)) {
                        loadedPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Copies the service's playback state so the adapter's row indicators for the new
                // list agree with what is actually playing.
                loadedPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Whenever the method did not return early, the service always ends up holding the
            // loaded list, including when it previously had none.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * True only when a service is connected, a local playlist exists, and the service's playlist
     * matches it. Most UI updates and service commands depend on this test.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * The same click listener is attached to OK and Cancel, so the listener must check for
     * BUTTON_POSITIVE itself. Back or outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Checks in this order: external storage mounted, a valid row, not a live stream, and for
     * ringtones a phone device. If all pass, SetRingtoneService receives the item, the playlist
     * folder and the sound type; each failure shows a specific toast instead.
     */
    private void setAsRingtone(int position, int ringToneTag) {
        // check for external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;

            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    // handle live streams
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringToneTag)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && ringToneTag == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // launch service to get item and set as ringtone
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_TYPE", ringToneTag);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringToneTag)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
     * for any other value; the callers shown pass only those three.
     */
    private String getRingtoneTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Finds the seek bar again on every call, because onStop drops the cached reference. It is
     * enabled only while the service plays this playlist; its maximum is the track duration, and a
     * duration of -1 shows "0:00".
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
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
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    // The progress ticker is started only during playback; progressRunnable stops
                    // itself once playback ends.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // User drags seek the service only if this playlist is still the one playing at
                // drag time; the time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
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
                });
                // The buttons are refreshed from the service's state each time the seek bar is set
                // up, so a reconnect shows the right button.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reconciles this screen with the service once it connects: it refreshes the seek bar,
     * restarts the blinking time while this playlist is paused, and then merges playlists.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // check for existing playlist
            if (playlist != null && audioService != null) {
                // An empty service receives this playlist. A matching one replaces the local list
                // with the service's own instance, so both share the current index and state. A
                // different one is left untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Icons are taken from saved preferences rather than the service, so they match what
            // the menus show.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it is asked to load this screen's cache file; on disconnect
     * the cached handle is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheBound = true;

            cacheService.requestLoad("Audio163054_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheState = null;
        }
    };

    /**
     * Examples: title "Song", artist "A", year "Y" give "Song (A, Y)"; a title with no artist,
     * album or year stays "Song". With no title only the url is used, without metadata or an extra
     * url. A null or empty result gives ""; any other is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String msg = "";
        if (item != null) {
            msg = item.title;
            if (msg == null || msg.length() <= 0) {
                if (item.url != null && item.url.length() > 0) {
                    msg = item.url;
                } else {
                    msg = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasMeta = ((artist != null && artist.length() > 0) ||
                        (album != null && album.length() > 0) ||
                        (year != null && year.length() > 0));
                if (hasMeta) {
                    msg += " (";
                    if (artist != null && artist.length() > 0) {
                        msg += artist;
                        if (album != null && album.length() > 0) {
                            msg += ", " + album;
                        }
                        if (year != null && year.length() > 0) {
                            msg += ", " + year;
                        }
                    } else if (album != null && album.length() > 0) {
                        msg += album;
                        if (year != null && year.length() > 0) {
                            msg += ", " + year;
                        }
                    } else if (year != null && year.length() > 0) {
                        msg += year;
                    }
                    msg += ")";
                }
                // Remote items also get their url appended after a space, so shared text points to
                // the stream itself.
                if (item.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.url;
                }
            }
        }
        // For example, a title "Song" with artist "A" and year "Y" gives "Song (A, Y)", which is
        // then wrapped in the listening_to format.
        return msg.length() > 0 ? this.getString(R.string.listening_to, msg) : "";
    }


    // currentTimeView is shown/hidden by a timer, toggling the visibility on each tick
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread. Task callbacks post dialog work through it so
     * the UI is changed on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Each tick flips the time label between visible and invisible while paused. Every stop call
     * is followed by forcing the label VISIBLE, because a tick may have left it hidden.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
     * Can be called from background metadata tasks, so it clears the task references and moves all
     * dialog work onto the handler. It closes progress dialog 3, fills the track-info fields, and
     * opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Metadata counts as real only when it is non-null and is not the shared empty
                    // instance, compared by identity. For example, title "Station" with song
                    // "Track" becomes "Station", two line separators, then "Track".
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String LINE_END = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + LINE_END + LINE_END + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds the stream-status block as separate lines: online or offline,
                        // current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast =
                                (metadata.online != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + LINE_END +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + LINE_END +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + LINE_END +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + LINE_END +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared, so onPrepareDialog hides those
                    // sections for every item passed here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // A live stream opened without metadata records its url, so reopening its info
                    // skips the fetch until another stream is shown.
                    if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())) {
                        lastTrackInfoHtml = item.url;
                    }
                }
            });
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The names of the activities that count as parents come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = this.getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Binds to the playback service only if no bind is active or pending. Each of the three
     * receivers is registered only while its field is null; onStop unregisters it and nulls the
     * field so the next start registers it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayMode(this);

        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // Bind to AudioService
            Intent intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // listen for messages from the audio service
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerAppReceiver(this.audioServiceReceiver, filter);
            }
        }

        // listen for messages from the SetRingtoneService
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerAppReceiver(this.ringtoneReceiver, filter);
            }
        }

        // listen for messages from the playlist manager
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163054.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163054.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163054.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163054.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerAppReceiver(this.playlistReceiver, filter);
            }
        }

        // Refreshes the seek bar from whatever service reference is held; before a service
        // connects this disables the seek bar.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the list position on every pause lets refreshList restore the scroll position the
        // next time the screen is built.
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For expandable playlists, a restart checks the manager's saved status: EXPANDED triggers
     * another expansion, and SAVED reloads the JSON with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();

            // check status of playlist
            PlaylistStatus status = Audio163054_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, which would
     * overlap with this save.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // save the playlist locally
        if (this.playlistExpandable && !Audio163054_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // Releases the cache task, the service binding (resetting both flags so onStart can bind
        // again), the blink timer and all three receivers.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // disconnect from audio service
        if (serviceBound || serviceBindRequested) {
            this.unbindService(playbackConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        // onServiceConnected starts the blinking again when the service is paused.
        if (blinkHelper != null) {
            blinkHelper.stop();
            if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The cached views are dropped so they are looked up again after the restart, and the
        // refresh spinner is collapsed.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling the metadata task stops it from calling showTrackInfo on a destroyed
        // activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;

        this.audioService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled, the share item is always shown in the toolbar with its icon;
        // otherwise the share item is removed from the menu.
        if (this.shareActionEnabled) {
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

        // inflate the progress view
        if (this.needRefreshAction) {
            // Keeps a handle to the refresh item so showRefreshAction and hideRefreshAction can
            // expand and collapse it, and shows any spinner that was requested before the menu
            // existed.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRequested) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = null;
        SubMenu submenu = null;

        // setup shuffle submenu
        item = menu.findItem(R.id.shuffle_mode);
        // Runs each time the menu opens, checking the submenu entry that matches the saved shuffle
        // mode: SEQUENTIAL checks "off" and any other mode checks "on".
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                int id = (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // setup repeat submenu
        item = menu.findItem(R.id.repeat_mode);
        // Checks the repeat entry that matches the saved mode; any mode other than ONE_TRACK or
        // ALL_TRACKS checks "off".
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                int id;
                Playlist.RepeatMode mode = this.loadRepeatMode();
                switch (mode) {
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
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expanding, so the rebuilt list can scroll back
                // to the same row.
                this.savePlaylistState();
                this.expandPlaylist();
                handled = true;
                getEventName();
                this.getActivityTitleForAnalytics();
                break;

            // Share text comes from the service's now-playing text, unless that text is empty or
            // the no_track placeholder, with the url appended for remote items. Without a track,
            // it describes the playlist's current item. If all of that is empty, the theme name is
            // used. For example, now-playing "X" on a remote item gives listening_to("X") followed
            // by a space and the url.
            case R.id.share:
                String msg = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        msg = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += current.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    msg = this.describeItem(this.playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = this.getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.accentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;

            // The shuffle cases leave handled false, so the selection is also passed on to super
            // after the mode is set.
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat changes need a playlist; without one the item is not handled here.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // user selected stop item
            case R.id.stop:
                // Stop is sent only when a service is connected, but the item counts as handled
                // either way.
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
                break;

            // user selected go to current track item
            case R.id.goto_current_track:
                // The go-to-current-track item always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();

            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the service this playlist and its current row; with no playlist,
                    // row 0 is sent.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE",
                            0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // While this playlist is playing, previous and next are service commands.
                // Otherwise they only move the local current index and redraw the list, and
                // nothing is played.
                if (this.isPlayingThisPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, based on the saved
                // mode.
                if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode mode = this.loadRepeatMode();
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Writes the keys that onCreate restores.
     */
    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);

        if (this.pendingTrackInfoItem != null) {
            outstate.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outstate.putString("LastBad7Html", this.lastTrackInfoHtml);
        outstate.putInt("PendingPermissionRequest", this.pendingPermissionRequest);
        outstate.putInt("PendingPermissionCode", this.pendingPermissionCode);
        outstate.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is not written and onCreate falls back to 0.
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                // save scroll position
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    outstate.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        outstate.putString("TrackInfoTitle", this.trackInfoTitle);
        outstate.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outstate.putString("TrackInfoArtist", this.trackInfoArtist);
        outstate.putString("TrackInfoYear", this.trackInfoYear);
        outstate.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outstate.putString("TrackInfoDescription", this.trackInfoDescription);
        outstate.putBoolean("StartProgressWhenActionReady", this.progressRequested);
        outstate.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outstate.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outstate.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer in the adapter, are ignored.
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Each menu entry encodes its action in the group id and the row in the item id;
     * onContextItemSelected decodes both. The track-info entry is added only when the row has an
     * item, and the ringtone entry only on phone devices.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && isPhoneDevice()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // the item id holds the list position set in onCreateContextMenu()
        int position = item.getItemId();
        // Every group handled below leaves handled true, so the fall-through call to super at the
        // end is not reached for those groups.
        if (position != -1) {
            Intent intent = null;
            boolean handled = true;
            AudioItem audioItem = null;
            switch (item.getGroupId()) {
                // Track info: the row is stored as the pending item, and showing dialog 3 runs
                // onPrepareDialog, which starts the fetch.
                case 6:
                    // track info
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            this.pendingTrackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;

                // Groups 1 to 3 start the permission chain. When settings cannot be written, the
                // settings step runs first; otherwise it goes straight to the storage step.
                case 1:
                    // set as ringtone
                    if (this.ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    // set as notification sound
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    // set as alarm sound
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    // share
                    if (this.shareMenuEnabled) {
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                // Uses the same description as the toolbar share action, falling
                                // back to the theme name when the row has no title or url.
                                String msg = this.describeItem(audioItem);
                                if (msg.length() == 0) {
                                    msg = this.getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    // play
                    this.playTrack(position);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;

                case 16:
                    // pause
                    if (this.audioService != null &&
                            this.playlist != null) {
                        // Pause and stop act only when the service holds this playlist and the row
                        // is its current track; other rows are ignored.
                        boolean playingOriginalPlaylist = (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position));
                        if (playingOriginalPlaylist) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;

                case 17:
                    // stop
                    if (this.audioService != null &&
                            this.playlist != null) {
                        boolean playingOriginalPlaylist = (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position));
                        if (playingOriginalPlaylist) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;

                // Restart, when this row is the one playing, seeks the service to 0. In every case
                // the cache service's stored progress for the row's uri is reset to 0 if that
                // service is bound, and the list is redrawn only when something was reset.
                case 18:
                    // restart
                    boolean restarted = false;
                    if (this.audioService != null &&
                            this.playlist != null) {
                        boolean playingPlaylist = (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position));
                        if (playingPlaylist) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                            restarted = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            restarted = true;
                        }
                    }
                    if (restarted) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Downloads apply only to cacheable, non-live items. A bound cache service is
                // called directly; otherwise a DOWNLOAD intent starts the cache service, and the
                // AUTOPLAY flag selects download-and-play (group 11) or download only (group 12).
                case 11:
                    // download and play
                    if (this.playlist != null) {
                        AudioItem audioItem1 = this.playlist.getItem(position);
                        if (audioItem1 != null && audioItem1.isCacheable() && !audioItem1.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem1.url, false, true);
                            } else {
                                intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem1.url);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    // download only
                    if (this.playlist != null) {
                        AudioItem audioItem1 = this.playlist.getItem(position);
                        if (audioItem1 != null && audioItem1.isCacheable() && !audioItem1.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem1.url, false, false);
                            } else {
                                intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem1.url);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling a download needs both a playlist and a bound cache service; otherwise
                // nothing happens.
                case 13:
                    // cancel download
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem1 = this.playlist.getItem(position);
                        if (audioItem1 != null) {
                            this.cacheService.cancelDownload(audioItem1.url);
                        }
                    }
                    break;

                // Deleting a download works with or without a bound cache service, falling back to
                // a DELETE intent.
                case 19:
                    // delete download
                    if (this.playlist != null) {
                        AudioItem audioItem1 = this.playlist.getItem(position);
                        if (audioItem1 != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(audioItem1.url);
                            } else {
                                intent = new Intent("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.FROM_URI", audioItem1.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return handled || super.onContextItemSelected(item);
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the fetch progress; any other id goes to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog pdialog = null;

        switch (id) {
            case 2:
                // track info
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so the dialog is not rebuilt after
                // rotation.
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
                break;

            case 3:
                // track info progress
                pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so its
                // callback can no longer open dialog 2.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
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
     * Runs before each show of a managed dialog. For dialog 2 it renders the stored strings; for
     * dialog 3 it starts the matching metadata task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    // set title
                    TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title falls back to the track_has_no_title string rather than
                        // leaving the heading blank.
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            tv.setText(this.trackInfoTitle);
                        } else {
                            tv.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    // hide or show and populate the sections
                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stream status, description) shows its
                    // heading, divider and text only when its string is non-empty; otherwise all
                    // three are set to GONE.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, because
                            // scrolling before layout has run would have no effect.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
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
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Live streams with a new url start a stream-metadata fetch. A url that is the same as
            // the last one opens the dialog with empty metadata right away. Stored files read
            // their tags instead.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewTrackInfo(item.url)) {
                        // kick off a task to fetch metadata and show it
                        this.pendingTrackInfoItem = item;
                        final MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onError(String url, int code) {
                            }

                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                // A null result is replaced with the empty metadata instance, so
                                // showTrackInfo takes its no-metadata branch.
                                if (metadata != null) {
                                    showTrackInfo(item, metadata);
                                } else {
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.url});
                    } else {
                        this.showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    final TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo id3Metadata) {
                            if (id3Metadata != null) {
                                // Empty tags are filled from the playlist item, so the dialog
                                // never loses what the list already knew. The file's tags hold no
                                // url or description: the item's url stays, and the year stands
                                // in the description's place.
                                String title = id3Metadata.title;
                                if (title == null || title.length() == 0) {
                                    title = item.title;
                                }
                                String description = id3Metadata.year;
                                if (description == null || description.length() == 0) {
                                    description = item.description;
                                }
                                // The merged item keeps the playlist item's url and type, so the
                                // live-stream check in showTrackInfo still works.
                                AudioItem mergedItem = new AudioItem(title, description, item.url, item.type);
                                showTrackInfo(mergedItem, null);
                            } else {
                                showTrackInfo(item, null);
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        this.trackInfoTask = assetTask;
                        try {
                            String url = item.url;
                            // Asset paths are prefixed with the playlist folder when one is set.
                            // For example, folder "audio" and url "a.mp3" open "audio/a.mp3"; a
                            // null or empty folder opens "a.mp3".
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // progress dialog is removed in a posted runnable, which runs after
                            // showDialog has shown it.
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed as soon as it has been shown.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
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
     * Receives broadcasts from the playback service but ignores all of them unless the service is
     * playing this screen's playlist, so another playlist's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String errorMessage;
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                    // status changed, update the ui
                    String stateName = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.PLAYER_TYPE",
                            0);
                    // The state extra is turned into a PlaybackState by name, and each state sets
                    // the controls to match.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Stopped resets the seek bar and time, shows play, ends blinking, and
                        // blanks the title unless it is already the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (Audio163054.this.blinkHelper != null && Audio163054.this.currentTimeView != null) {
                                Audio163054.this.blinkHelper.stop();
                                Audio163054.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (!(Audio163054.this.statusText == null ||
                                    Audio163054.this.statusText.equals(Audio163054.this.getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            // start blinking the current time display
                            if (Audio163054.this.blinkHelper != null) {
                                Audio163054.this.blinkHelper.start();
                            }
                            break;

                        // Playing calls updateSeekBar, which also restarts the progress ticker,
                        // then shows pause and stops the blinking.
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            // stop blinking the current time display
                            if (Audio163054.this.blinkHelper != null && Audio163054.this.currentTimeView != null) {
                                Audio163054.this.blinkHelper.stop();
                                Audio163054.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Preparing takes the service's now-playing text as the title and resets
                        // position to 0 while the track loads.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            // stop blinking the current time display
                            if (Audio163054.this.blinkHelper != null && Audio163054.this.currentTimeView != null) {
                                Audio163054.this.blinkHelper.stop();
                                Audio163054.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        default:
                            break;
                    }
                    // After any state change the list is redrawn so the rows' playing indicators
                    // follow the new state.
                    RecyclerView.Adapter adapter = Audio163054.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.POSITION_CHANGED".equals(action)) {
                    // position changed, update the progress indicators
                    if (Audio163054.this.seekBar != null) {
                        // A missing position extra counts as 0.
                        int pos = intent.getIntExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.SEEK_POSITION", 0);
                        Audio163054.this.seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // now playing change received, save the status and show it
                    String nowPlaying = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. Non-empty text that arrives while
                    // the service is stopped, and the title is not already the no_track text, is
                    // replaced with "".
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (Audio163054.this.audioService != null &&
                                Audio163054.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                !(Audio163054.this.statusText == null ||
                                        Audio163054.this.statusText.equals(Audio163054.this.getString(R.string.no_track)))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Audio163054.this.getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.ERROR".equals(action)) {
                    // error received, show it
                    errorMessage = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.ERROR_MESSAGE");
                    // Service errors replace the title text; a null message is ignored.
                    if (errorMessage != null) {
                        Audio163054.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives the results of SetRingtoneService; both the success and the error action are
     * recognised but cause no UI change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }

    }

    /**
     * Handles the manager service's answers to the load, expand and save requests made above.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            PlaylistStatus status;
            String action = intent.getAction();
            if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163054.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // put loaded playlist into view
                boolean reattachPlaylist = true;
                // Reattaching is decided before the swap. It is true only when a service exists
                // and either holds no playlist or holds one matching the old list. For example, no
                // service gives false, and so does a service playing an unrelated playlist.
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    reattachPlaylist = false;
                }

                // remember modes when swapping playlists
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The loaded list takes over with the saved modes, is synced into the service,
                // redrawn, then saved again to the JSON file.
                Playlist loadedPlaylist = Audio163054_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio163054.this.syncServicePlaylist(playlist);
                    Audio163054.this.refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // resave playlist after update
                    Audio163054.this.savePlaylist();

                    // Reattaching gives the service the new list, which keeps it playing from the
                    // same playlist after a reload.
                    if (reattachPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // Refreshes the seek bar and resumes blinking if this playlist is paused in
                    // the service.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // start the expander running
                expandPlaylist();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163054.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // put expanded playlist into view
                boolean reattachPlaylist = true;
                // Expansion is handled like a load, except that the manager already saves after
                // expanding, and the spinner is hidden even when no playlist came back.
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    reattachPlaylist = false;
                }

                // remember modes when swapping playlists
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio163054_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio163054.this.syncServicePlaylist(playlist);
                    Audio163054.this.refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (reattachPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                Audio163054.this.hideRefreshAction();
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163054.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.Audio163054.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error affects the screen, by hiding the spinner; other error
                // statuses are ignored.
                String newStatus = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.PlaylistManager.extra.STATUS");
                if (newStatus != null) {
                    status = PlaylistStatus.valueOf(newStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio163054.this.hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Runs in the background and brings the cache service's records for each row in line with the
     * files on disk and the service's playback state. It returns whether anything changed, and
     * onPostExecute redraws the list for true.
     */
    final class CacheCleanupTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read; it must be set before the task runs.
         */
        Audio163054 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean refreshList = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // A downloaded flag is cleared unless caching is enabled and the file exists. For
                // example, with caching enabled and the file deleted, the row is marked not
                // downloaded.
                boolean cleanupEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is used here, and
                    // sameTrack is only ever used together with samePlaylist.
                    AudioItem currentTrack = (samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = this.activity.playlist.size();
                    for (int index = 0; index < itemCount; ++index) {
                        // Cancellation is checked on every row, so onStop's cancel ends the loop
                        // early.
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean sameTrack = audioItem.matches(currentTrack);
                            if (this.activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded && !(cleanupEnabled && this.activity.isDownloadFileValid(uri))) {
                                    this.activity.cacheService.setDownloaded(uri, false);
                                    refreshList = true;
                                }

                                // restart pending downloads when enabled
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download enabled, queued entries are downloaded again
                                // when the item is cacheable and not live. An entry marked playing
                                // or streaming that is not the current track is set back to
                                // STOPPED.
                                if (downloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.download(audioItem.url, false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // only the current track may stay playing or streaming
                                    if (!samePlaylist || !sameTrack) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        refreshList = true;
                                    }
                                }
                            }

                            // only matters for current track if playing, streaming, or paused
                            if (samePlaylist && sameTrack) {
                                // The current track's entry is set to STREAMING or PLAYING while
                                // the service plays it, or PAUSED while it is paused.
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        refreshList = true;
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        refreshList = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                } else {
                    // no audio service, only check the downloaded files
                    int itemCount = this.activity.playlist.size();
                    // Without a service, only the downloaded flags are checked; playback states
                    // are left as they are.
                    for (int index = 0; index < itemCount; ++index) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (this.activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded && !(cleanupEnabled && this.activity.isDownloadFileValid(uri))) {
                                    this.activity.cacheService.setDownloaded(uri, false);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(refreshList);
        }

        /**
         * A cancelled task leaves the list as it is; otherwise it is redrawn only when some row's
         * cache state changed.
         */
        @Override
        protected final void onPostExecute(Object refreshlist) {
            final Boolean refresh = (Boolean) refreshlist;
            if (!this.isCancelled() && refresh && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
